// Stand-in for the Facebook SDK: nothing to set up.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "stand-in initialised");
    }
}
