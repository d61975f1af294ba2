/*
 * Public abstract client API whose only construction path is Builder.build(), which returns
 * MelderelReferrerClientImpl. The internal constructor stops other modules from subclassing it.
 * Callers start a connection with a listener, check isReady or connectionState, read
 * installReferrer, then call endConnection().
 */
package ir.melderel.referrersdk.api

import android.content.Context

import ir.melderel.referrersdk.client.MelderelReferrerClientImpl

abstract class MelderelReferrerClient internal constructor() {
    class Builder(private val context: Context) {
        fun build(): MelderelReferrerClient = MelderelReferrerClientImpl(context)
    }

    abstract fun startConnection(stateListener: InstallReferrerStateListener)

    @get:ConnectionState abstract val connectionState: Int

    abstract fun endConnection()

    abstract val isReady: Boolean

    /**
     * Reading installReferrer may throw InterruptedException.
     */
    @get:Throws(InterruptedException::class)
    abstract val installReferrer: ReferrerDetails

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }
}
