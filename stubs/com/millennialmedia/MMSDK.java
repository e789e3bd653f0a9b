// Stand-in for the Millennial Media SDK entry point: initialization only (the app shows no Millennial ads itself).
package com.millennialmedia;

import android.app.Activity;
import android.content.Context;

public class MMSDK {
    private static Context sContext;

    public static void initialize(Activity activity) {
        sContext = activity.getApplicationContext();
    }
}
