/*
 * Drives the barcode scanner activity under Robolectric against a backend server that is started
 * before each test and stopped after it. The first test signs in and opens the main screen. It
 * then taps the scan item and lets scan() feed a code straight into the scanner. It checks both
 * the scanner's result and the equipment details screen that main opens next. The second test
 * denies the camera, then checks that the scanner asks for that permission alone and closes
 * cancelled.
 */
package com.bridabex.goservice.utils.qrScanner

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.data.model.EquipDetailsData
import com.bridabex.goservice.ui.equipmentDetails.EquipmentDetailsActivity
import com.bridabex.goservice.ui.main.MainActivity
import com.google.android.gms.vision.barcode.Barcode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class BarcodeCaptureActivityTest {
    /**
     * Started in setUp and stopped in tearDown, so its server never outlives a test.
     */
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    /** C8: the scanner started from the home screen returns the code, and the home screen opens its equipment. */
    @Test
    fun scannerReturnsTheCodeToTheHomeScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java, AppHost.signIn(backend)).setup().get()
        // Runs the tasks posted to the main looper during setup, so the screen has settled before
        // the menu is tapped.
        shadowOf(Looper.getMainLooper()).idle()
        // Tapping scan makes main start the scanner for a result, and scan() picks up that started
        // intent.
        shadowOf(main).clickMenuItem(R.id.action_scan)
        val scanner = scan(main, "HM5-2001")
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        // The result intent carries the read code as a Barcode parcelable under the key Barcode,
        // with rawValue exactly the text passed to scan.
        assertEquals("HM5-2001", shadowOf(scanner).resultIntent.getParcelableExtra<Barcode>("Barcode")!!.rawValue)
        // Once receiveResult has handed the scanner's result to main, main's next started activity
        // must be the equipment details screen.
        val details = AppHost.nextStarted(main)
        assertEquals(EquipmentDetailsActivity::class.java.name, details.component!!.className)
        // 108 is the equipment id this test expects for the code HM5-2001.
        assertEquals(108, details.getParcelableExtra<EquipDetailsData>("equip_details_data")!!.storeEquipmentId)
    }

    /** Without the camera the scanner closes with nothing for its caller. */
    @Test
    fun deniedCameraClosesWithoutACode() {
        val main = Robolectric.buildActivity(MainActivity::class.java, AppHost.signIn(backend)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Denied on the application before the tap, so the scanner finds no camera grant when it
        // starts.
        shadowOf(AppHost.app).denyPermissions(Manifest.permission.CAMERA)
        shadowOf(main).clickMenuItem(R.id.action_scan)
        // Built from the intent main just started, as scan() does, but no barcode is fed in.
        val scanner = Robolectric.buildActivity(BarcodeCaptureActivity::class.java, AppHost.nextStarted(main)).setup().get()
        // single() fails if the request holds any permission other than the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).lastRequestedPermission.requestedPermissions.single())
        // Robolectric does not answer permission requests by itself, so the test calls the
        // callback with the scanner's own request code and a denial.
        scanner.onRequestPermissionsResult(shadowOf(scanner).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(scanner.isFinishing)
        // A denial must finish the scanner with RESULT_CANCELED and no code.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
    }
}

/**
 * Runs the scanner [caller] just started as the camera would when it reads [text], and hands its
 * result back to [caller].
 */
internal fun scan(caller: Activity, text: String): BarcodeCaptureActivity {
    // The latest activity the caller started; the next line requires it to be the scanner.
    val request = AppHost.nextStarted(caller)
    assertEquals(BarcodeCaptureActivity::class.java.name, request.component!!.className)
    val scanner = Robolectric.buildActivity(BarcodeCaptureActivity::class.java, request).setup().get()
    // Called by reflection, bypassing the camera, with a Barcode whose rawValue is the given text.
    ReflectionHelpers.callInstanceMethod<Unit>(scanner, "returnBarcode", ClassParameter.from(Barcode::class.java, Barcode().apply { rawValue = text }))
    // Returning a code must also finish the scanner.
    assertTrue(scanner.isFinishing)
    // Robolectric does not pass results between activities by itself, so this delivers the
    // scanner's result code and intent to the caller for its original request.
    shadowOf(caller).receiveResult(request, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    return scanner
}
