/*
 * Covers the sign-in screen: a store with one store signing in, a partner with several stores sent
 * to the store list, the brand drop-down listing every tenant, an access code the server refuses
 * and an empty field. Most tests build SignInActivity directly and drive it through
 * AppHost.fillSignIn, then check the next started Intent, the saved prefs or the error shown.
 */
package com.bridabex.goservice.ui.signIn

import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.storeList.StoreListActivity
import com.bridabex.goservice.utils.StoreListSingleton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    @Test
    fun storeWithOneStoreSignsInToTheMainScreen() {
        // Store 2001 signs in with access code 5555, and the result is then read from
        // StoreListSingleton and prefs.
        AppHost.signIn(backend, "2001", "5555")
        assertEquals("2001", StoreListSingleton.getStoreNumber())
        assertTrue(AppHost.app.prefs.getString("access_token", "")!!.isNotBlank())
        // The selected tenant id is saved along with the access token.
        assertEquals("burger-co", AppHost.app.prefs.getString("selected_tenant_id", ""))
    }

    @Test
    fun partnerWithSeveralStoresIsAskedToPickOne() {
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        AppHost.app.prefs.edit().putString("license_agreement_version", "2.1").commit()
        // partner = true signs in as a partner, and a partner with several stores goes to
        // StoreListActivity rather than the main screen.
        AppHost.fillSignIn(signIn, "P100", "4321", partner = true)
        val next = AppHost.nextStarted(signIn)
        assertEquals(StoreListActivity::class.java.name, next.component!!.className)
        // The store list is told that it was opened from sign-in and that the account type is
        // "account".
        assertTrue(next.getBooleanExtra("from_sign_in", false))
        assertEquals("account", next.getStringExtra("account_type"))
    }

    @Test
    fun tappingTheEmptyBrandFieldListsEveryBrand() {
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        // Robolectric leaves the window hidden; a device shows it, and the drop-down then reacts to the filter.
        android.view.ViewRootImpl::class.java.getDeclaredMethod("handleAppVisibility", Boolean::class.java)
            .apply { isAccessible = true }.invoke(signIn.window.decorView.viewRootImpl, true)
        // Tenants load asynchronously, so the list is awaited before the tap and the count
        // compared below is complete.
        AppHost.await("tenants") { !signIn.tenantsList.isNullOrEmpty() }
        val brand = signIn.findViewById<AutoCompleteTextView>(R.id.autoCompleteTextView)
        brand.performClick()
        // Short: a shown window in Robolectric spins on the scroll bars' fade after about a second.
        AppHost.await("the brand list", 1000) { brand.isPopupShowing }
        // An empty field filters nothing, so the drop-down adapter holds every tenant.
        assertEquals(signIn.tenantsList!!.size, brand.adapter.count)
    }

    @Test
    fun wrongAccessCodeShowsTheServerError() {
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        // The backend refuses 0000, and the snackbar shows the server's failure message.
        AppHost.fillSignIn(signIn, "2001", "0000")
        AppHost.await("the sign-in error") {
            // ?. yields null while no snackbar is shown, so the wait keeps polling instead of
            // throwing.
            signIn.window.decorView.findViewById<TextView>(R.id.snackbar_text)?.text?.toString() == "Sign In failed"
        }
    }

    @Test
    fun emptyFieldIsFlagged() {
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        AppHost.fillSignIn(signIn, "2001", "")
        // The empty access code is flagged on the field itself right after filling, with no wait
        // for any reply.
        assertEquals(signIn.getString(R.string.error_field_required), signIn.findViewById<EditText>(R.id.access_code_text).error.toString())
    }
}
