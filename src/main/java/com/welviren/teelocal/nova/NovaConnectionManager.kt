/*
 * Opens a TCP socket to the Nova host on a background thread, splits the incoming UTF-8 text into
 * JSON objects, and passes those carrying BallData to the Listener. connect starts the reader
 * thread, and disconnect sets the stopping flag and closes the socket to end the blocking read.
 * All Listener callbacks are posted to the main looper. Each run ends with onDisconnected, whether
 * the stream ended, failed or was stopped.
 */
package com.welviren.teelocal.nova

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.welviren.teelocal.diag.LmEventLogger
import com.welviren.teelocal.net.JsonStreamUtil
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

class NovaConnectionManager(
    private val host: String,
    private val port: Int,
    private val listener: Listener,
    private val sessionId: String = LmEventLogger.newSessionId(),
) {

    companion object {
        private const val TAG = "NovaConn"
        private const val MONITOR = "nova"
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val READ_BUFFER_SIZE = 4096
    }

    private fun log(type: String, data: Map<String, Any?> = emptyMap()) {
        LmEventLogger.log(MONITOR, type, sessionId, data)
    }

    interface Listener {
        fun onShot(shotJson: JSONObject)
        fun onStatus(text: String)
        fun onDisconnected()
    }

    private val main = Handler(Looper.getMainLooper())
    private var socket: Socket? = null
    /**
     * disconnect writes this on the caller's thread and the reader thread reads it, hence
     * volatile; once it is true, errors from the closed socket are not reported as a lost
     * connection.
     */
    @Volatile private var stopping = false
    private var shotNumber = 0

    fun connect() {
        log("connecting", mapOf("host" to host, "port" to port))
        main.post { listener.onStatus("Connecting to Nova…") }
        Thread(::readLoop, "NovaConnReader").start()
    }

    fun disconnect() {
        log("disconnect_requested")
        stopping = true
        // Closing the socket unblocks reader.read on the reader thread, so the loop ends even
        // while waiting for data.
        try { socket?.close() } catch (_: Exception) {}
    }

    private fun readLoop() {
        try {
            val sock = Socket()
            sock.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            socket = sock
            log("connected")
            main.post { listener.onStatus("Connected — waiting for shots…") }

            val readerBuffer = StringBuilder()
            val reader = InputStreamReader(sock.getInputStream(), Charsets.UTF_8)
            val buffer = CharArray(READ_BUFFER_SIZE)
            while (!stopping) {
                val n = reader.read(buffer)
                if (n < 0) break
                readerBuffer.append(String(buffer, 0, n))
                val content = readerBuffer.toString()
                // Trailing partial text is kept. If one read delivers a full object plus
                // "{\"Ball", the full object is returned and the fragment stays in readerBuffer
                // until the next read completes it.
                val (objects, remaining) = JsonStreamUtil.extractJsonObjects(content)
                readerBuffer.setLength(0)
                readerBuffer.append(remaining)

                for (obj in objects) {
                    if (isShotMessage(obj)) {
                        // Only BallData messages are counted, so the first shot seen on this
                        // manager is number 1.
                        shotNumber++
                        log("shot", mapOf("shotNumber" to shotNumber))
                        main.post { listener.onShot(obj) }
                    }
                }
            }
        } catch (e: Exception) {
            if (!stopping) {
                Log.w(TAG, "connection error: ${e.message}")
                log("error", mapOf("message" to e.message))
                main.post { listener.onStatus("Connection lost: ${e.message}") }
            }
        } finally {
            try { socket?.close() } catch (_: Exception) {}
            socket = null
            log("disconnected")
            main.post { listener.onDisconnected() }
        }
    }

    private fun isShotMessage(json: JSONObject): Boolean = json.has("BallData")
}
