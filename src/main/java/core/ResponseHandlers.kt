/*
 * Callbacks for ApiClient replies: success handlers for a game id, a resolved feed id and a notice
 * URL, each paired with an error handler that only logs.
 */
package core

import log.Logger

private val logger = Logger.create("SdkApi")

class GameIdResponseHandler : (Unit) -> Unit {
    override fun invoke(response: Unit) {
        logger.debug("game id stored")
    }
}

class GameIdErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        logger.debug("game id not stored: $error")
    }
}

// Puts the resolved id into the shared request and loads that feed.
class FeedIdResponseHandler(private val loadFeed: FeedLoadAction) : (Long) -> Unit {
    override fun invoke(feedId: Long) {
        // FeedLoadAction fills feedId only when it is null, so setting it first makes FeedLoader
        // open the resolved id.
        loadFeed.feedRequest.feedId = feedId
        loadFeed()
    }
}

class FeedIdErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        logger.debug("feed id not resolved: $error")
    }
}

class SorryResponseHandler(private val loader: SorryLoader) : (String) -> Unit {
    override fun invoke(noticeUrl: String) {
        // SorryLoader shows nothing while noticeUrl is null, so the URL is stored before the load.
        loader.noticeUrl = noticeUrl
        SdkCore.controller.load(loader)
    }
}

class SorryErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        logger.debug("no service notice: $error")
    }
}
