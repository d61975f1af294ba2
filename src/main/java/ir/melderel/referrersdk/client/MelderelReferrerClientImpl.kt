/*
 * Runs the client lifecycle DISCONNECTED → CONNECTING → CONNECTED, or CLOSED after endConnection.
 * startConnection first checks that the provider package is installed at versionCode 1030 or
 * higher. It then tries the AIDL transport and, if that fails, the broadcast transport. The first
 * transport that reports OK becomes activeConnection, and installReferrer delegates to it. Setup
 * results and service disconnects reach the listener on the main thread through finishSetup and
 * handleServiceDisconnected.
 */
package ir.melderel.referrersdk.client

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import ir.melderel.referrersdk.aidl.AidlReferrerConnection
import ir.melderel.referrersdk.api.ConnectionState
import ir.melderel.referrersdk.api.InstallReferrerResponse
import ir.melderel.referrersdk.api.InstallReferrerStateListener
import ir.melderel.referrersdk.api.MelderelReferrerClient
import ir.melderel.referrersdk.api.ReferrerDetails
import ir.melderel.referrersdk.broadcast.BroadcastReferrerConnection
import ir.melderel.referrersdk.internal.ReferrerConnection

/**
 * Default [MelderelReferrerClient] implementation.
 *
 * On [startConnection] it first tries the AIDL transport. If the AIDL
 * connection fails, it falls back to the broadcast transport before
 * reporting the failure to the library user.
 */
internal class MelderelReferrerClientImpl(
    context: Context,
) : MelderelReferrerClient() {
    /**
     * Volatile because transport callbacks update it from worker or binder threads while the app
     * reads it from its own threads.
     */
    @Volatile
    private var state: Int = ConnectionState.DISCONNECTED

    private val applicationContext: Context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set only once a transport reports OK, and cleared by endConnection.
     */
    private var activeConnection: ReferrerConnection? = null
    private var stateListener: InstallReferrerStateListener? = null

    override val connectionState: Int get() = state

    /**
     * Both are needed: CONNECTED alone is not enough without a connection to query.
     */
    override val isReady: Boolean get() = state == ConnectionState.CONNECTED && activeConnection != null

    /**
     * Repeat calls while connected or connecting are ignored, but a closed client is terminal and
     * throws. A client that fell back to DISCONNECTED after a failure can start again.
     */
    override fun startConnection(stateListener: InstallReferrerStateListener) {
        if (isReady) {
            Log.w(TAG, "Client is already connected; ignoring startConnection().")
            return
        }
        if (state == ConnectionState.CONNECTING) {
            Log.w(TAG, "Client is already connecting; ignoring startConnection().")
            return
        }
        if (state == ConnectionState.CLOSED) {
            throw IllegalStateException("This client has been closed; create a new instance.")
        }

        this.stateListener = stateListener
        this.state = ConnectionState.CONNECTING

        // A missing Melderel or a versionCode below 1030 reports FEATURE_NOT_SUPPORTED without
        // trying either transport.
        if (!isMelderelReferrerFeatureAvailable()) {
            Log.w(
                TAG,
                "Melderel (ir.mservices.market) is not installed, or its version does not " +
                    "support the install referrer feature " +
                    "(requires versionCode >= 1030).",
            )
            finishSetup(InstallReferrerResponse.FEATURE_NOT_SUPPORTED)
            return
        }

        connectViaAidl()
    }

    /**
     * Blocks until the active transport answers; with the broadcast transport that can take up to
     * its 5 s timeout, and transport failures surface as exceptions.
     */
    @get:Throws(InterruptedException::class)
    override val installReferrer: ReferrerDetails get() {
        if (!isReady) {
            error("Client is not ready. Call startConnection() and wait for OK first.")
        }
        val connection = activeConnection ?: throw IllegalStateException("Service is not connected.")
        return connection.getReferrer()
    }

    /**
     * Sets CLOSED last. A transport that finishes connecting afterwards is released in
     * onTransportConnected, and its result goes nowhere because the listener is already null.
     */
    override fun endConnection() {
        stateListener = null
        activeConnection?.disconnect()
        activeConnection = null
        state = ConnectionState.CLOSED
    }

    private fun connectViaAidl() {
        val connection =
            AidlReferrerConnection(
                applicationContext = applicationContext,
                onServiceDisconnected = ::handleServiceDisconnected,
            )

        connection.connect { result ->
            if (result == InstallReferrerResponse.OK) {
                onTransportConnected(connection)
            } else {
                Log.w(
                    TAG,
                    "AIDL connection failed (code=$result); falling back to broadcast.",
                )
                // The failed AIDL connection is released before the fallback starts, so only one
                // transport is ever held.
                connection.disconnect()
                connectViaBroadcast()
            }
        }
    }

    private fun connectViaBroadcast() {
        val connection = BroadcastReferrerConnection(applicationContext)

        // A broadcast failure passes its own code, such as FEATURE_NOT_SUPPORTED after the ping
        // timeout, straight to the listener.
        connection.connect { result ->
            if (result == InstallReferrerResponse.OK) {
                onTransportConnected(connection)
            } else {
                Log.w(
                    TAG,
                    "Broadcast fallback failed too (code=$result).",
                )
                connection.disconnect()
                finishSetup(result)
            }
        }
    }

    private fun onTransportConnected(connection: ReferrerConnection) {
        // After endConnection() the new connection is released, not kept.
        if (state == ConnectionState.CLOSED) connection.disconnect() else activeConnection = connection
        finishSetup(InstallReferrerResponse.OK)
    }

    /**
     * A disconnect after endConnection leaves state CLOSED instead of reopening it to
     * DISCONNECTED.
     */
    private fun handleServiceDisconnected() {
        if (state != ConnectionState.CLOSED) {
            state = ConnectionState.DISCONNECTED
        }
        // Captured now, so the posted block uses the listener current at the time of the event;
        // after endConnection it is null and nothing is called.
        val listener = stateListener
        postToMain { listener?.onInstallReferrerServiceDisconnected() }
    }

    private fun isMelderelReferrerFeatureAvailable(): Boolean {
        val packageInfo =
            try {
                applicationContext.packageManager.getPackageInfo("ir.mservices.market", 0)
            } catch (_: PackageManager.NameNotFoundException) {
                return false
            }

        // Example: versionCode 1029 returns false and 1030 returns true; a missing package returns
        // false through the catch.
        return versionCodeCompat(packageInfo) >= 1030L
    }

    /**
     * On API 28 and later, longVersionCode includes the major version in its high bits; earlier
     * versions only expose the int versionCode.
     */
    @Suppress("DEPRECATION")
    private fun versionCodeCompat(packageInfo: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }

    private fun finishSetup(sdkResponseCode: Int) {
        // A closed client stays closed; only a connecting one drops back to DISCONNECTED on failure.
        if (sdkResponseCode == InstallReferrerResponse.OK && state != ConnectionState.CLOSED) {
            state = ConnectionState.CONNECTED
        } else if (state == ConnectionState.CONNECTING) {
            // a failed setup leaves the client free to try again
            state = ConnectionState.DISCONNECTED
        }
        // Captured before posting, so a listener cleared by endConnection before this point is not
        // called.
        val listener = stateListener
        postToMain { listener?.onInstallReferrerSetupFinished(sdkResponseCode) }
    }

    /**
     * Runs the block at once when already on the main thread and otherwise posts it, so listener
     * callbacks always run on the main thread.
     */
    private fun postToMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    private companion object {
        const val TAG = "MelderelReferrerClient"
    }
}
