package session

import android.content.Context
import client.ClientRegistry

object SdkState {
    val clientRegistry = ClientRegistry()
    var context: Context? = null

    // A game id given before login; LoginContextCallback sends it once the user has logged in.
    var pendingGameId: String? = null
}
