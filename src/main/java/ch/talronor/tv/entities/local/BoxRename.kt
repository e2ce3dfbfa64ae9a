package ch.talronor.tv.entities.local

/**
 * Object wrapper holding the new name of a box when renaming it.
 */
class BoxRename(private val name: String)
