/*
 * Holds a Bluetooth remote's fixed name plus its mutable state, version and battery level, seeded
 * from the constructor arguments.
 */
package ch.talronor.tv.entities.local

class BluetoothRemote(val name: String?, state: String, version: String? = null, battery: Int? = null) {
    var state: String = ""
    var version: String? = null
    var battery: Int? = null

    init {
        this.state = state
        this.version = version
        this.battery = battery
    }
}
