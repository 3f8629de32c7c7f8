package com.rennemex.victor

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DemoTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    fun shot(name: String) {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/screenshots/$name.png").also { it.parentFile.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun demo() {
        rule.answerBluetoothPermissions(granted = false)
        repeat(5) { rule.onNodeWithTag("contract.connection.title").performClick() }
        rule.onNodeWithText("Explore demo").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Morning routine").fetchSemanticsNodes().isNotEmpty() }
        shot("demo-routines")
        rule.onNodeWithText("Morning routine").performClick()
        shot("demo-routine-editor")
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithTag("contract.navigation.tags").performClick()
        shot("demo-tags")
        rule.onNodeWithTag("contract.navigation.settings").performClick()
        shot("demo-settings")
    }
}
