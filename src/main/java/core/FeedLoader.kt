package core

import android.app.Activity
import config.ApiConfig
import request.FeedRequest

/**
 * Opens the feed the shared request names, or feedId when it names none.
 */
class FeedLoader(
    private val feedRequest: FeedRequest,
    private val context: Activity,
    private val feedId: Long,
    val isTempFeedId: Boolean
) : () -> Unit {
    override fun invoke() {
        SdkCore.controller.show(context, ApiConfig.loungePage("feed/${feedRequest.feedId ?: feedId}"))
    }
}
