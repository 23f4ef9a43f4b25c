/*
 * Shows a welcome dialog whenever the installed app's version stamp differs from the one last
 * stored in private shared preferences. The stamp is built from the package's version code and
 * version name, then compared case-insensitively after trimming. Any of the dialog's three exits
 * writes the stamp back. Every exit also calls the notification scheduler, so closing the dialog
 * always triggers scheduling. On Android 13 and later an extra button asks for the notification
 * permission through an activity-result launcher, and the dialog stays open until the user closes
 * it.
 */
package com.example.ui.screens

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.notifications.NeliNotificationScheduler
import com.example.ui.theme.neliGold
import com.example.ui.theme.neliLogoButtonBrush
import com.example.ui.theme.neliLogoGradientBrush
import com.example.ui.theme.neliMagenta
import com.example.ui.theme.neliNeonCyan
import com.example.ui.theme.neliTextSecondary

/**
 * Changing either this file name or the key below makes every existing install look as if it has
 * never seen the dialog, so it would show again once.
 */
private const val PREFS_WELCOME = "neli_v25_welcome_prefs"
private const val KEY_LAST_SEEN_WELCOME_VERSION = "seen_neliplay_welcome_version_stamp"

/**
 * A null or blank last-seen stamp becomes an empty string, which cannot match a non-blank current
 * stamp. For example, null against "31_2.6" returns true, while " 31_2.6 " against "31_2.6"
 * returns false after trimming.
 */
fun shouldShowWelcomePopupForVersion(
    lastSeenVersionStamp: String?,
    currentVersionStamp: String
): Boolean {
    val normalizedCurrent = currentVersionStamp.trim()
    // A blank current stamp means the dialog never shows, whatever was stored.
    if (normalizedCurrent.isBlank()) return false
    return !lastSeenVersionStamp?.trim().orEmpty().equals(normalizedCurrent, ignoreCase = true)
}

/**
 * Builds a "<versionCode>_<versionName>" stamp. For example, version code 31 with version name "
 * 2.6 " yields "31_2.6". A new build with a higher code produces a new stamp even if the name is
 * unchanged, so the dialog reappears.
 */
fun resolveInstalledWelcomeVersionStamp(context: Context): String {
    return try {
        val pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28. Older devices read the deprecated int code and
        // widen it to Long so both branches give the same type.
        val longVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pkgInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            pkgInfo.versionCode.toLong()
        }
        "${longVersionCode}_${pkgInfo.versionName?.trim().orEmpty().ifBlank { "2.5" }}"
    } catch (_: Exception) {
        "25_2.5"
    }
}

@Composable
fun NeliV25WelcomeUpdateDialog() {
    val context = LocalContext.current

    // Keyed on the context, so the preferences object is fetched once and reused across
    // recompositions.
    val prefs = remember(context) {
        context.getSharedPreferences(PREFS_WELCOME, Context.MODE_PRIVATE)
    }

    val currentVersionStamp = remember(context) { resolveInstalledWelcomeVersionStamp(context) }

    // The stored stamp is read only when the remembered stamp changes. After that, visibility is
    // driven by this in-memory state, not by re-reading preferences.
    val shouldShowPopup = remember(currentVersionStamp) {
        mutableStateOf(
            shouldShowWelcomePopupForVersion(
                lastSeenVersionStamp = prefs.getString(KEY_LAST_SEEN_WELCOME_VERSION, null),
                currentVersionStamp = currentVersionStamp
            )
        )
    }

    // Set once the permission prompt has been answered, whatever the answer
    val notificationPermissionGranted = remember { mutableStateOf(false) }

    // Registered before the early return below, so the launcher is set up in every composition
    // whether or not the dialog is visible.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { _ ->
        notificationPermissionGranted.value = true
        // Scheduling runs for any permission answer, granted or denied. The dialog stays open
        // afterwards because this callback does not touch the visibility state.
        NeliNotificationScheduler.scheduleAllDailyNotifications(context)
    }

    // Once any exit sets the state to false, the composable emits nothing further for this
    // composition tree.
    if (!shouldShowPopup.value) return

    // Handles back presses and taps outside the dialog. apply() persists the stamp in the
    // background, while clearing the state hides the dialog immediately.
    Dialog(
        onDismissRequest = {
            prefs.edit().putString(KEY_LAST_SEEN_WELCOME_VERSION, currentVersionStamp).apply()
            NeliNotificationScheduler.scheduleAllDailyNotifications(context)
            shouldShowPopup.value = false
        },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The border is left null here and drawn on the inner column instead, with the same 24dp
        // corner shape so the gradient outline follows the Surface's rounded edge.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 24.dp)
                .widthIn(max = 460.dp)
                .testTag("neli_v25_welcome_dialog"),
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF0A0A0E),
            border = null
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        width = 1.5.dp,
                        brush = neliLogoGradientBrush,
                        shape = RoundedCornerShape(24.dp)
                    )
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // SpaceBetween pushes the close button to the far end while the logo and titles
                // stay grouped at the start.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The 44dp circle is clipped before the brush background is applied, so
                        // the gradient fills only the circle.
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(neliLogoButtonBrush),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.PlayArrow,
                                contentDescription = null,
                                modifier = Modifier.size(26.dp),
                                tint = Color.White
                            )
                        }
                        Column {
                            Text(
                                text = "Karibu NeliPlay!",
                                color = Color.White,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Black
                            )
                            Text(
                                text = "Movies, Series, AI Dramas & Live TV",
                                color = neliNeonCyan,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    // Uses the same three steps as the dismiss handler and the Get Started button.
                    // All exits store the same stamp, so the dialog stays hidden until the
                    // installed stamp changes.
                    IconButton(
                        onClick = {
                            prefs.edit().putString(KEY_LAST_SEEN_WELCOME_VERSION, currentVersionStamp).apply()
                            NeliNotificationScheduler.scheduleAllDailyNotifications(context)
                            shouldShowPopup.value = false
                        },
                        content = closeDialogIcon
                    )
                }

                // Feature Highlights inclusive of Dramas and 9:16 Shorts
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF13131A))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Each row shares one layout and differs only in icon, tint and text.
                    FeatureHighlightRow(
                        vector = Icons.Default.Movie,
                        color = neliMagenta,
                        title = "International Movies & 9:16 AI Dramas",
                        description = "Fresh English-titled blockbusters, trending series, and vertical short dramas updated daily."
                    )
                    FeatureHighlightRow(
                        vector = Icons.Default.CheckCircle,
                        color = neliGold,
                        title = "100% Free Cinema & Live TV",
                        description = "Stream smoothly on Mobile and Android TV with zero subscription required."
                    )
                    FeatureHighlightRow(
                        vector = Icons.Default.Download,
                        color = neliNeonCyan,
                        title = "Offline Downloads Anytime",
                        description = "Save movies and short drama episodes directly to watch offline."
                    )
                }

                // Notification alert preview
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFF141824))
                        .border(1.dp, neliNeonCyan.copy(alpha = 0.28f), RoundedCornerShape(14.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // This block is a static preview with no click handling. The permission
                    // request lives only in the button further down.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.NotificationsActive,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = neliGold
                        )
                        Text(
                            text = "Allow NeliPlay Alerts",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Text(
                        text = "Get instant sound alerts whenever new movies, Swahili narrated releases, and AI dramas drop on NeliPlay.",
                        color = Color(0xFFB4C2DC),
                        fontSize = 11.5.sp,
                        lineHeight = 15.5.sp
                    )
                }

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33), so
                    // older devices never see this button. It also disappears once the permission
                    // callback has run, whatever the answer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationPermissionGranted.value) {
                        Button(
                            onClick = { permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .testTag("welcome_allow_notification_button"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF0066FF)
                            ),
                            content = allowNotificationsButtonContent
                        )
                    }

                    // The only exit that always shows. It persists the stamp, triggers scheduling
                    // and hides the dialog, whether or not the permission button was used.
                    Button(
                        onClick = {
                            prefs.edit().putString(KEY_LAST_SEEN_WELCOME_VERSION, currentVersionStamp).apply()
                            NeliNotificationScheduler.scheduleAllDailyNotifications(context)
                            shouldShowPopup.value = false
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .testTag("welcome_get_started_button"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = neliMagenta
                        ),
                        content = startWatchingButtonContent
                    )
                }
            }
        }
    }
}

/**
 * Lays out one highlight as a tinted icon beside a bold title and a secondary-coloured
 * description.
 */
@Composable
private fun FeatureHighlightRow(vector: ImageVector, color: Color, title: String, description: String) {
    // Top alignment keeps the icon level with the first line of the title when the description
    // wraps to several lines.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The size is applied before the padding, so the icon box stays 18dp tall but the glyph is
        // pushed 2dp down, roughly matching the title's text baseline.
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier
                .size(18.dp)
                .padding(top = 2.dp),
            tint = color
        )
        Column {
            Text(
                text = title,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = description,
                color = neliTextSecondary,
                fontSize = 11.sp,
                lineHeight = 15.sp
            )
        }
    }
}
