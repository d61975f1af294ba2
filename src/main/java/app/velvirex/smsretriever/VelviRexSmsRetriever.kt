/*
 * Asks Play services' SMS Retriever to begin listening, and once that task succeeds registers a
 * receiver on the application context for the retrieved-SMS broadcast. Results reach the caller
 * only through ResultCallback. start() must succeed before any message can arrive, and stop()
 * unregisters the receiver and clears the shared receiver field and flag, so a later start()
 * registers a fresh instance.
 */
package app.velvirex.smsretriever

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class VelviRexSmsRetriever(context: Context, private val callback: ResultCallback) {
    /**
     * Registering and unregistering on this one context means stop() always unregisters from the
     * context the receiver was registered with.
     */
    private val appContext: Context = context.applicationContext

    private var smsBroadcastReceiver: VelviRexSMSBroadcastReceiver? = null
    /**
     * Keeps repeated successful start() calls from registering the receiver twice; only stop()
     * resets it.
     */
    private var hasRegisteredReceiver: Boolean = false

    fun start() {
        val client = SmsRetriever.getClient(appContext)
        client.startSmsRetriever()
            .addOnSuccessListener {
                // The check sits inside the success listener, so every successful start() still
                // calls onStart even when the receiver is already registered.
                if (!hasRegisteredReceiver) {
                    startSMSBroadcastReceiver()
                }
                callback.onStart()
            }
            .addOnFailureListener { callback.onFailure(it) }
            .addOnCanceledListener {
                callback.onCancel()
            }
    }

    fun stop() {
        stopSMSBroadcastReceiver()
    }

    private fun startSMSBroadcastReceiver() {
        // An existing instance is reused; only stop() sets this back to null.
        if (smsBroadcastReceiver == null) {
            smsBroadcastReceiver = VelviRexSMSBroadcastReceiver()
        }

        hasRegisteredReceiver = true
        // Passing SEND_PERMISSION as the broadcast permission limits delivery to senders holding
        // it, and RECEIVER_EXPORTED lets a broadcast from another process reach the receiver.
        ContextCompat.registerReceiver(
            appContext,
            smsBroadcastReceiver!!,
            IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            SmsRetriever.SEND_PERMISSION,
            null,
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    private fun stopSMSBroadcastReceiver() {
        // Calling stop() before start(), or calling it twice, returns without touching the
        // context.
        if (!hasRegisteredReceiver || smsBroadcastReceiver == null) {
            return
        }

        try {
            appContext.unregisterReceiver(smsBroadcastReceiver)
        } catch (_: IllegalArgumentException) {
            // The receiver was not registered.
        } finally {
            // Runs in finally, so both fields return to the unregistered state even when
            // unregisterReceiver throws.
            smsBroadcastReceiver = null
            hasRegisteredReceiver = false
        }
    }

    inner class VelviRexSMSBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                // A broadcast without extras is dropped without any callback.
                val bundle = intent.extras ?: return

                val status = IntentCompat.getParcelableExtra(
                    intent,
                    SmsRetriever.EXTRA_STATUS,
                    Status::class.java
                )
                // A missing status extra gives null here, so it falls to the else branch and
                // reports "Unknown status code: null".
                when (status?.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // The text is read from the extras bundle, and a missing message throws
                        // here instead of reaching the callback.
                        callback.onMessage(
                            bundle.getString(SmsRetriever.EXTRA_SMS_MESSAGE)
                                ?: throw Exception("No message found")
                        )
                    }

                    // A timeout is reported as a failure, but the receiver stays registered until
                    // stop().
                    CommonStatusCodes.TIMEOUT -> {
                        callback.onFailure(
                            Exception(
                                "SMS retrieval timed out"
                            )
                        )
                    }

                    else -> {
                        callback.onFailure(
                            IllegalStateException(
                                "Unknown status code: ${status?.statusCode}"
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * onStart and onCancel come from the start task; onMessage and onFailure come from the
     * broadcast receiver or from a failed start task.
     */
    interface ResultCallback {
        fun onMessage(message: String)
        fun onFailure(exception: Exception)
        fun onStart()
        fun onCancel()
    }
}
