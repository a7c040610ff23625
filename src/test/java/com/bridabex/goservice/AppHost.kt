package com.bridabex.goservice

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import backend.BackendStandIn
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.ui.signIn.SignInActivity
import com.bridabex.goservice.ui.storeList.StoreListActivity
import com.bridabex.goservice.utils.StoreListSingleton
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Joins the app to its test host: the backend stand-in on the port of the app's "local"
 * environment, Firebase started as its init provider would, and sign-in through the app's own
 * sign-in screen.
 */
object AppHost {
    const val PORT = 18080

    val app: BaseApp get() = RuntimeEnvironment.getApplication() as BaseApp

    fun startBackend(): BackendStandIn {
        val backend = BackendStandIn.start(PORT)
        FirebaseApp.initializeApp(app)
        app.prefs.edit().putInt("service_environment", 3).commit()
        app.initializeAppRepositories()
        // FileProvider keeps the file roots of the first test that used it; each test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        StoreListSingleton.chosenStoreSingleton = null
        StoreListSingleton.storeListSingleton = listOf()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE)
        return backend
    }

    /**
     * Lets the app run, its clock going with the real one, until [done] holds, while its requests
     * go to the stand-in.
     */
    fun await(what: String = "condition", timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out waiting for $what", done())
    }

    /** The next activity [from] started, once it has started one. */
    fun nextStarted(from: Activity): Intent {
        var next: Intent? = null
        await("an activity started from ${from.localClassName}") {
            next = shadowOf(from).nextStartedActivity; next != null
        }
        return next!!
    }

    /** Fills the sign-in form as a user would and presses Sign In. */
    fun fillSignIn(signIn: SignInActivity, name: String, secret: String, partner: Boolean = false, brand: String = "Burger Co") {
        await("tenants") { !signIn.tenantsList.isNullOrEmpty() }
        signIn.findViewById<AutoCompleteTextView>(R.id.autoCompleteTextView).setText(brand)
        signIn.findViewById<RadioButton>(if (partner) R.id.partner_radio else R.id.store_radio).performClick()
        signIn.findViewById<EditText>(if (partner) R.id.partner_id_text else R.id.restaurant_text).setText(name)
        signIn.findViewById<EditText>(if (partner) R.id.password_text else R.id.access_code_text).setText(secret)
        signIn.findViewById<Button>(R.id.sign_in_button).performClick()
    }

    /**
     * Signs the one-store account in through the sign-in screen, as a user who accepted the
     * current license agreement before; returns the main screen's intent.
     */
    fun signIn(backend: BackendStandIn, name: String = "2001", secret: String = "5555"): Intent {
        val version = backend.state().getAsJsonObject("licenseAgreement").get("version").asString
        app.prefs.edit().putString("license_agreement_version", version).commit()
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        fillSignIn(signIn, name, secret)
        val main = nextStarted(signIn)
        assertTrue(main.component!!.className == MainActivity::class.java.name)
        return main
    }

    /**
     * Signs partner "P100" in through the sign-in screen and picks [storeKey] on the store list it
     * opens; returns the main screen's intent.
     */
    fun signInPartner(backend: BackendStandIn, storeKey: String = "1001"): Intent {
        val version = backend.state().getAsJsonObject("licenseAgreement").get("version").asString
        app.prefs.edit().putString("license_agreement_version", version).commit()
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        fillSignIn(signIn, "P100", "4321", partner = true)
        val listIntent = nextStarted(signIn)
        val list = Robolectric.buildActivity(StoreListActivity::class.java, listIntent).setup().get()
        await("the partner's stores") { StoreListSingleton.storeListSingleton.isNotEmpty() }
        list.storeSelected(storeKey)
        shadowOf(signIn).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).resultIntent)
        val main = nextStarted(signIn)
        assertTrue(main.component!!.className == MainActivity::class.java.name)
        return main
    }

    /** The stand-in's live record in [table] whose [key] is [id]. */
    fun item(backend: BackendStandIn, table: String, key: String, id: Int): JsonObject = synchronized(backend) {
        backend.state().getAsJsonArray(table).map { it.asJsonObject }.first { it[key].asInt == id }
    }

    /** The rows a list shows, laid out on a phone-sized screen. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
    }
}
