package com.zalrovo.callbunny

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** The app's one screen. Its views are built in code. */
class MainActivity : Activity() {
    private val app get() = application as CallBunnyApp
    private val calls get() = app.calls
    private lateinit var updater: CallBunnyUpdater
    private lateinit var root: LinearLayout
    private var update = CallBunnyUpdater.State(CallBunnyUpdater.Phase.CHECKING)
    private val onUpdate: (CallBunnyUpdater.State) -> Unit = {
        update = it
        render()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(root) })
        updater = CallBunnyUpdater.get(this)
        calls.listener = ::render
        updater.observe(onUpdate)
        updater.open(false)
    }

    override fun onResume() {
        super.onResume()
        calls.setForeground(true)
    }

    override fun onPause() {
        calls.setForeground(false)
        super.onPause()
    }

    override fun onDestroy() {
        calls.listener = null
        updater.removeObserver(onUpdate)
        super.onDestroy()
    }

    private fun render() {
        root.removeAllViews()
        if (app.bearer == null) root.addView(TextView(this).apply { text = "Sign in" })
        root.addView(TextView(this).apply { text = "Update: ${update.phase}" })
    }
}
