package geo

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

object GeoPreference {
    /**
     * Works out the country code from the device (network, else SIM, else the locale) and stores
     * it; nothing is stored when none of them knows one.
     */
    fun initGeoPreferenceDataWorkflow(context: Context) {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val code = listOf(telephony?.networkCountryIso, telephony?.simCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrEmpty() }
        store(context).countryCode = code?.uppercase(Locale.ROOT)
    }

    fun getCountryCode(context: Context): String? = store(context).countryCode

    private fun store(context: Context) = PreferenceStore.instance ?: PreferenceStore(context.applicationContext)
}
