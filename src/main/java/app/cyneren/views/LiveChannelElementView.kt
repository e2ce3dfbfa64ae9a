/*
 * Channel row with an extra live label, inflated from its own layout through the base class so all
 * inherited properties are set.
 */
package app.cyneren.views

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import com.talronor.player.R.id as ResourceIds
import com.talronor.player.R.layout as ResourceLayouts

@SuppressLint("ViewConstructor")
class LiveChannelElementView(context: Context): ChannelElementView(context) {

    var liveTextView: AppCompatTextView

    init {
        inflateElementLayout(ResourceLayouts.live_channel_list_element, this)
        liveTextView = findViewById(ResourceIds.channelListLive)
    }
}
