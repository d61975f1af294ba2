/*
 * Source-only int definition that limits lint-checked connection-state ints, such as
 * MelderelReferrerClient.connectionState, to these four constants.
 */
package ir.melderel.referrersdk.api

import androidx.annotation.IntDef

@IntDef(
    ConnectionState.DISCONNECTED,
    ConnectionState.CONNECTING,
    ConnectionState.CONNECTED,
    ConnectionState.CLOSED,
)
@Retention(AnnotationRetention.SOURCE)
annotation class ConnectionState {
    companion object {
        const val DISCONNECTED = 0
        const val CONNECTING = 1
        const val CONNECTED = 2
        const val CLOSED = 3
    }
}
