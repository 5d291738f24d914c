/*
 * Serves game-engine bundle requests, where each Bundle carries a JSON header under key "0"
 * (command, id) and a parameter string under key "1". The readCompressedFile commands are answered
 * here by decompressing a Brotli file from the app's file space. Every other command goes to a
 * BridgeInvoker built over FinGameJsBridge. handleAsync replies through the engine's DataWriter,
 * while handle builds a reply Bundle from a FinGameAdapterResult.
 */
package com.syvonix.lib.applet.fingame

import android.os.Bundle
import com.syvonix.lib.applet.jsbridge.BridgeInvoker
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.game.GameEngine
import org.brotli.dec.BrotliInputStream
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class CustomBridgeHandle(
    private val host: Host,
    private val gameAdapter: GameEngine
) : GameEngine.BundleHandler {

    /**
     * Other commands are forwarded here with the request's id; handleAsync ignores the return
     * value, while handle turns a non-empty one into the reply.
     */
    private var bridge: BridgeInvoker? = BridgeInvoker(host, FinGameJsBridge(host, gameAdapter))

    /**
     * Resolved once on first use; it is null when the lookup throws ClassNotFoundException, and
     * readCompressedFile then returns null without opening the file.
     */
    private val brotliConstructor by lazy {
        try {
            // Reading a static field loads the class before the constructor lookup
            BrotliInputStream.DEFAULT_INTERNAL_BUFFER_SIZE
            BrotliInputStream::class.java.getDeclaredConstructor(InputStream::class.java)
        } catch (e: ClassNotFoundException) {
            FLog.w("CustomBridgeHandle", "读取br文件需要集成扩展SDK")
            null
        }
    }

    /**
     * Reply payload for handle: data becomes argument 1 and each buffer a further Int8Array
     * argument.
     */
    data class FinGameAdapterResult(
        private val command: String,
        val data: String,
        val buffers: ArrayList<ByteArray>
    )

    override fun handleAsync(writer: GameEngine.DataWriter, bundle: Bundle) {
        val innerJson = bundle.getString("0")
        val json = JSONObject(innerJson)
        val command = json.getString("command")
        /**
         * getString throws when the key is absent, so in practice this check rejects an empty
         * command and answers with an error text.
         */
        if (command.isNullOrEmpty()) {
            writer.write("command is null or empty")
            return
        }

        if (command == "readCompressedFile") {
            handleReadCompressed(bundle, writer)
        } else {
            val id = json.getInt("id")
            val paramsString = bundle.getString("1")
            bridge?.invokeHandler(command, paramsString, id)
        }
    }

    override fun handle(bundle: Bundle): Bundle? {
        val innerJson = bundle.getString("0")
        val json = JSONObject(innerJson)
        val command = json.getString("command")
        val paramsString = bundle.getString("1")

        // Only readCompressedFileSync is read here; any other command, including
        // readCompressedFile, goes to the bridge, and a null or empty bridge result yields no
        // result.
        val result = if (command == "readCompressedFileSync") {
            handleReadCompressed(bundle, null)
        } else {
            val id = json.getInt("id")
            val paramsString = bundle.getString("1")
            val result = bridge?.invokeHandler(command, paramsString, id)
            if (!result.isNullOrEmpty()) {
                FinGameAdapterResult(command, result, arrayListOf())
            } else null
        }

        // Key "typeN" names the type of argument N. Example: a sync read with one buffer gives
        // 0=command, 1=data, 2=bytes and argc 3; a null result returns an empty Bundle with no
        // argc.
        val bundle = Bundle()
        if (result != null) {
            bundle.putString("type" + 0, "string")
            bundle.putString((0).toString(), command)
            bundle.putString("type" + 1, "string")
            bundle.putString((1).toString(), result.data)
            var i = 2
            for (buffer in result.buffers) {
                bundle.putString("type" + i, "Int8Array")
                bundle.putByteArray(i.toString(), buffer)
                i++
            }
            bundle.putInt("argc", i)
        }
        return bundle
    }

    /**
     * Returns the decompressed bytes, or null when the algorithm is not "br", the file is missing,
     * the decoder is unavailable, or an exception is caught and logged.
     */
    private fun readCompressedFile(params: JSONObject): ByteArray? {
        var result: ByteArray? = null
        try {
            val filePath = params.getString("filePath")
            val algorithm = params.optString("compressionAlgorithm")
            if (algorithm == "br" && filePath != null) {
                val innerFilePath = host.appConfig.getFinFileAbsolutePath(host.activity, filePath)
                val file = File(innerFilePath)
                if (!file.exists()) {
                    FLog.w("CustomBridgeHandle", "readCompressedFile file not exists! path: $filePath")
                } else {
                    val constructor = brotliConstructor ?: return null
                    val fileInput = FileInputStream(file)
                    val input = try {
                        constructor.newInstance(fileInput)
                    } catch (e: Exception) {
                        // Closes the file stream the decoder did not take over; the rethrown
                        // exception ends in the outer catch.
                        fileInput.close()
                        throw e
                    }
                    input as InputStream
                    val data = ByteArray(8192)
                    // Copies 8192 bytes at a time until read returns -1; use closes the decoder
                    // before the collected bytes are taken.
                    ByteArrayOutputStream().use { output ->
                        input.use {
                            while (true) {
                                val len = input.read(data, 0, 8192)
                                if (len == -1) {
                                    break
                                }
                                output.write(data, 0, len)
                            }
                        }
                        result = output.toByteArray()
                    }
                }
            }
        } catch (e: Exception) {
            FLog.e("CustomBridgeHandle", "onCustomBufferSyncError" + e.message)
        }
        return result
    }

    fun handleReadCompressed(bundle: Bundle, writer: GameEngine.DataWriter?): FinGameAdapterResult? {
        val innerJson = bundle.getString("0")
        if (innerJson == null) {
            FLog.e("CustomBridgeHandle", "fileSystemManagerAdapter innerJson is null")
            return null
        }
        val json = JSONObject(innerJson)
        val command = json.getString("command")
        val id = json.getLong("id")
        val paramsString = bundle.getString("1")
        if (paramsString == null) {
            FLog.e("CustomBridgeHandle", "fileSystemManagerAdapter paramsString is null")
            return null
        }
        val params = JSONObject(paramsString)
        val originalFilePath = params.getString("filePath")
        params.put("filePath", originalFilePath)

        if (command == "readCompressedFile") {
            val buffer = readCompressedFile(params)
            val data = JSONObject()
            data.put("data", buffer)
            if (writer != null && buffer != null) {
                writer.writeLong(id)
                data.put("data", "finfile://0")
                writer.writeLine(data.toString())
                writer.writeBytes(buffer)
                writer.flush()
            } else {
                writer?.write("readCompressedFile fail")
            }
        } else if (command == "readCompressedFileSync") {
            val buffer = readCompressedFile(params)
            val data = JSONObject()
            data.put("data", "finfile://0")
            return FinGameAdapterResult(command, data.toString(), arrayListOf<ByteArray>().apply {
                if (buffer != null) {
                    add(buffer)
                }
            })
        }
        return null
    }

}
