// A stand-in for the Victor Simulator program, which can't be had here: it serves a VictorDevice
// over the simulator's protocol (newline-delimited JSON on 127.0.0.1: the app says hello, the
// simulator advertises a session while its connection mode is on, and both exchange message
// objects with base64 payloads). Run by hand, lines typed on its console present tags and switch
// the connection mode.
package com.rennemex.victor.stubs

import org.json.JSONObject
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import kotlin.concurrent.thread

class SimulatorServer(val device: VictorDevice = VictorDevice(), port: Int = 47931) : AutoCloseable {
    private val server = ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))
    private var client: Socket? = null
    private var clientName = ""
    private var session = 1
    var advertising = true
        private set

    init {
        device.listener = { reply -> send(JSONObject().put("type", "message").put("session", "s$session").put("client", clientName)
            .put("payload", Base64.getEncoder().encodeToString(reply.toString().toByteArray()))) }
        thread(isDaemon = true, name = "simulator") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                synchronized(this) { client = socket }
                runCatching { serve(socket) }
                synchronized(this) { if (client === socket) client = null }
                runCatching { socket.close() }
            }
        }
    }

    private fun serve(socket: Socket) {
        socket.getInputStream().bufferedReader().forEachLine { line ->
            val message = JSONObject(line)
            synchronized(device) {
                when (message.optString("type")) {
                    "hello" -> {
                        clientName = message.optString("client")
                        if (advertising) advertise()
                    }
                    "message" -> if (message.optString("session") == "s$session") {
                        device.handle(JSONObject(String(Base64.getDecoder().decode(message.getString("payload")))))
                    }
                }
            }
        }
    }

    @Synchronized
    private fun send(value: JSONObject) {
        runCatching { client?.getOutputStream()?.apply { write((value.toString() + "\n").toByteArray()); flush() } }
    }

    private fun advertise() = send(JSONObject().put("type", "advertising").put("enabled", advertising).put("session", if (advertising) "s$session" else ""))

    /** The simulator's "Connect to Victor Link" switch; turning it off ends the app's session. */
    fun setConnectionMode(enabled: Boolean) {
        if (!enabled) session += 1
        advertising = enabled
        advertise()
    }

    /** A tag held to the simulated reader. */
    fun present(uid: String) = synchronized(device) { device.present(uid) }

    /** Closes the app's connection, as when the simulator quits. */
    fun drop() = synchronized(this) { runCatching { client?.close() } }

    val connected: Boolean get() = synchronized(this) { client != null }

    override fun close() {
        server.close()
        drop()
    }
}

/** Console: "tag <uid>" presents a tag, "off" / "on" switch the connection mode, "quit" ends. */
fun main(args: Array<String>) {
    val simulator = SimulatorServer(port = args.firstOrNull()?.toInt() ?: 47931)
    println("Victor Simulator stand-in on 127.0.0.1:${args.firstOrNull() ?: 47931}; commands: tag <uid>, off, on, quit")
    for (line in generateSequence(::readLine)) {
        val words = line.trim().split(" ")
        when (words[0]) {
            "tag" -> simulator.present(words.getOrElse(1) { "" })
            "off" -> simulator.setConnectionMode(false)
            "on" -> simulator.setConnectionMode(true)
            "quit" -> break
        }
    }
    simulator.close()
}
