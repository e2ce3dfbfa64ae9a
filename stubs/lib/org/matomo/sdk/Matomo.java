// Stand-in for the analytics SDK's entry point, which no registry here serves: it only holds the
// context so that trackers can be built. Nothing is sent anywhere.
package org.matomo.sdk;

import android.content.Context;

public class Matomo {
    private final Context context;

    private Matomo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Matomo getInstance(Context context) {
        return new Matomo(context);
    }

    public Context getContext() {
        return context;
    }
}
