/*
 * Tests NaverLogin against the local SdkServer, with the module initialised for platform p1 before
 * each test. The tests cover a game id sent after login, logout and logging in again, and login
 * called before initialisation has finished. They also cover a failed login and refreshing the
 * access token.
 */
package naverlogin

import android.app.Activity
import com.navercorp.nng.android.sdk.NNGLink
import config.ApiConfig
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import login.LoginHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import sdk.TestHost
import sdk.TestHost.awaitMain
import sdk.TestHost.idle
import sdk.TestHost.topPage
import session.LoginCallback
import session.LoginContextCallback
import standin.SdkServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val server = SdkServer()
    private lateinit var game: Activity

    @Before
    fun setUp() {
        TestHost.reset()
        ApiConfig.apiBaseUrl = server.url
        game = TestHost.game().get()
        NNGLink.initModule(game, "p1", "client", "secret")
        idle()
    }

    @After
    fun tearDown() = server.close()

    /**
     * The id is held until login, then reaches the server for p1.
     */
    @Test
    fun gameIdGivenBeforeLoginIsSentAfterIt() {
        NNGLink.putGameId(game, "before-login")
        assertTrue(server.gameIds.isEmpty())
        NaverLogin.login(game, null)
        awaitMain { server.gameIds["p1"] == "before-login" }
    }

    /**
     * loginIfNeeded reports true both times: the first call logs in, and the second finds a token.
     * Logout leaves an empty token. startHome then logs in again with a new token and opens the
     * home page.
     */
    @Test
    fun logoutDropsTheTokenAndHomeLogsInAgain() {
        assertFalse(LoginHelper.isLoggedIn(game))
        val calls = mutableListOf<Boolean>()
        NaverLogin.loginIfNeeded(game) { calls += it }
        val token = NaverLogin.getAccessToken(game)
        assertTrue(token.isNotEmpty())
        NaverLogin.loginIfNeeded(game) { calls += it }
        assertEquals(listOf(true, true), calls)

        NNGLink.logout(game)
        assertFalse(NaverLogin.isLoggedIn(game))
        assertEquals("", NaverLogin.getAccessToken(game))

        NNGLink.startHome(game)
        idle()
        assertTrue(NaverLogin.isLoggedIn(game))
        assertNotEquals(token, NaverLogin.getAccessToken(game))
        assertEquals("${TestHost.WEB}/lounge/p1/home", topPage())
    }

    /**
     * With the manager instance cleared, a login right after initialize throws
     * IllegalStateException. After idle lets initialize finish, login succeeds.
     */
    @Test
    fun loginBeforeInitializeHasRunThrows() {
        ReflectionHelpers.setStaticField(NaverLoginManager::class.java, "instance", null)
        NaverLogin.initialize(game, "client", "secret", LoginCallback(), LoginContextCallback(game))
        try {
            NaverLogin.login(game, null)
            throw AssertionError("login ran before initialize")
        } catch (expected: IllegalStateException) {
        }
        idle()
        NaverLogin.login(game, null)
        assertTrue(NaverLogin.isLoggedIn(game))
    }

    /**
     * An empty client id makes login fail: no login callback runs and no page opens.
     */
    @Test
    fun failedLoginCallsNothing() {
        var called = false
        NaverLogin.initialize(game, "", "secret", LoginCallback()) { called = true }
        idle()
        NaverLogin.login(game) { called = true }
        assertFalse(NaverLogin.isLoggedIn(game))
        assertFalse(called)
        assertNull(sdk.TestHost.topPage())
    }

    /**
     * With no token held, a refresh fails and the token stays empty. After login, a refresh
     * succeeds with a different non-empty token.
     */
    @Test
    fun refreshAccessTokenReplacesAHeldToken() {
        var refreshed = refresh()
        assertFalse(refreshed.first) // no token held: the refresh fails and says so
        assertEquals("", refreshed.second)

        NaverLogin.login(game, null)
        val token = NaverLogin.getAccessToken(game)
        refreshed = refresh()
        assertTrue(refreshed.first)
        assertNotEquals(token, refreshed.second)
        assertTrue(refreshed.second.isNotEmpty())
    }

    /**
     * Waits up to five seconds on a latch, so the callback may arrive on another thread before the
     * result is read.
     */
    private fun refresh(): Pair<Boolean, String> {
        val done = CountDownLatch(1)
        var result = false
        NaverLogin.refreshAccessToken(game) { result = it; done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        return result to NaverLogin.getAccessToken(game)
    }
}
