package ui.tags

import androidx.savedstate.SavedStateRegistry

/** The state a [ViewOwner] exposes: the saved-state registry. */
typealias StateHolder = SavedStateRegistry
