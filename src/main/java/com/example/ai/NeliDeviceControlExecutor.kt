/*
 * Turns parsed assistant actions into device operations: volume, brightness, torch,
 * do-not-disturb, alarms, timers, calls, messages, maps, app launches, media and web search. The
 * entry point is execute, which dispatches each action type to a private helper and recurses for
 * composite actions. Most helpers build an Intent and pass it to launchIntentSafely, whose Boolean
 * result drives a chain of ever more generic fallbacks until one starts. Direct system changes
 * such as stream volume, window brightness, torch mode and interruption filter are tried first
 * where permitted, and otherwise the matching settings screen opens. No state is kept between
 * calls except the fixed app hint table.
 */
package com.example.ai

import android.app.Activity
import android.app.NotificationManager
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.AlarmClock
import android.provider.MediaStore
import android.provider.Settings
import android.content.pm.ResolveInfo
import com.example.player.LivePlayerController
import com.example.ui.theme.NeliThemeManager
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/**
 * A stateless singleton: every method takes the Context it needs, so calls can come from any
 * screen or service and in any order.
 */
object NeliDeviceControlExecutor {

    /**
     * Returns true whenever no exception escapes, even if the power service is missing and nothing
     * was woken; false only when something in the block throws.
     */
    fun wakeScreenNow(context: Context): Boolean {
        return try {
            val appCtx = context.applicationContext
            val pm = appCtx.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // Sampled before the wake lock is taken, because acquiring it turns the screen on and
            // would make isInteractive read true.
            val wasInactive = pm != null && !pm.isInteractive

            if (pm != null) {
                val wakeLock =
                    try {
                        // The full wake lock with ACQUIRE_CAUSES_WAKEUP is what actually lights a
                        // sleeping screen; ON_AFTER_RELEASE keeps it from blanking the instant the
                        // lock ends.
                        @Suppress("DEPRECATION")
                        pm.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK or
                                PowerManager.ACQUIRE_CAUSES_WAKEUP or
                                PowerManager.ON_AFTER_RELEASE,
                            "NeliTv:NeliAiWakeScreen",
                        )
                    } catch (_: Throwable) {
                        // Used only if building the first lock throws; it still forces wake-up but
                        // drops the after-release behaviour.
                        @Suppress("DEPRECATION")
                        pm.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "NeliTv:NeliAiWakeScreenFallback",
                        )
                    }
                // The timed acquire releases itself after 6500 ms, so the lock is never held past
                // that even though no release call is made here.
                wakeLock.acquire(6500)
            }

            // Bring the assist activity forward when the screen was off or no activity context is available.
            if (wasInactive || context !is Activity) {
                // An application context cannot start an activity without a new task, hence
                // NEW_TASK; SINGLE_TOP with CLEAR_TOP reuses an existing assist activity instead
                // of stacking copies.
                val intent =
                    Intent(appCtx, NeliAiAssistActivity::class.java).apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP,
                        )
                        // Tells the assist activity that it was opened only to wake the screen.
                        putExtra("neli_ai_wake_screen_only", true)
                    }
                runCatching { appCtx.startActivity(intent) }
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Returns true for every action type it knows, whether or not the helper succeeded, since most
     * helper results are discarded; false only reaches the caller for action types not listed
     * here.
     */
    fun execute(
        context: Context,
        action: NeliAiAction,
        playerController: LivePlayerController? = null,
    ): Boolean {
        return when (action) {
            is NeliAiAction.SetVolumePercent -> {
                setVolumePercent(context, playerController, action.percent)
                true
            }
            is NeliAiAction.SetBrightnessPercent -> {
                setBrightnessPercent(context, action.percent)
                true
            }
            is NeliAiAction.ToggleFlashlight -> {
                toggleFlashlight(context, action.enabled)
                true
            }
            is NeliAiAction.SetDarkMode -> {
                // The theme manager receives the inverse of the action's flag.
                NeliThemeManager.setThemeMode(context.applicationContext, !action.enabled)
                true
            }
            is NeliAiAction.ToggleDoNotDisturb -> {
                toggleDoNotDisturb(context, action.enabled)
                true
            }
            is NeliAiAction.OpenSystemSetting -> {
                openSystemSetting(context, action.settingType)
                true
            }
            is NeliAiAction.SetAlarm -> {
                setAlarm(context, action.hour24, action.minute, action.label)
                true
            }
            is NeliAiAction.ShowOrDismissAlarms -> {
                showOrDismissAlarms(context, action.deleteAll)
                true
            }
            is NeliAiAction.SetTimer -> {
                setTimer(context, action.durationSeconds, action.label)
                true
            }
            is NeliAiAction.PlaceCall -> {
                placeCall(context, action.contactOrNumber, action.onSpeaker, action.videoCall)
                true
            }
            is NeliAiAction.SendMessage -> {
                sendMessage(context, action.recipient, action.body)
                true
            }
            is NeliAiAction.OpenMessagingOrMailApp -> {
                openMessagingOrMailApp(context, action.targetType)
                true
            }
            is NeliAiAction.OpenMapsDirections -> {
                openMapsDirections(context, action.destination, action.mode)
                true
            }
            is NeliAiAction.FindPlacesNearby -> {
                findPlacesNearby(context, action.query)
                true
            }
            is NeliAiAction.LaunchInstalledApp -> {
                launchInstalledApp(context, action.appQuery)
                true
            }
            is NeliAiAction.LaunchVisualIntelligence -> {
                launchVisualIntelligence(context)
                true
            }
            // FindMyPhone and WakeDeviceScreen are matched by equality rather than type, so they
            // are singleton actions with no fields.
            NeliAiAction.FindMyPhone -> {
                runFindMyPhoneBeacon(context)
                true
            }
            is NeliAiAction.PlayMusicOrMedia -> {
                playMusicOrMedia(context, action.query)
                true
            }
            NeliAiAction.WakeDeviceScreen -> {
                wakeScreenNow(context)
                true
            }
            is NeliAiAction.WebSearch -> {
                openWebSearch(context, action.query)
                true
            }
            is NeliAiAction.CompositeActions -> {
                // Steps run one after another on the calling thread, each with the same player
                // controller; a failing step does not stop later ones, and a nested composite is
                // expanded by the same recursion.
                for (step in action.actions) {
                    execute(context, step, playerController)
                }
                true
            }
            else -> false
        }
    }

    /**
     * Builds a spoken sentence; any missing service, out-of-range reading or exception yields the
     * same neutral sentence, so callers always receive text.
     */
    fun getBatterySummary(context: Context): String {
        return try {
            val appCtx = context.applicationContext
            val batteryManager = appCtx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            val level = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            val isCharging = batteryManager?.isCharging ?: false

            // The range check filters out readings a device cannot supply: a null from a missing
            // service or any value outside 0..100.
            if (level != null && level in 0..100) {
                if (isCharging) {
                    "Your battery is at $level% and charging."
                } else {
                    "Your battery is at $level%."
                }
            } else {
                "I checked your device battery status."
            }
        } catch (_: Throwable) {
            "I checked your device battery status."
        }
    }

    /**
     * Sets the music stream and, if one is given, the in-app player to the same percentage;
     * failures are swallowed, so the caller never learns whether the volume changed.
     */
    private fun setVolumePercent(
        context: Context,
        playerController: LivePlayerController?,
        percent: Int,
    ) {
        val clamped = percent.coerceIn(0, 100)
        try {
            val appCtx = context.applicationContext
            val audioManager = appCtx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audioManager != null) {
                // Floored at 1 so the later division and clamp still work on a device that reports
                // a zero maximum.
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                // Scales the percent onto the stream's steps: with a maximum of 15 and 50%,
                // 15*50/100 = 7.5, which roundToInt makes 8.
                val targetVolume = ((maxVolume * clamped) / 100f).roundToInt().coerceIn(0, maxVolume)
                audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    targetVolume,
                    AudioManager.FLAG_SHOW_UI,
                )
            }
            // Keep in-player volume in sync as well.
            playerController?.setVolume((clamped / 100f).coerceIn(0f, 1f))
        } catch (_: Throwable) {
            // no-op
        }
    }

    /**
     * Tries two routes, the current window and the system-wide setting, and opens display settings
     * only when neither worked.
     */
    private fun setBrightnessPercent(
        context: Context,
        percent: Int,
    ) {
        // The 5% floor keeps a spoken "zero" from leaving the screen black; 50 becomes 0.5, and 0
        // or any negative value becomes 0.05.
        val brightness = percent.coerceIn(5, 100) / 100f
        var applied = false
        val activity = context as? Activity
        try {
            if (activity != null) {
                // Window brightness affects only this activity's window while it is shown and
                // needs no permission, so it is tried even when the system write is allowed.
                val lp = activity.window.attributes
                lp.screenBrightness = brightness
                activity.window.attributes = lp
                applied = true
            }
        } catch (_: Throwable) {
            // no-op
        }
        // System writes need the write-settings grant; without it this block is skipped and only
        // the window change, if any, applies.
        if (Settings.System.canWrite(context)) {
            try {
                // Manual mode is set first so automatic brightness does not override the value
                // written next.
                Settings.System.putInt(
                    context.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                )
                // Converts the 0..1 fraction to the 0..255 scale: 0.5*255 = 127.5, which rounds to
                // 128.
                Settings.System.putInt(
                    context.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS,
                    (brightness * 255).roundToInt().coerceIn(10, 255),
                )
                applied = true
            } catch (_: Throwable) {
                // no-op
            }
        }
        if (!applied) {
            openSystemSetting(context, NeliSystemSettingType.DISPLAY)
        }
    }

    /**
     * Returns false when there is no camera service, no camera with a flash, or setTorchMode
     * throws.
     */
    private fun toggleFlashlight(
        context: Context,
        enabled: Boolean,
    ): Boolean {
        return try {
            val appCtx = context.applicationContext
            val cameraManager = appCtx.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return false
            var cameraId: String? = null
            // First pass looks for a back-facing camera with a flash, usually the main torch.
            for (id in cameraManager.cameraIdList) {
                val characteristics = cameraManager.getCameraCharacteristics(id)
                val hasFlash = characteristics.get(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                val lensFacing = characteristics.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING)
                if (hasFlash && lensFacing == android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id
                    break
                }
            }
            // Second pass accepts any camera that has a flash, for devices whose only flash is not
            // back-facing.
            if (cameraId == null) {
                for (id in cameraManager.cameraIdList) {
                    val characteristics = cameraManager.getCameraCharacteristics(id)
                    if (characteristics.get(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) {
                        cameraId = id
                        break
                    }
                }
            }
            if (cameraId == null) {
                return false
            }
            cameraManager.setTorchMode(cameraId, enabled)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Enabling picks the priority-only interruption filter and disabling restores all
     * interruptions; both need notification policy access.
     */
    private fun toggleDoNotDisturb(
        context: Context,
        enabled: Boolean,
    ) {
        val appCtx = context.applicationContext
        val notificationManager = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Without policy access, setInterruptionFilter would throw, so the access settings screen
        // is opened instead so the user can grant it.
        val hasPolicyAccess = notificationManager?.isNotificationPolicyAccessGranted == true
        if (notificationManager != null && hasPolicyAccess) {
            try {
                notificationManager.setInterruptionFilter(
                    if (enabled) {
                        NotificationManager.INTERRUPTION_FILTER_PRIORITY
                    } else {
                        NotificationManager.INTERRUPTION_FILTER_ALL
                    },
                )
            } catch (_: Throwable) {
                // Reached when the change throws despite access being reported, and sends the user
                // to the same access screen.
                launchIntentSafely(context, Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
            }
        } else {
            launchIntentSafely(context, Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
        }
    }

    /**
     * Maps each setting type to its screen, then retries with a broader screen if the first cannot
     * be started.
     */
    private fun openSystemSetting(
        context: Context,
        settingType: NeliSystemSettingType,
    ) {
        val intent =
            when (settingType) {
                NeliSystemSettingType.WIFI -> {
                    // From Android Q the Wi-Fi panel opens as a sheet over the current app; older
                    // versions get the full Wi-Fi settings page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Intent(Settings.Panel.ACTION_WIFI)
                    } else {
                        Intent(Settings.ACTION_WIFI_SETTINGS)
                    }
                }
                NeliSystemSettingType.BLUETOOTH -> Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                NeliSystemSettingType.LOW_POWER -> Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
                NeliSystemSettingType.DO_NOT_DISTURB -> Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                NeliSystemSettingType.AIRPLANE_MODE -> Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)
                NeliSystemSettingType.DISPLAY -> Intent(Settings.ACTION_DISPLAY_SETTINGS)
                NeliSystemSettingType.SOUND -> Intent(Settings.ACTION_SOUND_SETTINGS)
                // These help types have no dedicated screen of their own here and all open
                // accessibility settings.
                NeliSystemSettingType.SCREENSHOT_HELP,
                NeliSystemSettingType.RESTART_HELP,
                NeliSystemSettingType.HANG_UP_HELP,
                -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                NeliSystemSettingType.GENERAL -> Intent(Settings.ACTION_SETTINGS)
            }
        // Wi-Fi falls back to its full page, which covers a device without the panel; every other
        // type falls back to the top-level settings page.
        if (!launchIntentSafely(context, intent)) {
            val fallback =
                when (settingType) {
                    NeliSystemSettingType.WIFI -> Intent(Settings.ACTION_WIFI_SETTINGS)
                    else -> Intent(Settings.ACTION_SETTINGS)
                }
            launchIntentSafely(context, fallback)
        }
    }

    /**
     * Hour and minute are clamped rather than rejected, so hour 25 becomes 23 and minute -5
     * becomes 0.
     */
    private fun setAlarm(
        context: Context,
        hour24: Int,
        minute: Int,
        label: String,
    ) {
        val alarmIntent =
            Intent(AlarmClock.ACTION_SET_ALARM).apply {
                putExtra(AlarmClock.EXTRA_HOUR, hour24.coerceIn(0, 23))
                putExtra(AlarmClock.EXTRA_MINUTES, minute.coerceIn(0, 59))
                putExtra(AlarmClock.EXTRA_MESSAGE, label)
                // Skip-UI asks the clock app to save the alarm without showing its editor.
                putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            }
        // If no clock app accepts set-alarm, the alarm list is shown so the user can add it by
        // hand.
        if (!launchIntentSafely(context, alarmIntent)) {
            launchIntentSafely(context, Intent(AlarmClock.ACTION_SHOW_ALARMS))
        }
    }

    /**
     * Dismissing is tried only when deleteAll is set; a failed dismiss, or no deleteAll at all,
     * ends on the alarm list.
     */
    private fun showOrDismissAlarms(
        context: Context,
        deleteAll: Boolean,
    ) {
        if (deleteAll) {
            val dismissIntent = Intent(AlarmClock.ACTION_DISMISS_ALARM)
            if (launchIntentSafely(context, dismissIntent)) {
                return
            }
        }
        launchIntentSafely(context, Intent(AlarmClock.ACTION_SHOW_ALARMS))
    }

    /**
     * A zero or negative duration is raised to one second; if the timer cannot be set, the timer
     * screen opens.
     */
    private fun setTimer(
        context: Context,
        durationSeconds: Int,
        label: String,
    ) {
        val timerIntent =
            Intent(AlarmClock.ACTION_SET_TIMER).apply {
                putExtra(AlarmClock.EXTRA_LENGTH, durationSeconds.coerceAtLeast(1))
                putExtra(AlarmClock.EXTRA_MESSAGE, label)
                putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            }
        if (!launchIntentSafely(context, timerIntent)) {
            launchIntentSafely(context, Intent(AlarmClock.ACTION_SHOW_TIMERS))
        }
    }

    /**
     * Opens the dialer with the number filled in; ACTION_DIAL never starts the call itself, so the
     * user still presses call.
     */
    private fun placeCall(
        context: Context,
        contactOrNumber: String,
        onSpeaker: Boolean,
        videoCall: Boolean,
    ) {
        if (onSpeaker) {
            try {
                val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                // Applied before the dialer opens; the speaker setting is changed even if a later
                // launch fails.
                audioManager?.isSpeakerphoneOn = true
            } catch (_: Throwable) {
                // ignore
            }
        }

        // Keeps only digits and plus signs: "+1 555 0100" becomes "+15550100", while a contact
        // name such as "Mom" becomes empty.
        val digits = contactOrNumber.filter { it.isDigit() || it == '+' }
        if (videoCall) {
            val candidateVideoPackages = listOf("com.google.android.apps.tachyon", "com.whatsapp")
            // The first candidate that has a launch intent is picked, in list order.
            val installedVideoPkg = candidateVideoPackages.firstOrNull { context.packageManager.getLaunchIntentForPackage(it) != null }
            // The video app is opened only when fewer than six digits came out of the input;
            // otherwise the request continues to the dialer.
            if (installedVideoPkg != null && digits.length < 6) {
                val launchVideo = context.packageManager.getLaunchIntentForPackage(installedVideoPkg)
                if (launchVideo != null) {
                    if (launchIntentSafely(context, launchVideo)) {
                        return
                    }
                }
            }
        }

        // Fewer than three digits count as no number, so a name such as "Mom" opens an empty
        // dialer rather than dialing a stray digit.
        val uri =
            if (digits.length >= 3) {
                Uri.parse("tel:$digits")
            } else {
                Uri.parse("tel:")
            }
        launchIntentSafely(context, Intent(Intent.ACTION_DIAL, uri))
    }

    /**
     * Uses the same digit filter and three-digit threshold as placeCall, and falls back to the
     * messaging app chooser if no app handles smsto.
     */
    private fun sendMessage(
        context: Context,
        recipient: String,
        body: String,
    ) {
        val digits = recipient.filter { it.isDigit() || it == '+' }
        val smsUri =
            if (digits.length >= 3) {
                Uri.parse("smsto:$digits")
            } else {
                Uri.parse("smsto:")
            }
        val intent = Intent(Intent.ACTION_SENDTO, smsUri)
        // The body extra is attached only when it has visible text, so a blank body leaves the
        // compose field empty.
        if (body.isNotBlank()) {
            intent.putExtra("sms_body", body)
        }
        if (!launchIntentSafely(context, intent)) {
            openMessagingOrMailApp(context, "sms")
        }
    }

    /**
     * Builds a selector for the default email or messaging app; if none starts, it tries the app
     * hint table by name.
     */
    private fun openMessagingOrMailApp(
        context: Context,
        targetType: String,
    ) {
        val intent =
            if (targetType.equals("mail", ignoreCase = true)) {
                // The first check ignores case, so "Mail" also picks the email category.
                Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
            } else {
                Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING)
            }
        if (!launchIntentSafely(context, intent)) {
            launchInstalledApp(context, if (targetType.equals("mail", ignoreCase = true)) "gmail" else "messages")
        }
    }

    /**
     * Tries three handlers in order: turn-by-turn navigation in the maps app, any app that handles
     * geo URIs, then the maps website in a browser.
     */
    private fun openMapsDirections(
        context: Context,
        destination: String,
        mode: String,
    ) {
        // Trimmed and percent-encoded so spaces and symbols survive inside the URI: "Main St"
        // becomes "Main%20St".
        val encodedDestination = Uri.encode(destination.trim())
        val navUri = Uri.parse("google.navigation:q=$encodedDestination&mode=$mode")
        val navIntent = Intent(Intent.ACTION_VIEW, navUri)
        navIntent.setPackage("com.google.android.apps.maps")
        if (launchIntentSafely(context, navIntent)) {
            return
        }
        // The 0,0 coordinates with a q parameter ask the map app to search for the text rather
        // than show a point.
        val fallbackGeo = Uri.parse("geo:0,0?q=$encodedDestination")
        if (launchIntentSafely(context, Intent(Intent.ACTION_VIEW, fallbackGeo))) {
            return
        }
        val webMaps = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$encodedDestination")
        launchIntentSafely(context, Intent(Intent.ACTION_VIEW, webMaps))
    }

    /**
     * Same geo-then-web pattern as directions, but with a search query instead of a route.
     */
    private fun findPlacesNearby(
        context: Context,
        query: String,
    ) {
        val q = Uri.encode(query.trim())
        val geoUri = Uri.parse("geo:0,0?q=$q")
        if (launchIntentSafely(context, Intent(Intent.ACTION_VIEW, geoUri))) {
            return
        }
        val webSearch = Uri.parse("https://www.google.com/maps/search/?api=1&query=$q")
        launchIntentSafely(context, Intent(Intent.ACTION_VIEW, webSearch))
    }

    /**
     * Resolution goes from most to least specific: camera keywords, the hint table, an exact
     * launcher label, then a fuzzy label or package match; it returns false on blank input or when
     * nothing matches or starts.
     */
    private fun launchInstalledApp(
        context: Context,
        rawQuery: String,
    ): Boolean {
        // The ifBlank branch returns from the whole function, so a blank or whitespace-only query
        // never reaches the lookups below.
        val query = rawQuery.trim().lowercase(Locale.ROOT).ifBlank { return false }
        val pm = context.packageManager

        if (query == "camera" || query == "kamera") {
            // The still-camera intent opens the camera app itself; image capture is the fallback
            // when no app offers it.
            if (launchIntentSafely(context, Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))) {
                return true
            }
            if (launchIntentSafely(context, Intent(MediaStore.ACTION_IMAGE_CAPTURE))) {
                return true
            }
        }

        // An exact name wins over a partial match on an earlier, shorter key.
        val hintedCandidates =
            commonAppPackageHints[query]
                ?: commonAppPackageHints.entries
                    .firstOrNull { (name, _) -> query.contains(name) }
                    ?.value
        // Candidates are tried in list order; a package without a launch intent is skipped, and if
        // none starts the lookup moves on to the launcher search.
        if (hintedCandidates != null) {
            for (pkg in hintedCandidates) {
                val launchIntent = pm.getLaunchIntentForPackage(pkg) ?: continue
                if (launchIntentSafely(context, launchIntent)) {
                    return true
                }
            }
        }

        // Lists every activity that shows in the launcher, so a matched entry is an app the user
        // can open.
        val launcherIntent =
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)

        val activities: List<ResolveInfo> =
            try {
                // A failed query becomes an empty list, which makes both matches null and the
                // function return false.
                pm.queryIntentActivities(launcherIntent, android.content.pm.PackageManager.MATCH_ALL)
            } catch (_: Throwable) {
                emptyList()
            }

        // An exact label match is searched for across all entries first, so "camera" cannot lose
        // to an earlier app whose label merely contains it.
        val exactMatch =
            activities.firstOrNull { info ->
                val label = info.loadLabel(pm)?.toString().orEmpty().lowercase(Locale.ROOT)
                label == query
            }
        // A fuzzy hit is the label containing the query, the query containing the label, or the
        // package name containing the query: "calc" matches a label "calculator".
        val fuzzyMatch =
            exactMatch
                ?: activities.firstOrNull { info ->
                    val label = info.loadLabel(pm)?.toString().orEmpty().lowercase(Locale.ROOT)
                    // The isNotBlank test on the label matters because every query contains the
                    // empty string; without it an unlabelled activity would match anything.
                    val packageName = info.activityInfo?.packageName.orEmpty().lowercase(Locale.ROOT)
                    (label.isNotBlank() && (label.contains(query.lowercase(Locale.ROOT)) || query.lowercase(Locale.ROOT).contains(label))) ||
                        packageName.contains(query.lowercase(Locale.ROOT))
                }

        // The package's own launch intent is used rather than the matched activity, so the app
        // opens at its normal entry point.
        val packageName = fuzzyMatch?.activityInfo?.packageName ?: return false
        val launchIntent = pm.getLaunchIntentForPackage(packageName) ?: return false
        return launchIntentSafely(context, launchIntent)
    }

    /**
     * Spoken names mapped to package names; mapOf keeps insertion order, so the partial-match
     * lookup always takes the first key that fits. Example: "open youtube please" has no exact
     * key, and the first key it contains is "youtube".
     */
    private val commonAppPackageHints: Map<String, List<String>> =
        mapOf(
            "whatsapp" to listOf("com.whatsapp", "com.whatsapp.w4b"),
            "youtube" to listOf("com.google.android.youtube", "com.google.android.youtube.tv"),
            "spotify" to listOf("com.spotify.music"),
            "instagram" to listOf("com.instagram.android"),
            "tiktok" to listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill"),
            "facebook" to listOf("com.facebook.katana", "com.facebook.lite"),
            "chrome" to listOf("com.android.chrome"),
            "gmail" to listOf("com.google.android.gm"),
            "mail" to listOf("com.google.android.gm"),
            "maps" to listOf("com.google.android.apps.maps"),
            "google maps" to listOf("com.google.android.apps.maps"),
            "telegram" to listOf("org.telegram.messenger"),
            "x" to listOf("com.twitter.android"),
            "twitter" to listOf("com.twitter.android"),
            "netflix" to listOf("com.netflix.mediaclient"),
            "calendar" to listOf("com.google.android.calendar"),
            "calculator" to listOf("com.google.android.calculator", "com.android.calculator2"),
            "clock" to listOf("com.google.android.deskclock", "com.android.deskclock"),
            "messages" to listOf("com.google.android.apps.messaging", "com.android.mms"),
            "sms" to listOf("com.google.android.apps.messaging", "com.android.mms"),
            "settings" to listOf("com.android.settings"),
            "play store" to listOf("com.android.vending"),
            "photos" to listOf("com.google.android.apps.photos"),
            "gallery" to listOf("com.google.android.apps.photos", "com.sec.android.gallery3d"),
        )

    /**
     * Four steps, each tried only if the one before fails: the lens app, a lens URI in the search
     * app, the still camera, then plain image capture.
     */
    private fun launchVisualIntelligence(context: Context) {
        val googleLensPkg = context.packageManager.getLaunchIntentForPackage("com.google.ar.lens")
        if (googleLensPkg != null && launchIntentSafely(context, googleLensPkg)) return

        val genericLensIntent = Intent(Intent.ACTION_VIEW, Uri.parse("google://lens"))
        genericLensIntent.setPackage("com.google.android.googlequicksearchbox")
        if (launchIntentSafely(context, genericLensIntent)) return

        if (launchIntentSafely(context, Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))) return
        launchIntentSafely(context, Intent(MediaStore.ACTION_IMAGE_CAPTURE))
    }

    /**
     * Wakes the screen, then pulses torch and tone on a background thread so the sleeps never
     * block the caller.
     */
    private fun runFindMyPhoneBeacon(context: Context) {
        wakeScreenNow(context)
        val appCtx = context.applicationContext
        // The thread keeps only the application context, so it does not hold an activity alive for
        // the roughly two seconds it runs.
        thread(name = "NeliFindMyPhoneBeacon") {
            // runCatching swallows any failure, including a ToneGenerator that cannot be created,
            // so the beacon thread never crashes the app.
            runCatching {
                // Uses the alarm stream at volume 95 on ToneGenerator's 0 to 100 scale.
                val tone = ToneGenerator(AudioManager.STREAM_ALARM, 95)
                try {
                    // Each cycle lights the torch while a 350 ms tone plays, holds 380 ms, then
                    // goes dark for 220 ms, about 600 ms per cycle and 1.8 s for all three.
                    repeat(3) {
                        toggleFlashlight(appCtx, enabled = true)
                        tone.startTone(93, 350)
                        Thread.sleep(380)
                        toggleFlashlight(appCtx, enabled = false)
                        Thread.sleep(220)
                    }
                } finally {
                    toggleFlashlight(appCtx, enabled = false)
                    tone.release()
                }
            }
        }
    }

    /**
     * Asks a media app to search and play the query; if none handles it, a web search for the
     * query plus "song" runs instead.
     */
    private fun playMusicOrMedia(
        context: Context,
        query: String,
    ) {
        val mediaIntent =
            Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).apply {
                putExtra(SearchManager.QUERY, query)
                // The any-item media focus leaves the media type to the receiving app rather than
                // limiting it to artist, album or song.
                putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*")
            }
        if (launchIntentSafely(context, mediaIntent)) {
            return
        }
        openWebSearch(context, "$query song")
    }

    /**
     * The web-search intent goes to an installed search app; if none handles it, a search URL
     * opens in the browser with the query percent-encoded.
     */
    private fun openWebSearch(
        context: Context,
        query: String,
    ) {
        val intent =
            Intent(Intent.ACTION_WEB_SEARCH).apply {
                putExtra(SearchManager.QUERY, query)
            }
        if (launchIntentSafely(context, intent)) {
            return
        }
        val encoded = Uri.encode(query)
        val fallback = Uri.parse("https://www.google.com/search?q=$encoded")
        launchIntentSafely(context, Intent(Intent.ACTION_VIEW, fallback))
    }

    /**
     * Every launch in this object goes through here; the Boolean is what callers use to decide
     * whether to try their next fallback.
     */
    internal fun launchIntentSafely(
        context: Context,
        intent: Intent,
    ): Boolean {
        return try {
            // Works on a copy, so the NEW_TASK flag added below never changes the Intent the
            // caller still holds.
            val safeIntent = Intent(intent)
            if (context !is Activity) {
                // A non-activity context must start activities in a new task; an Activity context
                // keeps the launch in its own task.
                safeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(safeIntent)
            true
        } catch (_: Throwable) {
            false
        }
    }
}
