/*
 * The cast-to-TV bottom sheet: the TVs NeliCastManager found, connect or stop, and the channels to
 * send to the connected TV. Casting is a premium feature: a user without an active subscription
 * is sent to the premium page instead.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.NeliFreeForeverAccountsManager
import com.example.data.NeliSubscriptionManager
import com.example.data.local.UserAccountEntity
import com.example.model.LiveChannel
import com.example.player.NeliCastManager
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

    ModalBottomSheet(onDismissRequest = onDismiss, modifier = Modifier.testTag("cast_modal_sheet")) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item { Text("Cast to TV", color = neliTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Black) }
            if (!isPremium) {
                item {
                    AccountCard {
                        Text("Kutuma kwenye TV ni kwa VIP tu.", color = neliTextSecondary, fontSize = 13.sp)
                        Button(onClick = onOpenPremium, modifier = Modifier.testTag("cast_open_premium"),
                            content = ComposableSingletonsNeliPremiumAndAdminScreens.lambda1696424209)
                    }
                }
                return@LazyColumn
            }
            item {
                Button(onClick = { scope.launch { searchTvDevices(context, isSearchingTv) } }, enabled = !isSearchingTv.value,
                    modifier = Modifier.testTag("cast_search_tv"), content = ComposableSingletonsNeliPremiumAndAdminScreens.lambdaMinus1037570612)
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
                item {
                    OutlinedButton(onClick = { NeliCastManager.connect(null) },
                        content = ComposableSingletonsNeliPremiumAndAdminScreens.lambda1186840886)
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
