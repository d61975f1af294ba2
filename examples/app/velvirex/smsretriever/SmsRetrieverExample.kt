/*
 * Runs the retriever end to end on Robolectric: a first start receives an SMS through
 * SmsRetrieverDevice, and a second start is left to run out its five-minute window before stop.
 * Every callback only prints, so the output shows the order in which events arrive.
 */
package app.velvirex.smsretriever

import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetrieverDevice
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's part, on Robolectric with the Play services stand-in: start, an SMS arrives, a later
 * retrieval window runs out, stop.
 */
@RunWith(RobolectricTestRunner::class)
class SmsRetrieverExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val mainLooper = shadowOf(Looper.getMainLooper())
        val retriever =
            VelviRexSmsRetriever(
                context,
                object : VelviRexSmsRetriever.ResultCallback {
                    override fun onStart() = println("onStart")

                    override fun onMessage(message: String) = println("onMessage: $message")

                    override fun onFailure(exception: Exception) = println("onFailure: ${exception.message}")

                    override fun onCancel() = println("onCancel")
                },
            )

        retriever.start()
        // Idling runs the posted start work; the tests expect onStart and the receiver
        // registration to happen only here.
        mainLooper.idle()
        SmsRetrieverDevice.receiveSms(context, "Your code is 482916")
        mainLooper.idle()

        retriever.start()
        // Five minutes equals SmsRetrieverDevice's retrieval window, so its TIMEOUT broadcast
        // fires, which the tests expect to reach onFailure.
        mainLooper.idleFor(Duration.ofMinutes(5))
        retriever.stop()
        println("stopped")
    }
}
