// Stand-in for the Bosch mySPIN server SDK's com.bosch.myspin.serversdk.MySpinException: a call the SDK refuses.
package com.bosch.myspin.serversdk;

public class MySpinException extends Exception {

    public MySpinException(String message) {
        super(message);
    }
}
