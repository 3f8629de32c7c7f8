/*
 * Chooses the simulator host: the emulator's host alias when automatic, otherwise loopback.
 */
package com.rennemex.victor

object SimulatorEnvironment {
    val automatic = false

    val host: String
        get() = if (automatic) "10.0.2.2" else "127.0.0.1"
    const val waiting: String = "Waiting for Victor Simulator"
}
