/*
 * Internal contract for connecting to a referrer source via an Int callback, disconnecting, and
 * fetching referrer details.
 */
package ir.melderel.referrersdk.internal

import ir.melderel.referrersdk.api.ReferrerDetails

internal interface ReferrerConnection {

    fun connect(callback: (Int) -> Unit)

    fun disconnect()

    @Throws(InterruptedException::class)
    fun getReferrer(): ReferrerDetails
}
