// Stand-in for the Amazon Mobile Ads targeting options of a request.
package com.amazon.device.ads;

public class AdTargetingOptions {
    private int mAge = -1;

    public AdTargetingOptions setAge(int age) {
        mAge = age;
        return this;
    }
}
