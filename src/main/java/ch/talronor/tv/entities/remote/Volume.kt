/*
 * A serializable pair of a volume level and a mute flag.
 */
package ch.talronor.tv.entities.remote

import java.io.Serializable

class Volume(val volume: Int, val muted: Boolean) : Serializable
