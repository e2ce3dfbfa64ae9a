package ui.tags

import com.talronor.player.R

/** View tag keys; a tag key must be a resource id. */
internal object ViewTagKeys {
    val viewOwner: Int = R.id.view_owner
}
