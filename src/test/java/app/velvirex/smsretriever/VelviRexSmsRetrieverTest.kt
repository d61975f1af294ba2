/*
 * Checks VelviRexSmsRetriever's callback order and receiver bookkeeping on Robolectric. Each
 * callback appends a line to events, and the tests compare that list and the number of receivers
 * filtering SMS_RETRIEVED_ACTION. SMS and timeouts come from SmsRetrieverDevice, and the main
 * looper is idled after each step so posted work and broadcasts run.
 */
package app.velvirex.smsretriever

import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverDevice
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VelviRexSmsRetrieverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val mainLooper = shadowOf(Looper.getMainLooper())
    private val events = mutableListOf<String>()
    private val retriever =
        VelviRexSmsRetriever(
            context,
            object : VelviRexSmsRetriever.ResultCallback {
                override fun onMessage(message: String) {
                    events += "message $message"
                }

                override fun onFailure(exception: Exception) {
                    events += "failure ${exception.javaClass.simpleName}: ${exception.message}"
                }

                override fun onStart() {
                    events += "start"
                }

                override fun onCancel() {
                    events += "cancel"
                }
            },
        )

    /**
     * Counts only receivers whose filter has SMS_RETRIEVED_ACTION, so other registrations do not
     * change the size checks.
     */
    private fun receivers() =
        shadowOf(context).registeredReceivers.filter { it.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION) }

    /** Sent as Play services would, holding SEND_PERMISSION. */
    private fun broadcast(intent: Intent) {
        // Mirrors SmsRetrieverDevice.deliver, which grants SEND_PERMISSION to the app's own
        // context before sending.
        shadowOf(context).grantPermissions(SmsRetriever.SEND_PERMISSION)
        context.sendBroadcast(intent)
        mainLooper.idle()
    }

    private fun startAndIdle() {
        retriever.start()
        mainLooper.idle()
    }

    @Test
    fun startRegistersTheReceiverBeforeOnStart() {
        retriever.start()
        // Nothing happens synchronously: both the callback and the registration wait for the
        // looper.
        assertEquals(listOf<String>(), events)
        assertEquals(0, receivers().size)

        mainLooper.idle()
        assertEquals(listOf("start"), events)
        assertEquals(1, receivers().size)
    }

    @Test
    fun retrievedSmsGivesItsText() {
        startAndIdle()
        SmsRetrieverDevice.receiveSms(context, "Your code is 1234")
        mainLooper.idle()

        assertEquals(listOf("start", "message Your code is 1234"), events)
    }

    @Test
    fun stopUnregistersAndStartWorksAgain() {
        startAndIdle()
        retriever.stop()
        // No receiver is registered after stop, so this SMS must produce no event.
        SmsRetrieverDevice.receiveSms(context, "lost")
        mainLooper.idle()
        assertEquals(0, receivers().size)
        assertEquals(listOf("start"), events)

        startAndIdle()
        SmsRetrieverDevice.receiveSms(context, "second")
        mainLooper.idle()
        assertEquals(listOf("start", "start", "message second"), events)
    }

    @Test
    fun timeoutAndOtherStatusesGoToOnFailure() {
        startAndIdle()
        mainLooper.idleFor(Duration.ofMinutes(5))
        // The test expects this status to become an IllegalStateException that names the code,
        // while TIMEOUT gives a plain Exception.
        broadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.API_NOT_CONNECTED)),
        )

        assertEquals(
            listOf(
                "start",
                "failure Exception: SMS retrieval timed out",
                "failure IllegalStateException: Unknown status code: ${CommonStatusCodes.API_NOT_CONNECTED}",
            ),
            events,
        )
    }

    @Test
    fun broadcastWithoutExtrasReachesNoCallback() {
        startAndIdle()
        // No EXTRA_STATUS at all: the test expects the broadcast to be dropped without any
        // callback.
        broadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION))

        assertEquals(listOf("start"), events)
    }

    @Test
    fun repeatedStartRegistersOneReceiver() {
        startAndIdle()
        // onStart fires again, but the second start must not add a receiver.
        startAndIdle()

        assertEquals(listOf("start", "start"), events)
        assertEquals(1, receivers().size)
    }

    @Test
    fun playServicesFailureAndCancelReachTheirCallbacks() {
        // Each flag is used up by one startSmsRetriever call, so the first start fails and the
        // second is cancelled.
        SmsRetrieverDevice.failNextStart = IllegalStateException("no Play services")
        startAndIdle()
        SmsRetrieverDevice.cancelNextStart = true
        startAndIdle()

        assertEquals(listOf("failure IllegalStateException: no Play services", "cancel"), events)
        // Neither start leaves a receiver registered.
        assertEquals(0, receivers().size)
    }
}
