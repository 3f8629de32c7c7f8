/*
 * Checks that a session owner built with automaticSimulator set finds the simulator server by
 * itself and loads its device. It also checks that after a dropped link the owner reconnects only
 * after its discovery delay. The test reads the state JSON in the owner's response and its
 * connectionStatus. It idles Robolectric's paused main looper so that the owner's posted work can
 * run.
 */
package com.rennemex.victor

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.rennemex.victor.stubs.SimulatorServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class SimulatorLinkTest {
    private fun CompanionSessionOwner.state(): JSONObject = response.value.getJSONObject("state")

    /**
     * Polls every 50 ms of wall time for up to 10 s and runs the main looper's due tasks each
     * round; on timeout, check() throws IllegalStateException.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun automaticDiscoveryConnectsLoadsAndBacksOffAfterADrop() {
        SimulatorServer().use { simulator ->
            CompanionSessionOwner(ApplicationProvider.getApplicationContext<Application>(), automaticSimulator = true).use { owner ->
                owner.foregroundStarted()
                waitFor { owner.state().optJSONObject("device")?.toString()?.contains("Plant care") == true }
                assertEquals("Connected to Victor Simulator", owner.state().optString("status"))

                simulator.setConnectionMode(false)
                waitFor { !owner.state().optBoolean("connected") }
                assertEquals("Waiting for Victor Simulator", owner.connectionStatus.value)
                simulator.setConnectionMode(true)
                // Discovery waits two seconds after a drop; the clock here moves only when told.
                Thread.sleep(2_500)
                assertFalse(owner.state().optBoolean("connected"))
                // Moving the looper clock two seconds lets the delayed discovery run, after which
                // the link and the device state return.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                waitFor { owner.state().optBoolean("connected") && owner.state().has("device") }
            }
        }
    }
}
