package co.ixbenia.sdk

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import co.ixbenia.sdk.base.SDKBase
import co.ixbenia.sdk.model.Request
import co.ixbenia.sdk.model.Response
import co.ixbenia.sdk.tracker.EventTracker
import co.ixbenia.stubs.IxbeNiaApiStandIn
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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

    @Before
    fun setUp() {
        api.start()
        EventTracker.shared.lastTrackedRequestTime = 0
    }

    @After
    fun tearDown() = api.close()

    @Test
    fun fiveEventsAreUploadedAndTheMintedCookieIsStored() {
        val application = TestApp.application()
        val sdk = SDKBase.Builder().context(application).build()
        val url = "https://shop.example.com/items"

        val view = View(application)
        sdk.logGesture(view)
        val time = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 60f)) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + y.toLong(), action, 20f, y, 0))
        }

        fun validate() {
            val done = CountDownLatch(1)
            // A new Request each time, as each call makes: the SDK keys its cache by the object
            val request = Request(url, mapOf("User-Agent" to listOf("TestAgent/1.0")))
            sdk.validateResponse(Response(200, "{}", emptyMap()), request, {}, { done.countDown() })
            assertTrue(done.await(10, TimeUnit.SECONDS))
        }
        // 3 gestures, then 2 validations: the second one finds 4 events and posts nothing
        validate()
        validate()
        assertNull(api.uploads.poll(500, TimeUnit.MILLISECONDS))

        validate()
        val upload = api.uploads.poll(10, TimeUnit.SECONDS)!!
        assertEquals(TestApp.CLIENT_KEY, upload.form["ddk"])
        assertEquals(url, upload.form["request"])
        assertEquals("TestAgent/1.0", upload.form["ua"])
        assertEquals("VANILLA_ICE_CREAM", upload.form["osn"])
        // The third validation's own event may join the list before the upload thread reads it
        val events = JSONArray(upload.form["events"])
        assertEquals(
            listOf("touch down", "touch move", "touch up", "response validation", "response validation"),
            (0 until 5).map { events.getJSONObject(it).getString("message") }
        )

        val deadline = System.currentTimeMillis() + 10_000
        while (sdk.cookie(url) != upload.cookie && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(upload.cookie, sdk.cookie(url))
    }
}
