/*
 * Builds the Compose UI for the companion app around a CompanionSessionOwner that publishes the
 * device state as JSON through flows. CompanionScreen reads that JSON and shows one of three
 * things: an entity editor, a Wi‑Fi editor, or a scaffold with a three-item bottom navigation bar.
 * Navigation state is kept in saveable state and is reset whenever the state's generation number
 * changes. ConnectionPanel draws the disconnected screen and reveals a hidden demo entry after
 * five taps on its title. MainActivity hosts the screen and passes start/stop lifecycle events to
 * the application's shared session.
 */
package com.rennemex.victor

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.setContent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone

/**
 * The state objects for response, busy and status are kept as State values rather than delegates
 * so CompanionPaddedContent can read them itself. All flows are collected with
 * Dispatchers.Main.immediate as the collection context.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CompanionScreen(owner: CompanionSessionOwner = viewModel<CompanionViewModel>().session) {
    val responseState = owner.response.collectAsState(Dispatchers.Main.immediate)
    val busyState = owner.connectionBusy.collectAsState(Dispatchers.Main.immediate)
    val statusState = owner.connectionStatus.collectAsState(Dispatchers.Main.immediate)
    val response by responseState
    val notice by owner.notice.collectAsState(Dispatchers.Main.immediate)
    // When "state" is missing, an empty object is used, so every opt lookup falls back to its
    // default: connected and reviewDemo are false, generation is 0 and device is null.
    val state = response.optJSONObject("state") ?: JSONObject()
    val device = state.optJSONObject("device")
    val capabilities = state.optJSONObject("capabilities") ?: JSONObject()
    val generation = state.optLong("generation")
    // Seeded with the first generation seen and saved across recreation, so a restored screen does
    // not reset itself. For example, if the saved value is 3 and a response with generation 4
    // arrives, the effect below sends the user back to Routines.
    var seenGeneration by rememberSaveable { mutableLongStateOf(generation) }
    val pageState = rememberSaveable { mutableStateOf("Routines") }
    val childState = rememberSaveable { mutableStateOf<String?>(null) }
    val editorKindState = rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the edited entity as JSON text, because rememberSaveable can store a String but not a
    // JSONObject; "{}" means nothing is being edited.
    val editorSourceState = rememberSaveable { mutableStateOf("{}") }
    val wifiEditorSourceState = rememberSaveable { mutableStateOf<String?>(null) }
    var page by pageState
    var child by childState
    var editorKind by editorKindState
    var editorSource by editorSourceState
    var wifiEditorSource by wifiEditorSourceState
    // While an editor replaces the "main" subtree, this holder keeps that subtree's saved state,
    // so leaving the editor restores the scaffold as it was.
    val holder = rememberSaveableStateHolder()
    val snackbar = remember { SnackbarHostState() }
    val connected = state.optBoolean("connected")
    val reviewDemo = state.optBoolean("reviewDemo")
    // A scan starts only when both permissions map to true; a missing key counts as a denial.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.BLUETOOTH_SCAN] == true &&
            granted[Manifest.permission.BLUETOOTH_CONNECT] == true
        ) owner.scan()
        else owner.permissionDenied()
    }
    // Runs again whenever owner or reviewDemo changes. It reads connected as it is when the effect
    // starts and requests permissions only if the owner grants the initial-discovery claim.
    LaunchedEffect(owner, reviewDemo) {
        if (!connected && owner.claimInitialDiscovery()) requestBluetooth(owner, permissions)
    }
    // A new state generation from the device resets the navigation.
    LaunchedEffect(generation) {
        // The comparison stops a reset on first composition, because seenGeneration starts equal
        // to generation.
        if (seenGeneration != generation) {
            page = "Routines"
            child = null
            editorKind = null
            editorSource = "{}"
            wifiEditorSource = null
            seenGeneration = generation
        }
    }
    val editorIsOpen = editorKind != null || wifiEditorSource != null
    // Turned off while an editor is open or no child page is shown, so those back presses are not
    // caught here.
    BackHandler(child != null && !editorIsOpen) { child = null }
    // showSnackbar suspends until the snackbar is dismissed, and only then is clearNotice called.
    // If notice changes first, the effect restarts and the cancelled call never clears.
    LaunchedEffect(notice) {
        notice?.let { snackbar.showSnackbar(it); owner.clearNotice() }
    }
    // Editors are drawn only while connected with a device present. Otherwise editorKind keeps its
    // value and the scaffold shows, so the editor returns if the connection comes back before the
    // generation changes.
    val currentEditor = editorKind?.takeIf { connected && device != null }
    val currentWifiEditor = wifiEditorSource
        ?.takeIf { connected && device != null }
    CompositionLocalProvider(LocalReviewDemo provides reviewDemo) {
    // Exposes each testTag as a resource id so UI automation can find elements.
    Column(modifier = Modifier.fillMaxSize().semantics { testTagsAsResourceId = true }) {
        if (reviewDemo) {
            Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
                Row(
                    modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("App Review demo", style = MaterialTheme.typography.titleSmall)
                        Text(
                            "Sample data · no device connected",
                            modifier = Modifier.testTag("contract.demo.banner"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    TextButton(
                        onClick = owner::endReviewDemo,
                        modifier = Modifier.testTag("contract.demo.exit"),
                    ) { Text("Exit") }
                }
            }
        }
        // In demo mode the banner has already taken the status-bar padding, so consuming those
        // insets stops the content below from padding for them a second time.
        Box(modifier = Modifier.weight(1f).then(
            if (reviewDemo) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier,
        )) {
            when {
                // An error string is passed only when the response's ok is false. Delete sends
                // "delete" followed by the kind (kind "X" gives "deleteX") with the id read from
                // editorSource, which is 0 when absent. The editor closes only in onSuccess.
                currentEditor != null -> EntityEditor(currentEditor, JSONObject(editorSource), device ?: JSONObject(), capabilities, owner, state, if (!response.optBoolean("ok")) response.optString("error") else null, { editorKind = null }, { owner.send("delete$currentEditor", fields = JSONObject().put("id", JSONObject(editorSource).optLong("id")), onSuccess = { editorKind = null }) })
                currentWifiEditor != null -> WifiEditor(currentWifiEditor, owner, state) { wifiEditorSource = null }
                else -> holder.SaveableStateProvider("main") {
                    // The bottom bar is hidden while a child page is open. Items are tagged by
                    // lowercased label, for example contract.navigation.tags, and Settings gets
                    // the Tune icon while the others get Home. CompanionPaddedContent returns a
                    // function that is applied to the scaffold padding.
                    Scaffold(snackbarHost = { SnackbarHost(snackbar) }, bottomBar = { if (child == null) NavigationBar(modifier = Modifier.testTag("contract.navigation.bar")) { listOf("Routines","Tags","Settings").forEach { NavigationBarItem(selected = page == it, onClick = { page = it }, icon = { Icon(if (it == "Settings") Icons.Default.Tune else Icons.Default.Home, null) }, label = { Text(it) }, modifier = Modifier.testTag("contract.navigation.${it.lowercase()}")) } } }) { pad -> CompanionPaddedContent(device, state, owner, permissions, childState, editorSourceState, editorKindState, wifiEditorSourceState, connected, responseState, statusState, busyState, pageState)(pad) }
                }
            }
        }
    }
    }
    // The dialog stays while the state carries a clockNotice. Confirming sends the phone's default
    // time zone ID but does not close the dialog itself; dismissing or choosing Keep sends
    // dismissClockNotice.
    state.optJSONObject("clockNotice")?.let { c -> AlertDialog(onDismissRequest = { owner.send("dismissClockNotice") }, confirmButton = { TextButton(onClick = { owner.send("clock", fields = JSONObject().put("timeZone", TimeZone.getDefault().id)) }) { Text("Update Victor") } }, dismissButton = { TextButton(onClick = { owner.send("dismissClockNotice") }) { Text("Keep") } }, title = { Text("Update Victor clock?") }, text = { Text("Victor: ${c.optString("device")}\nThis device: ${c.optString("phone")}") }) }
}

/**
 * getJSONObject throws JSONException if any element is not an object.
 */
fun JSONArray.objects(): List<JSONObject> = List(length(), ::getJSONObject)
/**
 * Copies through a serialize-and-parse round trip, so nested objects are new and edits do not
 * reach the original.
 */
fun JSONObject.copy(): JSONObject = JSONObject(toString())
/**
 * When the key is missing or is not an array, the empty array returned is not attached to the
 * object, so adding to it changes nothing stored.
 */
fun JSONObject.array(key: String): JSONArray = optJSONArray(key) ?: JSONArray()
/**
 * getLong converts numeric strings and throws JSONException for values it cannot convert.
 */
fun JSONArray.longs(): List<Long> = List(length(), ::getLong)

@Composable
fun EmptyState(title: String, text: String) { Column(modifier = Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(title, style = MaterialTheme.typography.titleLarge); Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant) } }

/**
 * Tells the owner before the system dialog opens, so it can reflect that a request is pending.
 */
fun requestBluetooth(owner: CompanionSessionOwner, permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    owner.permissionRequestStarted()
    // Both permissions are requested in one system prompt; the result arrives in the launcher
    // callback created in CompanionScreen.
    permissions.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
}

/**
 * Shows status while disconnected and the state's own status once connected. uiContract only adds
 * a test tag to the guidance text.
 */
@Composable
internal fun ConnectionPanel(
    state: JSONObject,
    status: String,
    busy: Boolean,
    simulator: Boolean,
    onRetry: () -> Unit,
    onSimulator: () -> Unit,
    onLogs: () -> Unit,
    onCancel: () -> Unit,
    onDemo: () -> Unit,
    uiContract: Boolean,
) {
    // Both values use remember and not rememberSaveable, so the open menu and the tap count are
    // lost when the activity is recreated.
    val advanced = remember { mutableStateOf(false) }
    var titleTaps by remember { mutableIntStateOf(0) }
    val uriHandler = LocalUriHandler.current
    val connected = state.optBoolean("connected")
    Box(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).heightIn(min = maxHeight).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(
                    modifier = Modifier.widthIn(max = 400.dp).fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                ) {
                    Text(
                        "Victor Link",
                        modifier = Modifier
                            .testTag("contract.connection.title")
                            .clickable(
                                onClickLabel = "Tap five times to reveal the App Review demo button",
                                onClick = { titleTaps = minOf(5, titleTaps + 1) },
                            ),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineLarge,
                    )
                    Text(
                        if (connected) state.optString("status") else status,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    if (!connected) {
                        val guidance =
                            if (simulator) "Enable Connect to Victor Link in Victor Simulator."
                            else "Press Victor’s main button twice to connect over Bluetooth."
                        Text(
                            guidance,
                            modifier = if (uiContract) Modifier.testTag("contract.transport.disabled") else Modifier,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                    state.optString("disconnectNotice").takeIf(String::isNotBlank)?.let { notice ->
                        Text(notice, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                    }
                    // Find appears only when disconnected and idle. In every other case Cancel is
                    // shown, with a spinner only when busy, so a connected, idle panel shows
                    // Cancel without a spinner.
                    if (!connected && !busy) Button(onClick = onRetry) { Text("Find Victor") }
                    else {
                        if (busy) CircularProgressIndicator(Modifier.size(32.dp))
                        TextButton(onClick = onCancel) { Text("Cancel") }
                    }
                    Text(
                        "New device? Install Victor firmware once using Victor Link on a Mac. You can then manage it and install updates from this app.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = onLogs) { Text("See Victor logs") }
                    if (titleTaps == 5) {
                        OutlinedButton(onClick = onDemo, modifier = Modifier.testTag("contract.demo.open")) { Text("Explore demo") }
                        Text(
                            "Browse and edit sample data without a Victor. Demo changes stay in this session.",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                        // Both pages open through the platform URI handler, outside the app.
                        TextButton(onClick = { uriHandler.openUri("https://www.device-link.example/support/") }) { Text("Support") }
                        TextButton(onClick = { uriHandler.openUri("https://www.device-link.example/privacy/") }) { Text("Privacy") }
                    }
                }
            }
        }
        // Aligned to the top end of the outer Box, outside the scrolling column, so the overflow
        // button stays put while the content scrolls. The dropdown content receives the same state
        // that opens the menu.
        Box(Modifier.align(Alignment.TopEnd)) {
            IconButton({ advanced.value = true }) { Icon(Icons.Default.MoreVert, "More options") }
            DropdownMenu(advanced.value, { advanced.value = false }) { ConnectionPanelDropdownContent(onSimulator, advanced) }
        }
    }
}

class MainActivity : ComponentActivity() {
    /**
     * A getter, so the session is looked up again on each access; the cast throws if the
     * application is not a VictorApplication.
     */
    private val session get() = (application as VictorApplication).session

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The UI contract run starts from a fresh core session with discovery switched off.
        if (intent.getBooleanExtra("uiContract", false)) {
            // Runs before setContent, so the first composition already sees the reset session.
            session.enableUiContract()
            session.reset()
        }
        setContent { MaterialTheme { CompanionScreen() } }
    }

    override fun onStart() {
        super.onStart()
        session.foregroundStarted()
    }

    override fun onStop() {
        // Called before super.onStop, mirroring onStart, where the session is notified after
        // super.onStart.
        session.foregroundStopped()
        super.onStop()
    }
}
