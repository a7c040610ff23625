/*
 * Covers the license agreement a partner meets after signing in. setUp fills the sign-in form as
 * partner P100, and each test opens the agreement from the intent sign-in started. Accepting
 * confirms a dialog, closes with OK, records one approval in the backend and stores version 2.1 in
 * preferences, and then sign-in goes on to the store list. Cancelling confirms a warning and
 * closes with RESULT_CANCELED.
 */
package com.bridabex.goservice.ui.licenseAgreement

import android.app.Activity
import android.content.DialogInterface
import android.widget.TextView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.signIn.SignInActivity
import com.bridabex.goservice.ui.storeList.StoreListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LicenseAgreementActivityTest {
    private lateinit var backend: BackendStandIn
    private lateinit var signIn: SignInActivity

    @Before fun setUp() {
        backend = AppHost.startBackend()
        signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        AppHost.fillSignIn(signIn, "P100", "4321", partner = true)
    }

    @After fun tearDown() { backend.stop() }

    /**
     * Also returns the starting intent, because handing a result back to sign-in needs the intent
     * that started the agreement.
     */
    private fun openAgreement(): Pair<android.content.Intent, LicenseAgreementActivity> {
        val intent = AppHost.nextStarted(signIn)
        assertEquals(LicenseAgreementActivity::class.java.name, intent.component!!.className)
        return intent to Robolectric.buildActivity(LicenseAgreementActivity::class.java, intent).setup().get()
    }

    @Test
    fun acceptingRecordsTheApprovalAndSignInGoesOn() {
        val (intent, agreement) = openAgreement()
        shadowOf(agreement).clickMenuItem(R.id.action_accept)
        // The accept item only asks; the dialog's positive button is what records the approval.
        agreement.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.await("the agreement to close") { agreement.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).resultCode)
        assertEquals(1, backend.state().getAsJsonArray("licenseApprovals").size())
        // The accepted version is kept under license_agreement_version, read with an empty
        // default.
        assertEquals("2.1", AppHost.app.prefs.getString("license_agreement_version", ""))

        // The OK result is handed to sign-in through its shadow, and from there sign-in starts the
        // store list.
        shadowOf(signIn).receiveResult(intent, Activity.RESULT_OK, null)
        assertEquals(StoreListActivity::class.java.name, AppHost.nextStarted(signIn).component!!.className)
    }

    @Test
    fun cancellingAfterTheWarningSignsOut() {
        val (_, agreement) = openAgreement()
        agreement.findViewById<TextView>(R.id.cancel_button).performClick()
        val warning = ShadowAlertDialog.getLatestAlertDialog()
        // The warning is identified by its title string.
        assertEquals(agreement.getString(R.string.cancel_license_agreement), shadowOf(warning).title)
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.await("the agreement to close") { agreement.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(agreement).resultCode)
    }
}
