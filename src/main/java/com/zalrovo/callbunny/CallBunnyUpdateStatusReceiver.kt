package com.zalrovo.callbunny

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the installer's status for the session that CallBunnyUpdater.install committed. */
class CallBunnyUpdateStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        CallBunnyUpdater.get(context).installationResult(intent)
    }
}
