package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import coil.load
import com.talronor.player.R

/**
 * Grid adapter for the apps of the selected box. Each item holds the icon URL under "IMAGE" and the
 * display name under "NAME".
 */
class AppsAdapter(private val context: Context, private val apps: List<Map<String, String>>) : BaseAdapter() {

    override fun getCount(): Int = apps.size

    override fun getItem(position: Int): Any = apps[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_app, parent, false)
        view.findViewById<ImageView>(R.id.app_item_imageview_icon).load(apps[position]["IMAGE"])
        view.findViewById<TextView>(R.id.app_item_textview_name).text = apps[position]["NAME"]
        return view
    }
}
