/*
 * The admin panel the account screen opens for an admin: section tabs (FullAdminSectionTab) over
 * live analytics, channel locks and hiding, the announcement banner, HarakaPay balance and
 * transactions, the free-forever accounts, the CDN token push and the add-channel form. Every write
 * goes through NeliAdminManager / NeliFirebaseSyncManager, which push it to every device.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AdminBannerPlacement
import com.example.data.ChannelRepository
import com.example.data.HarakaPayBalanceResponse
import com.example.data.NeliAdminManager
import com.example.data.NeliFirebaseSyncManager
import com.example.data.NeliFreeForeverAccountsManager
import com.example.data.NeliRealtimeAnalyticsManager
import com.example.ui.theme.neliGenreCyan
import com.example.ui.theme.neliTextPrimary
import com.example.ui.theme.neliTextSecondary
import kotlinx.coroutines.launch

@Composable
fun NeliFullAdminScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(FullAdminSectionTab.ALL) }
    val adminFeedback = remember { mutableStateOf("") }
    val isRefreshingManual = remember { mutableStateOf(false) }
    val balance = remember { mutableStateOf<HarakaPayBalanceResponse?>(null) }
    val isLoadingBalance = remember { mutableStateOf(false) }
    var announcement by remember { mutableStateOf("") }
    var cdnToken by remember { mutableStateOf("") }
    var newChannelName by remember { mutableStateOf("") }
    var newChannelStreamUrl by remember { mutableStateOf("") }
    var newChannelLogoUrl by remember { mutableStateOf("") }
    var newChannelDescription by remember { mutableStateOf("") }
    val lockedIds by NeliAdminManager.lockedChannelIds.collectAsState()
    val lockAll by NeliAdminManager.areAllChannelsLocked.collectAsState()
    val lockAllAzam by NeliAdminManager.areAllAzamChannelsLocked.collectAsState()
    val hiddenIds by NeliAdminManager.hiddenChannelIds.collectAsState()
    val activeSms by NeliAdminManager.activeAdminSms.collectAsState()
    val watchStats by NeliRealtimeAnalyticsManager.channelWatchStats.collectAsState()
    val devices by NeliRealtimeAnalyticsManager.deviceBrandStats.collectAsState()
    val transactions by NeliRealtimeAnalyticsManager.transactions.collectAsState()
    val networks by NeliRealtimeAnalyticsManager.networkStats.collectAsState()
    val freeForever by NeliFreeForeverAccountsManager.accounts.collectAsState()
    // The channel list follows the locks and the added channels; hidden channels stay listed for the admin.
    val allChannels by ChannelRepository.liveChannelsFlow.collectAsState()
    val channels = remember(hiddenIds, allChannels) { ChannelRepository.getAllChannelsIncludingHiddenForAdmin() }

    LaunchedEffect(Unit) { neliFullAdminRealtimeRefreshOneAction(context) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("full_admin_screen"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus577115815)
                Text("Admin Panel", color = neliTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                Button(
                    onClick = {
                        isRefreshingManual.value = true
                        scope.launch { neliFullAdminRefreshAllAction(context, isRefreshingManual, adminFeedback) }
                    },
                    enabled = !isRefreshingManual.value
                ) { Text("Refresh") }
            }
        }
        if (adminFeedback.value.isNotBlank()) {
            item { Text(adminFeedback.value, color = neliGenreCyan, fontSize = 12.sp, modifier = Modifier.testTag("admin_feedback")) }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(FullAdminSectionTab.entries) { section ->
                    FilterChip(selected = tab == section, onClick = { tab = section }, label = { Text(section.label, fontSize = 12.sp) },
                        modifier = Modifier.testTag("admin_tab_${section.id}"))
                }
            }
        }
        when (tab) {
            FullAdminSectionTab.ALL -> {
                item {
                    AccountCard {
                        AccountSwitch("Funga channel ZOTE (Premium tu)", lockAll, "admin_lock_all") { locked ->
                            NeliAdminManager.applyCloudChannelLocks(context, locked, lockedIds, hiddenIds)
                            NeliFirebaseSyncManager.pushChannelLockStateToFirebase(locked, lockedIds, hiddenIds)
                        }
                        AccountSwitch("Funga channel za Azam ZOTE (Premium tu)", lockAllAzam, "admin_lock_all_azam") { locked ->
                            NeliAdminManager.applyCloudChannelLocks(context, lockAll, lockedIds, hiddenIds, locked)
                            NeliFirebaseSyncManager.pushChannelLockStateToFirebase(lockAll, lockedIds, hiddenIds, locked)
                        }
                    }
                }
                item {
                    AccountCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(activeSms?.message?.let { "Tangazo: $it" } ?: "Hakuna tangazo", color = neliTextSecondary, fontSize = 12.sp,
                                modifier = Modifier.weight(1f))
                            if (activeSms != null) {
                                IconButton(onClick = { NeliAdminManager.clearAdminSms(context, true) },
                                    content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus1021186028)
                            }
                        }
                        OutlinedTextField(
                            value = announcement, onValueChange = { announcement = it },
                            label = ComposableSingletonsNeliPremiumAndAdminScreens.lambda557649042,
                            placeholder = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus843242447,
                            modifier = Modifier.fillMaxWidth().testTag("admin_announcement_input")
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = {
                                if (announcement.isNotBlank()) {
                                    NeliFirebaseSyncManager.pushAdminNotificationToFirebase(announcement.trim(), AdminBannerPlacement.BELOW_SLIDER, true)
                                    // The banner shows here at once; the push comes back through the cloud listener, as to every user.
                                    NeliAdminManager.applyCloudAdminNotification(context, "admin_${System.currentTimeMillis()}", announcement.trim(), AdminBannerPlacement.BELOW_SLIDER, sendPush = false)
                                    announcement = ""
                                }
                            }, content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus1352669307)
                            OutlinedButton(onClick = { NeliAdminManager.clearAdminSms(context, true) },
                                content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus1152796665)
                        }
                    }
                }
                // A channel added here goes to the Realtime Database `channels` node, which
                // every device merges into its channel list; this device lists it at once.
                item {
                    AccountCard {
                        OutlinedTextField(value = newChannelName, onValueChange = { newChannelName = it }, singleLine = true,
                            label = ComposableSingletonsNeliPremiumAndAdminScreens.lambda2067670867,
                            modifier = Modifier.fillMaxWidth().testTag("admin_new_channel_name"))
                        OutlinedTextField(value = newChannelStreamUrl, onValueChange = { newChannelStreamUrl = it }, singleLine = true,
                            label = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus163373302,
                            placeholder = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus2095330583,
                            modifier = Modifier.fillMaxWidth().testTag("admin_new_channel_stream_url"))
                        OutlinedTextField(value = newChannelLogoUrl, onValueChange = { newChannelLogoUrl = it }, singleLine = true,
                            label = ComposableSingletonsNeliPremiumAndAdminScreens.lambda364867147,
                            modifier = Modifier.fillMaxWidth().testTag("admin_new_channel_logo_url"))
                        OutlinedTextField(value = newChannelDescription, onValueChange = { newChannelDescription = it },
                            label = ComposableSingletonsNeliPremiumAndAdminScreens.lambda893107596,
                            modifier = Modifier.fillMaxWidth().testTag("admin_new_channel_description"))
                        Button(
                            onClick = {
                                if (newChannelName.isNotBlank() && newChannelStreamUrl.isNotBlank()) {
                                    val channel = NeliFirebaseSyncManager.pushCustomChannelToFirebase(
                                        newChannelName.trim(), newChannelStreamUrl.trim(), newChannelLogoUrl.trim(), newChannelDescription.trim()
                                    )
                                    ChannelRepository.mergeFirebaseChannelsWithAzamPriority(listOf(channel))
                                    adminFeedback.value = "${channel.name} imeongezwa kwenye App."
                                    newChannelName = ""
                                    newChannelStreamUrl = ""
                                    newChannelLogoUrl = ""
                                    newChannelDescription = ""
                                }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = neliGenreCyan),
                            modifier = Modifier.fillMaxWidth().testTag("admin_add_channel"),
                            content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus1489787863
                        )
                    }
                }
                items(channels, key = { "lock_${it.id}" }) { channel ->
                    val hidden = channel.id in hiddenIds
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = ToggleChannelHiddenAction(context, channel, adminFeedback), modifier = Modifier.testTag("admin_hide_${channel.id}")) {
                            MiniAdminChannelIcon(hidden)
                        }
                        AccountSwitch(channel.name, lockAll || channel.id in lockedIds, "admin_lock_${channel.id}",
                            SingleChannelLockToggle(context, channel, adminFeedback))
                    }
                }
                item {
                    AccountCard {
                        OutlinedTextField(value = cdnToken, onValueChange = { cdnToken = it }, label = { Text("CDN token") }, modifier = Modifier.fillMaxWidth())
                        Button(onClick = {
                            if (cdnToken.isNotBlank()) {
                                NeliFirebaseSyncManager.pushCdnTokenToFirebase(cdnToken.trim())
                                adminFeedback.value = "CDN token imetumwa kwa vifaa vyote."
                            }
                        }) { Text("Push CDN token") }
                    }
                }
            }
            FullAdminSectionTab.USERS, FullAdminSectionTab.LOCATIONS -> {
                items(devices) { stat -> Text(stat.toString(), color = neliTextPrimary, fontSize = 12.sp) }
                item { Button(onClick = { scope.launch { neliFullAdminRealtimeRefreshTwoAction(context) } }) { Text("Refresh") } }
            }
            FullAdminSectionTab.WATCHING -> {
                items(watchStats) { stat ->
                    Text("${stat.channelName}: ${stat.viewersNow} sasa · kilele ${stat.peakToday}", color = neliTextPrimary, fontSize = 13.sp)
                }
                item { Button(onClick = { scope.launch { neliFullAdminRealtimeRefreshThreeAction(context) } }) { Text("Refresh") } }
            }
            FullAdminSectionTab.HARAKAPAY -> {
                item {
                    AccountCard {
                        Text(balance.value?.let { "Salio: ${it.balance} ${it.currency}" } ?: "Salio halijapakiwa", color = neliTextPrimary, fontWeight = FontWeight.Bold)
                        IconButton(onClick = {
                            isLoadingBalance.value = true
                            scope.launch { loadHarakaBalance(balance, isLoadingBalance) }
                        }, content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus38660292)
                    }
                }
                items(networks) { stat -> Text(stat.toString(), color = neliTextSecondary, fontSize = 12.sp) }
                items(transactions.sortedByDescending { it.timestampMs }) { record ->
                    Text("${record.phoneNumber} · TSh ${record.amountTzs} · ${record.planId}", color = neliTextPrimary, fontSize = 12.sp)
                }
            }
            FullAdminSectionTab.FREE_FOREVER -> {
                items(freeForever) { account ->
                    Text("${account.displayName} (${account.email}) · ${account.activeDevices.size}/${account.maxDevices}", color = neliTextPrimary, fontSize = 13.sp)
                }
            }
        }
    }
}
