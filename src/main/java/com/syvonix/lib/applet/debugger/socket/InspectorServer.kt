/*
 * Runs a small WebSocket endpoint on an Android local socket. start binds the socket and accepts
 * connections on a background thread, and each connection gets its own thread running serve. serve
 * reads the HTTP upgrade request with readLine and answers the handshake. It then loops reading
 * frames and unmasking them, and handles each by its opcode. Text frames are parsed as JSON
 * commands, answer builds each reply and frame writes it back. Connections share no state beyond
 * the socket name and the constants.
 */
package com.syvonix.lib.applet.debugger.socket

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.util.Base64
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest

/**
 * The device's inspector: a WebSocket server (path /inspector) on the local socket [name], which
 * the remote-debug session's network target connects to. It answers the network domain's
 * switches (Network.enable / Network.disable); other methods are answered as not implemented.
 */
class InspectorServer(private val name: String) {

    interface Listener {
        fun onStarted()
    }

    /** Listens on a thread of its own; [listener] hears once the socket is bound. */
    fun start(listener: Listener) {
        // The bind happens inside the thread, so a bind failure is only logged and onStarted is
        // never called.
        Thread({
            val server = try {
                LocalServerSocket(name)
            } catch (e: Throwable) {
                FLog.e(TAG, "can't listen on $name: $e")
                return@Thread
            }
            listener.onStarted()
            while (true) {
                // The accept loop ends only when accept throws. Each client is served and then
                // closed on its own thread, and runCatching swallows whatever serve throws, so one
                // broken connection does not stop the others.
                val socket = try { server.accept() } catch (e: IOException) { return@Thread }
                Thread { runCatching { serve(socket) }; runCatching { socket.close() } }.start()
            }
        }, "InspectorServer").start()
    }

    private fun serve(socket: LocalSocket) {
        val input = DataInputStream(BufferedInputStream(socket.inputStream))
        val out = socket.outputStream
        var key: String? = null
        // A request line such as "GET /inspector HTTP/1.1" gives the path as its second
        // space-separated token. A line with no space gives null, which the check below answers
        // with 404.
        val path = readLine(input).split(' ').getOrNull(1)
        // Headers are read up to the blank line that ends them, and the key header's name is
        // matched ignoring case.
        while (true) {
            val line = readLine(input)
            if (line.isEmpty()) break
            if (line.startsWith("Sec-WebSocket-Key:", true)) key = line.substringAfter(':').trim()
        }
        if (key == null || path != "/inspector") {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        // The accept value is the SHA-1 of the client's key joined to the fixed GUID,
        // Base64-encoded without line breaks, which the client checks against its own key.
        val accept = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest((key + GUID).toByteArray()), Base64.NO_WRAP)
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        while (true) {
            val head = input.read()
            if (head < 0) return
            val second = input.read()
            // The low 7 bits of the second byte give the length: 126 means a 16-bit length follows
            // and 127 a 64-bit one. For example, second 0xFE has the mask bit set and a length
            // field of 126, so two more bytes hold the length.
            var length = (second and 0x7f).toLong()
            if (length == 126L) length = input.readUnsignedShort().toLong() else if (length == 127L) length = input.readLong()
            val mask = ByteArray(4)
            // A mask key follows only when the high bit is set, and each payload byte is then
            // XORed with mask byte i % 4.
            if (second and 0x80 != 0) input.readFully(mask)
            val payload = ByteArray(length.toInt())
            input.readFully(payload)
            if (second and 0x80 != 0) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            // Close (0x8) is echoed with its payload and ends serve, ping (0x9) is answered with a
            // pong (0xA), and text (0x1) is answered with one text frame. Any other opcode is read
            // and dropped.
            when (head and 0x0f) {
                0x8 -> return frame(out, 0x8, payload)
                0x9 -> frame(out, 0xA, payload)
                // JSONObject throws on text that is not JSON, which ends serve through the
                // runCatching in start and closes the socket.
                0x1 -> frame(out, 0x1, answer(JSONObject(String(payload))).toString().toByteArray())
            }
        }
    }

    private fun answer(command: JSONObject): JSONObject {
        // The reply repeats the command's id so the client can pair the two.
        val reply = JSONObject().put("id", command.opt("id"))
        return when (command.optString("method")) {
            "Network.enable", "Network.disable" -> reply.put("result", JSONObject())
            else -> reply.put("error", JSONObject().put("code", -32601).put("message", "Not implemented: ${command.optString("method")}"))
        }
    }

    /**
     * Server frames go out unmasked, with the first byte 0x80 or opcode marking a single final
     * frame. The length uses the same encoding the reader decodes: 300 bytes, for example, are
     * written as 126, then 0x01, 0x2C.
     */
    private fun frame(out: OutputStream, opcode: Int, payload: ByteArray) {
        out.write(0x80 or opcode)
        when {
            payload.size < 126 -> out.write(payload.size)
            payload.size < 65536 -> { out.write(126); out.write(payload.size shr 8); out.write(payload.size and 0xff) }
            else -> { out.write(127); for (shift in 56 downTo 0 step 8) out.write(((payload.size.toLong() shr shift) and 0xff).toInt()) }
        }
        out.write(payload)
        out.flush()
    }

    /**
     * Reads one byte at a time, taking each byte as a char, and stops at LF or end of stream,
     * dropping a trailing CR. At end of stream it returns what it has, an empty string if nothing,
     * so the header loop also ends there.
     */
    private fun readLine(input: DataInputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    private companion object {
        const val TAG = "InspectorServer"
        const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
    }
}
