package core

import android.app.Activity
import request.FeedRequest

/**
 * Loads the feed; a look-up that resolved a temporary id has put the real one in feedRequest.
 */
class FeedLoadAction(
    val feedRequest: FeedRequest,
    private val feedId: Long,
    private val context: Activity,
    private val feedLoader: FeedLoader
) : () -> Unit {
    override fun invoke() {
        if (feedRequest.feedId == null) {
            feedRequest.feedId = feedId
        }
        SdkCore.currentActivity = context
        SdkCore.controller.load(feedLoader)
    }
}
