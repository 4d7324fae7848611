package co.ixbenia.sdk.tracker

import android.annotation.SuppressLint
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import co.ixbenia.sdk.base.SDKBase
import co.ixbenia.sdk.model.Request
import co.ixbenia.sdk.storage.SharedStorage
import co.ixbenia.sdk.utils.API_SERVER_URL
import co.ixbenia.sdk.utils.IxbeNiaUtils
import co.ixbenia.sdk.utils.LOG_TAG
import co.ixbenia.sdk.utils.SDKLogs
import co.ixbenia.sdk.utils.valueOrBlank
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread
import org.json.JSONObject

class EventTracker {

    companion object {
        /**
         * Lazy singleton, so the event buffer and throttle timestamps are shared by every caller.
         */
        val shared: EventTracker by lazy { EventTracker() }
    }

    private var events: MutableList<Event> = mutableListOf()
    private val MINIMUM_EVENT_THRESHOLD = 5
    var lastTrackedRequestTime: Long = 0
    private val PAYLOAD_SENDER_THRESHOLD = 10000L
    private var lastTrackEventTouchUp: Date? = null
    private var lastTrackEventTouchDown: Date? = null
    private var lastTrackEventTouchMove: Date? = null

    @Synchronized
    fun addEvent(event: Event) {
        // The buffer caps at 80 events. Later events are dropped until a completed send removes
        // the ones it sent.
        if (events.size < 80) events.add(event)
    }

    fun clearEventList() {
        events.clear()
    }

    /**
     * Sends only with at least 5 events and 10 s since the last send started.
     * lastTrackedRequestTime starts at 0, so the first send is gated only by event count.
     * Synchronized with addEvent, as validator threads call this while the UI thread adds events.
     */
    @Synchronized
    fun log(request: Request, clientKey: String) {

        // Check payload requirements
        if (events.size < MINIMUM_EVENT_THRESHOLD ||
            System.currentTimeMillis() - lastTrackedRequestTime < PAYLOAD_SENDER_THRESHOLD
        ) return

        // Application context
        val application = SDKBase.applicationRef?.get() ?: return
        val context = application.baseContext

        // Only the value between "ixbenia=" and the first ';' is sent, or "" if nothing is
        // stored.
        val cookie = SharedStorage(context).cookieValue(request.url)
        val packageManager = application.packageManager
        val appVersion = packageManager.getPackageInfo(application.packageName, 0).versionName.valueOrBlank()
        // The session sends a copy of the events logged so far
        val session = Session(cookie, clientKey, appVersion, request.url, events.toList(), request.userAgent())
        // Set when the send starts, so the calls made while it runs don't send the same events again
        lastTrackedRequestTime = System.currentTimeMillis()
        log(session)
    }

    private fun log(session: Session) {
        val application = SDKBase.applicationRef?.get() ?: return
        // The blocking HTTPS exchange runs on a new thread, not on the caller's thread.
        thread {
            try {
                val url = URL(API_SERVER_URL)
                val connection = url.openConnection() as HttpsURLConnection

                connection.apply {
                    doOutput = true
                    instanceFollowRedirects = false
                    requestMethod = "POST"
                    useCaches = false
                }

                // Encode the tracking body
                val postData =
                    IxbeNiaUtils().encodedTrackingBody(session.requestBody()).toByteArray(charset("UTF-8"))
                connection.apply {
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    setRequestProperty("charset", "utf-8")
                    setRequestProperty("Content-Length", postData.size.toString())
                }

                // Send data
                DataOutputStream(connection.outputStream).use { wr -> wr.write(postData) }

                // Read response from server; an error without a body reads as empty
                val reader = if (connection.responseCode in 100..399) {
                    Log.d(LOG_TAG, "Logging events")
                    BufferedReader(InputStreamReader(connection.inputStream))
                } else {
                    BufferedReader(InputStreamReader(connection.errorStream ?: "".byteInputStream()))
                }

                var inputLine: String?

                // Create a stringBuilder that gets one line of the data at a time and appends
                // each line to the previous one.
                val result = StringBuilder()

                while (reader.readLine().also { inputLine = it } != null) {
                    result.append(inputLine)
                }
                reader.close()
                connection.disconnect()

                SDKLogs("Logging event track result: $result")
                val response = result.toString()
                // An empty body leaves the stored cookie as it is. The "" returned by a failed parse
                // is also rejected by storeCookie.
                if (response.isNotEmpty()) {
                    val cookie = responseCookie(response)
                    val context = application.baseContext
                    SharedStorage(context).storeCookie(cookie, session.requestUrl)
                }
                // Reached only after the whole response is read. Only the events that were sent
                // leave the list; those logged meanwhile wait for the next send.
                synchronized(this@EventTracker) {
                    events.removeAll { event -> session.events.orEmpty().any { it === event } }
                }
            } catch (e: IOException) {
                // Offline or unreachable: the events stay buffered for a send after the throttle
                Log.e(LOG_TAG, "Could not send the events: $e")
            }
        }
    }

    /**
     * Returns "" when the body is not JSON or has no "cookie" field. Catching Throwable means
     * parse errors are logged, not thrown.
     */
    internal fun responseCookie(response: String): String {
        // Check for possible formatting error
        var cookie = ""
        try {
            val jsonObject = JSONObject(response)
            cookie = jsonObject.getString("cookie")
        } catch (tx: Throwable) {
            Log.e(LOG_TAG, "ERROR Could not parse malformed JSON: \"$response\"")
        }
        return cookie
    }

    @SuppressLint("ClickableViewAccessibility")
    fun gestureListener(): View.OnTouchListener {
        val eventInterval = 100
        // Each listener returned here owns its own velocity tracker. The 100 ms throttle
        // timestamps are shared by all listeners.
        var mVelocityTracker: VelocityTracker? = null

        return View.OnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    val x = event.x
                    val y = event.y
                    mVelocityTracker?.apply {
                        // Clearing on DOWN starts a new gesture without the previous one's
                        // movements.
                        clear()
                    } ?: run {
                        mVelocityTracker = VelocityTracker.obtain()
                    }
                    mVelocityTracker!!.addMovement(event)

                    if (lastTrackEventTouchDown == null || Date().time - lastTrackEventTouchDown!!.time > eventInterval) {
                        addEvent(EventType.TOUCH_DOWN.event(x, y))
                        lastTrackEventTouchDown = Date()
                    }
                }
                MotionEvent.ACTION_UP -> {
                    val x = event.x
                    val y = event.y
                    mVelocityTracker ?: run {
                        mVelocityTracker = VelocityTracker.obtain()
                    }
                    // log tap event
                    if (lastTrackEventTouchUp == null || Date().time - lastTrackEventTouchUp!!.time > eventInterval) {
                        addEvent(EventType.TOUCH_UP.event(x, y))
                        lastTrackEventTouchUp = Date()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    mVelocityTracker ?: run {
                        mVelocityTracker = VelocityTracker.obtain()
                    }
                    mVelocityTracker!!.addMovement(event)

                    if (lastTrackEventTouchMove == null || Date().time - lastTrackEventTouchMove!!.time > eventInterval) {// Compute velocity
                        // 1000 makes the velocities pixels per second.
                        mVelocityTracker!!.computeCurrentVelocity(1000)

                        // Log velocity
                        val activePointerId = event.getPointerId(event.actionIndex)
                        val velocityX = mVelocityTracker!!.getXVelocity(activePointerId)
                        val velocityY = mVelocityTracker!!.getYVelocity(activePointerId)

                        // Velocity, not position, fills the x and y fields, truncated to Int.
                        addEvent(EventType.TOUCH_MOVE.event(velocityX, velocityY))
                        lastTrackEventTouchMove = Date()
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    // Return a pointer to the pool for reuse.
                    mVelocityTracker?.recycle()
                    // Nulling it after recycle makes the next event obtain a fresh tracker instead
                    // of reusing a returned one.
                    mVelocityTracker = null
                }
            }
            // Returning true consumes every touch, so the view's own touch handling does not run.
            true
        }
    }
}
