/*
 * Invoked as a function, it asks the controller to show the lounge page board/boardId.
 */
package core

import android.app.Activity
import config.ApiConfig

class BoardLoader(private val context: Activity, private val boardId: Int) : () -> Unit {
    override fun invoke() {
        SdkCore.controller.show(context, ApiConfig.loungePage("board/$boardId"))
    }
}
