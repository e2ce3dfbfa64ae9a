/*
 * Holds a nullable previous pin, a new pin and a level.
 */
package ch.talronor.tv.entities.remote

class ParentalControl(private val oldPin:String?, private val pin:String, val level:Int)
