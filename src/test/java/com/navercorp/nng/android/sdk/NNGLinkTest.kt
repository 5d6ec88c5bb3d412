/*
 * Exercises NNGLink's public calls against a local SdkServer whose URL becomes
 * ApiConfig.apiBaseUrl. setUp clears PreferenceStore.instance so each test works out the country
 * code afresh. tearDown puts the default locale back, since one test changes it. init passes
 * padded ids so that trimming is checked, and loggedIn also logs in.
 */
package com.navercorp.nng.android.sdk

import android.app.Activity
import android.content.Context
import android.telephony.TelephonyManager
import client.ClientRegistry
import client.SdkPlatform
import config.ApiConfig
import core.SdkCore
import geo.PreferenceStore
import log.Logger
import naverlogin.NaverLogin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.TestHost
import sdk.TestHost.awaitMain
import sdk.TestHost.idle
import sdk.TestHost.topPage
import session.SdkState
import standin.SdkServer
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NNGLinkTest {
    private val server = SdkServer()
    private lateinit var game: Activity
    private val lounge = "${TestHost.WEB}/lounge/p1"

    @Before
    fun setUp() {
        TestHost.reset()
        ApiConfig.apiBaseUrl = server.url
        PreferenceStore.instance = null
        game = TestHost.game().get()
    }

    @After
    fun tearDown() {
        server.close()
        Locale.setDefault(Locale.US)
    }

    private fun init() {
        NNGLink.initModule(game, "  p1 ", " client ", " secret  ")
        idle()
    }

    private fun loggedIn() {
        init()
        NaverLogin.login(game, null)
    }

    private fun networkCountry(code: String) =
        shadowOf(game.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setNetworkCountryIso(code)

    /**
     * Clearing the clients makes checkInitialized false beforehand. The tracking event is sent off
     * the main thread, so the test waits for the server to hold one.
     */
    @Test
    fun initModuleStoresTrimmedIdsAndSendsInitTracking() {
        SdkState.clientRegistry.clients.clear()
        assertFalse(NNGLink.checkInitialized())
        networkCountry("kr")
        init()
        assertTrue(NNGLink.checkInitialized())
        assertEquals(ClientRegistry.Client("p1", "client", "secret"), SdkState.clientRegistry.getClient(SdkPlatform.NNG))
        assertEquals("real", ApiConfig.apiMode)
        assertFalse(Logger.logExpired.get())
        assertEquals("KR", PreferenceStore.instance!!.countryCode)
        awaitMain { server.events.isNotEmpty() }
        assertEquals("INIT_TRACKING", server.events[0].getString("event"))
        assertEquals("p1", server.events[0].getString("lounge_id"))
    }

    /**
     * The ROOT locale gives "" and JAPAN gives "JP". A network country "kr" outranks the locale
     * and comes back as "KR". After init the code is stored, so a later "fr" network still reads
     * "KR".
     */
    @Test
    fun countryCodeIsWorkedOutBeforeInitAndReadAfter() {
        Locale.setDefault(Locale.ROOT)
        assertEquals("", NNGLink.getCountryCode(game))
        Locale.setDefault(Locale.JAPAN)
        assertEquals("JP", NNGLink.getCountryCode(game))
        networkCountry("kr")
        assertEquals("KR", NNGLink.getCountryCode(game))
        init()
        networkCountry("fr")
        assertEquals("KR", NNGLink.getCountryCode(game))
    }

    /**
     * Before login the id waits in SdkState.pendingGameId. Login sends it and clears it, and once
     * logged in a new id goes straight to the server.
     */
    @Test
    fun putGameIdReachesTheServerWhenLoggedInAndWaitsOtherwise() {
        init()
        NNGLink.putGameId(game, "kept")
        assertEquals("kept", SdkState.pendingGameId)
        NaverLogin.login(game, null)
        awaitMain { server.gameIds["p1"] == "kept" }
        assertNull(SdkState.pendingGameId)
        NNGLink.putGameId(game, "g1")
        awaitMain { server.gameIds["p1"] == "g1" }
    }

    @Test
    fun homeBoardAndFeedOpenTheirPages() {
        loggedIn()
        NNGLink.startHome(game)
        idle()
        assertEquals("$lounge/home", topPage())
        NNGLink.startBoard(game, 3)
        assertEquals("$lounge/board/3", topPage())
        NNGLink.startFeed(game, 10, false)
        assertEquals("$lounge/feed/10", topPage())
    }

    /**
     * The server maps temporary id 500 to 42, so page 42 opens. Id 999 has no mapping, so after
     * the wait the top page is unchanged.
     */
    @Test
    fun temporaryFeedIdIsResolvedByTheServer() {
        loggedIn()
        server.feedIds[500L] = 42L
        NNGLink.startFeed(game, 500, true)
        awaitMain { topPage() == "$lounge/feed/42" }

        NNGLink.startFeed(game, 999, true)
        Thread.sleep(300)
        idle()
        assertEquals("$lounge/feed/42", topPage())
    }

    /**
     * With no notice URL set nothing opens and no dialog exists. Once the server holds one, that
     * URL becomes the top page.
     */
    @Test
    fun sorryOpensTheNoticeTheServerHolds() {
        loggedIn()
        NNGLink.startSorry(game)
        Thread.sleep(300)
        idle()
        assertNull(SdkCore.dialog)
        server.sorryUrl = "${TestHost.WEB}/notice/1"
        NNGLink.startSorry(game)
        awaitMain { topPage() == server.sorryUrl }
    }

    /**
     * Null arguments become empty parameters. A space is encoded as %20, and the colons and
     * slashes of the image URI are percent-encoded.
     */
    @Test
    fun writeFeedOpensTheWriter() {
        loggedIn()
        NNGLink.writeFeed(game, 5, null, null, null)
        idle()
        assertEquals("$lounge/write?boardId=5&title=&content=&image=", topPage())
        NNGLink.writeFeed(game, 6, "hi there", "body", "content://media/1")
        assertEquals("$lounge/write?boardId=6&title=hi%20there&content=body&image=content%3A%2F%2Fmedia%2F1", topPage())
    }
}
