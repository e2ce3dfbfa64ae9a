package adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import ch.talronor.tv.entities.remote.Box

/**
 * Single-choice rows for the boxes of the profile, one per box, labelled with the box name (its MAC
 * address when it has none).
 */
class BoxAdapter(context: Context, boxes: List<Box>) :
    ArrayAdapter<Box>(context, android.R.layout.simple_list_item_single_choice, boxes) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        val box = getItem(position)
        view.text = box?.name ?: box?.macAddress
        return view
    }
}
