/*
 * Encodes WebSocket frames onto a buffered sink: ping, pong and close control frames, and data
 * message frames that may be compressed with per-message deflate. Each frame is written into the
 * sink's buffer as a header, an optional extended length, an optional four-byte mask key, and then
 * the payload. Client frames are masked with a fresh random key for each frame. Control frames are
 * flushed at once, while message frames are only emitted. After sendClose, any further frame
 * throws IOException, and close releases the deflater.
 */
package app.websocket

import java.io.Closeable
import java.io.IOException
import java.util.Random
import okhttp3.internal.ws.MessageDeflater
import okhttp3.internal.ws.WebSocketProtocol
import okio.Buffer
import okio.BufferedSink
import okio.ByteString

class WebSocketWriter(
    private val isClient: Boolean,
    private val sink: BufferedSink,
    private val random: Random,
    private val perMessageDeflate: Boolean,
    private val noContextTakeover: Boolean,
    private val minimumDeflateSize: Long,
) : Closeable {
    /** The sink's buffer. Note this is buffered to the caller's sink. */
    private val sinkBuffer: Buffer = sink.buffer

    /**
     * Holds the current message payload so it can be deflated and masked in place before being
     * moved into the sink.
     */
    private val messageBuffer = Buffer()
    private var closed = false

    /**
     * This key is reused for every client frame and refilled with random bytes each time; it is
     * null for servers, which do not mask.
     */
    private val maskKey: ByteArray? = if (isClient) ByteArray(4) else null
    private val maskCursor = if (isClient) Buffer.UnsafeCursor() else null

    /** Compressor for the message in [messageBuffer]. */
    private var messageDeflater: MessageDeflater? = null

    /**
     * Send a ping with the supplied `payload`.
     */
    fun writePing(payload: ByteString) {
        writeControlFrame(OPCODE_CONTROL_PING, payload)
    }

    /**
     * Send a pong with the supplied `payload`.
     */
    fun writePong(payload: ByteString) {
        writeControlFrame(OPCODE_CONTROL_PONG, payload)
    }

    @Throws(IOException::class)
    private fun writeControlFrame(
        opcode: Int,
        payload: ByteString,
    ) {
        if (closed) throw IOException("closed")
        val length = payload.size

        // Control payloads of at most 125 bytes always fit in the seven-bit length field, so no
        // extended length is written.
        require(length <= 125L) { "Payload size must be less than or equal to 125" }
        // The first byte is the FIN bit plus the opcode; a ping gives 0x89.
        sinkBuffer.writeByte(0x80 or opcode)

        if (isClient) {
            // The mask bit is combined with the length, so a 10-byte client ping gives 0x8A.
            sinkBuffer.writeByte(0x80 or length)
            val maskKeyBytes = this.maskKey!!.also { random.nextBytes(it) }
            sinkBuffer.write(maskKeyBytes)

            if (length > 0L) {
                val payloadStart = sinkBuffer.size
                sinkBuffer.write(payload)

                // The cursor opens over the sink buffer, and seeking to payloadStart makes
                // toggleMask alter only the payload just written, not earlier buffered bytes or
                // the key.
                sinkBuffer.readAndWriteUnsafe(maskCursor!!)
                maskCursor.seek(payloadStart)
                WebSocketProtocol.toggleMask(maskCursor, maskKeyBytes)
                maskCursor.close()
            }
        } else {
            sinkBuffer.writeByte(length)
            sinkBuffer.write(payload)
        }

        // Flushing pushes the control frame through the sink immediately.
        sink.flush()
    }

    /** Send a close frame with optional code and reason. */
    fun sendClose(
        code: Int,
        reason: ByteString?,
    ) {
        var payload = ByteString.EMPTY
        // With no code and no reason the payload is empty; otherwise it starts with the two-byte
        // code (1000 is written as 0x03 0xE8) followed by the reason bytes.
        if (code != 0 || reason != null) {
            if (code != 0) WebSocketProtocol.validateCloseCode(code)
            val buffer = Buffer()
            buffer.writeShort(code)
            if (reason != null) buffer.write(reason)
            payload = buffer.readByteString()
        }

        // The closed flag is set even if the write throws, so no frame can follow a close attempt.
        try {
            writeControlFrame(OPCODE_CONTROL_CLOSE, payload)
        } finally {
            closed = true
        }
    }

    fun writeMessageFrame(
        formatOpcode: Int,
        data: ByteString,
    ) {
        if (closed) throw IOException("closed")

        val buffer: Buffer
        // Copying the data into messageBuffer lets deflation and masking rewrite it in place.
        messageBuffer.write(data)
        buffer = messageBuffer

        var b0 = 0x80 or formatOpcode

        // Messages shorter than minimumDeflateSize stay uncompressed; compressed ones set RSV1, so
        // opcode 0x1 gives a first byte of 0xC1.
        if (perMessageDeflate && data.size >= minimumDeflateSize) {
            buffer.let {
                var messageDeflater = this.messageDeflater
                // The deflater is created on the first compressed message and reused for later
                // ones.
                if (messageDeflater == null) {
                    messageDeflater = MessageDeflater(noContextTakeover)
                    this.messageDeflater = messageDeflater
                }
                messageDeflater.deflate(buffer)
            }
            b0 = b0 or RSV1
        }

        // The length is read after deflation, so the header carries the compressed size.
        val byteCount = buffer.size
        sinkBuffer.writeByte(b0)

        var b1 = if (isClient) 128 else 0
        // Lengths up to 125 go in the second byte, lengths up to 65535 use 126 plus two bytes, and
        // larger ones use 127 plus eight bytes; 300 bytes gives 126 followed by 0x012C.
        when {
            byteCount <= 125L -> {
                b1 = b1 or byteCount.toInt()
                sinkBuffer.writeByte(b1)
            }
            byteCount <= 0xffffL -> {
                b1 = b1 or 126
                sinkBuffer.writeByte(b1)
                sinkBuffer.writeShort(byteCount.toInt())
            }
            else -> {
                b1 = b1 or 127
                sinkBuffer.writeByte(b1)
                sinkBuffer.writeLong(byteCount)
            }
        }

        if (isClient) {
            val maskKeyBytes = this.maskKey!!.also { random.nextBytes(it) }
            sinkBuffer.write(maskKeyBytes)

            if (byteCount > 0L) {
                // Here the cursor opens over messageBuffer, which holds only this payload, so
                // masking starts at offset 0.
                buffer.readAndWriteUnsafe(maskCursor!!)
                maskCursor.seek(0L)
                WebSocketProtocol.toggleMask(maskCursor, maskKeyBytes)
                maskCursor.close()
            }
        }

        // Moves byteCount bytes out of messageBuffer, leaving it empty for the next message.
        sinkBuffer.write(buffer, byteCount)

        // emit hands the bytes to the underlying sink without flushing it, unlike control frames.
        sink.emit()
    }

    /**
     * Only releases the deflater if one was created; frame writing is blocked by sendClose, not by
     * this method.
     */
    override fun close() {
        messageDeflater?.close()
    }
}

/**
 * Reserved bit 1 of the first byte marks a compressed message.
 */
internal const val RSV1 = 0b0100_0000

/**
 * The opcodes are combined with the 0x80 FIN bit in writeControlFrame.
 */
internal const val OPCODE_CONTROL_CLOSE = 0x8

internal const val OPCODE_CONTROL_PING = 0x9

internal const val OPCODE_CONTROL_PONG = 0xa
