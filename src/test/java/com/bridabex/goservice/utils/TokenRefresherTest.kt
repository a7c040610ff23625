package com.bridabex.goservice.utils

import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.ui.splash.SplashActivity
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
        prefs.edit().putString("access_token", "expired-token").commit()
        val list = AppHost.app.getAppRepository(false).getWorkOrdersList("2001", "0").blockingFirst()
        assertTrue(list.workOrders!!.isNotEmpty())
        assertNotEquals("expired-token", prefs.getString("access_token", ""))
    }

    @Test
    fun threeRefusedRefreshesSignTheUserOut() {
        prefs.edit().putString("refresh_token", "revoked").commit()
        TokenRefresher(prefs).accessToken
        assertEquals("", prefs.getString("access_token", ""))
        val next = shadowOf(AppHost.app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("signed_out_action", false))
    }
}
