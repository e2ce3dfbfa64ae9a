package app.serialization

import java.io.ByteArrayInputStream
import java.io.ObjectInputStream

/**
 * Reads back an object stored with Java serialization; bytes in any other form make it throw.
 */
object ByteDeserializer {
    fun deserialize(bytes: ByteArray): Any {
        return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
    }
}
