/*
 * Builds a full-screen Compose dictation screen that draws everything from one state snapshot
 * collected from a NeliVoiceDictationController and sends every user action back to that
 * controller as a method call. Control flows one way: taps, switches and text edits call
 * controller methods, the controller publishes a new uiState, and recomposition redraws the
 * header, settings card, style chips, metric chips, editor, action buttons, history list and
 * pulsing mic button from that state. The controller is created once per Context and disposed when
 * it leaves composition. Recording starts only after the RECORD_AUDIO runtime permission is
 * confirmed, either by a direct check or through the permission launcher's callback.
 */
package com.example.ai

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.R

/**
 * Entry composable for the screen. onBack is the caller's navigation hook, and this function reads
 * no state of its own other than uiState, the animation value and the permission launcher.
 */
@Composable
fun NeliVoiceDictationScreen(onBack: () -> Unit) {
    // Intercepts the system back gesture while this screen is in composition and forwards it to
    // onBack; without it the gesture would go to whatever back handling sits below this screen.
    BackHandler { onBack() }
    val context = LocalContext.current
    // Keyed on context, so the same controller instance survives recompositions and a new one is
    // built only if LocalContext changes; every other call on this screen goes through this single
    // instance.
    val controller = remember(context) { NeliVoiceDictationController(context) }
    // Collecting the StateFlow as Compose state is what drives recomposition: each new uiState
    // emitted by the controller re-runs the readers below, so no field here is cached locally and
    // all UI decisions read the latest snapshot.
    val uiState by controller.uiState.collectAsState()

    // Ties the controller's lifetime to the composition: the effect is keyed on the same object
    // remember returns, so when that controller is replaced or the screen leaves composition,
    // onDispose runs for the instance that is going away.
    DisposableEffect(controller) {
        onDispose {
            // Runs after the screen leaves composition, so the text is kept in the history and any
            // resources the controller holds are released even when the user leaves by system back
            // rather than by the header button.
            controller.onDispose()
        }
    }

    // Registers the RECORD_AUDIO permission request before any click can use it, because launchers
    // must be created during composition. The callback receives true or false; only true starts
    // dictation, and a denial calls nothing, so the UI stays in its idle state.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Reached only after the user grants permission from the system dialog, so the mic tap
            // that opened the dialog still ends in a started dictation without a second tap.
            controller.startDictation()
        }
    }

    // Recording pulse animation
    val transition = rememberInfiniteTransition(label = "dictation_pulse")
    // The infinite transition always runs, but when not recording both ends are 1f, so scale holds
    // at 1. When recording it swings from 1f to 1.14f over 650 ms and back (Reverse), so one full
    // pulse takes 1300 ms and the 68 dp mic button is drawn at up to about 77.5 dp.
    val scale by transition.animateFloat(
        initialValue = 1f,
        targetValue = if (uiState.isRecording) 1.14f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(650),
            repeatMode = RepeatMode.Reverse
        ),
        label = "dictation_scale"
    )

    // Root container that fills the window and gives the screen one dark background plus a test
    // tag that UI tests use to find the screen.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("neli_voice_dictation_screen"),
        color = Color(0xFF070912)
    ) {
        // Vertical stack of header, scrolling content and footer. The status and navigation bar
        // paddings keep the header and mic button out of the system bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            // Header Row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The header back button asks the controller to stop dictation before
                    // navigating, so an active recording is ended as part of the tap and not only
                    // by the later dispose.
                    IconButton(
                        onClick = {
                            controller.stopDictation()
                            onBack()
                        },
                        modifier = Modifier.testTag("neli_dictation_back_btn")
                    ) {
                        // Uses a drawable resource tinted white through a ColorFilter instead of a
                        // Material icon, so the arrow follows the same white as the header text
                        // whatever colour the drawable itself has.
                        androidx.compose.foundation.Image(
                            painter = painterResource(id = R.drawable.ic_arrow_left),
                            contentDescription = "Back",
                            modifier = Modifier.size(24.dp),
                            colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(Color.White)
                        )
                    }
                    Column {
                        Text(
                            text = "Neli Flow Dictation",
                            color = Color.White,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        // The subtitle and its colour both switch on privacyOfflineOnly, and the
                        // same flag also recolours the lock icon and the settings card border
                        // below, so toggling the switch changes all of them in one recomposition.
                        Text(
                            text = if (uiState.privacyOfflineOnly) "Private On-Device STT • Auto-Clean AI" else "Fast AI Voice-to-Text • Cross-App Ready",
                            color = if (uiState.privacyOfflineOnly) Color(0xFF34D399) else Color(0xFF38BDF8),
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                // Language Toggle Switch
                Surface(
                    modifier = Modifier
                        .border(1.dp, Color(0x4438BDF8), CircleShape)
                        .clip(CircleShape)
                        .clickable { controller.toggleLanguage() }
                        .testTag("neli_dictation_lang_btn"),
                    shape = CircleShape,
                    color = Color(0xFF141B30)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Language,
                            contentDescription = "Switch Language",
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFF38BDF8)
                        )
                        // Only the exact tag "sw-TZ" shows "SW"; any other value, including an
                        // empty one or another Swahili variant, shows "EN". Tapping the chip calls
                        // toggleLanguage, and the label follows whatever tag the controller then
                        // publishes.
                        Text(
                            text = if (uiState.languageTag == "sw-TZ") "SW" else "EN",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // weight(1f) gives the list all the height left between the header and the footer, so
            // the mic footer stays pinned at the bottom while the list scrolls. The padding is 16
            // dp horizontally and 8 dp vertically, with 12 dp between items.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // 1. Configuration / Controls Panel
                item {
                    // Settings card whose border colour follows privacyOfflineOnly. Both switches
                    // inside are fully controlled: their checked value comes from uiState, so a
                    // flip only shows once the controller publishes the new flag.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, if (uiState.privacyOfflineOnly) Color(0x5534D399) else Color(0x3338BDF8), RoundedCornerShape(20.dp)),
                        shape = RoundedCornerShape(20.dp),
                        color = Color(0xFF101526)
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Offline Mode Switch
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Row(
                                    modifier = Modifier.weight(1f),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Lock,
                                        contentDescription = "Privacy Mode",
                                        modifier = Modifier.size(20.dp),
                                        tint = if (uiState.privacyOfflineOnly) Color(0xFF34D399) else Color(0xFF94A3B8)
                                    )
                                    Column {
                                        Text(
                                            text = "On-Device Privacy Mode",
                                            color = Color.White,
                                            fontSize = 13.5.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        Text(
                                            text = "Superwhisper-style offline speech-to-text, zero cloud logs.",
                                            color = Color(0xFF94A3B8),
                                            fontSize = 11.sp
                                        )
                                    }
                                }
                                // The new value is passed to setPrivacyOfflineOnly. Because
                                // checked is read back from uiState, if the controller ignores the
                                // call the switch snaps back on the next recomposition.
                                Switch(
                                    checked = uiState.privacyOfflineOnly,
                                    onCheckedChange = { controller.setPrivacyOfflineOnly(it) },
                                    modifier = Modifier.testTag("neli_dictation_privacy_switch"),
                                    colors = SwitchDefaults.colors(
                                        checkedThumbColor = Color.White,
                                        checkedTrackColor = Color(0xFF10B981)
                                    )
                                )
                            }

                            // Auto-Copy Switch
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = "Auto-Copy Across Apps",
                                        color = Color.White,
                                        fontSize = 13.5.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        text = "Automatically copies cleaned text to clipboard for WhatsApp, Gmail & Notes.",
                                        color = Color(0xFF94A3B8),
                                        fontSize = 11.sp
                                    )
                                }
                                // Same controlled pattern as the privacy switch. This row only
                                // stores the auto-copy flag through setAutoCopyEnabled, and any
                                // copying that depends on it happens inside the controller.
                                Switch(
                                    checked = uiState.autoCopyEnabled,
                                    onCheckedChange = { controller.setAutoCopyEnabled(it) },
                                    modifier = Modifier.testTag("neli_dictation_autocopy_switch"),
                                    colors = SwitchDefaults.colors(
                                        checkedThumbColor = Color.White,
                                        checkedTrackColor = Color(0xFF00D4FF)
                                    )
                                )
                            }
                        }
                    }
                }

                // 2. Style Selection Presets
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // One chip per enum entry in declaration order, inside a horizontally
                        // scrolling row so new presets need no layout change. Exactly one chip is
                        // active, the one equal to uiState.stylePreset, and its test tag uses the
                        // lowercased enum name.
                        DictationStylePreset.entries.forEach { style ->
                            val active = uiState.stylePreset == style
                            // The active chip gets a filled background with black text while the
                            // others stay dark with light text; a tap only calls setStylePreset,
                            // and the highlight moves when the new preset comes back in uiState.
                            Surface(
                                modifier = Modifier
                                    .border(1.dp, if (active) Color(0xFF00D4FF) else Color(0x33FFFFFF), CircleShape)
                                    .clip(CircleShape)
                                    .clickable { controller.setStylePreset(style) }
                                    .testTag("neli_dictation_style_${style.name.lowercase()}"),
                                shape = CircleShape,
                                color = if (active) Color(0xFF00D4FF) else Color(0xFF141A2E)
                            ) {
                                Text(
                                    text = style.label,
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                    color = if (active) Color.Black else Color(0xFFE2E8F0),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.ExtraBold
                                )
                            }
                        }
                    }
                }

                // 3. Statistics Row
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A positive estimatedWpm is shown as a number, so 142 gives "142 WPM";
                        // zero or a negative value shows the fixed placeholder text instead. The
                        // three chips each get weight(1f) and so split the row width into equal
                        // thirds.
                        DictationMetricChip(
                            label = "SPEED",
                            value = if (uiState.estimatedWpm > 0) "${uiState.estimatedWpm} WPM" else "200+ Ready",
                            color = Color(0xFF00D4FF),
                            modifier = Modifier.weight(1f)
                        )
                        // Shows wordCount as published by the controller; this screen does no
                        // counting of its own.
                        DictationMetricChip(
                            label = "WORDS",
                            value = uiState.wordCount.toString(),
                            color = Color(0xFFFF2E93),
                            modifier = Modifier.weight(1f)
                        )
                        // The filler count is shown without a singular form, so 1 renders as "1
                        // fillers".
                        DictationMetricChip(
                            label = "CLEANED",
                            value = "${uiState.removedFillersCount} fillers",
                            color = Color(0xFF34D399),
                            modifier = Modifier.weight(1f)
                        )
                    }
                }

                // 4. Main Editor / Text Box
                item {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Live partial recognition result
                        if (uiState.partialText.isNotBlank()) {
                            // Only drawn when partialText has non-whitespace content, so a blank
                            // or whitespace-only partial result takes no space above the editor.
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                color = Color(0x2200D4FF)
                            ) {
                                Text(
                                    text = "Hearing: ${uiState.partialText}",
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                    color = Color(0xFF7DD3FC),
                                    fontSize = 12.5.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }

                        // Controlled text field: it shows uiState.cleanedText and sends every
                        // keystroke to updateManualText, so typed characters appear only once the
                        // controller publishes them back. The minimum height of 170 dp keeps the
                        // box large when empty, and its focused border turns to the recording
                        // colour while dictation runs.
                        OutlinedTextField(
                            value = uiState.cleanedText,
                            onValueChange = { controller.updateManualText(it) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 170.dp)
                                .testTag("neli_dictation_text_box"),
                            placeholder = {
                                Text(
                                    text = "Tap mic below to start fast on-device speech-to-text...",
                                    color = Color(0xFF9CA3B8),
                                    fontSize = 14.sp
                                )
                            },
                            shape = RoundedCornerShape(20.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedContainerColor = Color(0xFF0E1322),
                                unfocusedContainerColor = Color(0xFF0E1322),
                                focusedBorderColor = if (uiState.isRecording) Color(0xFFFF2E93) else Color(0xFF00D4FF),
                                unfocusedBorderColor = Color(0xFF1E293B)
                            )
                        )

                        // Status subtitle
                        Text(
                            text = uiState.statusMessage,
                            modifier = Modifier.padding(horizontal = 4.dp),
                            color = Color(0xFF94A3B8),
                            fontSize = 12.sp
                        )
                    }
                }

                // 5. Action Buttons
                item {
                    // All four actions are enabled only while cleanedText has non-whitespace
                    // content. Copy and Share carry weight(1f), so after Clean and Clear take
                    // their natural width the two weighted buttons split the rest equally.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Copy
                        Button(
                            onClick = { controller.copyToClipboard() },
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp)
                                .testTag("neli_dictation_copy_btn"),
                            enabled = uiState.cleanedText.isNotBlank(),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00D4FF))
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Default.ContentCopy, contentDescription = "Copy Text", modifier = Modifier.size(16.dp), tint = Color.Black)
                                Text("Copy", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }

                        // Share
                        Button(
                            onClick = { controller.shareAcrossApps() },
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp)
                                .testTag("neli_dictation_share_btn"),
                            enabled = uiState.cleanedText.isNotBlank(),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF2E93))
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Default.Share, contentDescription = "Share", modifier = Modifier.size(16.dp), tint = Color.Black)
                                Text("Share", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }

                        // Clean
                        OutlinedButton(
                            onClick = { controller.applyCleanupNow() },
                            modifier = Modifier
                                .height(48.dp)
                                .testTag("neli_dictation_clean_btn"),
                            enabled = uiState.cleanedText.isNotBlank(),
                            shape = RoundedCornerShape(14.dp)
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Default.AutoFixHigh, contentDescription = "Clean Text", modifier = Modifier.size(16.dp), tint = Color(0xFF00D5FF))
                                Text("Clean", color = Color(0xFF00D5FF), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }

                        // Clear
                        OutlinedButton(
                            onClick = { controller.clearCurrentText() },
                            modifier = Modifier
                                .height(48.dp)
                                .testTag("neli_dictation_clear_btn"),
                            enabled = uiState.cleanedText.isNotBlank(),
                            shape = RoundedCornerShape(14.dp)
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Default.Delete, contentDescription = "Clear", modifier = Modifier.size(16.dp), tint = Color(0xFFFF5B71))
                                Text("Clear", color = Color(0xFFFF5B71), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                // 6. Recent History (Superwhisper style local history)
                if (uiState.recentHistory.isNotEmpty()) {
                    // The section header and the Wipe All action are emitted only when history is
                    // non-empty, so an empty list leaves no heading behind.
                    item {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 6.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "LOCAL TRANSCRIPTIONS (DEVICE ONLY)",
                                color = Color(0xFF38BDF8),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 0.8.sp
                            )
                            Text(
                                text = "Wipe All",
                                color = Color(0xFFF87171),
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier
                                    .clickable { controller.wipeLocalHistory() }
                                    .padding(4.dp)
                                    .testTag("neli_dictation_wipe_history_btn")
                            )
                        }
                    }

                    // Items are laid out by position without a key, so index 0 is whatever entry
                    // the controller puts first. Position alone picks the style: index 0 gets the
                    // strongest background, the accent stroke and accent-coloured labels, index 1
                    // a middle background, and every later index the darkest one.
                    itemsIndexed(uiState.recentHistory) { index, item ->
                        val backgroundColor = when (index) {
                            0 -> Color(0xFF0F243C) // Latest transcription
                            1 -> Color(0xFF0C1A2E)
                            else -> Color(0xFF08111E)
                        }

                        // Only the first card gets a visible border; every other card uses a
                        // transparent stroke, so all cards keep the same shape and size.
                        val strokeColor = if (index == 0) Color(0x3312A3F8) else Color.Transparent

                        // Tapping anywhere on the card passes the whole history item to
                        // loadHistoryItem. The test tag carries the list index, so tests address
                        // cards by position, not by id.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(
                                    width = 1.dp, 
                                    color = strokeColor, 
                                    shape = RoundedCornerShape(18.dp)
                                )
                                .clip(RoundedCornerShape(18.dp))
                                .clickable { controller.loadHistoryItem(item) }
                                .testTag("neli_dictation_local_task_item_$index"),
                            shape = RoundedCornerShape(18.dp),
                            color = backgroundColor
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // Title row with chip labels
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        modifier = Modifier.weight(1f)
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.AccessTime,
                                            contentDescription = "time",
                                            modifier = Modifier.size(12.dp),
                                            tint = if (index == 0) Color(0xFF11A3F8) else Color.Gray
                                        )
                                        // createdAt is read as epoch milliseconds through
                                        // java.util.Date and shown as year-month-day then 24-hour
                                        // hour:minute in the device's default locale and time
                                        // zone. A new formatter is built for each card on each
                                        // recomposition.
                                        Text(
                                            text = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
                                                .format(java.util.Date(item.createdAt)),
                                            color = if (index == 0) Color(0xFF11A3F8) else Color.Gray,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Medium
                                        )
                                        
                                        Surface(
                                            color = if (index == 0) Color(0x2211A3F8) else Color(0xFF1E2836),
                                            shape = RoundedCornerShape(6.dp)
                                        ) {
                                            Text(
                                                text = "${item.wordCount} words",
                                                modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                                                color = if (index == 0) Color(0xFF11A3F8) else Color.Gray,
                                                fontSize = 9.sp,
                                                fontWeight = FontWeight.SemiBold
                                            )
                                        }
                                        Surface(
                                            color = if (index == 0) Color(0x2211A3F8) else Color(0xFF1E2836),
                                            shape = RoundedCornerShape(6.dp)
                                        ) {
                                            // Shows the first two characters of the uppercased
                                            // tag, so "sw-TZ" gives "SW" and "en-US" gives "EN"; a
                                            // tag shorter than two characters is shown whole, and
                                            // an empty tag shows nothing.
                                            Text(
                                                text = item.languageTag.uppercase().take(2),
                                                modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                                                color = if (index == 0) Color(0xFF11A3F8) else Color.Gray,
                                                fontSize = 9.sp,
                                                fontWeight = FontWeight.ExtraBold
                                            )
                                        }
                                    }

                                    // Deletes by item.id, not by index. Because this button sits
                                    // inside the clickable card, a tap on it is handled by the
                                    // button and does not also trigger the card's load action.
                                    IconButton(
                                        onClick = { controller.deleteLocalTask(item.id) },
                                        modifier = Modifier.size(22.dp)
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Close,
                                            contentDescription = "delete task",
                                            modifier = Modifier.size(12.dp),
                                            tint = Color(0xFF7E8FA8)
                                        )
                                    }
                                }

                                // Single-lined item content limit truncate-overflow
                                Text(
                                    text = item.text,
                                    maxLines = 1,
                                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                    color = Color.White,
                                    fontSize = 13.sp
                                )
                            }
                        }
                    }
                }
            }

            // 7. Footer mic control area
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF0A0D18))
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                // Modifier order matters here: size fixes the 68 dp layout box, and scale applies
                // as a drawing transform after it, so the pulse grows the drawn circle, its clip
                // and its gradient together without moving neighbouring layout. The gradient
                // colours switch with isRecording.
                Box(
                    modifier = Modifier
                        .size(68.dp)
                        .scale(scale)
                        .clip(CircleShape)
                        .background(
                            brush = Brush.linearGradient(
                                colors = if (uiState.isRecording) {
                                    listOf(Color(0xFFFF2E93), Color(0xFFEF4444))
                                } else {
                                    listOf(Color(0xFF00D4FF), Color(0xFF6366F1))
                                }
                            )
                        )
                        .clickable {
                            // isRecording is read from the current state at tap time, so one
                            // button both stops an active dictation and starts a new one.
                            if (uiState.isRecording) {
                                controller.stopDictation()
                            } else {
                                // Checks RECORD_AUDIO before starting. If it is already granted,
                                // dictation starts at once; otherwise the tap opens the system
                                // dialog, and the launcher's callback finishes the start on a
                                // grant.
                                val hasPermission = ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.RECORD_AUDIO
                                ) == PackageManager.PERMISSION_GRANTED
                                
                                if (hasPermission) {
                                    controller.startDictation()
                                } else {
                                    // Goes through the launcher registered above instead of
                                    // starting directly, so the controller never starts recording
                                    // without the permission.
                                    launcher.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            }
                        }
                        .testTag("neli_dictation_mic_toggle_btn"),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon and its content description follow isRecording together, so
                    // accessibility services announce the action the next tap will perform.
                    Icon(
                        imageVector = if (uiState.isRecording) Icons.Default.Stop else Icons.Default.Mic,
                        contentDescription = if (uiState.isRecording) "Stop Dictation" else "Start Dictation",
                        modifier = Modifier.size(30.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }
}

/**
 * Small labelled value card used for the three statistics. The caller's modifier is where the
 * border is added, so a weight passed in from the row is kept; the border uses the accent colour
 * at 28% alpha, and the value text uses the full accent colour.
 */
@Composable
private fun DictationMetricChip(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.border(1.dp, color.copy(alpha = 0.28f), RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF101422)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = label,
                color = Color(0xFF94A3B8),
                fontSize = 9.5.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.6.sp
            )
            // The value is limited to one line with an ellipsis, so a long value such as a large
            // word count is cut off inside its chip instead of wrapping and changing the row's
            // height.
            Text(
                text = value,
                color = color,
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
            )
        }
    }
}
