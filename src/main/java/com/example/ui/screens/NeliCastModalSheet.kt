/*
 * The cast-to-TV bottom sheet: the TVs NeliCastManager found, connect or stop, and the channels to
 * send to the connected TV. Casting to a TV on the Wi-Fi is a premium feature: a user without an
 * active subscription is sent to the premium page instead. Scan-to-cast comes first and is open to
 * everyone: the TV's receiver link or session ID, pasted or scanned from its QR (CameraScannerView),
 * pairs the phone with it, then the AZAM channel grid picks what the TV
 * plays; a channel locked for this user shows Pay to Watch. A VIP user can also type the TV's
 * address, open the phone's own wireless display settings and, while a TV is connected, move its
 * playback back or forward 10 s.
 */
package com.example.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.NeliAdminManager
import com.example.data.NeliFreeForeverAccountsManager
import com.example.data.NeliSubscriptionManager
import com.example.data.local.UserAccountEntity
import com.example.model.LiveChannel
import com.example.player.NeliCastManager
import com.example.player.ScanToCastConnectionStatus
import com.example.ui.components.AzamGridItemContent
import com.example.ui.components.CameraScannerView
import com.example.ui.components.`ComposableSingletons$CameraScannerViewKt`
import com.example.ui.components.ScanToCastAzamGridDefaultKey
import com.example.ui.components.ScanToCastAzamGridItemContentType
import com.example.ui.components.ScanToCastAzamGridItemKey
import com.example.ui.components.ScanToCastAzamGridItemSpan
import com.example.ui.components.ScanToCastUiComposableSingletons
import com.example.ui.theme.neliGenreCyan
import com.example.ui.theme.neliTextPrimary
import com.example.ui.theme.neliTextSecondary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NeliCastModalSheet(
    channels: List<LiveChannel>,
    currentUser: UserAccountEntity?,
    onDismiss: () -> Unit,
    onOpenPremium: () -> Unit,
    onCastChannel: (LiveChannel) -> Unit,
) {
    val context = LocalContext.current
    val devices by NeliCastManager.availableTvDevices.collectAsState()
    val connected by NeliCastManager.connectedDevice.collectAsState()
    val subState by NeliSubscriptionManager.subscriptionState.collectAsState()
    val scope = rememberCoroutineScope()
    val isSearchingTv = remember { mutableStateOf(false) }
    val isPremium = subState.isActiveNow() || NeliFreeForeverAccountsManager.isSpecialAdFreeUser(currentUser)
    val session by NeliCastManager.scanToCastSession.collectAsState()
    val lockedChannelIds = NeliAdminManager.lockedChannelIds.collectAsState()
    val lockAllForFree = NeliAdminManager.areAllChannelsLocked.collectAsState()
    var castLink by remember { mutableStateOf("") }
    var tvAddress by remember { mutableStateOf("") }
    var isScanning by remember { mutableStateOf(false) }
    val pairLink: (String) -> Unit = { link -> scope.launch { NeliCastManager.pairScanToCastSession(link) } }
    val isPaired = session.status == ScanToCastConnectionStatus.CONNECTED_TO_TV || session.status == ScanToCastConnectionStatus.PAY_TO_WATCH
    val azamChannels = remember(channels) { channels.filter { it.isAzam } }
    val azamGridItem = AzamGridItemContent(azamChannels, currentUser, isPremium, session, { channel ->
        scope.launch { NeliCastManager.selectAzamChannelForCastedPlayer(context, channel, currentUser, isPremium) }
    }, lockedChannelIds, lockAllForFree, context)

    ModalBottomSheet(onDismissRequest = onDismiss, modifier = Modifier.testTag("cast_modal_sheet")) {
        if (isScanning) {
            CameraScannerView(onScanned = { isScanning = false; pairLink(it) }, onClose = { isScanning = false })
            return@ModalBottomSheet
        }
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Cast to TV", color = neliTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, modifier = Modifier.testTag("cast_close"),
                        content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus828403887)
                }
            }
            item {
                AccountCard {
                    Text(session.status.displayTitle, color = neliGenreCyan, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("scan_to_cast_status"))
                    if (!isPaired) {
                        OutlinedTextField(
                            value = castLink, onValueChange = { castLink = it }, singleLine = true,
                            placeholder = `ComposableSingletons$CameraScannerViewKt`.`lambda$555102913`,
                            trailingIcon = { IconButton(onClick = { castLink = "" }, content = `ComposableSingletons$CameraScannerViewKt`.`lambda$-1513013047`) },
                            modifier = Modifier.fillMaxWidth().testTag("scan_to_cast_link")
                        )
                        Button(onClick = { pairLink(castLink) }, enabled = castLink.isNotBlank(),
                            modifier = Modifier.testTag("scan_to_cast_connect"), content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus1721938105)
                        IconButton(onClick = { isScanning = true }, modifier = Modifier.testTag("scan_to_cast_scan"), content = ScanToCastUiComposableSingletons.rescanQrIcon)
                    } else {
                        if (session.isPayToWatchLocked) {
                            Button(onClick = onOpenPremium, modifier = Modifier.testTag("scan_to_cast_pay"), content = ScanToCastUiComposableSingletons.payToWatchNowText)
                        }
                        OutlinedButton(onClick = { NeliCastManager.disconnectScanToCast() }, content = ScanToCastUiComposableSingletons.disconnectTvText)
                    }
                }
            }
            if (isPaired) {
                item { Row(content = ScanToCastUiComposableSingletons.azamChannelsButtonContent) }
                item {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The grid's items(list) form spelled out over the given key, span and content type pieces.
                        val itemKey = ScanToCastAzamGridItemKey({ (it as LiveChannel).id }, azamChannels)
                        items(
                            count = azamChannels.size,
                            key = { itemKey(it)!! },
                            span = ScanToCastAzamGridItemSpan({ _, _ -> GridItemSpan(1) }, azamChannels),
                            contentType = ScanToCastAzamGridItemContentType(ScanToCastAzamGridDefaultKey, azamChannels),
                            itemContent = { index -> azamGridItem.invoke(this, index) }
                        )
                    }
                }
            }
            if (!isPremium) {
                item {
                    AccountCard {
                        Text("Kutuma kwenye TV ni kwa VIP tu.", color = neliTextSecondary, fontSize = 13.sp)
                        Button(onClick = onOpenPremium, modifier = Modifier.testTag("cast_open_premium"),
                            content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus2118898148)
                    }
                }
                return@LazyColumn
            }
            item {
                Button(onClick = { scope.launch { searchTvDevices(context, isSearchingTv) } }, enabled = !isSearchingTv.value,
                    modifier = Modifier.testTag("cast_search_tv"), content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus1037570612)
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = tvAddress, onValueChange = { tvAddress = it }, singleLine = true,
                        placeholder = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus611858992,
                        modifier = Modifier.weight(1f).testTag("cast_tv_address")
                    )
                    Button(onClick = { scope.launch { NeliCastManager.connectByAddress(context, tvAddress) } }, enabled = tvAddress.isNotBlank(),
                        modifier = Modifier.testTag("cast_tv_address_connect"), content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus1721938105)
                }
            }
            item {
                // The phone's own screen mirroring (Miracast / wireless display) lives in the system settings.
                OutlinedButton(
                    onClick = { runCatching { context.startActivity(Intent(Settings.ACTION_CAST_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } },
                    modifier = Modifier.testTag("cast_display_settings"),
                    content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus1435747500
                )
            }
            if (devices.isEmpty()) {
                item { Text("Hakuna TV iliyopatikana kwenye Wi-Fi hii.", color = neliTextSecondary, fontSize = 13.sp) }
            }
            items(devices, key = { it.id }) { device ->
                val isConnected = connected?.id == device.id
                Text(
                    "${if (isConnected) "● " else ""}${device.name} ${device.ipAddress}",
                    color = if (isConnected) neliGenreCyan else neliTextPrimary,
                    modifier = Modifier.fillMaxWidth().clickable { NeliCastManager.connect(device) }.padding(10.dp).testTag("cast_device_${device.id}")
                )
            }
            if (connected != null) {
                // The phone is the TV's remote: 10 s back or forward, stop, or keep watching there.
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        IconButton(onClick = { NeliCastManager.seekConnectedTv(-10_000L) }, modifier = Modifier.testTag("cast_rewind"),
                            content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus1177322266)
                        IconButton(onClick = { NeliCastManager.seekConnectedTv(10_000L) }, modifier = Modifier.testTag("cast_forward"),
                            content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus154754274)
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { NeliCastManager.connect(null) },
                            content = ComposableSingletonsNeliPremiumAndAdminScreens.lambda1186840886)
                        Button(onClick = onDismiss, content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus1891944979)
                    }
                }
                items(channels, key = { "cast_${it.id}" }) { channel ->
                    Text(
                        channel.name, color = neliTextPrimary,
                        modifier = Modifier.fillMaxWidth().clickable {
                            NeliCastManager.startCastingMedia(channel, currentUser, context)
                            onCastChannel(channel)
                        }.padding(10.dp).testTag("cast_channel_${channel.id}")
                    )
                }
            }
        }
    }
}
