/*
 * Implements ReferrerConnection over an AIDL binding. connect() first checks that some service
 * handles the bind action in the market package, then binds with auto-create. It reports
 * FEATURE_NOT_SUPPORTED at once when nothing resolves or binding fails, and reports OK later from
 * onServiceConnected. getReferrer() works only after that point: it sends the caller's package
 * name and wraps the reply bundle in ReferrerDetails. disconnect() unbinds and clears both fields.
 */
package ir.melderel.referrersdk.aidl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.util.Log

import com.melderel.installreferrer.IGetInstallReferrerService

import ir.melderel.referrersdk.api.InstallReferrerResponse
import ir.melderel.referrersdk.api.ReferrerDetails
import ir.melderel.referrersdk.internal.ReferrerConnection

/**
 * Binds to the referrer service in the Melderel package; onServiceDisconnected is forwarded when that
 * binding drops.
 */
class AidlReferrerConnection(
    private val applicationContext: Context,
    private val onServiceDisconnected: () -> Unit,
) : ReferrerConnection {
    /**
     * Non-null from the bind attempt until a failed bind or disconnect(); this is the object
     * disconnect() unbinds.
     */
    private var serviceConnection: MelderelServiceConnection? = null
    /**
     * Set only in onServiceConnected, and cleared by disconnect() or a dropped binding;
     * getReferrer() needs it non-null.
     */
    private var service: IGetInstallReferrerService? = null

    override fun connect(callback: (Int) -> Unit) {
        val serviceIntent =
            Intent("ir.mservices.market.InstallReferrerService.BIND")
                .setPackage("ir.mservices.market")

        // Resolving first gives an immediate FEATURE_NOT_SUPPORTED instead of a bind that could
        // never connect.
        if (!serviceIntent.resolvesToService()) {
            Log.w(TAG, "No resolvable Melderel referrer service for $serviceIntent.")
            callback(InstallReferrerResponse.FEATURE_NOT_SUPPORTED)
            return
        }

        val connection = MelderelServiceConnection(callback)
        // Stored before bindService so disconnect() can unbind even if onServiceConnected has not
        // yet run.
        serviceConnection = connection
        val bound =
            try {
                applicationContext.bindService(
                    serviceIntent,
                    connection,
                    Context.BIND_AUTO_CREATE,
                )
            } catch (error: Exception) {
                Log.w(TAG, "Could not bind to the Melderel referrer service.", error)
                // Any exception thrown by bindService is logged and handled the same way as a
                // false result.
                false
            }

        if (!bound) {
            Log.w(TAG, "Could not bind to the Melderel referrer service.")
            // Cleared so disconnect() has nothing left to unbind for a connection that was never
            // bound.
            serviceConnection = null
            callback(InstallReferrerResponse.FEATURE_NOT_SUPPORTED)
        }
    }

    override fun getReferrer(): ReferrerDetails {
        // Throws IllegalStateException when called before onServiceConnected, or after
        // disconnect() or a dropped binding.
        val currentService = service ?: error("Service is not connected.")
        val requestBundle =
            Bundle().apply {
                // The service is told which app is asking through the "package_name" key.
                putString("package_name", applicationContext.packageName)
            }
        val response =
            try {
                currentService.getInstallReferrer(requestBundle)
            } catch (error: RemoteException) {
                // A RemoteException is rethrown as IllegalStateException, and a null bundle also
                // fails with IllegalStateException.
                throw IllegalStateException("Failed to read referrer from Melderel.", error)
            }
                ?: error("Melderel returned an empty response.")
        val responseCode =
            response.getInt(
                "response_code",
                InstallReferrerResponse.NOT_FOUND,
            )
        if (responseCode != InstallReferrerResponse.OK) {
            error("Referrer unavailable, response_code=$responseCode")
        }
        return ReferrerDetails(response)
    }

    override fun disconnect() {
        serviceConnection?.let { connection ->
            runCatching {
                applicationContext.unbindService(connection)
            }
        }
        serviceConnection = null
        service = null
    }

    private inner class MelderelServiceConnection(
        private val setupCallback: (Int) -> Unit,
    ) : ServiceConnection {
        override fun onServiceConnected(
            name: ComponentName?,
            binder: IBinder?,
        ) {
            service = IGetInstallReferrerService.Stub.asInterface(binder)
            Log.d(TAG, "Connected to Melderel referrer service.")
            // OK is reported only after service is set, so the setup callback can call
            // getReferrer() right away.
            setupCallback(InstallReferrerResponse.OK)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // The binding itself stays; getReferrer() keeps throwing until onServiceConnected sets
            // service again.
            service = null
            Log.d(TAG, "Disconnected from Melderel referrer service.")
            // Forwards the drop to the lambda given to the constructor.
            onServiceDisconnected()
        }
    }

    private fun Intent.resolvesToService(): Boolean {
        val packageManager = applicationContext.packageManager
        val matches =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and later use the ResolveInfoFlags overload. MATCH_DISABLED_COMPONENTS
                // counts a disabled service as present too.
                packageManager.queryIntentServices(
                    this,
                    PackageManager.ResolveInfoFlags.of(
                        PackageManager.MATCH_DISABLED_COMPONENTS.toLong(),
                    ),
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.queryIntentServices(
                    this,
                    PackageManager.MATCH_DISABLED_COMPONENTS,
                )
            }
        // Any match at all counts; the matched component is not inspected.
        return matches.isNotEmpty()
    }

    private companion object {
        const val TAG = "AidlReferrerConnection"
    }
}
