/*
 * Message text and image with a frequency and repeat and display flags.
 */
package ch.talronor.tv.entities.remote

class RescueMessage {
    var message = ""
    var image = ""
    var frequency:Long = 0
    var repeat = true
    var display = false
}
