package core

import android.app.Activity
import config.ApiConfig
import kotlin.jvm.internal.Ref
import request.FeedRequest

/**
 * Opens the feed the shared request names, or feedId when it names none.
 */
class FeedLoader(
    private val feedRequest: Ref.ObjectRef<FeedRequest>,
    private val context: Activity,
    private val feedId: Long,
    val isTempFeedId: Boolean
) : () -> Unit {
    override fun invoke() {
        SdkCore.controller.show(context, ApiConfig.loungePage("feed/${feedRequest.element.feedId ?: feedId}"))
    }
}
