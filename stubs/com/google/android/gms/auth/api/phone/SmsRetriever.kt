/*
 * Stand-in for Google Play services' SMS Retriever on Robolectric, not the real client: it takes the
 * place of play-services-auth-api-phone on the example's and the tests' class path only (the library
 * compiles against the real one). SmsRetrieverDevice does the device's part: the SMS that arrives and
 * the five-minute retrieval window.
 */
package com.google.android.gms.auth.api.phone

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import org.robolectric.Shadows.shadowOf

object SmsRetriever {
    const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
    const val SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND"
    const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"
    const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"

    @JvmStatic
    fun getClient(context: Context): SmsRetrieverClient = SmsRetrieverClient(context.applicationContext)
}

class SmsRetrieverClient internal constructor(private val context: Context) {
    fun startSmsRetriever(): Task<Void> {
        SmsRetrieverDevice.failNextStart?.let {
            SmsRetrieverDevice.failNextStart = null
            return Tasks.forException(it)
        }
        if (SmsRetrieverDevice.cancelNextStart) {
            SmsRetrieverDevice.cancelNextStart = false
            return Tasks.forCanceled()
        }
        SmsRetrieverDevice.arm(context)
        return Tasks.forResult(null)
    }
}

object SmsRetrieverDevice {
    private const val RETRIEVAL_WINDOW_MS = 5 * 60 * 1000L

    /** A test's own call: the next startSmsRetriever() fails with this exception. */
    var failNextStart: Exception? = null

    /** A test's own call: the next startSmsRetriever() is cancelled. */
    var cancelNextStart = false

    private var armedFor: Context? = null
    private var window: Handler? = null

    internal fun arm(context: Context) {
        disarm()
        armedFor = context
        window = Handler(Looper.getMainLooper()).apply {
            postDelayed({ deliver(context, CommonStatusCodes.TIMEOUT, null) }, RETRIEVAL_WINDOW_MS)
        }
    }

    private fun disarm() {
        window?.removeCallbacksAndMessages(null)
        window = null
        armedFor = null
    }

    /** An SMS arrives on the device; while retrieval is armed for this app, it is handed on. */
    fun receiveSms(context: Context, text: String) {
        val app = context.applicationContext
        if (armedFor === app) {
            deliver(app, CommonStatusCodes.SUCCESS, text)
        }
    }

    private fun deliver(context: Context, statusCode: Int, text: String?) {
        disarm()
        // Play services holds SEND_PERMISSION; on Robolectric the sender is the app's own context.
        shadowOf(context as Application).grantPermissions(SmsRetriever.SEND_PERMISSION)
        context.sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .setPackage(context.packageName)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text),
        )
    }
}
