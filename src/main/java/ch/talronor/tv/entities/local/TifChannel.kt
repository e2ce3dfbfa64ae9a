/*
 * Mutable, nullable pair of an input id and a channel id, both null initially.
 */
package ch.talronor.tv.entities.local

class TifChannel {

    var inputId: String? = null
    var channelId: Int? = null
}
