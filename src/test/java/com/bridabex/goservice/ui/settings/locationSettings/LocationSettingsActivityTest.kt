/*
 * Checks the location settings' purchase-order and retire switches for a partner, who may change
 * them, and for a store user, who only sees them. Each test opens the screen through the main
 * screen's settings section and waits for its progress dialog to close. Changes are confirmed by
 * reading the store record back from the BackendStandIn, not only from the switches.
 */
package com.bridabex.goservice.ui.settings.locationSettings

import android.content.Intent
import android.os.Looper
import android.view.View
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.widget.BrandSwitch
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationSettingsActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    /**
     * The backend's stores entry with the given storeId, used both to edit the record and to read
     * it back.
     */
    private fun store(id: Int) = AppHost.item(backend, "stores", "storeId", id)

    /** The location settings screen, opened from the main screen's settings section. */
    private fun open(mainIntent: Intent): LocationSettingsActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.location_settings_button).findViewById<View>(R.id.button_container).performClick()
        val settings = Robolectric.buildActivity(LocationSettingsActivity::class.java, AppHost.nextStarted(main)).setup().get()
        AppHost.await("the settings loaded") { !settings.pDialog.isShowing }
        return settings
    }

    /**
     * Each switch row holds its toggle under R.id.mSwitch, and this finds that toggle by the row's
     * id.
     */
    private fun LocationSettingsActivity.switch(id: Int): BrandSwitch = findViewById<View>(id).findViewById(R.id.mSwitch)

    @Test
    fun partnerChangesPurchaseOrderAndRetireSettingsOfTheStoreNumber() {
        synchronized(backend) { store(1).addProperty("storeKey", "BC1001") }   // a key unlike the number
        // The partner signs in with that store key, and the switches below change store 1.
        val settings = open(AppHost.signInPartner(backend, "BC1001"))
        val po = settings.switch(R.id.poSwitch)
        val retire = settings.switch(R.id.retireSwitch)
        // For the partner both switches start enabled and checked.
        assertTrue(po.isEnabled && po.isChecked && retire.isEnabled && retire.isChecked)

        po.performClick()
        // The PO switch is the inverse of the stored flag: unchecking it sets ownerMustApprovePO
        // to true. The wait also needs the progress dialog closed, so the next tap does not land
        // during the save.
        AppHost.await("owner approval required") { store(1)["ownerMustApprovePO"].asBoolean && !settings.pDialog.isShowing }
        retire.performClick()
        // The retire switch maps directly to the record: unchecking it stores canRetire as false.
        AppHost.await("retiring refused") { !store(1)["canRetire"].asBoolean && !settings.pDialog.isShowing }
        assertFalse(po.isChecked || retire.isChecked)
    }

    @Test
    fun storeUserSeesTheSettingsButCannotChangeThem() {
        val settings = open(AppHost.signIn(backend))
        val po = settings.switch(R.id.poSwitch)
        val retire = settings.switch(R.id.retireSwitch)
        assertTrue(!po.isChecked && retire.isChecked)   // store 2001: owner approves POs, may retire
        // Both switches are disabled for a store user, so the values are only shown.
        assertFalse(po.isEnabled || retire.isEnabled)
    }
}
