package com.welviren.teelocal.gsprolisten

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.welviren.teelocal.diag.LmEventLogger
import com.welviren.teelocal.net.JsonStreamUtil
import org.json.JSONObject
import java.io.InputStreamReader
import java.net.ServerSocket
import java.net.Socket

/**
 * Accepts TCP connections from a LAN client (e.g. a PC running GSPro
 * connecting to "GSPro Listener") and forwards each complete `BallData` JSON
 * object to [Listener.onShot]. Clients are served one at a time and any
 * message other than a `BallData` one is ignored.
 */
class GsproListenerManager(private val listener: Listener, private val sessionId: String = LmEventLogger.newSessionId()) {

    interface Listener {
        /** A shot report arrived from the connected LAN client. */
        fun onShot(shotJson: JSONObject)

        /** Human-readable status text. */
        fun onStatus(text: String)

        /** The listener stopped. */
        fun onDisconnected()
    }

    private var serverSocket: ServerSocket? = null
    /** The client being read, closed by stop() so a blocked read ends. */
    @Volatile private var clientSocket: Socket? = null
    private var shotNumber = 0
    /**
     * Written by stop() on the caller's thread and read on the accept and read thread.
     */
    @Volatile private var stopping = false
    private val main = Handler(Looper.getMainLooper())

    private fun log(type: String, data: Map<String, Any?> = emptyMap()) {
        LmEventLogger.log(MONITOR, type, sessionId, data)
    }

    /** Starts accepting connections on a background thread. */
    fun start() {
        // Resetting the flag lets the same manager be started again after stop().
        stopping = false
        log("listening_start_requested", mapOf("port" to PORT))
        Thread({ acceptLoop() }, "GsproListenerAccept").start()
    }

    /** Intentional shutdown -- closes the server and client sockets and ends the accept loop. */
    fun stop() {
        log("stop_requested")
        // The flag is set before the sockets are closed, so the resulting accept() or read()
        // exception counts as shutdown and not as an error.
        stopping = true
        try {
            serverSocket?.close()
            clientSocket?.close()
        } catch (_: Exception) {
        }
    }

    private fun acceptLoop() {
        var failure: Exception? = null
        try {
            // The socket is stored so stop() can close it from another thread.
            val server = ServerSocket(PORT).also { serverSocket = it }
            log("listening")
            main.post { listener.onStatus("Listening on port $PORT — waiting for a connection…") }
            while (!stopping) {
                val client = try {
                    server.accept()
                } catch (e: Exception) {
                    break // server.close() on stop() interrupts accept() with an exception
                }
                log("client_connected", mapOf("remote" to client.remoteSocketAddress?.toString()))
                main.post { listener.onStatus("Connected — waiting for shots…") }
                // Reading runs on the accept thread, so a second client is not accepted until the
                // current one disconnects.
                readClient(client)
                log("client_disconnected")
                if (!stopping) main.post { listener.onStatus("Listening on port $PORT — waiting for a connection…") }
            }
        } catch (e: Exception) {
            failure = e
        } finally {
            // Failures that happen during an intentional stop are not reported.
            if (failure != null && !stopping) {
                Log.w(TAG, "listener error: ${failure.message}")
                log("error", mapOf("message" to failure.message))
                main.post { listener.onStatus("Listener error: ${failure.message}") }
            }
            try {
                serverSocket?.close()
            } catch (_: Exception) {
            }
            // This cleanup runs on every exit path, so onDisconnected fires once per start().
            serverSocket = null
            log("stopped")
            main.post { listener.onDisconnected() }
        }
    }

    private fun readClient(client: Socket) {
        try {
            client.use { socket ->
                clientSocket = socket
                val reader = InputStreamReader(socket.getInputStream(), Charsets.UTF_8)
                val buf = CharArray(READ_BUFFER_SIZE)
                var buffer = ""
                // The flag is checked between reads; stop() closes the client socket, so a blocked
                // read ends with an error.
                while (!stopping) {
                    val n = reader.read(buf)
                    if (n < 0) break // Client closed the connection.
                    buffer += String(buf, 0, n)
                    // The remainder is an incomplete trailing object that is carried over to join
                    // the next read.
                    val (objects, remainder) = JsonStreamUtil.extractJsonObjects(buffer)
                    buffer = remainder
                    // The limit is 1 shl 20 = 1,048,576 pending chars. Breaking here closes this
                    // client and the manager goes back to accepting.
                    if (buffer.length > MAX_PENDING_CHARS) {
                        log("client_error", mapOf("message" to "incomplete message exceeds $MAX_PENDING_CHARS chars"))
                        break
                    }
                    for (obj in objects) {
                        if (obj.has("BallData")) {
                            // The counter keeps running across clients for the life of this
                            // manager.
                            log("shot", mapOf("shotNumber" to ++shotNumber))
                            main.post { listener.onShot(obj) }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // An error ends only this client; the accept loop continues.
            log("client_error", mapOf("message" to e.message))
        }
    }

    companion object {
        private const val TAG = "GsproListener"
        private const val MONITOR = "gspro_listener"
        const val PORT = 9210
        private const val READ_BUFFER_SIZE = 4096
        private const val MAX_PENDING_CHARS = 1 shl 20
    }
}
