/*
 * Radio station whose radio fields are copied into base show fields by mapToShow, and whose
 * language code maps to a localized category label.
 */
package ch.talronor.tv.entities.remote

import android.content.Context

class ShowRadio: Show() {

    var radioIdentifier: String? = null
    var radioName: String? = null
    var radioDescription: String? = null
    var radioImage: String? = null
    var radioBackgroundImage: String? = null
    var radioLanguage: String? = null
    var radioStreamUrl: String? = null

    /**
     * Base id, title and description hold radio data only after this runs; a null identifier or
     * name becomes an empty string, and the description fills both description fields.
     */
    fun mapToShow(){
        showId = radioIdentifier ?: ""
        showTitle = radioName ?: ""
        showDescription = radioDescription
        showShortDescription = radioDescription
    }

    fun getCategoryFormatted(context: Context) = when (radioLanguage) {
        "fr" -> context.getString(app.common.R.string.atv_radio_category_fr)
        "de" -> context.getString(app.common.R.string.atv_radio_category_de)
        "it" -> context.getString(app.common.R.string.atv_radio_category_it)
        "others" -> context.getString(app.common.R.string.atv_radio_category_others)
        "all" -> context.getString(app.common.R.string.atv_radio_category_all)
        // Matches only when radioLanguage already equals the localized favorite label; any other
        // value, including null, falls through to others.
        context.getString(app.common.R.string.atv_radio_category_favorite) -> context.getString(app.common.R.string.atv_radio_category_favorite)
        else -> context.getString(app.common.R.string.atv_radio_category_others)
    }
}
