// Stand-in for the sign-in SDK's token refresher, under its obfuscated name: a held token is
// replaced by a new one; without a token there is nothing to refresh.
package v9

import java.util.UUID
import s9.a_2

class g_2 {
    fun g(): Boolean {
        if (a_2.token == null) return false
        a_2.token = UUID.randomUUID().toString()
        return true
    }
}
