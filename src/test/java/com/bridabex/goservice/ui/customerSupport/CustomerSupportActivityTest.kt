/*
 * Robolectric test showing that support contacts come from the equipment's manufacturer. The
 * details screen is built directly for one unit. Its support button starts the support screen with
 * the email as an extra. That screen's email and phone rows then start a mail intent and a dial
 * intent. Each screen is built from the intent the previous one started.
 */
package com.bridabex.goservice.ui.customerSupport

import android.content.Intent
import android.view.View
import android.widget.TextView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.data.model.EquipDetailsData
import com.bridabex.goservice.ui.equipmentDetails.EquipmentDetailsActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerSupportActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    @Test
    fun supportIsMailedAndCalledFromTheEquipmentsManufacturer() {
        AppHost.signIn(backend)
        // the equipment screen, as the main screen opens it for a scanned oven
        val equipment = Robolectric.buildActivity(EquipmentDetailsActivity::class.java,
            Intent(AppHost.app, EquipmentDetailsActivity::class.java).putExtra("equip_details_data", EquipDetailsData("2001", 0, 108))).setup().get()
        // The support button's contact comes from the loaded details, so the wait must end before
        // the button is tapped.
        AppHost.await("the support contact") { !equipment.loadingWrapper.isLoading }
        equipment.findViewById<View>(R.id.customer_support_button).findViewById<View>(R.id.button_container).performClick()
        val opened = AppHost.nextStarted(equipment)
        assertEquals("care@heatmaster.example", opened.getStringExtra("support_email"))
        val support = Robolectric.buildActivity(CustomerSupportActivity::class.java, opened).setup().get()
        assertEquals("HeatMaster Care", support.findViewById<TextView>(R.id.customer_support_name).text.toString())

        support.findViewById<View>(R.id.customer_support_email).performClick()
        val mail = AppHost.nextStarted(support)
        // EXTRA_EMAIL holds an array of recipients, so the whole array is compared.
        assertArrayEquals(arrayOf("care@heatmaster.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))

        support.findViewById<View>(R.id.customer_support_number).performClick()   // the call permission is held
        val dial = AppHost.nextStarted(support)
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // ACTION_DIAL only fills in the dialer. The number arrives as a tel: URI with no
        // separators.
        assertEquals("tel:8005550202", dial.dataString)
    }
}
