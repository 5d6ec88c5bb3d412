package core

import android.app.Activity
import kotlin.jvm.internal.Ref
import request.FeedRequest

/**
 * Loads the feed; a look-up that resolved a temporary id has put the real one in feedRequest.
 */
class FeedLoadAction(
    val feedRequest: Ref.ObjectRef<FeedRequest>,
    private val feedId: Long,
    private val context: Activity,
    private val feedLoader: FeedLoader
) : () -> Unit {
    override fun invoke() {
        val request = feedRequest.element
        if (request.feedId == null) {
            request.feedId = feedId
        }
        SdkCore.currentActivity = context
        SdkCore.controller.load(feedLoader)
    }
}
