/*
 * View, ViewHolder, Bundle, Intent and text-view extensions for the UI: focus-dependent shadow
 * colours and elevation, a highlight foreground, showing and hiding the soft keyboard, and reading
 * Serializable extras according to API level.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.talronor.player.R.drawable as DrawableIds
import java.io.Serializable

/**
 * Applique la teinte d'ombre et l'élévation selon l'état de focus de la carte.
 */
fun View.applyElevation(focused: Boolean, raised: Boolean = true) {
    // Takes all values from DimensionCache. Focused and raised uses cornerRadius as the elevation,
    // focused but not raised uses elevation, and unfocused uses strokeWidth.
    val dims = DimensionCache.getInstance(context)

    // Teinte d'ombre/halo selon le focus
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
        // Shadow colours can only be set from API 28 (P), so on older devices only the elevation
        // changes.
        outlineSpotShadowColor = if (focused) dims.textColor else dims.iconColor
        outlineAmbientShadowColor = if (focused) dims.textColor else dims.backgroundColor
    }

    // Élévation selon le focus
    val elevation = if (focused) {
        if (raised) dims.cornerRadius else dims.elevation
    }
    else {
        dims.strokeWidth
    }
    this.elevation = elevation.toFloat()
}

/**
 * Applique le premier plan de surlignage si demandé.
 */
fun Presenter.ViewHolder.setForegroundHighlight(context:Context, highlighted:Boolean) {
    // Sets the foreground only when highlighted is true and the API level is 23 or higher. Passing
    // false leaves any existing foreground on the view unchanged.
    if (highlighted && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        this.view.foreground = ContextCompat.getDrawable(context, DrawableIds.foreground_highlight)
    }
}

/**
 * "input_method" is the value of Context.INPUT_METHOD_SERVICE, and SHOW_IMPLICIT requests the
 * keyboard without forcing it.
 */
fun View.showKeyboard(context:Context) {
    (context.getSystemService("input_method") as InputMethodManager).showSoftInput(this,
                                                                                   InputMethodManager.SHOW_IMPLICIT);
}

fun View.hideKeyboard(context:Context) {
    (context.getSystemService("input_method") as InputMethodManager).hideSoftInputFromWindow(this.getWindowToken(),
                                                                                             0);
}

/**
 * From API 33 (TIRAMISU) the typed getSerializable is used. Older versions use the deprecated
 * untyped call with a cast, which gives null when the key is absent.
 */
fun <T:Serializable> Bundle.getSerializableCompat(key:String, clazz:Class<T>):T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSerializable(key, clazz)
    }
    else {
        @Suppress("DEPRECATION")
        getSerializable(key) as? T
    }
}

/**
 * Applies the same API 33 split as getSerializableCompat, here for Intent extras.
 */
fun <T:Serializable> Intent.getSerializableExtraCompat(key:String, clazz:Class<T>):T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSerializableExtra(key, clazz)
    }
    else {
        @Suppress("DEPRECATION")
        getSerializableExtra(key) as? T
    }
}

/**
 * Passes straight through to setText and is the call ShowFormatter's bind helpers use to set text.
 */
fun AppCompatTextView.setTextSafe(message:String) {
    setText(message)
}
