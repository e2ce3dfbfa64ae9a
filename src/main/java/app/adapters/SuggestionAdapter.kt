/*
 * Feeds a search box dropdown from the history list. strip sorts the raw entries and drops their
 * first three characters, and the result backs getCount, getItem and getView. On each query the
 * filter rebuilds that list from history and keeps the entries that start with the typed text, in
 * any case. A null constraint keeps them all. The filter then swaps the result into suggestions
 * and notifies the list.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

/**
 * Search history suggestions. Entries carry a three-digit order prefix ("000" is the newest); they
 * are listed in that order and shown without the prefix.
 */
class SuggestionAdapter(private val context: Context, private val history: MutableList<String>) :
    BaseAdapter(), Filterable {

    private var suggestions: List<String> = strip(history)

    /**
     * The sort is plain string order on the whole entry, so "001news" comes before "002rain", and
     * they show as "news" and "rain". An entry shorter than three characters makes substring
     * throw.
     */
    private fun strip(entries: List<String>): List<String> = entries.sorted().map { it.substring(3) }

    override fun getCount(): Int = suggestions.size

    override fun getItem(position: Int): String = suggestions[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(android.R.layout.simple_dropdown_item_1line, parent, false)
        (view as TextView).text = getItem(position)
        return view
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val matches = strip(history).filter { constraint == null || it.startsWith(constraint, ignoreCase = true) }
            return FilterResults().apply {
                values = matches
                count = matches.size
            }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            suggestions = results.values as List<String>
            notifyDataSetChanged()
        }
    }
}
