// Stand-in for Umeng's push service, which can't be had here: it keeps the app's click handler,
// so that a message that arrives (in a test, the test's own call) reaches it.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static final PushAgent INSTANCE = new PushAgent();

    private UmengNotificationClickHandler mClickHandler;

    public static PushAgent getInstance(Context context) {
        return INSTANCE;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        mClickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return mClickHandler;
    }
}
