/*
 * Copies the referrer and its two timestamps out of the market's reply bundle once, at
 * construction; a missing referrer reads as null and a missing timestamp as 0.
 */
package ir.melderel.referrersdk.api

import android.os.Bundle

/**
 * The referrer values of the market's reply.
 */
class ReferrerDetails internal constructor(response: Bundle) {
    val installReferrer: String? = response.getString("install_referrer")

    val referrerClickTimestampSeconds: Long = response.getLong("referrer_click_timestamp_seconds")

    val installBeginTimestampSeconds: Long = response.getLong("install_begin_timestamp_seconds")
}
