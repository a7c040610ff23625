/*
 * Checks that an expired access token is replaced during a request and that a refused refresh
 * token signs the user out. Each test stores a token value in the app's preferences. It then
 * either makes a real request to the backend started for the test, through the app repository or a
 * client built with one of the two interceptors, or reads the token through TokenRefresher
 * directly.
 */
package com.bridabex.goservice.utils

import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.ui.splash.SplashActivity
import com.bridabex.goservice.utils.interceptors.CustomGoVentoryInterceptor
import com.bridabex.goservice.utils.interceptors.CustomInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TokenRefresherTest {
    private lateinit var backend: BackendStandIn
    private val prefs get() = AppHost.app.prefs

    @Before fun setUp() { backend = AppHost.startBackend(); AppHost.signIn(backend) }
    @After fun tearDown() { backend.stop() }

    @Test
    fun anExpiredTokenIsRefreshedAndTheRequestRetried() {
        // commit writes synchronously, so the request below already reads the expired token.
        prefs.edit().putString("access_token", "expired-token").commit()
        // blockingFirst waits for the first emitted list; a non-empty list and a changed stored
        // token show the request succeeded after a refresh.
        val list = AppHost.app.getAppRepository(false).getWorkOrdersList("2001", "0").blockingFirst()
        assertTrue(list.workOrders!!.isNotEmpty())
        assertNotEquals("expired-token", prefs.getString("access_token", ""))
    }

    @Test
    fun theRetryAfterAnExpiredTokenCarriesTheFirstAttemptsHeaders() {
        // Both interceptor classes are checked the same way, each with a freshly expired token and
        // its own client.
        for (interceptor in listOf(CustomInterceptor(prefs, AppHost.app), CustomGoVentoryInterceptor(prefs, AppHost.app))) {
            prefs.edit().putString("access_token", "expired-token").commit()
            val sent = ArrayList<Request>()
            val client = OkHttpClient.Builder().addInterceptor(interceptor)
                .addNetworkInterceptor { sent.add(it.request()); it.proceed(it.request()) }.build()
            val url = "http://localhost:${AppHost.PORT}/api/workorder/WorkOrdersListlight/2001-0"
            client.newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code()) }
            // Two sends means the expired-token attempt plus one retry; the retry must keep every
            // header name and the storeKey value and change the Authorization value.
            assertEquals(2, sent.size)
            assertEquals(sent[0].headers().names(), sent[1].headers().names())
            assertEquals(sent[0].header("storeKey"), sent[1].header("storeKey"))
            assertNotEquals(sent[0].header("Authorization"), sent[1].header("Authorization"))
        }
    }

    @Test
    fun threeRefusedRefreshesSignTheUserOut() {
        prefs.edit().putString("refresh_token", "revoked").commit()
        // Reading accessToken is enough to start the refresh; with the refused refresh token the
        // stored access token ends up empty and SplashActivity is started with signed_out_action
        // set to true.
        TokenRefresher(prefs).accessToken
        assertEquals("", prefs.getString("access_token", ""))
        val next = shadowOf(AppHost.app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("signed_out_action", false))
    }
}
