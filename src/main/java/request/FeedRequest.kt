package request

import client.ClientRegistry
import session.SdkState

/**
 * What a feed load shares between the id look-up and the loader.
 */
class FeedRequest {
    val clientRegistry: ClientRegistry
        get() = SdkState.clientRegistry

    // The feed to open; a temporary id's look-up fills it in.
    var feedId: Long? = null
}
