/*
 * Receives the setup result code, and later a notice when the referrer service binding drops.
 */
package ir.melderel.referrersdk.api

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(
        @InstallReferrerResponse.Code responseCode: Int,
    )

    fun onInstallReferrerServiceDisconnected()
}
