package app.cyneren.views

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import app.res.ResourceIds
import app.res.ResourceLayouts

@SuppressLint("ViewConstructor")
class LiveChannelElementView(context: Context): ChannelElementView(context) {

    var liveTextView: AppCompatTextView

    init {
        inflateElementLayout(ResourceLayouts.liveChannelListElement, this)
        // This is looked up in addition to the base fields, so the live layout must hold this id
        // too.
        liveTextView = findViewById(ResourceIds.channelListLive)
    }
}
