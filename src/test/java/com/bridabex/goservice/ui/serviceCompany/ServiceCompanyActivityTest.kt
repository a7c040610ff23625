/*
 * Opens a work order's service company screen and checks that tapping its e-mail and phone entries
 * starts the expected intents, and that a call permission still missing gives a snackbar. Sign-in
 * happens in setUp, so the test can go straight to openWorkOrder. The e-mail Intent arrives
 * wrapped, and its inner Intent is read from EXTRA_INTENT.
 */
package com.bridabex.goservice.ui.serviceCompany

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.workOrderDetails.openWorkOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ServiceCompanyActivityTest {
    private lateinit var backend: BackendStandIn

    /**
     * Signing in here leaves the app signed in for openWorkOrder; this test builds no main screen.
     */
    @Before fun setUp() { backend = AppHost.startBackend(); AppHost.signIn(backend) }
    @After fun tearDown() { backend.stop() }

    @Test
    fun theServiceCompanyIsMailedAndCalled() {
        val details = openWorkOrder(5009)
        details.findViewById<ViewGroup>(R.id.service_company_button).findViewById<View>(R.id.button_container).performClick()
        val company = Robolectric.buildActivity(ServiceCompanyActivity::class.java, AppHost.nextStarted(details)).setup().get()
        assertEquals("Prime Kitchen Repair", company.findViewById<TextView>(R.id.service_company_name).text.toString())

        company.findViewById<View>(R.id.service_company_email).performClick()
        // Both the mailto Uri and the text/plain type sit on the inner Intent, not on the wrapper.
        val mail = shadowOf(company).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("mailto:help@primekitchen.example"), mail.data)
        assertEquals("text/plain", mail.type)

        company.findViewById<View>(R.id.service_company_phone).performClick()
        // A phone tap starts ACTION_DIAL, which opens the dialer and needs no call permission.
        val call = shadowOf(company).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals(Uri.parse("tel:8005550122"), call.data)

        // a call permission still missing after the prompt is reported as such
        shadowOf(AppHost.app).denyPermissions(Manifest.permission.CALL_PHONE)
        // The snackbar appears even though both result arrays are empty, so the screen does not
        // rely on the grant results passed in; 9 is the request code.
        company.onRequestPermissionsResult(9, arrayOf(), intArrayOf())
        // Idling runs the pending main-thread work before the snackbar's text is read.
        ShadowLooper.idleMainLooper()
        assertEquals(company.getString(R.string.call_permission_denied),
            company.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }
}
