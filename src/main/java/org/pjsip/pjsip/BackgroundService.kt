package org.pjsip.pjsip

import android.app.Service
import android.os.Handler
import android.os.HandlerThread

/**
 * A Service that runs its work in order on one background thread of its own.
 */
abstract class BackgroundService : Service() {
    private lateinit var thread: HandlerThread
    private lateinit var handler: Handler

    override fun onCreate() {
        super.onCreate()
        // The thread is named after the concrete subclass.
        thread = HandlerThread(javaClass.simpleName)
        thread.start()
        handler = Handler(thread.looper)
    }

    fun execute(block: () -> Unit) {
        // Both methods need onCreate to have run; before it the handler is not initialised.
        handler.post(block)
    }

    fun executeDelayed(block: () -> Unit, delayMillis: Long) {
        handler.postDelayed(block, delayMillis)
    }

    /**
     * Work already due still runs before the thread ends; delayed work is dropped.
     */
    override fun onDestroy() {
        thread.quitSafely()
        super.onDestroy()
    }
}
