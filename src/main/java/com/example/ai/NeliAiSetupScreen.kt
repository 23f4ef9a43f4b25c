/*
 * The assistant's setup screen: the brain snapshot, a typed command box, the talk button, the
 * system permissions (default assistant, power-button gesture, screen lock, app settings), the
 * hands-free and voice switches, dictation, the words taught for channels and the Neli AI server
 * settings. Every change goes out through a callback; the screen keeps only the text being typed.
 */
package com.example.ai

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Prompts offered as chips; each is sent like a typed command.
private val setupPromptChips = listOf("Suggest me movies", "Next channel", "Volume 50%", "What time is it")

@Composable
fun NeliAiSetupScreen(
    voiceState: NeliAiVoiceState,
    snapshot: NeliAiBrainSnapshot,
    onBack: () -> Unit,
    onTalkNow: () -> Unit,
    onSendCommand: (String) -> Unit,
    onHandsFree: (Boolean) -> Unit,
    onOverlayBall: (Boolean) -> Unit,
    onLockScreenWake: (Boolean) -> Unit,
    onVoiceCancellation: (Boolean) -> Unit,
    onCaptions: (Boolean) -> Unit,
    onVoiceReply: (Boolean) -> Unit,
    onPowerButtonWake: (Boolean) -> Unit,
    onOpenDictation: () -> Unit,
    onSaveEndpoint: (String) -> Unit,
    onSaveApiKey: (String) -> Unit,
    onTeachAlias: (String, String) -> Unit,
    onRemoveAlias: (String) -> Unit
) {
    val context = LocalContext.current
    var command by remember { mutableStateOf("") }
    var endpoint by remember(snapshot.remoteEndpointUrl) { mutableStateOf(snapshot.remoteEndpointUrl) }
    var apiKey by remember { mutableStateOf("") }
    var isServerOpen by remember { mutableStateOf(false) }
    var aliasWord by remember { mutableStateOf("") }
    var aliasChannel by remember { mutableStateOf("") }
    BackHandler(onBack = onBack)

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF070B16))
            .padding(horizontal = 16.dp)
            .testTag("neli_ai_setup_screen"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = setupBackIconLambda)
                Text("Neli AI", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                NeliAiParticleMeshOrb(voiceState, 44.dp, null)
            }
        }
        item {
            Text(
                text = "${snapshot.liveChannelsCount} channels • ${snapshot.moviesCount} movies • ${snapshot.seriesCount} series • " +
                    "${snapshot.totalCommandsSupported} commands • ${snapshot.totalInteractions} chats",
                color = Color(0xFF94A3B8),
                fontSize = 12.sp
            )
            if (snapshot.topWatchedChannels.isNotEmpty()) {
                Text(
                    text = snapshot.topWatchedChannels.joinToString { "${it.first} (${it.second})" },
                    color = Color(0xFFCBD5E1),
                    fontSize = 12.sp
                )
            }
        }
        item {
            Button(
                onClick = onTalkNow,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00E5FF)),
                content = setupTalkButtonLambda
            )
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = command,
                    onValueChange = { command = it },
                    placeholder = assistantInputHintLambda,
                    singleLine = true,
                    modifier = Modifier.weight(1f).testTag("neli_ai_command_input")
                )
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = {
                        onSendCommand(command)
                        command = ""
                    },
                    modifier = Modifier.testTag("neli_ai_command_send")
                ) { Text("Send") }
            }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Called as a member: the class cannot stand in for the composable item lambda at
                // run time, since the compiler gives it no bridge for that function type.
                val chip = PromptItemContent(setupPromptChips, onSendCommand)
                // The null key function leaves each chip keyed by its position.
                @Suppress("UNCHECKED_CAST")
                items(
                    setupPromptChips.size,
                    ItemKeyOf(NullItemKey, setupPromptChips) as (Int) -> Any,
                    ItemContentTypeOf(NullItemKey, setupPromptChips)
                ) { index -> chip(this, index) }
            }
        }
        item(content = setupPermissionsHeaderLambda)
        item {
            val isDefault = NeliDigitalAssistantHelper.isNeliDefaultDigitalAssistant(context)
            SetupActionRow(if (isDefault) "Neli AI is the default assistant" else "Make Neli AI the default assistant") {
                NeliDigitalAssistantHelper.openDigitalAssistantSettings(context)
            }
            SetupActionRow("Power button gesture") {
                NeliDigitalAssistantHelper.openPowerButtonGestureSettings(context)
            }
            SetupActionRow(
                if (NeliDeviceAdminReceiver.isLockPermissionGranted(context)) "Screen lock allowed" else "Allow screen lock"
            ) {
                context.startActivity(NeliDeviceAdminReceiver.buildEnableAdminIntent(context))
            }
            OutlinedButton(
                onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                },
                content = setupAppSettingsButtonLambda
            )
        }
        item(content = setupHandsFreeHeaderLambda)
        item {
            SetupSwitchRow("Hands-free \"Hey Neli\"", snapshot.isHandsFreeEnabled, onHandsFree)
            SetupSwitchRow("Floating ball outside the app", snapshot.isOverlayBallEnabled, onOverlayBall)
            SetupSwitchRow("Wake on the lock screen", snapshot.isLockScreenWakeEnabled, onLockScreenWake)
            SetupSwitchRow("Voice cancellation", snapshot.isVoiceCancellationEnabled, onVoiceCancellation)
            SetupSwitchRow("Captions", snapshot.isCaptionsEnabled, onCaptions)
            SetupSwitchRow("Spoken replies", snapshot.isVoiceReplyEnabled, onVoiceReply)
            SetupSwitchRow("Power button double tap", snapshot.isPowerButtonWakeEnabled, onPowerButtonWake)
            SetupActionRow("Voice dictation", onOpenDictation)
        }
        // A word taught here names a channel in play commands ("play mpira"); each can be deleted.
        item {
            OutlinedTextField(
                value = aliasWord, onValueChange = { aliasWord = it }, label = orbNenoLambda,
                singleLine = true, modifier = Modifier.fillMaxWidth().testTag("neli_ai_alias_word")
            )
            OutlinedTextField(
                value = aliasChannel, onValueChange = { aliasChannel = it }, label = orbChanelLambda,
                singleLine = true, modifier = Modifier.fillMaxWidth().testTag("neli_ai_alias_channel")
            )
            Button(
                onClick = {
                    onTeachAlias(aliasWord, aliasChannel)
                    aliasWord = ""
                    aliasChannel = ""
                },
                modifier = Modifier.testTag("neli_ai_alias_save"),
                content = orbSaveBrainButtonLambda
            )
            snapshot.learnedAliases.forEach { (word, channel) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("$word → $channel", color = Color(0xFFCBD5E1), fontSize = 12.sp, modifier = Modifier.weight(1f))
                    IconButton(onClick = { onRemoveAlias(word) }, modifier = Modifier.testTag("neli_ai_alias_delete_$word"), content = orbDeleteAliasLambda)
                }
            }
        }
        item {
            OutlinedButton(onClick = { isServerOpen = !isServerOpen }, content = setupServerButtonLambda)
            if (isServerOpen) {
                OutlinedTextField(
                    value = endpoint,
                    onValueChange = { endpoint = it },
                    label = setupEndpointLabelLambda,
                    placeholder = orbCommandUrlLambda,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = apiKey,
                    onValueChange = { apiKey = it },
                    label = setupApiKeyOverrideLambda,
                    placeholder = orbApiKeyHintLambda,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Button(
                    onClick = { onSaveEndpoint(endpoint.trim()) },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF38BDF8)),
                    content = setupSaveServerButtonLambda
                )
                // A blank key field leaves the stored key as it is.
                Button(onClick = { if (apiKey.isNotBlank()) onSaveApiKey(apiKey.trim()) }, content = orbSaveHubButtonLambda)
            }
        }
        item(content = setupSpacerLambda)
    }
}

@Composable
private fun SetupSwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun SetupActionRow(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(label, color = Color.White, fontSize = 13.sp)
    }
}
