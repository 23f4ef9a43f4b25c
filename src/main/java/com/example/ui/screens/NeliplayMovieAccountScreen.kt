/*
 * The account tab: profile card with loyalty tier and display-name editing, sign-in and sign-out,
 * the other accounts saved on the device to switch to, My List and continue-watching rows,
 * network/data, theme, picture-in-picture, family mode, TV mode, notification and audio settings,
 * the update check, the info pages (About, Contact, FAQ, Privacy) and, for an admin, the entry to
 * the admin panel.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ai.NeliDeviceControlExecutor
import com.example.data.ContinueWatchingEntry
import com.example.data.NeliAdminManager
import com.example.data.NeliWatchProgressManager
import com.example.data.local.FirebaseConfigEntity
import com.example.data.local.UserAccountEntity
import com.example.data.local.WatchlistItemEntity
import com.example.player.LivePlayerController
import com.example.player.NetworkQualityMode
import com.example.ui.theme.NeliThemeManager
import com.example.ui.theme.neliGenreCyan
import com.example.ui.theme.neliLiveRed
import com.example.ui.theme.neliMagenta
import com.example.ui.theme.neliSurfaceVariant
import com.example.ui.theme.neliTextPrimary
import com.example.ui.theme.neliTextSecondary
import kotlinx.coroutines.launch

@Composable
fun NeliplayMovieAccountScreen(
    user: UserAccountEntity?,
    authError: String,
    isAuthLoading: Boolean,
    firebaseConfig: FirebaseConfigEntity?,
    watchlistItems: List<WatchlistItemEntity>,
    downloadedCount: Int,
    isPremiumUser: Boolean,
    isTvDevice: Boolean,
    usernameUpdateMessage: String,
    onGoogleSignIn: () -> Unit,
    onSignOut: () -> Unit,
    onClearAuthError: () -> Unit,
    onNetworkPreferencesChange: (String, Boolean) -> Unit,
    onResumeContinueWatching: (ContinueWatchingEntry) -> Unit,
    onOpenLibrarySection: (LibrarySectionTab) -> Unit,
    onUpdateUsername: (String) -> Unit,
    onClearUsernameMessage: () -> Unit,
    savedAccounts: List<UserAccountEntity> = emptyList(),
    onSwitchAccount: (email: String) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val continueWatching by NeliWatchProgressManager.continueWatching.collectAsState()
    val preferences by NeliWatchProgressManager.preferences.collectAsState()
    val isAdminSession by NeliAdminManager.isAdminSessionActive.collectAsState()
    var openPage by rememberSaveable { mutableStateOf<AccountInfoPageType?>(null) }
    var showAdminPanel by rememberSaveable { mutableStateOf(false) }
    var isEditingName by remember { mutableStateOf(false) }
    var nameDraft by remember(user?.realName) { mutableStateOf(user?.realName.orEmpty()) }
    var networkMode by rememberSaveable { mutableStateOf(LivePlayerController.savedNetworkQualityMode(context).name) }
    var privateSession by rememberSaveable {
        mutableStateOf(LivePlayerController.networkPreferences(context).getBoolean(LivePlayerController.KEY_PRIVATE_SESSION, false))
    }
    val isCheckingUpdate = remember { mutableStateOf(false) }

    val page = openPage
    if (page != null) {
        NeliAccountInfoPage(page) { openPage = null }
        return
    }
    if (showAdminPanel) {
        NeliFullAdminScreen(onBack = { showAdminPanel = false })
        return
    }

    val points = NeliWatchProgressManager.computeLoyaltyPoints(
        watchlistCount = watchlistItems.size, downloadsCount = downloadedCount, isPremium = isPremiumUser
    )
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("account_screen"),
        contentPadding = PaddingValues(horizontal = if (isTvDevice) 32.dp else 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Profile card
        item {
            AccountCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        user?.realName?.ifBlank { null } ?: "Mgeni (Guest)",
                        color = neliTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Black,
                        modifier = Modifier.weight(1f).testTag("account_display_name")
                    )
                    if (user != null) {
                        IconButton(onClick = { isEditingName = true }, modifier = Modifier.testTag("account_edit_name")) {
                            ComposableSingletonsNeliplayMovieAccountScreen.editNameIcon()
                        }
                    }
                }
                Text(user?.email.orEmpty(), color = neliTextSecondary, fontSize = 13.sp)
                Text(
                    "${NeliWatchProgressManager.resolveLoyaltyTierLabel(points, isPremiumUser)} · $points pts",
                    color = neliGenreCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
                Text("My List ${watchlistItems.size} · Downloads $downloadedCount", color = neliTextSecondary, fontSize = 12.sp)
                if (usernameUpdateMessage.isNotBlank()) {
                    AccountNotice(usernameUpdateMessage, "account_username_message", onClearUsernameMessage)
                }
                if (authError.isNotBlank()) AccountNotice(authError, "account_auth_error", onClearAuthError)
                if (user == null || !user.isLoggedIn) {
                    Button(onClick = onGoogleSignIn, enabled = !isAuthLoading, modifier = Modifier.testTag("account_google_sign_in")) {
                        Text(if (isAuthLoading) "Inaingia..." else "Ingia na Google")
                    }
                } else {
                    OutlinedButton(onClick = onSignOut, modifier = Modifier.testTag("account_sign_out")) {
                        Text("Toka (Sign Out)", color = neliLiveRed)
                    }
                }
                if (user != null && (NeliAdminManager.isAdminEmail(user.email) || isAdminSession)) {
                    Button(onClick = { showAdminPanel = true }, modifier = Modifier.testTag("account_open_admin")) {
                        ComposableSingletonsNeliPremiumAndAdminScreens.lambda1277844799(this)
                    }
                }
            }
        }
        // The other accounts saved on this device; a refused switch shows its reason as the auth error.
        val otherAccounts = savedAccounts.filter { it.email.isNotBlank() && it.email != user?.email }
        if (otherAccounts.isNotEmpty()) {
            item { AccountHeader("Akaunti zilizohifadhiwa") }
            items(otherAccounts, key = { "account_" + it.email }) { account ->
                AccountRow("${account.realName} · ${account.email}", "account_switch_${account.email}") { onSwitchAccount(account.email) }
            }
        }
        // My List and continue watching
        if (watchlistItems.isNotEmpty()) {
            item { AccountHeader("My List") }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    WatchlistItemContent(watchlistItems) { onOpenLibrarySection(LibrarySectionTab.MY_LIST) }
                }
            }
        }
        if (continueWatching.isNotEmpty()) {
            item { AccountHeader("Endelea Kutazama") }
            items(continueWatching.take(5), key = { it.id }) { entry ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        AccountRow("${entry.title} · ${entry.progressPercent}%", "account_resume_${entry.id}", ResumeContinueWatchingClick(onResumeContinueWatching, entry))
                    }
                    IconButton(onClick = { NeliWatchProgressManager.removeContinueWatching(context, entry.id) }, modifier = Modifier.testTag("account_remove_${entry.id}")) {
                        RemoveFromContinueWatchingIcon()
                    }
                }
            }
        }
        item { AccountRow("Downloads", "account_open_downloads") { onOpenLibrarySection(LibrarySectionTab.DOWNLOADS) } }
        // Network / data
        item {
            AccountCard {
                AccountHeader("Mtandao na Data")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(NetworkQualityMode.entries) { mode ->
                        FilterChip(
                            selected = networkMode == mode.name,
                            onClick = { networkMode = mode.name; onNetworkPreferencesChange(mode.name, privateSession) },
                            label = { Text(mode.label, fontSize = 12.sp) }
                        )
                    }
                }
                AccountSwitch("Private session (hakuna historia)", privateSession, "account_private_session") {
                    privateSession = it; onNetworkPreferencesChange(networkMode, it)
                }
            }
        }
        // Display and playback settings
        item {
            AccountCard {
                AccountHeader("Mipangilio")
                AccountSwitch("Light mode", NeliThemeManager.isLightMode(), "account_light_mode") { NeliThemeManager.setThemeMode(context, it) }
                AccountSwitch("Picture-in-picture", NeliThemeManager.isPipModeAllowed(), "account_pip") { NeliThemeManager.setPipModeAllowed(context, it) }
                AccountSwitch("Family mode (ficha 18+)", NeliThemeManager.isFamilyModeEnabled(), "account_family_mode") { NeliThemeManager.setFamilyModeEnabled(context, it) }
                AccountSwitch("TV mode", NeliThemeManager.forceTvMode, "account_tv_mode") { NeliThemeManager.setForceTvMode(context, it) }
                AccountSwitch("Filamu za kila siku", preferences.dailyMovieNotificationsEnabled, "account_notif_movies") {
                    NeliWatchProgressManager.setNotificationToggles(context, dailyMovies = it)
                }
                AccountSwitch("Michezo LIVE", preferences.liveSportsNotificationsEnabled, "account_notif_sports") {
                    NeliWatchProgressManager.setNotificationToggles(context, liveSports = it)
                }
                AccountSwitch("Sauti ya notification", preferences.notificationSoundEnabled, "account_notif_sound") {
                    NeliWatchProgressManager.setNotificationToggles(context, soundEnabled = it)
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(listOf("AUTO", "SWAHILI", "ENGLISH")) { audio ->
                        FilterChip(
                            selected = preferences.audioPreference == audio,
                            onClick = { NeliWatchProgressManager.setAudioPreference(context, audio) },
                            label = { Text(audio, fontSize = 12.sp) }
                        )
                    }
                }
                TextButton(
                    onClick = {
                        isCheckingUpdate.value = true
                        scope.launch { checkForAppUpdate(context, isCheckingUpdate) }
                    },
                    enabled = !isCheckingUpdate.value,
                    modifier = Modifier.testTag("account_check_update")
                ) { Text(if (isCheckingUpdate.value) "Inaangalia..." else "Angalia update", color = neliGenreCyan) }
            }
        }
        items(AccountInfoPageType.entries) { type ->
            AccountRow(type.title, "account_info_${type.name.lowercase()}") { openPage = type }
        }
        if (firebaseConfig != null && firebaseConfig.projectId.isNotBlank()) {
            item { Text("Cloud: ${firebaseConfig.projectId}", color = neliTextSecondary, fontSize = 11.sp) }
        }
    }

    if (isEditingName) {
        AlertDialog(
            onDismissRequest = { isEditingName = false },
            title = ComposableSingletonsNeliplayMovieAccountScreen.editNameDialogTitle,
            text = {
                OutlinedTextField(
                    value = nameDraft,
                    onValueChange = { nameDraft = it },
                    label = ComposableSingletonsNeliplayMovieAccountScreen.displayNameLabel,
                    singleLine = true,
                    modifier = Modifier.testTag("account_name_input")
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { onUpdateUsername(nameDraft.trim()); isEditingName = false },
                    modifier = Modifier.testTag("account_name_save"),
                    content = ComposableSingletonsNeliplayMovieAccountScreen.saveButtonContent
                )
            },
            dismissButton = {
                TextButton(onClick = { isEditingName = false }, content = ComposableSingletonsNeliplayMovieAccountScreen.cancelButtonContent)
            }
        )
    }
}

// One page of the account info pages, its cards drawn by ComposableSingletons$NeliAccountInfoPagesKt.
@Composable
private fun NeliAccountInfoPage(page: AccountInfoPageType, onBack: () -> Unit) {
    val context = LocalContext.current
    val pages = `ComposableSingletons$NeliAccountInfoPagesKt`
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("account_info_page"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = pages.`lambda$_1049387811`)
                Text(page.title, color = neliTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Black)
            }
        }
        when (page) {
            AccountInfoPageType.ABOUT_US -> {
                item(content = pages.`lambda$1315365544`)
                item(content = pages.`lambda$_636415201`)
            }
            AccountInfoPageType.CONTACT_US -> {
                item(content = pages.`lambda$1853048800`)
                item(content = pages.`lambda$586132049`)
                item {
                    // Contact support: the dialer, the mail app and the website.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { NeliDeviceControlExecutor.launchIntentSafely(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:+254000000000"))) }, content = pages.`lambda$487164816`)
                        OutlinedButton(onClick = { NeliDeviceControlExecutor.launchIntentSafely(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@streaming.example"))) }, content = pages.`lambda$334437906`)
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { NeliDeviceControlExecutor.launchIntentSafely(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@streaming.example"))) }, content = pages.`lambda$200200030`)
                        OutlinedButton(onClick = { NeliDeviceControlExecutor.launchIntentSafely(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:+254000000000"))) }, content = pages.`lambda$490023260`)
                    }
                }
                item {
                    Button(onClick = { NeliDeviceControlExecutor.launchIntentSafely(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://videohub.example"))) }) { OpenNeliplayButtonContent() }
                }
            }
            AccountInfoPageType.HELP_FAQ -> {
                item(content = pages.`lambda$415292592`)
                item(content = pages.`lambda$1654704999`)
                item(content = pages.`lambda$1732826088`)
                item(content = pages.`lambda$1810947177`)
            }
            AccountInfoPageType.PRIVACY_TERMS -> {
                item(content = pages.`lambda$244453135`)
                item(content = pages.`lambda$1483865542`)
            }
        }
    }
}

// A card of the info pages: a small label, a heading and the body text.
@Composable
internal fun InfoCardBlock(tag: String, title: String, body: String) {
    AccountCard {
        Text(tag, color = neliMagenta, fontSize = 11.sp, fontWeight = FontWeight.Black)
        Text(title, color = neliTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Text(body, color = neliTextSecondary, fontSize = 13.sp, lineHeight = 19.sp)
    }
}

@Composable
internal fun AccountCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(neliSurfaceVariant).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) { content() }
}

@Composable
private fun AccountHeader(text: String) {
    Text(text, color = neliTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
}

@Composable
private fun AccountRow(text: String, tag: String, onClick: () -> Unit) {
    Text(
        text, color = neliTextPrimary, fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(neliSurfaceVariant)
            .clickable(onClick = onClick).padding(14.dp).testTag(tag)
    )
}

@Composable
internal fun AccountSwitch(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(label, color = neliTextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}

@Composable
private fun AccountNotice(text: String, tag: String, onDismiss: () -> Unit) {
    Text(
        text, color = neliTextPrimary, fontSize = 12.sp,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(neliMagenta.copy(alpha = 0.18f))
            .clickable(onClick = onDismiss).padding(10.dp).testTag(tag)
    )
}
