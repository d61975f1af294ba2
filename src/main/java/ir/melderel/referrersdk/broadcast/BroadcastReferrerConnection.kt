/*
 * Queries an install-referrer provider in another app by broadcast, pairing each outgoing request
 * with a reply broadcast that carries the same random "secure" token. connect() sends a ping and
 * reports OK or FEATURE_NOT_SUPPORTED through its callback. getReferrer() sends a request and
 * blocks the caller until the matching reply arrives or a timeout expires. Receivers and timeouts
 * run on one private HandlerThread. Every registered receiver is also tracked in a shared set, so
 * disconnect() can unregister any that remain and then stop the thread.
 */
package ir.melderel.referrersdk.broadcast

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import ir.melderel.referrersdk.api.InstallReferrerResponse
import ir.melderel.referrersdk.api.ReferrerDetails
import ir.melderel.referrersdk.internal.ReferrerConnection
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * [ReferrerConnection] implementation that talks to Melderel (`ir.mservices.market`)
 * through broadcasts instead of an AIDL service binding.
 *
 * This transport is used as a fallback when the AIDL connection fails.
 *
 * BroadcastReceiver code is executed on [workerThread]/[workerHandler],
 * not on the main thread.
 */
internal class BroadcastReferrerConnection(
    private val applicationContext: Context,
) : ReferrerConnection {

    /**
     * Started at construction and used for every receiver delivery and every ping timeout, so
     * connect's callback runs on this thread and never on the main thread.
     */
    private val workerThread: HandlerThread = HandlerThread("MelderelReferrerBroadcast").apply { start() }
    private val workerHandler: Handler = Handler(workerThread.looper)

    /**
     * Holds receivers still registered, so disconnect() can remove the ones whose request never
     * finished; access is synchronized because callers and the worker thread both change it.
     */
    private val activeReceivers = mutableSetOf<BroadcastReceiver>()

    override fun connect(callback: (Int) -> Unit) {
        // A fresh token per call; the receiver is exported, so replies to other requests or from
        // other senders lacking this exact value are ignored.
        val secureKey = UUID.randomUUID().toString()
        // Read and written only on the worker thread, because both the receiver and the timeout
        // are scheduled on workerHandler, so no lock is needed.
        var isFinished = false

        lateinit var receiver: BroadcastReceiver
        lateinit var timeoutRunnable: Runnable

        // Whichever of reply or timeout comes first wins; the other becomes a no-op through
        // isFinished, so the callback fires at most once.
        fun finish(code: Int) {
            if (isFinished) return
            isFinished = true

            workerHandler.removeCallbacks(timeoutRunnable)
            unregisterReceiverSafely(receiver)
            callback(code)
        }

        receiver = object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                if (intent.getStringExtra("secure") != secureKey) {
                    return
                }

                Log.d(TAG, "Received ping reply from Melderel.")
                finish(InstallReferrerResponse.OK)
            }
        }

        timeoutRunnable = Runnable {
            Log.w(TAG, "Timed out waiting for Melderel's ping reply.")
            finish(InstallReferrerResponse.FEATURE_NOT_SUPPORTED)
        }

        // Registered before the ping is sent so that a fast reply cannot arrive with no receiver
        // listening.
        registerReceiver(
            receiver = receiver,
            filter = IntentFilter("ir.mservices.market.installReferrerPing"),
        )

        // With no matching reply within 3000 ms, the runnable reports FEATURE_NOT_SUPPORTED and
        // unregisters the receiver.
        workerHandler.postDelayed(timeoutRunnable, PING_TIMEOUT_MS)

        val pingIntentExtras =
            Bundle().apply {
                putString("package_name", applicationContext.packageName)
                putString("secure", secureKey)
            }
        sendToMelderel("ir.mservices.market.installReferrerPing", pingIntentExtras)
    }

    /**
     * Blocks the calling thread up to 5000 ms. If it were called on the worker thread, the
     * receiver could not run until this returned, so the wait would always time out.
     */
    @Throws(InterruptedException::class)
    override fun getReferrer(): ReferrerDetails {
        val secureKey = UUID.randomUUID().toString()

        var response: Bundle? = null
        val latch = CountDownLatch(1)

        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context,
                    intent: Intent,
                ) {
                    if (intent.getStringExtra("secure") != secureKey) {
                        return
                    }

                    // The await below returning after countDown() makes this write visible to the
                    // caller's thread.
                    response = intent.extras
                    latch.countDown()
                }
            }

        registerReceiver(
            receiver = receiver,
            filter = IntentFilter("ir.mservices.market.getInstallReferrer"),
        )
        try {
            val getReferrerIntentExtra =
                Bundle().apply {
                    putString("package_name", applicationContext.packageName)
                    putString("secure", secureKey)
                }
            sendToMelderel(
                action = "ir.mservices.market.getInstallReferrer",
                extras = getReferrerIntentExtra,
            )

            // await returns false only when the 5000 ms pass without a matching reply, and that
            // case becomes an exception.
            if (!latch.await(GET_REFERRER_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw IllegalStateException("Timed out waiting for Melderel's referrer broadcast reply.")
            }
        } finally {
            // Runs on success, timeout and interruption alike, so the receiver is never left
            // registered after this call.
            unregisterReceiverSafely(receiver)
        }

        val bundle = response ?: throw IllegalStateException("Melderel returned an empty broadcast response.")

        // A reply without "response_code" reads as NOT_FOUND and is treated as a failure.
        val responseCode =
            bundle.getInt(
                "response_code",
                InstallReferrerResponse.NOT_FOUND,
            )

        if (responseCode != InstallReferrerResponse.OK) {
            throw IllegalStateException("Referrer unavailable, response_code=$responseCode")
        }

        return ReferrerDetails(bundle)
    }

    /**
     * Unregisters every receiver still tracked, then stops the worker thread; timeouts still
     * queued for later are then dropped.
     */
    override fun disconnect() {
        synchronized(activeReceivers) {
            activeReceivers.forEach { registeredReceiver ->
                runCatching {
                    applicationContext.unregisterReceiver(registeredReceiver)
                }
            }
            activeReceivers.clear()
        }

        workerThread.quitSafely()
    }

    private fun sendToMelderel(
        action: String,
        extras: Bundle,
    ) {
        val intent =
            Intent(action).apply {
                setPackage("ir.mservices.market")
                // Package plus explicit component restricts delivery to that one receiver inside
                // Melderel.
                component = ComponentName(
                    "ir.mservices.market",
                    "ir.mservices.market.installReferrer.InstallReferrerReceiver",
                )
                putExtras(extras)
            }

        applicationContext.sendBroadcast(intent)
    }

    private fun registerReceiver(
        receiver: BroadcastReceiver,
        filter: IntentFilter,
    ) {
        synchronized(activeReceivers) {
            activeReceivers += receiver
        }

        // From API 33, a receiver for broadcasts sent by other apps must be declared exported, so
        // that branch passes RECEIVER_EXPORTED; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(
                /* receiver = */
                receiver,
                /* filter = */
                filter,
                /* broadcastPermission = */
                null,
                /* scheduler = */
                workerHandler,
                /* flags = */
                Context.RECEIVER_EXPORTED,
            )
        } else {
            applicationContext.registerReceiver(
                receiver,
                filter,
                null,
                workerHandler,
            )
        }
    }

    /**
     * Removal from the set happens first. runCatching absorbs the IllegalArgumentException Android
     * throws when the receiver was already unregistered, for example by disconnect() before a late
     * finish().
     */
    private fun unregisterReceiverSafely(receiver: BroadcastReceiver) {
        synchronized(activeReceivers) {
            activeReceivers -= receiver
        }

        runCatching {
            applicationContext.unregisterReceiver(receiver)
        }
    }

    private companion object {
        const val TAG = "BroadcastReferrerConnection"
        /**
         * Ping waits 3 s and referrer requests 5 s before giving up.
         */
        const val PING_TIMEOUT_MS = 3_000L
        const val GET_REFERRER_TIMEOUT_MS = 5_000L
    }
}
