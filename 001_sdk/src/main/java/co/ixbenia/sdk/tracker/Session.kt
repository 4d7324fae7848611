/*
 * Builds the key-value body that describes this device and its tracked events for one request. The
 * constructor captures the request inputs and, during construction, probes camera permission and
 * the first camera's characteristics through cameraData, readCameraData, cameraSpecs and hasFlash.
 * Screen, sensor and camera-hardware checks all read the shared application reference in SDKBase
 * and fall back to null or false when it or its context is gone. requestBody then flattens these
 * results and Build fields into a string-keyed map.
 */
package co.ixbenia.sdk.tracker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

import androidx.annotation.RequiresApi
import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat

import co.ixbenia.sdk.base.SDKBase
import co.ixbenia.sdk.model.CameraData
import co.ixbenia.sdk.model.ScreenSize
import co.ixbenia.sdk.utils.LOG_TAG
import co.ixbenia.sdk.utils.valueOrBlank

/**
 * Holds the request inputs unchanged; events may be null, which requestBody sends as the text [].
 */
class Session(
    val cookie: String,
    val clientKey: String,
    val appVersion: String,
    val requestUrl: String,
    val events: List<Event>?,
    val userAgent: String
) {
    /**
     * Evaluated once while the Session is constructed, so requestBody reports camera permission
     * and specs as they were at creation, not at request time.
     */
    private val cameraData = cameraData()

    private fun screenDensity(): ScreenSize? {
        SDKBase.applicationRef?.let {
            // Returns null when the reference is cleared or the service is not a WindowManager.
            val windowManager = it.get()?.getSystemService(Context.WINDOW_SERVICE) as WindowManager? ?: return null
            val displayMetrics = DisplayMetrics()
            val display = windowManager.defaultDisplay
            display.getMetrics(displayMetrics)
            // display.getSize writes x and y into the ScreenSize instance itself, so ScreenSize
            // serves as the Point that receives the size while its constructor argument carries
            // densityDpi.
            return ScreenSize(displayMetrics.densityDpi).also { screenSize -> 
                display.getSize(screenSize)
            }
        } ?: run {
            return null
        }
    }

    private fun checkCameraHardware(): Boolean {
        SDKBase.applicationRef?.let {
            it.get()?.let { context ->
                val numberOfCameras = Camera.getNumberOfCameras()
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Both conditions must hold: a device reporting the any-camera feature but
                    // exactly one camera yields false.
                    context.applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && numberOfCameras > 1
                } else {
                    false
                }
            } ?: run {
                return false
            }
        } ?: run {
            return false
        }
    }

    private fun checkDeviceSensors(): Boolean {
        SDKBase.applicationRef?.let {
            it.get()?.let { context ->
                val pm = context.applicationContext.packageManager
                return pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)
            } ?: run {
                return false
            }
        } ?: run {
            return false
        }
    }

    private fun cameraData(): CameraData {
        var data: Map<String, String> = ArrayMap()
        var cameraPermission = false
        SDKBase.applicationRef?.let {
            it.get()?.let { context ->
                cameraPermission = ContextCompat.checkSelfPermission(
                    context.applicationContext,
                    Manifest.permission.CAMERA
                ) ==
                        PackageManager.PERMISSION_GRANTED
                // Characteristics are read only after CAMERA permission is granted; otherwise the
                // map stays empty.
                if (cameraPermission) {
                    data = readCameraData()
                }
            } ?: run {
                cameraPermission = false
            }
        } ?: run {
            cameraPermission = false
        }
        return CameraData(cameraPermission, data)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun readCameraData(): ArrayMap<String, String> {
        var data = ArrayMap<String, String>()
        // This runtime check keeps the LOLLIPOP-only camera2 calls from running on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val cameraManager =
                    SDKBase.applicationRef?.get()?.getSystemService(Context.CAMERA_SERVICE) as CameraManager?
                cameraManager?.let { manager ->
                    val cameraIds = manager.cameraIdList
                    if (cameraIds.isNotEmpty()) {
                        // Only the first id in cameraIdList is inspected, whatever way that camera
                        // faces.
                        val backCameraId = cameraIds[0]
                        data = cameraSpecs(manager.getCameraCharacteristics(backCameraId))
                    }
                }
            } catch (e: Exception) {
                // Any exception is logged here, and data keeps its earlier value, the empty map if
                // the failure came before the assignment.
                Log.i(LOG_TAG, "Function doesn't run on your device version")
            }
        }
        return data
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun cameraSpecs(characteristics: CameraCharacteristics): ArrayMap<String, String> {
        val specs = ArrayMap<String, String>()

        // INFO_VERSION exists only from API 28, so on older devices the name key is absent from
        // the map.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val cameraName = characteristics.get(CameraCharacteristics.INFO_VERSION)
            specs["name"] = cameraName
        }
        specs["flash"] = if (hasFlash(characteristics)) "true" else "false"
        // Sensor and hardware checks are stored in the camera map as the strings true or false,
        // beside the flash flag.
        specs["deviceSensors"] = if (checkDeviceSensors()) "true" else "false"
        specs["cameraHardware"] = if (checkCameraHardware()) "true" else "false"

        return specs
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun hasFlash(characteristics: CameraCharacteristics): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val flashAvailable: Boolean? = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
            // Comparing with true maps an unreported, null flag to false.
            flashAvailable == true
        } else {
            false
        }
    }

    fun requestBody(): Map<String, Any> {
        // The osn entry reflects over VERSION_CODES and takes the last field whose int equals
        // SDK_INT, so 28 gives P; last throws if no field matches. When screenDensity returns
        // null, the screen entries become the text null, because toString and string concatenation
        // render null that way.
        return mapOf(
            "cid" to cookie,
            "ddv" to "2.2.0",
            "ddvc" to appVersion,
            "ddk" to clientKey,
            "request" to requestUrl.valueOrBlank(),
            "os" to "Android",
            "osr" to Build.VERSION.RELEASE,
            "osn" to android.os.Build.VERSION_CODES::class.java.fields.last { it.getInt(null) == Build.VERSION.SDK_INT }.name,
            "osv" to "" + Build.VERSION.SDK_INT,
            "ua" to userAgent.valueOrBlank(),
            "screen_x" to screenDensity()?.x.toString(),
            "screen_y" to screenDensity()?.y.toString(),
            "screen_d" to "" + screenDensity()?.density,
            "events" to if (events == null) "[]" else {
                val eventStringList = mutableListOf<String>()
                val copyEvents = mutableListOf<Event>()
                // The events are copied into a new list before each is turned into a string with
                // json().
                copyEvents.addAll(events)
                copyEvents.forEach {
                    eventStringList.add(it.json())
                }
                // The list's toString joins with comma and space: two events rendering {"a":1} and
                // {"b":2} give [{"a":1}, {"b":2}], and an empty list gives [].
                eventStringList.toString()
                      },
            "camera" to cameraData.json(),
            "mdl" to Build.MODEL,
            "prd" to Build.PRODUCT,
            "mnf" to Build.MANUFACTURER,
            "dev" to Build.DEVICE,
            "hrd" to Build.HARDWARE,
            "fgp" to Build.FINGERPRINT,
            "tgs" to Build.TAGS
        )
    }
}
