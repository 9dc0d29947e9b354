/*
 * Checks that choices made on the settings screen are written to NativeSettingsStore and shown
 * again when the screen is opened a second time. The test drives the Compose UI, then polls the
 * store through stored() until each write lands. It then closes the first scenario and launches a
 * fresh one, so the values on screen must come from storage and not from the first screen's state.
 */
package app.talsaria.mobile.native_ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.talsaria.mobile.TestAccess
import app.talsaria.mobile.storage.NativeSettingsStore
import app.talsaria.mobile.storage.NativeWorkSettings
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Builds a new store on each call, so every poll reads what was persisted rather than any
     * cached instance.
     */
    private fun stored(): NativeWorkSettings = runBlocking { NativeSettingsStore(ApplicationProvider.getApplicationContext()).load() }

    private fun awaitText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun changesAreStoredAndShownAgain() {
        TestAccess.authorize()
        // use closes the scenario at the end of the block, so the second launch below really
        // starts a new activity.
        ActivityScenario.launch(NativeSettingsActivity::class.java).use {
            awaitText("录像模式")
            compose.onNodeWithText("录像模式").performScrollTo().performClick()
            compose.onNodeWithText("同码停录").performScrollTo().performClick()
            // The choice is made in the UI's own label but stored as the workMode key
            // sameCodeStop.
            compose.waitUntil(30_000) { stored().workMode == "sameCodeStop" }
            // A shorter retention period is only stored once the warning is confirmed.
            compose.onNodeWithText("发货 · 未备份").performScrollTo().performClick()
            compose.onNodeWithText("15 天").performScrollTo().performClick()
            compose.onNodeWithText("修改本机录像保留期限").assertExists()
            compose.onNodeWithText("确认修改").performClick()
            // The 15-day option is stored as days15, and only after the confirm click.
            compose.waitUntil(30_000) { stored().unbackedRetention == "days15" }
        }
        ActivityScenario.launch(NativeSettingsActivity::class.java).use {
            awaitText("同码停录")
            // Both choices from the first screen are expected back on the new screen.
            compose.onNodeWithText("15 天").assertExists()
        }
    }
}
