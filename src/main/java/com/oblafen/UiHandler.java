/*
 * Handler created on the calling thread's looper; every message, whatever its contents, makes the
 * activity run onLocationChanged.
 */
package com.oblafen;

import android.os.Handler;
import android.os.Message;

class UiHandler extends Handler {
    final MainActivity activity;

    UiHandler(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        this.activity.onLocationChanged();
    }
}
