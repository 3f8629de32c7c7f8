/*
 * Keeps one newline-delimited JSON link to the simulator over TCP. connect() starts a new numbered
 * attempt and hands its socket to the reader thread, which sends a hello, adopts the first
 * advertised session and calls ready. Then write() sends Base64 payloads tagged with session and
 * client, and matching incoming payloads go to message(). Shared state changes under the object's
 * lock and attempt checks, so a superseded attempt neither alters state nor reports.
 */
package com.rennemex.victor

import android.util.Base64
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors

class SimulatorConnection(
    private val listener: Listener
) : AutoCloseable {
    /**
     * Callbacks run on the reader thread under the connection's lock, each tagged with its attempt
     * so it can be compared with isCurrent().
     */
    interface Listener {
        fun disconnected(reason: String, attempt: Long)

        fun message(bytes: ByteArray, attempt: Long)

        fun ready(attempt: Long)
    }

    /**
     * Single thread, so a new attempt's loop starts only after the previous one returns.
     */
    private val reader = Executors.newSingleThreadExecutor()

    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var attempt = 0L

    /**
     * Null until the first enabled advertisement, and write() drops data until then.
     */
    @Volatile
    private var session: String? = null

    /**
     * Already true while the TCP connect is still pending.
     */
    val isConnectingOrConnected: Boolean
        get() = socket != null

    fun isCurrent(value: Long): Boolean = value == attempt

    @Synchronized
    fun connect() {
        // A new attempt replaces any earlier socket; its reader loop runs on the reader thread.
        disconnect()
        val next = Socket()
        val current = attempt
        socket = next
        reader.execute { runConnection(next, this, current, client) }
    }

    @Synchronized
    fun write(bytes: ByteArray) {
        val activeSession = session ?: return
        val value = JSONObject()
            .put("type", "message")
            .put("session", activeSession)
            .put("client", client)
            .put(
                "payload",
                Base64.encodeToString(
                    bytes,
                    Base64.NO_WRAP
                )
            )
        writeObject(value)
    }

    @Synchronized
    private fun writeObject(value: JSONObject) {
        val active = socket ?: return
        val output = active.getOutputStream() ?: return
        val line = value.toString() + "\n"
        output.write(
            line.toByteArray(Charsets.UTF_8)
        )
        output.flush()
    }

    @Synchronized
    fun disconnect() {
        // Bumping the counter first makes the old reader loop and its finally block treat that
        // attempt as stale, so a deliberate disconnect fires no disconnected().
        attempt += 1
        val active = socket
        socket = null
        session = null
        runCatching { active?.close() }
    }

    override fun close() {
        disconnect()
        // Closing the socket first ends the reader loop, and shutdownNow then discards any queued
        // attempt.
        reader.shutdownNow()
    }

    private var client: String = ""

    private companion object {
        private fun runConnection(
            socket: Socket,
            connection: SimulatorConnection,
            attempt: Long,
            client: String
        ) {
            var reason = "Simulator disconnected"
            try {
                socket.connect(
                    InetSocketAddress(
                        SimulatorEnvironment.host,
                        47931
                    ),
                    2000
                )
                socket.tcpNoDelay = true
                // Until a session is adopted, a read that stays idle for 5 s throws and ends the
                // attempt.
                socket.soTimeout = 5000
                // An attempt cancelled while connect() blocked sends nothing; the return still
                // runs the finally block, which skips the callback.
                synchronized(connection) {
                    if (!connection.isCurrent(attempt)) {
                        return
                    }
                    connection.writeObject(
                        JSONObject()
                            .put(
                                "type",
                                "hello"
                            )
                            .put("client", client)
                    )
                }
                // A line is decoded only at its newline, and malformed JSON throws and becomes the
                // disconnect reason.
                val line = ByteArrayOutputStream()
                val input =
                    socket.getInputStream().buffered()
                // Checked only between bytes; a disconnect() during a blocked read() surfaces as
                // an exception from the closed socket.
                while (
                    connection.isCurrent(attempt)
                    && connection.socket === socket
                ) {
                    val next = input.read()
                    if (next < 0) break
                    if (next == '\n'.code) {
                        val value = JSONObject(
                            line.toString("UTF-8")
                        )
                        line.reset()
                        synchronized(connection) {
                            if (!connection.isCurrent(attempt)) {
                                return
                            }
                            if (
                                value.optString("type")
                                == "advertising"
                            ) {
                                val active =
                                    value.optBoolean("enabled")
                                val advertisedSession =
                                    if (active)
                                        value.optString("session")
                                    else
                                        ""
                                // Example: with session "a", an advertisement with enabled false,
                                // or with session "b", no longer matches and ends the attempt with
                                // this reason.
                                if (
                                    connection.session != null
                                    && connection.session !=
                                    advertisedSession
                                ) {
                                    throw IllegalStateException(
                                        "Simulator connection mode ended"
                                    )
                                }
                                // On the first enabled advertisement this adopts its session,
                                // clears the timeout so idle periods no longer end the link, and
                                // reports ready.
                                if (
                                    connection.session == null
                                    && advertisedSession.isNotEmpty()
                                ) {
                                    connection.session = advertisedSession
                                    socket.soTimeout = 0
                                    connection.listener.ready(
                                        attempt
                                    )
                                }
                            } else if (
                                value.optString("session")
                                == connection.session
                                && value.optString("client")
                                == client
                            ) {
                                // Before a session exists, connection.session is null, which
                                // optString never returns, so nothing is delivered.
                                connection.listener.message(
                                    Base64.decode(
                                        value.getString(
                                            "payload"
                                        ),
                                        Base64.DEFAULT
                                    ),
                                    attempt
                                )
                            }
                        }
                    } else {
                        // A single line may hold at most 2 MiB.
                        require(
                            line.size() < 2097152
                        ) {
                            "Simulator message is too large"
                        }
                        // The check runs before each append, so an over-long line throws
                        // IllegalArgumentException, which is caught below as the reason.
                        line.write(next)
                    }
                }
            } catch (error: Exception) {
                reason = error.message ?: "Simulator connection failed"
            } finally {
                synchronized(connection) {
                    runCatching { socket.close() }
                    // Only the still-current owner of this socket clears state and reports; a
                    // stale attempt just closes its socket.
                    if (
                        connection.isCurrent(attempt)
                        && connection.socket === socket
                    ) {
                        connection.socket = null
                        connection.session = null
                        connection.listener.disconnected(
                            reason,
                            attempt
                        )
                    }
                }
            }
        }
    }
}
