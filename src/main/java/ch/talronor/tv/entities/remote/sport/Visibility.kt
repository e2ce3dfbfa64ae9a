/*
 * Wraps a single visibility flag that defaults to false.
 */
package ch.talronor.tv.entities.remote.sport

import java.io.Serializable

class Visibility : Serializable {

    var visibility: Boolean = false
}
