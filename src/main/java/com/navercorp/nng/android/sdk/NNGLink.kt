/*
 * Exposes the SDK's static entry points to Java and Kotlin callers; initModule has to run first.
 * It stores the trimmed credentials under SdkPlatform.NNG in SdkState.clientRegistry, initializes
 * login, geo data, lifecycle tracking and analytics, then loads SdkCore.controller. Each start
 * method wraps its work in LoginHelper.requireLogin, records the calling activity in
 * SdkCore.currentActivity, and either hands a loader to the controller or issues an API call whose
 * response handler continues the load. State is shared through the SdkCore, SdkState and
 * ScreenshotDetector singletons rather than held here.
 */
package com.navercorp.nng.android.sdk

import analytics.Analytics
import analytics.AnalyticsEvent
import analytics.AnalyticsSender
import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Pair
import androidx.annotation.Keep
import client.ClientRegistry
import client.SdkPlatform
import com.navercorp.nng.android.sdk.api.entity.community.GameIdParam
import config.ApiConfig
import core.BoardLoader
import core.FeedIdErrorHandler
import core.FeedIdResponseHandler
import core.FeedLoadAction
import core.FeedLoader
import core.GameIdErrorHandler
import core.GameIdResponseHandler
import core.HomeLoader
import core.SdkCore
import core.SdkDialogTask
import core.SorryErrorHandler
import core.SorryLoader
import core.SorryResponseHandler
import geo.GeoPreference
import geo.PreferenceStore
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import kotlin.jvm.JvmStatic
import app.backstack.ActivityLifecycleTracker
import log.Logger
import login.LoginHelper
import network.ApiClient
import request.FeedRequest
import screenshot.ScreenshotDetector
import screenshot.ScreenshotDialogTask
import service.FeedApi
import service.GameApi
import service.SorryApi
import session.LoginCallback
import session.LoginContextCallback
import session.SdkState
import tracking.Tracker

@Keep
object NNGLink {
    private val logger = Logger.create("NNGLink")

    @JvmStatic
    fun checkInitialized(): Boolean {
        // Reads the flag that initModule sets once the NNG client entry is stored; getCountryCode
        // uses it to decide whether geo data still needs to be started.
        return SdkState.clientRegistry.initialized
    }

    @JvmStatic
    fun enableScreenShotDetector(enable: Boolean) {
        ScreenshotDetector.enabled = enable
    }

    @JvmStatic
    fun finishSdk() {
        SdkCore.controller.unload(dispatch = false)
        logger.debug("call unloadSdk")
    }

    @JvmStatic
    fun getCountryCode(context: Activity): String {
        if (!checkInitialized()) {
            // Before initModule has run, the geo workflow is started from the caller's activity.
            // Afterwards it was already started with the application context.
            GeoPreference.initGeoPreferenceDataWorkflow(context)
        }
        // A missing country code is returned as an empty string, so callers never receive null.
        return GeoPreference.getCountryCode(context) ?: ""
    }

    @JvmStatic
    fun getSdkVersionName(): String {
        return "1.3.4"
    }

    /**
     * One tracker instance is reused for the whole process and re-registered on each
     * initLifecycleTracker call.
     */
    private var lifeCycleTracker: ActivityLifecycleTracker? = null

    @JvmStatic
    fun initLifecycleTracker(activity: Activity) {
        // Only the first call builds the tracker, so the instance keeps the activity it was
        // constructed with.
        if (lifeCycleTracker == null) {
            lifeCycleTracker = object : ActivityLifecycleTracker(activity) {
                override fun onForeground(activity: Activity?) {
                    if (activity != null) {
                        ScreenshotDetector(activity).start()
                        // Each return to the foreground starts a fresh detector and posts the
                        // screenshot dialog task after 100 ms.
                        SdkCore.controller.postDelayed(100L, ScreenshotDialogTask)
                    }
                    // SdkDialogTask is posted only when an SDK dialog currently exists.
                    if (SdkCore.dialog != null) {
                        SdkCore.controller.postDelayed(100L, SdkDialogTask)
                    }
                }

                override fun onBackground(activity: Activity?) {
                    activity?.let { context ->
                        // Stop the screenshot detector and drop its content observer
                        ScreenshotDetector.logger.debug("screenshot detector stop")
                        val observer = ScreenshotDetector.contentObserver
                        if (observer != null) {
                            ScreenshotDetector.logger.debug("screenshot detector unregister")
                            context.contentResolver.unregisterContentObserver(observer)
                        }
                        // Clearing the field means a later background event finds no observer and
                        // skips a second unregister.
                        ScreenshotDetector.contentObserver = null
                        ScreenshotDetector.dialog?.hide()
                    }
                    // The SDK dialog is hidden even when the callback receives no activity.
                    SdkCore.dialog?.hide()
                }

                override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
                }
            }
        }
        activity.application.also {
            // Unregistering first keeps repeated calls from registering the same callbacks twice
            // on the application.
            it.unregisterActivityLifecycleCallbacks(
                lifeCycleTracker
            )
            it.registerActivityLifecycleCallbacks(
                lifeCycleTracker
            )
        }
        // The detector is also started right away for the calling activity, in addition to the
        // starts on foreground events.
        ScreenshotDetector(activity).start()
    }

    @JvmStatic
    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class
    )
    fun initModule(context: Activity, platformId: String, clientId: String, clientSecret: String) {
        // Work posted through this handler runs on the main thread.
        SdkCore.handler = Handler(Looper.getMainLooper())
        SdkCore.loaded = true
        val applicationContext = context.applicationContext
        // Leading and trailing whitespace is removed from all three credentials before they are
        // stored or passed to LoginHelper.
        val trimmedClientId = clientId.trim()
        val trimmedClientSecret = clientSecret.trim()
        val trimmedPlatformId = platformId.trim()
        SdkState.context = applicationContext
        val clientRegistry = SdkState.clientRegistry
        // putGameId, startFeed and startSorry read this entry through getClient(SdkPlatform.NNG),
        // and currentClient() at the tracking call below returns its platformId.
        clientRegistry.clients[SdkPlatform.NNG] =
            ClientRegistry.Client(trimmedPlatformId, trimmedClientId, trimmedClientSecret)
        // The flag is set only after the client entry exists, so checkInitialized returning true
        // on this thread implies credentials are present.
        clientRegistry.initialized = true
        LoginHelper.init(
            applicationContext,
            trimmedClientId,
            trimmedClientSecret,
            LoginCallback(),
            LoginContextCallback(applicationContext)
        )
        NNGConfigWrapper.configuration("real")
        Logger.logExpired.set(false)
        // The preference store is created before the geo workflow and the tracker are started.
        PreferenceStore.instance = PreferenceStore(context.applicationContext)
        GeoPreference.initGeoPreferenceDataWorkflow(context.applicationContext)
        initLifecycleTracker(context)
        Tracker.sender = AnalyticsSender(context.applicationContext)
        Analytics.track(AnalyticsEvent.INIT_TRACKING,
            Pair("lounge_id", clientRegistry.currentClient().platformId))
        // Loads the controller with an empty completion callback.
        SdkCore.controller.load { }
        logger.debug("initialized success : ApiMode(" + ApiConfig.apiMode + "))")
    }

    @JvmStatic
    fun logout(context: Activity) {
        SdkCore.currentActivity = context
        LoginHelper.logout(context)
    }

    @JvmStatic
    fun putGameId(activity: Activity, gameId: String) {
        // When logged in, the id is sent at once. Otherwise only the latest id is kept in
        // SdkState.pendingGameId, so a second call before login replaces the first.
        if (LoginHelper.isLoggedIn(activity)) {
            val clientRegistry = SdkState.clientRegistry
            ApiClient.getInstance().create(GameApi)
                .putGameId(clientRegistry.getClient(SdkPlatform.NNG).platformId, GameIdParam(gameId))
                ?.enqueue(GameIdResponseHandler(), GameIdErrorHandler())
        } else {
            SdkState.pendingGameId = gameId
        }
    }

    @JvmStatic
    fun setSdkLoadListener(listener: NNGCallbackListener) {
        SdkCore.sdkLoadListener = listener
    }

    @JvmStatic
    fun startBoard(context: Activity, boardId: Int) {
        // The loader is built only inside the requireLogin callback, while the debug line below
        // runs immediately whether or not login succeeds.
        LoginHelper.requireLogin(context) {
            SdkCore.controller.load(
                loader = BoardLoader(
                    context = context.also {
                        // The current activity is recorded as a side effect while the loader's
                        // context argument is evaluated.
                        SdkCore.currentActivity = it
                    },
                    boardId = boardId
                )
            )
        }
        logger.debug("call startBoard")
    }

    @JvmStatic
    fun startFeed(context: Activity, feedId: Long, isTempFeedId: Boolean) {
        LoginHelper.requireLogin(context) {
            SdkCore.currentActivity = context
            // The loader and the load action share one FeedRequest.
            val feedRequest = FeedRequest()
            val feedLoader = FeedLoader(feedRequest, context, feedId, false)
            val loadFeed = FeedLoadAction(feedRequest, feedId, context, feedLoader)
            // A temporary feed id is resolved through the API before the feed is loaded
            if (isTempFeedId) {
                // On success FeedIdResponseHandler receives loadFeed to continue the load;
                // failures go to FeedIdErrorHandler and no feed is loaded.
                ApiClient.getInstance().create(FeedApi).getFeedId(
                    feedRequest.clientRegistry.getClient(SdkPlatform.NNG).platformId,
                    feedId
                )?.enqueue(
                    FeedIdResponseHandler(loadFeed),
                    FeedIdErrorHandler()
                )
            } else loadFeed.invoke()
        }
        logger.debug("call startFeed")
    }

    @JvmStatic
    fun startHome(context: Activity) {
        LoginHelper.requireLogin(context) {
            SdkCore.currentActivity = context
            SdkCore.controller.load(
                loader = HomeLoader(
                    false,
                    context = context,
                )
            )
        }
        logger.debug("call starthome")
    }

    @JvmStatic
    fun startSorry(context: Activity) {
        LoginHelper.requireLogin(context) {
            SdkCore.currentActivity = context
            // The loader is not passed to the controller here; SorryResponseHandler receives it
            // and acts once the sorry request answers.
            val loader = SorryLoader(context)
            val clientRegistry = SdkState.clientRegistry
            ApiClient.getInstance()
                .create(SorryApi)
                .getSorry(clientRegistry.getClient(SdkPlatform.NNG).platformId).enqueue(
                    SorryResponseHandler(loader),
                    SorryErrorHandler()
                )
        }
        logger.debug("call startSorry")
    }

    @JvmStatic
    fun writeFeed(context: Activity) {
        // Opens the writer with only the activity, while the overload below supplies the board id
        // and initial values.
        SdkCore.controller.openFeedWriter(
            context = context
        )
    }

    @JvmStatic
    fun writeFeed(context: Activity, boardId: Int, title: String?, content: String?, imageUri: String?) {
        // Null title and content become empty strings, and a null image string is parsed as an
        // empty string instead of being passed on as null.
        SdkCore.controller.writeFeed(
            context = context,
            boardId = boardId,
            title = title ?: "",
            content = content ?: "",
            image = Uri.parse(imageUri ?: "")
        )
    }
}
