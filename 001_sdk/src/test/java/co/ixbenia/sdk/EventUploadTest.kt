/*
 * Checks that touches and validations are queued as events and posted as a form to the local event
 * API run by IxbeNiaApiStandIn. It also checks that the cookie the API answers ends up in the SDK.
 * validateResponse triggers the post once enough events are queued. EventTracker.shared is a
 * singleton, so setUp zeroes lastTrackedRequestTime, and the tests zero it again before each
 * further upload they expect.
 */
package co.ixbenia.sdk

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import co.ixbenia.sdk.base.SDKBase
import co.ixbenia.sdk.model.Request
import co.ixbenia.sdk.model.Response
import co.ixbenia.sdk.tracker.EventTracker
import co.ixbenia.sdk.tracker.EventType
import co.ixbenia.stubs.IxbeNiaApiStandIn
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventUploadTest {
    private val api = IxbeNiaApiStandIn()
    private val url = "https://shop.example.com/items"

    @Before
    fun setUp() {
        api.start()
        EventTracker.shared.lastTrackedRequestTime = 0
    }

    @After
    fun tearDown() = api.close()

    private fun validate(sdk: SDKBase) {
        val done = CountDownLatch(1)
        // A new Request each time, as each call makes: the SDK keys its cache by the object
        val request = Request(url, mapOf("User-Agent" to listOf("TestAgent/1.0")))
        sdk.validateResponse(Response(200, "{}", emptyMap()), request, {}, { done.countDown() })
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    /**
     * Parses the events field as a JSON array and keeps each event's message, in order.
     */
    private fun messages(upload: IxbeNiaApiStandIn.Upload) =
        JSONArray(upload.form["events"]).let { events -> (0 until events.length()).map { events.getJSONObject(it).getString("message") } }

    @Test
    fun fiveEventsAreUploadedAndTheMintedCookieIsStored() {
        val application = TestApp.application()
        val sdk = SDKBase.Builder().context(application).build()

        val view = View(application)
        sdk.logGesture(view)
        val time = SystemClock.uptimeMillis()
        // Each pair is an action and a y position, and y also offsets the event time: the down
        // comes 10 ms after the down time, and the move and up 60 ms after it.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 60f)) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + y.toLong(), action, 20f, y, 0))
        }

        // 3 gestures, then 2 validations: the second one finds 4 events and posts nothing
        validate(sdk)
        validate(sdk)
        // Waits 500 ms to be sure that no post arrived.
        assertNull(api.uploads.poll(500, TimeUnit.MILLISECONDS))

        // The stand-in holds its answer until an event comes in during the upload
        val answer = api.server.dispatcher
        val answered = CountDownLatch(1)
        api.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer.dispatch(request).also { answered.await(10, TimeUnit.SECONDS) }
        }
        validate(sdk)
        val upload = api.uploads.poll(10, TimeUnit.SECONDS)!!
        // This event is added after the upload was recorded but before it was answered.
        EventTracker.shared.addEvent(EventType.CAPTCHA_SUCCESS.event())
        answered.countDown()

        assertEquals(TestApp.CLIENT_KEY, upload.form["ddk"])
        assertEquals(url, upload.form["request"])
        assertEquals("TestAgent/1.0", upload.form["ua"])
        assertEquals("VANILLA_ICE_CREAM", upload.form["osn"])
        // The post holds only the five events queued when the third validation checked; that
        // validation's own event is not in it.
        assertEquals(listOf("touch down", "touch move", "touch up", "response validation", "response validation"), messages(upload))

        // The answered cookie is stored on another thread, so this polls for up to 10 s before
        // asserting.
        TestApp.waitUntil { sdk.cookie(url) == upload.cookie }
        assertEquals(upload.cookie, sdk.cookie(url))

        // The event that came in during the upload goes with the next one, once this one is done
        Thread.sleep(300)
        // Zeroing the time again and queueing four more events lets this validation post, and the
        // event added during the first upload must be in it.
        EventTracker.shared.lastTrackedRequestTime = 0
        repeat(4) { EventTracker.shared.addEvent(EventType.RESPONSE_VALIDATION.event()) }
        validate(sdk)
        assertTrue("captcha success" in messages(api.uploads.poll(10, TimeUnit.SECONDS)!!))
    }

    @Test
    fun unreachableApiKeepsTheEventsForTheNextUpload() {
        val sdk = SDKBase.Builder().context(TestApp.application()).build()
        val uncaught = LinkedBlockingQueue<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Any exception thrown by the failed upload on a background thread would land in this
        // queue; none within a second means the network failure was absorbed.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            // Closing the server makes the upload fail on the network.
            api.close()
            repeat(5) { EventTracker.shared.addEvent(EventType.TOUCH_UP.event(1f, 2f)) }
            validate(sdk)
            assertNull(uncaught.poll(1, TimeUnit.SECONDS))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }

        // A new server on the default port; the five touch-up events kept from the failed upload
        // lead its post, and take(5) leaves out the validation events after them.
        IxbeNiaApiStandIn().start().use { api ->
            EventTracker.shared.lastTrackedRequestTime = 0
            validate(sdk)
            assertEquals(List(5) { "touch up" }, messages(api.uploads.poll(10, TimeUnit.SECONDS)!!).take(5))
        }
    }
}
