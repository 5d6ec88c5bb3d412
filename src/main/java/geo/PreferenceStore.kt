/*
 * Keeps the country code in the private nng_sdk preferences file; writes apply asynchronously, and
 * storing null removes the key.
 */
package geo

import android.content.Context

class PreferenceStore(context: Context) {
    private val preferences = context.getSharedPreferences("nng_sdk", Context.MODE_PRIVATE)

    var countryCode: String?
        get() = preferences.getString("country_code", null)
        set(value) = preferences.edit().putString("country_code", value).apply()

    companion object {
        var instance: PreferenceStore? = null
    }
}
