/*
 * Response codes passed to setup callbacks and read from the service's response_code; Code lets
 * lint restrict annotated ints to these five values.
 */
package ir.melderel.referrersdk.api

import androidx.annotation.IntDef

object InstallReferrerResponse {
    const val OK = 0
    const val FEATURE_NOT_SUPPORTED = 1
    const val SERVICE_DISCONNECTED = -1
    const val DEVELOPER_ERROR = 5
    const val NOT_FOUND = 6

    @IntDef(
        OK,
        FEATURE_NOT_SUPPORTED,
        SERVICE_DISCONNECTED,
        DEVELOPER_ERROR,
        NOT_FOUND,
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class Code
}
