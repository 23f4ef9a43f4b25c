/*
 * Turns one typed or spoken command into a NeliAiCommandResponse by running it past a fixed series
 * of keyword and regex detectors, where the first detector that returns a response wins.
 * evaluateSync handles everything answered on the device and can split a two-part command on
 * "and"/"then", merging both halves into one response. evaluateAsync is the separate suspend path
 * for weather, which needs the network. State that lasts between commands lives in
 * NeliAiMemoryStore: some detectors set a pending conversation topic, and detectSiriFollowUp,
 * which runs first on the next command, reads and clears it. Keyword tests use the lowercased
 * text; regex captures mostly use the cleaned text so replies keep their casing.
 */
package com.example.ai

import android.content.Context
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Neli Reimagined Siri Brain.
 * Powers natural, conversational phone assistant intelligence for:
 *  - Compound multi-step commands ("Set a timer for 10 min and turn on flashlight")
 *  - Contextual follow-ups & conversational memory anchors
 *  - Weather by city via a live web fetch
 *  - Timer parsing, alarms, parking spot memory
 *  - Device controls: flashlight, exact % brightness/volume, airplane settings
 *  - Fun utilities: math, unit conversion, coin/dice
 *  - "Wake screen" via text command
 */
object NeliSiriAssistantEngine {

    /**
     * Built once, on first access, and then shared by whatever reads it. The 1800 ms connect and
     * 2200 ms read timeouts bound how long a request waits; OkHttp throws a timeout exception when
     * either is exceeded, so a slow network fails within a few seconds instead of stalling the
     * caller.
     */
    internal val weatherHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(1800, TimeUnit.MILLISECONDS)
            .readTimeout(2200, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Matched by containment in isWakeScreenIntent, so an entry anywhere inside the command counts
     * and list order has no effect on the result. Because of containment, a short entry such as
     * "wake up" already covers longer ones that contain it, such as "wake up my phone". The list
     * mixes English and non-English phrases.
     */
    val wakeScreenPhrases = listOf(
        "open screen", "open the screen", "open my screen",
        "wake screen", "wake the screen", "wake my screen",
        "wake up screen", "wake up my screen", "wake up phone", "wake up my phone",
        "wake my phone", "wake phone",
        "wake up device", "wake device", "wake up", "turn on screen",
        "turn on the screen", "turn on my screen", "turn screen on", "switch on screen",
        "light up screen", "light up the screen", "light up my screen", "light up my phone",
        "screen on", "display on", "turn on display", "show screen", "show my screen",
        "open my phone", "open phone", "unlock screen", "unlock my screen", "unlock my phone",
        "open lock screen", "brighten screen",
        "washa kioo", "washe kioo", "washa simu", "fungua kioo", "fungua simu",
        "", "", "amsha kioo", "amsha simu", "onyesha kioo", "tokea kioo"
    )

    /**
     * Each keyword must be the whole launch target or its leading word(s) followed by a space; the
     * matched keyword itself, still lowercase, becomes the LaunchInstalledApp hint. The first
     * keyword in list order that fits wins.
     */
    private val launchableAppKeywords = listOf(
        "whatsapp", "youtube", "spotify", "instagram", "tiktok", "facebook", "chrome", "gmail",
        "google maps", "maps", "telegram", "twitter", "netflix", "calendar", "calculator", "clock",
        "camera", "kamera", "messages", "sms", "settings", "mipangilio", "play store", "photos", "gallery"
    )

    /**
     * Trims first so surrounding spaces don't block an exact match, and rejects blank text up
     * front. Any entry that equals the trimmed text or occurs inside it gives true, so "please
     * wake my phone now" counts through "wake my phone".
     */
    fun isWakeScreenIntent(lower: String): Boolean {
        val text = lower.trim()
        if (text.isBlank()) return false
        return wakeScreenPhrases.any { text == it || text.contains(it) }
    }

    /** Routes the command through the local intent detectors in order; returns null when none matches. */
    fun evaluateSync(
        cleaned: String,
        lower: String,
        snapshot: NeliAiContextSnapshot,
        context: Context?,
        allowCompoundSplit: Boolean = true
    ): NeliAiCommandResponse? {
        // A blank command returns here before detectSiriFollowUp runs, so an empty input never
        // uses up a pending follow-up question.
        if (lower.isBlank()) return null

        // Contextual follow-ups (Siri-style conversational memory)
        detectSiriFollowUp(cleaned, lower, context)?.let { return it }

        // Compound multi-step commands (A and B / A then B); a reminder's text is not split, as
        // trying its first half would save it as a reminder of its own.
        if (allowCompoundSplit && (lower.contains(" and ") || lower.contains(" then ")) &&
            !Regex("remind me|add (?:a )?reminder|nikumbushe").containsMatchIn(lower)) {
            // Splitting uses the cleaned, original-case text so each half keeps its casing in
            // replies; \s+ around the word lets tabs or repeated spaces separate the halves too.
            val splitPattern = Regex("\\s+(?:and|then)\\s+", RegexOption.IGNORE_CASE)
            // Parts shorter than three characters are dropped. "Set a timer for 10 min and turn on
            // flashlight" splits into "Set a timer for 10 min" and "turn on flashlight".
            val parts = cleaned.split(splitPattern).map { it.trim() }.filter { it.length >= 3 }
            // Exactly two surviving parts are needed. "A and B and C" gives three, and "on and
            // off" gives one because "on" is too short; in both cases the whole text skips the
            // compound path and continues down the single-command detectors.
            if (parts.size == 2) {
                // Each half re-enters evaluateSync with splitting turned off, so recursion stops
                // after one level. Its lowercase form is rebuilt with normalize because the outer
                // lower value describes the whole command, not the half.
                val firstResp = evaluateSync(parts[0], normalize(parts[0]), snapshot, context, allowCompoundSplit = false)
                val secondResp = evaluateSync(parts[1], normalize(parts[1]), snapshot, context, allowCompoundSplit = false)

                // Both halves must produce a real action. If either finds nothing or only a spoken
                // answer carrying NeliAiAction.None, the combined response is abandoned and the
                // whole text runs through the detectors below; memory-store writes made while
                // evaluating the halves are not undone.
                if (firstResp != null && secondResp != null &&
                    firstResp.action != NeliAiAction.None && secondResp.action != NeliAiAction.None) {
                    // The second reply's first letter is lowercased so it reads on after "Also,":
                    // a second reply of "Flashlight is on!" ends the text as "Also, flashlight is
                    // on!".
                    val combinedReply = "${firstResp.replyText} Also, ${secondResp.replyText.replaceFirstChar { it.lowercase() }}"
                    // The spoken form joins the two with "And" instead and lowercases the first
                    // letter of the second speech line in the same way.
                    val combinedSpeech = "${firstResp.replySpeech} And ${secondResp.replySpeech.replaceFirstChar { it.lowercase() }}"
                    // CompositeActions keeps the command's order: the first half's action, then
                    // the second's.
                    return NeliAiCommandResponse(
                        intent = "SIRI_MULTI_STEP",
                        confidence = 0.98f,
                        replyText = combinedReply,
                        replySpeech = combinedSpeech,
                        sourceLabel = "Neli AI Multi-Step",
                        action = NeliAiAction.CompositeActions(listOf(firstResp.action, secondResp.action))
                    )
                }
            }
        }

        // 1. WAKE SCREEN RESPONSE (Works on text input loop)
        if (isWakeScreenIntent(lower)) {
            // The wake check sits ahead of every device detector, so any command it accepts
            // returns here and never reaches the flashlight, percent or settings checks;
            // isHelpPrompt marks the reply as an invitation for the next command.
            return NeliAiCommandResponse(
                intent = "WAKE_SCREEN",
                confidence = 0.99f,
                replyText = "Screen is awake! What can I do for you?",
                replySpeech = "Screen is awake! What do you need?",
                sourceLabel = "Neli Screen Wake",
                action = NeliAiAction.WakeDeviceScreen,
                isHelpPrompt = true
            )
        }

        // 2. TORCH / FLASHLIGHT (on/off + "Lumos")
        detectFlashlightIntent(lower)?.let { return it }

        // 2b. Exact brightness or volume percentage
        detectExactPercentControl(lower)?.let { return it }

        // 3. DEVICE SETTINGS CONTROLS
        detectDeviceSettingsIntent(lower, context)?.let { return it }

        // 4. ALARMS & TIMERS
        detectAlarmOrTimerIntent(cleaned, lower)?.let { return it }

        // 5. REMINDERS
        detectReminderIntent(cleaned, lower, context)?.let { return it }

        // 6. RELATIONSHIP MEMORY & INTERPERSONAL COMMS (FaceTime, call, message, mail)
        detectRelationshipOrCommunicationIntent(cleaned, lower, context)?.let { return it }

        // 7. PARKING, FIND MY PHONE & MEMORY
        detectParkingOrFindMyPhoneIntent(cleaned, lower, context)?.let { return it }

        // 8. MAPS, DIRECTIONS, ETA & SAVED PLACES
        detectNavigationOrPlacesIntent(cleaned, lower, context)?.let { return it }

        // 9. VISUAL INTELLIGENCE & LENS OPERATIONS
        detectVisualIntelligenceIntent(cleaned, lower)?.let { return it }

        // 10. FLOW DICTATION & PRIVACY LOCAL VOICE TO TEXT
        detectVoiceDictationIntent(cleaned, lower)?.let { return it }

        // 11. APP LAUNCHER
        detectInstalledAppLaunchIntent(lower)?.let { return it }

        // 12. MATHEMATICS & UNIT/CURRENCY CONVERTER
        detectMathIntent(cleaned, lower)?.let { return it }
        // Math is tried before unit conversion, so a command both could read is answered by
        // detectMathIntent.
        detectUnitOrCurrencyConversion(lower)?.let { return it }

        // 13. TRANSLATOR
        detectTranslationIntent(cleaned, lower)?.let { return it }

        // 14. TIME, DATE, BATTERY, ON-SCREEN CONTEXT, COIN & DICE, MUSIC
        detectTimeDateBatteryOrScreenContext(lower, snapshot, context)?.let { return it }
        // Music is the last local detector; a "play song ..." style command that no earlier
        // detector claims ends up here.
        detectMusicIntent(cleaned, lower)?.let { return it }

        return null
    }

    /** Fetches live weather for the requested city when online. */
    suspend fun evaluateAsync(
        cleaned: String,
        lower: String,
        snapshot: NeliAiContextSnapshot
    ): NeliAiCommandResponse? {
        // An offline snapshot returns null before any parsing, so no request is built when the
        // snapshot reports no connectivity.
        if (!snapshot.isOnline) return null
        return if (isWeatherIntent(lower)) {
            // extractWeatherCity returns an empty string when no city phrase is present, and that
            // value is passed on unchanged.
            fetchLiveWeather(extractWeatherCity(cleaned, lower))
        } else null
    }

    /**
     * Answers a question the assistant asked on the previous turn. The topic string is set by
     * detectParkingOrFindMyPhoneIntent and detectNavigationOrPlacesIntent when they have no stored
     * data; because evaluateSync calls this first, the next command of any kind is taken as the
     * answer unless it is a cancel word. Each known topic branch clears the topic, so a follow-up
     * is consumed once.
     */
    private fun detectSiriFollowUp(cleaned: String, lower: String, context: Context?): NeliAiCommandResponse? {
        val pendingTopic = NeliAiMemoryStore.lastPendingConversationTopic
        // No pending topic means normal routing continues in evaluateSync.
        if (pendingTopic.isBlank()) return null

        // Either question is dropped by the same words.
        val isCancel = lower == "cancel" || lower == "never mind" || lower == "" || lower == "hapana" || lower == "basi"
        // A topic string that neither branch names falls through to null without being cleared, so
        // it stays set for later commands.
        when (pendingTopic) {
            "ASK_HOME_ADDRESS" -> {
                if (isCancel) {
                    // Cleared before returning, so the command after the cancel is routed
                    // normally.
                    NeliAiMemoryStore.lastPendingConversationTopic = ""
                    return NeliAiCommandResponse(
                        intent = "HOME_ADDRESS_CANCELLED",
                        confidence = 0.95f,
                        replyText = "Okay, cancelled saving your home address.",
                        replySpeech = "Okay, no problem.",
                        sourceLabel = "Neli Maps"
                    )
                }
                // Save address as user follow-up
                NeliAiMemoryStore.savePlaceAddress(context, "home", cleaned)
                // The whole cleaned reply is stored as the home address verbatim, filler words
                // included, and the topic is then cleared.
                NeliAiMemoryStore.lastPendingConversationTopic = ""
                // Directions start at once with the address just given, so the user doesn't have
                // to repeat "take me home".
                return NeliAiCommandResponse(
                    intent = "NAVIGATE_HOME_SAVED",
                    confidence = 0.98f,
                    replyText = "Saved your home address as $cleaned! Opening directions home now.",
                    replySpeech = "Got it! Starting directions home to $cleaned now.",
                    sourceLabel = "Neli Maps",
                    action = NeliAiAction.OpenMapsDirections(cleaned, "")
                )
            }
            "ASK_PARKING_NOTE" -> {
                if (isCancel) {
                    NeliAiMemoryStore.lastPendingConversationTopic = ""
                    return NeliAiCommandResponse(
                        intent = "PARKING_NOTE_CANCELLED",
                        confidence = 0.95f,
                        replyText = "Okay, cancelled saving your parking spot.",
                        replySpeech = "Okay, no problem.",
                        sourceLabel = "Neli Parking Memory"
                    )
                }
                // The reply is saved as the parking note exactly as spoken; unlike the address
                // branch, no action is attached to the response.
                NeliAiMemoryStore.saveParkingNote(context, cleaned)
                NeliAiMemoryStore.lastPendingConversationTopic = ""
                return NeliAiCommandResponse(
                    intent = "PARKING_SAVED",
                    confidence = 0.98f,
                    replyText = "Got it! I saved your parking spot: $cleaned.",
                    replySpeech = "Saved! I'll remember you parked at $cleaned.",
                    sourceLabel = "Neli Parking Memory"
                )
            }
        }
        return null
    }

    /**
     * Builds two flags from phrase lists and "lumos"; "lumos" counts anywhere in the text, not
     * only as the whole command.
     */
    private fun detectFlashlightIntent(lower: String): NeliAiCommandResponse? {
        // Harry Potter easter egg — "Lumos" turns the flashlight on.
        val isTurnOn = lower == "lumos" || lower.contains("lumos") ||
            containsAny(lower, listOf(
                "turn on flashlight", "turn on the flashlight", "flashlight on",
                "torch on", "turn on torch", "turn on the torch", "switch on flashlight",
                "open flashlight", "washa tochi", "washa taa", "fungua tochi"
            ))
        val isTurnOff = lower == "" || lower.contains("") ||
            containsAny(lower, listOf(
                "turn off flashlight", "turn off the flashlight", "flashlight off",
                "torch off", "turn off torch", "turn off the torch", "switch off flashlight",
                "close flashlight", "zima tochi", "", "funga tochi"
            ))

        // isTurnOn is the first branch, so a command that matches both lists turns the flashlight
        // on.
        return when {
            isTurnOn -> NeliAiCommandResponse(
                intent = "FLASHLIGHT_ON",
                confidence = 0.99f,
                replyText = "Flashlight is on!",
                replySpeech = "Flashlight on!",
                sourceLabel = "Neli Device Control",
                action = NeliAiAction.ToggleFlashlight(true)
            )
            isTurnOff -> NeliAiCommandResponse(
                intent = "FLASHLIGHT_OFF",
                confidence = 0.99f,
                replyText = "Flashlight is off!",
                replySpeech = "Flashlight off!",
                sourceLabel = "Neli Device Control",
                action = NeliAiAction.ToggleFlashlight(false)
            )
            else -> null
        }
    }

    /**
     * Reads a number either written as a percentage or placed after a brightness or volume word,
     * clamps it to 0..100, then picks the target from keywords in the whole command.
     */
    private fun detectExactPercentControl(lower: String): NeliAiCommandResponse? {
        // The number is one to three digits; the trailing \b after "percent" or "asilimia" keeps
        // those words from matching as the start of a longer word.
        val pctPattern = Regex("\\b(\\d{1,3})\\s*(?:%|(?:percent|asilimia)\\b)")
        // The fallback catches forms without a percent sign, such as "volume 40" or "brightness to
        // 70"; the connector word is optional, so both forms give 40 or 70.
        val match = pctPattern.find(lower) ?: Regex("(?:brightness|mwanga|volume|sauti)\\s+(?:to|at|kwa)?\\s*(\\d{1,3})\\b").find(lower)
        if (match != null) {
            // A 1–3 digit capture parses, and values above 100 are clamped: "brightness 150%" sets
            // 100.
            val value = match.groupValues[1].toIntOrNull()?.coerceIn(0, 100) ?: return null
            // Brightness is tested before volume, so a command naming both sets brightness;
            // "screen light" also counts as brightness.
            if (containsAny(lower, listOf("brightness", "mwanga", "screen light"))) {
                return NeliAiCommandResponse(
                    intent = "SET_BRIGHTNESS_PERCENT",
                    confidence = 0.99f,
                    replyText = "Setting brightness to $value%.",
                    replySpeech = "Brightness set to $value percent.",
                    sourceLabel = "Neli Device Control",
                    action = NeliAiAction.SetBrightnessPercent(value)
                )
            }
            // A number with neither kind of target word matches no branch and the method returns
            // null, leaving the text for later detectors such as the timer, math or conversion
            // ones.
            if (containsAny(lower, listOf("volume", "sauti", "sound"))) {
                return NeliAiCommandResponse(
                    intent = "SET_VOLUME_PERCENT",
                    confidence = 0.99f,
                    replyText = "Setting volume to $value%.",
                    replySpeech = "Volume set to $value percent.",
                    sourceLabel = "Neli Device Control",
                    action = NeliAiAction.SetVolumePercent(value)
                )
            }
        }
        return null
    }

    /**
     * Checks fixed phrase lists in turn and returns on the first hit. Several branches open a
     * settings screen or give instructions rather than changing the setting themselves, as their
     * actions show.
     */
    private fun detectDeviceSettingsIntent(lower: String, context: Context?): NeliAiCommandResponse? {
        // DARK MODE / APPEARANCE
        if (containsAny(lower, listOf("turn on dark mode", "enable dark mode", "switch to dark mode", "dark mode on", "dark theme", "weka dark mode"))) {
            return NeliAiCommandResponse(
                intent = "DARK_MODE_ON",
                confidence = 0.99f,
                replyText = "Dark Mode is now on!",
                replySpeech = "Dark mode on!",
                sourceLabel = "Neli Appearance",
                action = NeliAiAction.SetDarkMode(true)
            )
        }
        // The dark-mode list is tested first; "turn off dark mode" contains none of its phrases,
        // so it reaches this branch and switches to light mode.
        if (containsAny(lower, listOf("turn off dark mode", "disable dark mode", "turn on light mode", "enable light mode", "switch to light mode", "light mode on", "light theme", "weka light mode"))) {
            return NeliAiCommandResponse(
                intent = "LIGHT_MODE_ON",
                confidence = 0.99f,
                replyText = "Light Mode is now on!",
                replySpeech = "Light mode on!",
                sourceLabel = "Neli Appearance",
                action = NeliAiAction.SetDarkMode(false)
            )
        }

        // DO NOT DISTURB (DND)
        if (containsAny(lower, listOf("turn on do not disturb", "enable do not disturb", "do not disturb on", "", "usinisumbue"))) {
            return NeliAiCommandResponse(
                intent = "",
                confidence = 0.99f,
                replyText = "Turning on Do Not Disturb.",
                replySpeech = "Do Not Disturb is on.",
                sourceLabel = "Neli Device Control",
                action = NeliAiAction.ToggleDoNotDisturb(true)
            )
        }
        if (containsAny(lower, listOf("turn off do not disturb", "disable do not disturb", "do not disturb off", "turn off dnd"))) {
            return NeliAiCommandResponse(
                intent = "",
                confidence = 0.99f,
                replyText = "Turning off Do Not Disturb.",
                replySpeech = "Do Not Disturb is off.",
                sourceLabel = "Neli Device Control",
                action = NeliAiAction.ToggleDoNotDisturb(false)
            )
        }

        // LOW POWER / BATTERY SAVER
        val isBattery = containsAny(lower, listOf("low power mode", "battery saver", "power saving", "save battery", ""))
        if (isBattery) {
            // With a Context the battery summary is appended after a space; with none the reply
            // ends at the settings sentence.
            val lvl = if (context != null) " ${NeliDeviceControlExecutor.getBatterySummary(context)}" else ""
            return NeliAiCommandResponse(
                intent = "OPEN_BATTERY_SAVER",
                confidence = 0.98f,
                replyText = "Opening Battery Saver settings.$lvl",
                replySpeech = "Opening Battery Saver.$lvl",
                sourceLabel = "Neli Device Control",
                action = NeliAiAction.OpenSystemSetting(NeliSystemSettingType.LOW_POWER)
            )
        }

        // Wi-Fi controls
        if (containsAny(lower, listOf("", "turn off wi fi", "turn on wifi", "turn off wifi", "wifi settings", "wi fi settings", "open wifi", "washa wifi", "zima wifi"))) {
            // On and off phrasings both lead to the same Wi-Fi settings action; the wording does
            // not choose a state.
            return NeliAiCommandResponse(
                intent = "OPEN_WIFI_SETTINGS",
                confidence = 0.98f,
                replyText = "Opening your Wi-Fi controls now.",
                replySpeech = "Opening Wi-Fi controls.",
                sourceLabel = "Neli Device Control",
                action = NeliAiAction.OpenSystemSetting(NeliSystemSettingType.WIFI)
            )
        }

        // Bluetooth
        if (containsAny(lower, listOf("turn on bluetooth", "turn off bluetooth", "bluetooth settings", "open bluetooth", "washa bluetooth", "zima bluetooth"))) {
            // As with Wi-Fi, turning Bluetooth on or off both open the Bluetooth settings screen.
            return NeliAiCommandResponse(
                intent = "OPEN_BLUETOOTH_SETTINGS",
                confidence = 0.98f,
                replyText = "Opening Bluetooth settings now.",
                replySpeech = "Opening Bluetooth settings.",
                sourceLabel = "Neli Device Control",
                action = NeliAiAction.OpenSystemSetting(NeliSystemSettingType.BLUETOOTH)
            )
        }

        // Airplane Settings
        if (containsAny(lower, listOf("airplane mode", "flight mode", "aeroplane mode"))) {
            return NeliAiCommandResponse(
                intent = "OPEN_AIRPLANE_SETTINGS",
                confidence = 0.98f,
                replyText = "Opening Airplane Mode settings.",
                replySpeech = "Opening Airplane Mode settings.",
                sourceLabel = "Neli Device Control",
                action = NeliAiAction.OpenSystemSetting(NeliSystemSettingType.AIRPLANE_MODE)
            )
        }

        // SCREENSHOT
        if (containsAny(lower, listOf("take a screenshot", "take screenshot", "screenshot", "piga picha ya kioo"))) {
            // Screenshot, restart and similar guidance replies carry NeliAiAction.None; in a
            // compound command that makes evaluateSync drop the combined response.
            return NeliAiCommandResponse(
                intent = "SCREENSHOT_ASSIST",
                confidence = 0.96f,
                replyText = "Press Power + Volume Down together to capture a screenshot instantly!",
                replySpeech = "Press Power and Volume Down together to snap a screenshot!",
                sourceLabel = "Neli Device Assist",
                action = NeliAiAction.None
            )
        }

        // RESTART GUIDELINES
        if (containsAny(lower, listOf("restart my phone", "reboot my phone", "restart device", "zima simu"))) {
            return NeliAiCommandResponse(
                intent = "RESTART_ASSIST",
                confidence = 0.96f,
                replyText = "For security, Android requires holding the Power button to confirm restarting your phone.",
                replySpeech = "Hold the Power button to confirm restarting your phone.",
                sourceLabel = "Neli Device Assist",
                action = NeliAiAction.None
            )
        }

        // HANG UP / END CALL
        if (containsAny(lower, listOf("hang up", "end the call", "end call", "kata simu"))) {
            // Hang-up opens the HANG_UP_HELP settings target instead of ending the call.
            return NeliAiCommandResponse(
                intent = "HANG_UP_ASSIST",
                confidence = 0.96f,
                replyText = "Tap the red End Call button, or enable Power Button Ends Call in Accessibility settings.",
                replySpeech = "Tap End Call, or turn on Power Button Ends Call in Accessibility.",
                sourceLabel = "Neli Device Assist",
                action = NeliAiAction.OpenSystemSetting(NeliSystemSettingType.HANG_UP_HELP)
            )
        }

        return null
    }

    /**
     * Runs dismiss, show, timer and set-alarm checks in that order. The timer branch falls through
     * to the alarm check when it finds no positive duration, so a command naming both a timer word
     * and an alarm time can still set an alarm.
     */
    private fun detectAlarmOrTimerIntent(cleaned: String, lower: String): NeliAiCommandResponse? {
        // 1) DISMISS / DELETE ALARMS
        if (containsAny(lower, listOf("delete all my alarms", "delete all alarms", "clear all alarms", "remove all alarms", "cancel all alarms", "futa alarm zote"))) {
            return NeliAiCommandResponse(
                intent = "DISMISS_ALL_ALARMS",
                confidence = 0.99f,
                replyText = "Opening your alarms to dismiss or delete them now.",
                replySpeech = "Opening your alarms so you can clear them.",
                sourceLabel = "Neli Clock",
                action = NeliAiAction.ShowOrDismissAlarms(deleteAll = true)
            )
        }

        // 2) SHOW ALARMS
        if (containsAny(lower, listOf("show my alarms", "show alarms", "what alarms do i have", "check my alarms"))) {
            return NeliAiCommandResponse(
                intent = "SHOW_ALARMS",
                confidence = 0.98f,
                replyText = "Showing your alarms now.",
                replySpeech = "Here are your alarms.",
                sourceLabel = "Neli Clock",
                action = NeliAiAction.ShowOrDismissAlarms(deleteAll = false)
            )
        }

        // 3) TIMERS
        if (containsAny(lower, listOf("timer", "countdown", "kipima muda"))) {
            // Parse h m s sequences (e.g. "5 minutes and 30 seconds")
            val hoursMatch = Regex("")
                .find(lower)
            // Minutes and seconds each come from the first number directly followed by a unit
            // word; "5 min and 10 min" reads 5, and the number may touch the unit as in "5min".
            val minsMatch = Regex("(\\d+)\\s*(?:minute|minutes|min|mins|dakika)").find(lower)
            val secsMatch = Regex("(\\d+)\\s*(?:second|seconds|sec|secs|sekunde)").find(lower)

            // A missing part counts as zero, and so does a figure too long for Int, because
            // toIntOrNull returns null for it.
            val h = hoursMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
            val m = minsMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0
            val s = secsMatch?.groupValues?.get(1)?.toIntOrNull() ?: 0

            // With h = 0, m = 5 and s = 30 the total is 300 + 30 = 330 seconds.
            val totalSeconds = (h * 3600) + (m * 60) + s
            // A timer word with no positive duration skips the timer and lets the set-alarm check
            // look at the same text.
            if (totalSeconds > 0) {
                // The label lists only the non-zero units in hours, minutes, seconds order and is
                // reused in both replies and in the timer's name.
                val labelBuilder = StringBuilder()
                if (h > 0) labelBuilder.append(h).append("")
                if (m > 0) labelBuilder.append(m).append("")
                if (s > 0) labelBuilder.append(s).append("")
                val lbl = labelBuilder.toString().trim()

                return NeliAiCommandResponse(
                    intent = "SET_TIMER",
                    confidence = 0.99f,
                    replyText = "Timer set for $lbl and counting down!",
                    replySpeech = "Timer set for $lbl, starting now!",
                    sourceLabel = "Neli Clock",
                    action = NeliAiAction.SetTimer(totalSeconds, "Neli Timer ($lbl)")
                )
            }
        }

        // 4) SET ALARMS
        val isSetAlarm = containsAny(lower, listOf("wake me up", "set an alarm", "set alarm", "alarm for", "alarm at", "", "niamshe saa"))
        // The alarm time is read from cleaned with IGNORE_CASE, so the case of the suffix in the
        // command doesn't matter.
        if (isSetAlarm) {
            val timePattern = Regex("", RegexOption.IGNORE_CASE)
            val match = timePattern.find(cleaned)
            if (match != null) {
                // A missing or unparsable hour defaults to 7, and a missing minute to 0.
                var h = match.groupValues[1].toIntOrNull() ?: 7
                val m = match.groupValues[2].toIntOrNull() ?: 0
                val suffixStr = match.groupValues[3]
                // Dots are removed and the suffix lowercased, so dotted and undotted spellings
                // compare equal.
                val suffix = suffixStr.lowercase().replace(".", "")

                // One suffix shifts 1..11 by twelve hours, the other maps 12 to hour 0
                val addsTwelve = suffix == ""
                val wrapsToMidnight = suffix == ""

                // When addsTwelve holds, 8 becomes 20, while 12 is left as it is because only
                // 1..11 shift.
                if (addsTwelve && h in 1..11) h += 12
                // When wrapsToMidnight holds, 12 becomes 0; other hours are left unchanged.
                if (wrapsToMidnight && h == 12) h = 0

                // Clamp range
                h = h.coerceIn(0, 23)

                // The hour was clamped just above, so 30 ends up as 23; the minute is not clamped
                // and goes to format12Hour and SetAlarm as parsed.
                val timeLabel = format12Hour(h, m)
                return NeliAiCommandResponse(
                    intent = "SET_ALARM",
                    confidence = 0.99f,
                    replyText = "Alarm set for $timeLabel!",
                    replySpeech = "Done! Your alarm is set for $timeLabel.",
                    sourceLabel = "Neli Clock",
                    action = NeliAiAction.SetAlarm(h, m, "Neli AI Alarm")
                )
            }
        }

        return null
    }

    /**
     * Handles clear, list and add in that order, so a command holding both a listing phrase and
     * "remind me" is answered as a list. evaluateSync keeps reminder commands out of compound
     * splitting, so the whole text arrives here.
     */
    private fun detectReminderIntent(cleaned: String, lower: String, context: Context?): NeliAiCommandResponse? {
        // "Clear reminders"
        if (containsAny(lower, listOf("clear reminders", "delete all reminders", "futa vikumbusho"))) {
            // Clearing goes through the memory store with whatever Context was passed, which may
            // be null.
            NeliAiMemoryStore.clearReminders(context)
            return NeliAiCommandResponse(
                intent = "CLEAR_REMINDERS",
                confidence = 0.98f,
                replyText = "All your Neli AI reminders have been cleared.",
                replySpeech = "Done! All reminders cleared.",
                sourceLabel = "Neli Reminders"
            )
        }

        // "Show reminders"
        if (containsAny(lower, listOf("my reminders", "show reminders", "read reminders", "what are my reminders", "vikumbusho vyangu"))) {
            // Reads the store's current list; this branch writes nothing.
            val reminders = NeliAiMemoryStore.reminders.value
            return if (reminders.isEmpty()) {
                NeliAiCommandResponse(
                    intent = "LIST_REMINDERS",
                    confidence = 0.98f,
                    replyText = "You don't have any saved reminders right now. Say \"Remind me to buy milk\" to add one!",
                    replySpeech = "You don't have any saved reminders right now. Say \"Remind me to buy milk\" to add one!",
                    sourceLabel = "Neli Reminders"
                )
            } else {
                // Items are numbered from 1 and joined with semicolons: ["buy milk", "call mom"]
                // becomes "1. buy milk; 2. call mom".
                val list = reminders.mapIndexed { idx, it -> "${idx + 1}. $it" }.joinToString("; ")
                val reply = "You have ${reminders.size} reminder${if (reminders.size == 1) "" else ""}: $list."
                NeliAiCommandResponse(
                    intent = "LIST_REMINDERS",
                    confidence = 0.98f,
                    replyText = reply,
                    replySpeech = reply,
                    sourceLabel = "Neli Reminders"
                )
            }
        }

        // Add reminder: "Remind me to buy milk" / "Nikumbushe buy milk"
        val addPattern = Regex("(?:remind me to|remind me|add reminder to|add a reminder to|nikumbushe)\\s+(.+)", RegexOption.IGNORE_CASE)
        // Matched against cleaned so the stored item keeps its casing. "remind me to" sits before
        // "remind me" in the alternation, so "Remind me to buy milk" stores "buy milk", not "to
        // buy milk".
        val match = addPattern.find(cleaned)
        if (match != null) {
            val item = match.groupValues[1].trim().trimEnd(*charArrayOf())
            // An item shorter than two characters is not saved, and the method goes on to return
            // null.
            if (item.length >= 2) {
                NeliAiMemoryStore.addReminder(context, item)
                return NeliAiCommandResponse(
                    intent = "ADD_REMINDER",
                    confidence = 0.99f,
                    replyText = "Reminder saved: \"$item\".",
                    replySpeech = "Got it! I'll remind you to $item.",
                    sourceLabel = "Neli Reminders"
                )
            }
        }

        return null
    }

    /**
     * Tries saving a relationship, the lookup query, mail, messages, texting, then video and voice
     * calls. In the messaging and calling branches the contact text goes to
     * NeliAiMemoryStore.resolveRelationshipName, and when that returns null the text is used as
     * spoken.
     */
    private fun detectRelationshipOrCommunicationIntent(cleaned: String, lower: String, context: Context?): NeliAiCommandResponse? {
        // 0) RELATIONSHIP MEMORIZER: "Hadija is my sister" (runs BEFORE query checks)
        // We parse: "Name is my relationship"
        val savePattern = Regex("^(?!who\\s)([a-zA-Z][a-zA-Z\\s]{1,28})\\s+is\\s+my\\s+(brother|sister|mom|mother|dad|father|wife|husband|boss|friend|partner|son|daughter|uncle|aunt|cousin)\\b", RegexOption.IGNORE_CASE)
        // Anchored at the start of the trimmed text, and the lookahead rejects commands starting
        // "who ", so a question is never saved as a fact. The name is a letter followed by 1–28
        // letters or spaces: "Hadija is my sister" stores Hadija under sister.
        val saveMatch = savePattern.find(cleaned.trim())
        if (saveMatch != null) {
            val name = saveMatch.groupValues[1].trim()
            // The relationship word is lowercased, matching the lowercase word the lookup branch
            // below passes to resolveRelationshipName.
            val rel = saveMatch.groupValues[2].trim().lowercase()
            NeliAiMemoryStore.saveRelationship(context, rel, name)
            return NeliAiCommandResponse(
                intent = "SAVE_RELATIONSHIP",
                confidence = 0.99f,
                replyText = "Got it! I'll remember that $name is your $rel.",
                replySpeech = "Remembered! $name is your $rel.",
                sourceLabel = "Neli Contacts Memory"
            )
        }

        // 1) RELATIONSHIP LOOKUP QUERY: "Who is my sister?" or "Who is my mom?"
        val queryPattern = Regex("who is my\\s+(brother|sister|mom|mother|dad|father|wife|husband|boss|friend|partner|son|daughter)\\b", RegexOption.IGNORE_CASE)
        // Not anchored, so a lead-in such as "hey, who is my mom" still matches; only the
        // relationship word is captured.
        val queryMatch = queryPattern.find(cleaned)
        if (queryMatch != null) {
            val rawRel = queryMatch.groupValues[1]
            val rel = rawRel.lowercase()
            val name = NeliAiMemoryStore.resolveRelationshipName(rel)
            // A null name turns the reply into a prompt showing the sentence that teaches the
            // relationship.
            val reply = if (name != null) {
                "$name is your $rel."
            } else {
                "You haven't told me who your $rel is yet. Say \"Kamal is my $rel\" and I'll remember!"
            }
            return NeliAiCommandResponse(
                intent = "QUERY_RELATIONSHIP",
                confidence = 0.98f,
                replyText = reply,
                replySpeech = reply,
                sourceLabel = "Neli Contacts Memory"
            )
        }

        // 2) READ MAIL
        if (containsAny(lower, listOf("read my new mail", "read my mail", "check my email", "check my mail", "read my email", "open my mail", "soma email"))) {
            return NeliAiCommandResponse(
                intent = "OPEN_MAIL",
                confidence = 0.97f,
                replyText = "Opening your Email inbox now.",
                replySpeech = "Opening your mail now.",
                sourceLabel = "Neli Communications",
                action = NeliAiAction.OpenMessagingOrMailApp("mail")
            )
        }

        // 3) READ MESSAGES
        if (containsAny(lower, listOf("read my last message", "read my messages", "check my messages", "open my messages", "soma meseji"))) {
            return NeliAiCommandResponse(
                intent = "OPEN_MESSAGES",
                confidence = 0.97f,
                replyText = "Opening your Messages app now.",
                replySpeech = "Opening your messages now.",
                sourceLabel = "Neli Communications",
                action = NeliAiAction.OpenMessagingOrMailApp("sms")
            )
        }

        // 4) SEND MESSAGES: "Message Hadija saying I will be home at six"
        val smsPattern = Regex("(?:send (?:a )?(?:text |sms )?message to|text|message|tuma meseji kwa)\\s+([a-zA-Z0-9+\\s]{2,28}?)\\s+(?:saying|that|message|:)\\s+(.+)", RegexOption.IGNORE_CASE)
        val smsMatch = smsPattern.find(cleaned)
        if (smsMatch != null) {
            val rawContact = smsMatch.groupValues[1].trim()
            // Despite its name, resolvedNum holds either what the store returned or the raw
            // contact text.
            val resolvedNum = NeliAiMemoryStore.resolveRelationshipName(rawContact) ?: rawContact
            val body = smsMatch.groupValues[2].trim()
            return NeliAiCommandResponse(
                intent = "SEND_MESSAGE",
                confidence = 0.98f,
                replyText = "Opening Messages to $resolvedNum: \"$body\".",
                replySpeech = "Ready to message $resolvedNum.",
                sourceLabel = "Neli Communications",
                action = NeliAiAction.SendMessage(resolvedNum, body)
            )
        }

        // 5) MESSAGE RECIPIENT ONLY: "Message Hadija"
        val msgOnlyPattern = Regex("^(?:send (?:a )?(?:text |sms )?message to|text|tuma meseji kwa)\\s+([a-zA-Z0-9+\\s]{2,28})$", RegexOption.IGNORE_CASE)
        // Anchored at both ends, so the whole command must be the verb plus a name; a bare
        // "message" verb is not among its alternatives.
        val msgOnlyMatch = msgOnlyPattern.find(cleaned)
        if (msgOnlyMatch != null) {
            val rawContact = msgOnlyMatch.groupValues[1].trim()
            val resolvedNum = NeliAiMemoryStore.resolveRelationshipName(rawContact) ?: rawContact
            return NeliAiCommandResponse(
                intent = "SEND_MESSAGE",
                confidence = 0.97f,
                replyText = "Opening Messages for $resolvedNum.",
                replySpeech = "Opening a message to $resolvedNum.",
                sourceLabel = "Neli Communications",
                action = NeliAiAction.SendMessage(resolvedNum, "")
            )
        }

        // 6) FACETIME VIDEO CALL: "FaceTime Hadija" or "Video call Hadija"
        val videoCallPattern = Regex("^(?:facetime|face time|video call|piga video call)\\s+(.+)$", RegexOption.IGNORE_CASE)
        // Anchored at the start of the trimmed text; everything after the verb is the contact,
        // resolved like the messaging contacts, and every video call asks for speaker.
        val videoCallMatch = videoCallPattern.find(cleaned.trim())
        if (videoCallMatch != null) {
            val contactStr = videoCallMatch.groupValues[1].trim()
            val resolvedNum = NeliAiMemoryStore.resolveRelationshipName(contactStr) ?: contactStr
            return NeliAiCommandResponse(
                intent = "VIDEO_CALL",
                confidence = 0.98f,
                replyText = "Starting a video call to $resolvedNum!",
                replySpeech = "Starting video call to $resolvedNum.",
                sourceLabel = "Neli Communications",
                action = NeliAiAction.PlaceCall(resolvedNum, onSpeaker = true, videoCall = true)
            )
        }

        // 7) VOICE CALL: "Call Hadija" / "Piga simu kwa Hadija" / "Piga simu Hadija"
        // "Ring my phone" is find-my-phone, not a call.
        val voiceCallPattern = Regex("^(?:call|dial|phone|ring|piga simu kwa|piga simu)\\s+(?!my phone\\b)(.+)$", RegexOption.IGNORE_CASE)
        // Anchored at the start; "piga simu kwa" is tried before "piga simu", so "Piga simu kwa
        // Hadija" captures "Hadija" rather than "kwa Hadija".
        val voiceCallMatch = voiceCallPattern.find(cleaned.trim())
        if (voiceCallMatch != null) {
            val targetWithMode = voiceCallMatch.groupValues[1].trim()
            var contactStr = targetWithMode
            var isSpeaker = false

            // The speaker word may appear anywhere in the target and in any case.
            if (targetWithMode.contains("speaker", ignoreCase = true) || targetWithMode.contains("spika", ignoreCase = true)) {
                isSpeaker = true
                // The removal pattern tries "speakerphone" before "speaker" and also swallows an
                // optional "on": "mom on speaker" becomes "mom".
                contactStr = targetWithMode
                    .replace(Regex("\\s*(?:on\\s+)?(?:speakerphone|speaker|spika)\\s*", RegexOption.IGNORE_CASE), "")
                    .trim()
            }

            // If nothing remains once the speaker words are removed, as in "call speaker", no call
            // is placed and the method returns null.
            if (contactStr.isNotBlank()) {
                val resolvedNum = NeliAiMemoryStore.resolveRelationshipName(contactStr) ?: contactStr
                val speakerSuffix = if (isSpeaker) " on speaker" else ""
                return NeliAiCommandResponse(
                    intent = "PLACE_CALL",
                    confidence = 0.98f,
                    replyText = "Opening dialer to call $resolvedNum$speakerSuffix!",
                    replySpeech = "Calling $resolvedNum$speakerSuffix.",
                    sourceLabel = "Neli Communications",
                    action = NeliAiAction.PlaceCall(resolvedNum, onSpeaker = isSpeaker, videoCall = false)
                )
            }
        }

        return null
    }

    /**
     * Tries saving a parking note, then recall, then find-my-phone. A recall with nothing stored
     * sets the ASK_PARKING_NOTE topic, so detectSiriFollowUp stores the next command as the note.
     */
    private fun detectParkingOrFindMyPhoneIntent(cleaned: String, lower: String, context: Context?): NeliAiCommandResponse? {
        // PARKING STORE: "I parked at row 5" or "Remember I parked near the exit"
        val parkingSavePattern = Regex("(?:i parked(?: my car| my vehicle)? (?:at|in|on|near)|save my parking(?: spot)? (?:at|as)|remember (?:that )?i parked (?:at|in|near))\\s+(.+)", RegexOption.IGNORE_CASE)
        val parkingSaveMatch = parkingSavePattern.find(cleaned)
        if (parkingSaveMatch != null) {
            val note = parkingSaveMatch.groupValues[1].trim().trimEnd(*charArrayOf())
            NeliAiMemoryStore.saveParkingNote(context, note)
            return NeliAiCommandResponse(
                intent = "SAVE_PARKING",
                confidence = 0.99f,
                replyText = "Saved! You parked at $note.",
                replySpeech = "Got it! I'll remember you parked at $note.",
                sourceLabel = "Neli Parking Memory"
            )
        }

        // PARKING RECALL: "Where did I park?"
        if (containsAny(lower, listOf("where did i park", "where is my car", "where is my vehicle", "my parking spot", "nimepaki wapi"))) {
            // A blank stored note is treated as no note.
            val note = NeliAiMemoryStore.parkingNote.value
            if (note.isNotBlank()) {
                return NeliAiCommandResponse(
                    intent = "RECALL_PARKING",
                    confidence = 0.99f,
                    replyText = "You parked at: $note.",
                    replySpeech = "You parked at $note.",
                    sourceLabel = "Neli Parking Memory"
                )
            } else {
                // Setting the topic here is what makes the next command, whatever it says, be
                // saved as the parking spot.
                NeliAiMemoryStore.lastPendingConversationTopic = "ASK_PARKING_NOTE"
                return NeliAiCommandResponse(
                    intent = "ASK_PARKING_NOTE",
                    confidence = 0.96f,
                    replyText = "You haven't saved a parking spot yet. Tell me where you parked and I'll remember it!",
                    replySpeech = "You haven't saved a parking spot yet. Where did you park?",
                    sourceLabel = "Neli Parking Memory",
                    isHelpPrompt = true
                )
            }
        }

        // FIND MY PHONE: "Find my phone" / "Ring my phone" / "Where is my phone?"
        if (containsAny(lower, listOf("where is my phone", "wheres my phone", "find my phone", "ring my phone", ""))) {
            // As in the battery saver branch, the summary is appended only when a Context is
            // present.
            val btSummary = if (context != null) " ${NeliDeviceControlExecutor.getBatterySummary(context)}" else ""
            return NeliAiCommandResponse(
                intent = "FIND_MY_PHONE",
                confidence = 0.99f,
                replyText = "Right here! Flashing your light and chiming now!$btSummary",
                replySpeech = "I'm right here! Flashing and chiming now!$btSummary",
                sourceLabel = "Neli Find My",
                action = NeliAiAction.FindMyPhone
            )
        }

        return null
    }

    /**
     * Tries saving a home or work address, navigating home, directions to a named place, then a
     * nearby search. Navigating home with no stored address starts the ASK_HOME_ADDRESS follow-up.
     */
    private fun detectNavigationOrPlacesIntent(cleaned: String, lower: String, context: Context?): NeliAiCommandResponse? {
        // SAVE ADDRESS: "Set my home address to 123 Main St"
        val savePattern = Regex("(?:set|save)\\s+my\\s+(home|work)\\s+(?:address\\s+)?(?:to|as)\\s+(.+)", RegexOption.IGNORE_CASE)
        // Only home and work tags are accepted: "Set my home address to 123 Main St" saves "123
        // Main St" under "home". "address" is optional, so "save my work as ..." works too.
        val saveMatch = savePattern.find(cleaned)
        if (saveMatch != null) {
            val tag = saveMatch.groupValues[1].lowercase()
            val address = saveMatch.groupValues[2].trim()
            NeliAiMemoryStore.savePlaceAddress(context, tag, address)
            return NeliAiCommandResponse(
                intent = "SAVE_PLACE_ADDRESS",
                confidence = 0.99f,
                replyText = "Saved your $tag address as $address!",
                replySpeech = "Saved your $tag address!",
                sourceLabel = "Neli Maps"
            )
        }

        // NAVIGATE HOME: "Navigate home" / "Take me home"
        if (containsAny(lower, listOf("take me home", "directions home", "navigate home", "drive me home", "nipeleke nyumbani"))) {
            // A blank stored address leads to the question branch, which arms detectSiriFollowUp
            // to take the next command as the address.
            val addr = NeliAiMemoryStore.getPlaceAddress("home")
            if (addr.isNotBlank()) {
                return NeliAiCommandResponse(
                    intent = "NAVIGATE_HOME",
                    confidence = 0.99f,
                    replyText = "Starting directions home to $addr!",
                    replySpeech = "Starting directions home now!",
                    sourceLabel = "Neli Maps",
                    action = NeliAiAction.OpenMapsDirections(addr, "")
                )
            } else {
                NeliAiMemoryStore.lastPendingConversationTopic = "ASK_HOME_ADDRESS"
                return NeliAiCommandResponse(
                    intent = "ASK_HOME_ADDRESS",
                    confidence = 0.96f,
                    replyText = "What's your home address? Tell me and I'll save it and start directions!",
                    replySpeech = "What's your home address? Tell me and I'll guide you there!",
                    sourceLabel = "Neli Maps",
                    isHelpPrompt = true
                )
            }
        }

        // DIRECTIONS: "Directions to Mawenzi Hospital" / "Navigate to Nairobi" / "How do I get to best train station?"
        val navPattern = Regex("(?:directions to|navigate to|take me to|route to|how do i get to|what'?s my eta to|eta to|nipeleke)\\s+(.+)", RegexOption.IGNORE_CASE)
        // Unanchored, so a lead-in such as "please take me to ..." still matches, and everything
        // after the phrase is the destination. The home phrases are checked first because
        // "nipeleke nyumbani" would otherwise be caught here by "nipeleke" with "nyumbani" as the
        // destination.
        val navMatch = navPattern.find(cleaned)
        if (navMatch != null) {
            val targetAddress = navMatch.groupValues[1].trim().trimEnd(*charArrayOf())
            // Destinations shorter than two characters fall through to the nearby check.
            if (targetAddress.length >= 2) {
                // Travel mode comes from the whole lowercased command, with walking tested before
                // cycling.
                val mode = when {
                    lower.contains("walk") -> ""
                    lower.contains("bike") || lower.contains("bicycle") -> ""
                    else -> ""
                }
                return NeliAiCommandResponse(
                    intent = "MAPS_DIRECTIONS",
                    confidence = 0.98f,
                    replyText = "Opening Maps directions and live ETA to $targetAddress!",
                    replySpeech = "Opening directions to $targetAddress now.",
                    sourceLabel = "Neli Maps",
                    action = NeliAiAction.OpenMapsDirections(targetAddress, mode)
                )
            }
        }

        // FIND PLACES NEARBY: "nearest coffee" / "find gas stations near me"
        val nearbyPattern = Regex("(?:find|search|where is the nearest|nearest|closest|show me)?\\s*(.+?)\\s+(?:near me|nearby|around here|close by)$", RegexOption.IGNORE_CASE)
        // The leading verb is optional, and the lazy place text ends at a proximity phrase that
        // must close the command: "find gas stations near me" yields "gas stations".
        val nearbyMatch = nearbyPattern.find(cleaned)
        if (nearbyMatch != null) {
            val query = nearbyMatch.groupValues[1].trim()
                .removePrefix("")
                .removePrefix("some ")
                .removePrefix("good ")
                .trim()
            // Queries shorter than two characters, or mentioning movies or channels, are not
            // turned into a map search.
            if (query.length >= 2 && !query.contains("movie", ignoreCase = true) && !query.contains("channel", ignoreCase = true)) {
                return NeliAiCommandResponse(
                    intent = "FIND_NEARBY",
                    confidence = 0.98f,
                    replyText = "Searching for $query near you on Maps!",
                    replySpeech = "Finding $query near you right now.",
                    sourceLabel = "Neli Maps",
                    action = NeliAiAction.FindPlacesNearby(query)
                )
            }
        }

        return null
    }

    private fun detectVisualIntelligenceIntent(cleaned: String, lower: String): NeliAiCommandResponse? {
        if (containsAny(lower, listOf(
                "what is this", "identify this", "identify object", "visual intelligence",
                "visual search", "scan with camera", "scan this", "look at this",
                "google lens", "open lens", "", "tambua hii"
            ))) {
            // The whole cleaned command travels with the action, not just the matched phrase.
            return NeliAiCommandResponse(
                intent = "VISUAL_INTELLIGENCE",
                confidence = 0.98f,
                replyText = "Opening Visual Intelligence camera! Point at any object, text, or landmark.",
                replySpeech = "Opening Visual Intelligence! Point your camera at it.",
                sourceLabel = "Neli Visual Intelligence",
                action = NeliAiAction.LaunchVisualIntelligence(cleaned)
            )
        }
        return null
    }

    private fun detectVoiceDictationIntent(cleaned: String, lower: String): NeliAiCommandResponse? {
        if (containsAny(lower, listOf(
                "start dictation", "open dictation", "voice dictation", "dictate",
                "transcribe", "transcription", "speech to text", "voice to text",
                "wispr flow", "superwhisper", "neli flow", "andika kwa sauti",
                "type for me", "take a note by voice"
            ))) {
            // As with visual intelligence, the cleaned command is passed along with the dictation
            // action.
            return NeliAiCommandResponse(
                intent = "OPEN_VOICE_DICTATION",
                confidence = 0.99f,
                replyText = "Opening Neli Flow Dictation & Privacy Voice-to-Text now!",
                replySpeech = "Opening Flow Dictation! Speak freely and I'll clean and copy your text.",
                sourceLabel = "Neli Flow Dictation",
                action = NeliAiAction.OpenVoiceDictation(cleaned)
            )
        }
        return null
    }

    /**
     * Launches only apps whose name is in launchableAppKeywords; any other "open X" returns null
     * and continues down the chain.
     */
    private fun detectInstalledAppLaunchIntent(lower: String): NeliAiCommandResponse? {
        val launchPattern = Regex("^(?:open|launch|start|fungua)\\s+(.+)$", RegexOption.IGNORE_CASE)
        // Matched on the lowercased text and anchored at both ends, so only commands that start
        // with the verb qualify.
        val match = launchPattern.find(lower) ?: return null
        // One leading "the " and one trailing " app" are stripped: "open the spotify app" becomes
        // "spotify".
        val rawTarget = match.groupValues[1]
            .removePrefix("the ")
            .removeSuffix(" app")
            .trim()
        // Targets naming NeliTv or a screen are refused here and return null.
        if (rawTarget.isBlank() || rawTarget.contains("nelitv") || rawTarget.contains("neli tv") || rawTarget.contains("screen")) return null

        // "spotify music" matches "spotify" because the keyword is followed by a space, while
        // "spotifyx" matches nothing.
        val packageHint = launchableAppKeywords.firstOrNull { keyword ->
            rawTarget == keyword || rawTarget.startsWith("$keyword ")
        } ?: return null

        // Each word is capitalised for display, so "google maps" shows as "Google Maps", while the
        // action still receives the lowercase keyword.
        val label = packageHint.split(" ").joinToString(" ") { word ->
            word.replaceFirstChar { it.uppercase() }
        }
        return NeliAiCommandResponse(
            intent = "LAUNCH_INSTALLED_APP",
            confidence = 0.98f,
            replyText = "Opening $label now!",
            replySpeech = "Opening $label!",
            sourceLabel = "Neli App Launcher",
            action = NeliAiAction.LaunchInstalledApp(packageHint)
        )
    }

    // ============================================================
    // CALCULATOR / UNIT CONVERSION / LANGUAGE TRANSLATOR
    // ============================================================

    private val numberFormat = DecimalFormat("#,##0.##")

    /**
     * Tries a percentage-of pattern, then square root, then one binary operation. Inside each let
     * block, return@let skips to the next block when a number fails to parse, so one failed
     * pattern does not end the method.
     */
    private fun detectMathIntent(cleaned: String, lower: String): NeliAiCommandResponse? {
        // Percentage of a number
        val tipPattern = Regex("", RegexOption.IGNORE_CASE)
        tipPattern.find(cleaned)?.let { m ->
            val pct = m.groupValues[1].replace(",", "").toDoubleOrNull() ?: return@let
            // Commas are stripped before parsing so grouped figures such as 1,200 parse as 1200.
            val base = m.groupValues[2].replace(",", "").toDoubleOrNull() ?: return@let
            val value = base * (pct / 100.0)
            val shown = numberFormat.format(value)
            return NeliAiCommandResponse(
                intent = "MATH_PERCENTAGE",
                confidence = 0.99f,
                replyText = m.groupValues[1] + "" + m.groupValues[2] + "" + shown + ".",
                replySpeech = "$shown!",
                sourceLabel = "Neli Smart Calculator"
            )
        }

        // Square root of 64
        val sqrtPattern = Regex("square root of\\s+([\\d,]+(?:\\.\\d+)?)", RegexOption.IGNORE_CASE)
        // Takes digits with optional commas and a decimal part: "square root of 1,024" parses as
        // 1024 and replies with 32.
        sqrtPattern.find(cleaned)?.let { m ->
            val n = m.groupValues[1].replace(",", "").toDoubleOrNull() ?: return@let
            if (n < 0) return@let
            val root = sqrt(n)
            val shown = numberFormat.format(root)
            return NeliAiCommandResponse(
                intent = "MATH_SQRT",
                confidence = 0.99f,
                replyText = "The square root of " + m.groupValues[1] + "" + shown + ".",
                replySpeech = "The square root is $shown.",
                sourceLabel = "Neli Smart Calculator"
            )
        }

        // Basic arithmetic
        val basicPattern = Regex("")
        // Operator words become symbols on a copy with commas removed, so "12 times 3" becomes "12
        // * 3"; \b keeps "x" and "over" to whole words, so the x inside "six" is left alone.
        val normalized = cleaned
            .replace(",", "")
            .replace(Regex("\\b(?:plus|add)\\b", RegexOption.IGNORE_CASE), "+")
            .replace(Regex("\\b(?:minus|subtract)\\b", RegexOption.IGNORE_CASE), "-")
            .replace(Regex("\\b(?:times|multiplied by|x)\\b", RegexOption.IGNORE_CASE), "*")
            .replace(Regex("\\b(?:divided by|over)\\b", RegexOption.IGNORE_CASE), "/")
        // Commands mentioning a channel or "azam" skip the arithmetic even if the pattern matches.
        basicPattern.find(normalized)?.let { m ->
            if (lower.contains("channel") || lower.contains("azam")) return@let
            val left = m.groupValues[1].toDoubleOrNull() ?: return@let
            val op = m.groupValues[2]
            val right = m.groupValues[3].toDoubleOrNull() ?: return@let
            // A divisor within 1e-9 of zero skips the block instead of producing infinity, and an
            // operator symbol not listed skips it too.
            val result = when (op) {
                "+" -> left + right
                "-" -> left - right
                "*" -> left * right
                "/" -> if (abs(right) <= 1e-9) return@let else left / right
                else -> return@let
            }
            // numberFormat groups thousands and keeps at most two decimals, dropping trailing
            // zeros: 1234.567 shows as 1,234.57 and 36.0 as 36, with symbols from the default
            // locale.
            val shown = numberFormat.format(result)
            // The echoed expression is rebuilt from the parsed numbers, so left 7, op "/" and
            // right 2 give the reply "7 / 2 = 3.5.".
            val expr = "${numberFormat.format(left)} $op ${numberFormat.format(right)}"
            return NeliAiCommandResponse(
                intent = "MATH_CALCULATION",
                confidence = 0.99f,
                replyText = "$expr = $shown.",
                replySpeech = "That equals $shown.",
                sourceLabel = "Neli Smart Calculator"
            )
        }
        return null
    }

    /**
     * Maps spoken unit names onto the keys that the conversion table in
     * detectUnitOrCurrencyConversion is looked up by; any name not listed is lowercased and passed
     * through unchanged.
     */
    private fun canonicalUnit(raw: String): String = when (raw.lowercase()) {
        "km", "kilometer", "kilometers" -> ""
        "mi", "mile", "miles" -> ""
        "m", "meter", "meters" -> ""
        "ft", "feet" -> ""
        "cm", "centimeter", "centimeters" -> ""
        "in", "inch", "inches" -> ""
        "kg", "kilogram", "kilograms" -> ""
        "lb", "lbs", "pound", "pounds" -> ""
        "c", "celsius" -> ""
        "f", "fahrenheit" -> ""
        "l", "liter", "liters", "litre", "litres" -> ""
        "gal", "gallon", "gallons" -> ""
        "usd", "dollar", "dollars" -> ""
        "eur", "euro", "euros" -> ""
        "gbp" -> ""
        "kes", "shilling", "shillings" -> ""
        "tzs" -> ""
        else -> raw.lowercase()
    }

    private fun detectUnitOrCurrencyConversion(lower: String): NeliAiCommandResponse? {
        // A number, a source unit, a joining word and a target unit; the target must end at a word
        // boundary, and "convert" in front is optional.
        val convPattern = Regex(
            "(?:convert\\s+)?(\\d+(?:\\.\\d+)?)\\s*(km|kilometers?|miles?|mi|meters?|m|feet|ft|cm|centimeters?|inches?|in|kg|kilograms?|pounds?|lbs?|celsius|c|fahrenheit|f|liters?|litres?|gallons?|usd|dollars?|eur|euros?|gbp|pounds?|tzs|shillings?|kes)\\s+(?:to|in|into)\\s+(km|kilometers?|miles?|mi|meters?|m|feet|ft|cm|centimeters?|inches?|in|kg|kilograms?|pounds?|lbs?|celsius|c|fahrenheit|f|liters?|litres?|gallons?|usd|dollars?|eur|euros?|gbp|tzs|shillings?|kes)\\b",
            RegexOption.IGNORE_CASE
        )
        // Read from lower; when no number-unit-unit pattern is present the method returns null.
        val m = convPattern.find(lower) ?: return null
        val value = m.groupValues[1].toDoubleOrNull() ?: return null
        val from = canonicalUnit(m.groupValues[2])
        val to = canonicalUnit(m.groupValues[3])

        // The factor table is keyed by the string "from->to", and a pair it doesn't list gives
        // null, which ends the method with null. The c->f branch turns 100 into 212. Currency rows
        // use fixed multipliers, and each reverse row divides by the same figure, so converting
        // there and back returns the starting amount up to rounding.
        val converted: Double? = when ("$from->$to") {
            "km->mi" -> value * 0.621371
            "mi->km" -> value * 1.60934
            "m->ft" -> value * 3.28084
            "ft->m" -> value * 0.3048
            "cm->in" -> value * 0.393701
            "in->cm" -> value * 2.54
            "kg->lb" -> value * 2.20462
            "lb->kg" -> value * 0.453592
            "c->f" -> (value * 9.0 / 5.0) + 32.0
            "f->c" -> (value - 32.0) * 5.0 / 9.0
            "l->gal" -> value * 0.264172
            "gal->l" -> value * 3.78541
            "usd->eur" -> value * 0.92
            "eur->usd" -> value / 0.92
            "usd->gbp" -> value * 0.79
            "gbp->usd" -> value / 0.79
            "usd->tzs" -> value * 2650.0
            "tzs->usd" -> value / 2650.0
            "usd->kes" -> value * 129.0
            "kes->usd" -> value / 129.0
            else -> null
        }
        converted?.let {
            val shown = numberFormat.format(it)
            val origin = numberFormat.format(value)
            // Both unit keys are shown uppercased in the reply, and both numbers go through
            // numberFormat.
            return NeliAiCommandResponse(
                intent = "UNIT_CONVERSION",
                confidence = 0.99f,
                replyText = "$origin ${from.uppercase()} is about $shown ${to.uppercase()}.",
                replySpeech = "$origin ${from.uppercase()} is about $shown ${to.uppercase()}.",
                sourceLabel = "Neli Smart Converter"
            )
        }
        return null
    }

    /**
     * Phrase, then lowercase language name, to translation. mapOf keeps insertion order, which
     * decides which entry the contains-based fallback in detectTranslationIntent finds first.
     */
    private val translationTable: Map<String, Map<String, String>> = mapOf(
        "thank you" to mapOf("german" to "Danke", "french" to "Merci", "spanish" to "Gracias", "swahili" to "Asante", "kiswahili" to "Asante", "arabic" to "Shukran", "italian" to "Grazie", "portuguese" to "Obrigado", "chinese" to "", "japanese" to "Arigato", "korean" to "Gamsahamnida"),
        "thanks" to mapOf("german" to "Danke", "french" to "Merci", "spanish" to "Gracias", "swahili" to "Asante", "arabic" to "Shukran", "italian" to "Grazie", "portuguese" to "Obrigado", "chinese" to "", "japanese" to "Arigato", "korean" to "Gomawo"),
        "hello" to mapOf("german" to "Hallo", "french" to "Bonjour", "spanish" to "Hola", "swahili" to "Habari", "kiswahili" to "Habari", "arabic" to "Marhaba", "italian" to "Ciao", "portuguese" to "", "chinese" to "", "japanese" to "Konnichiwa", "korean" to "Annyeonghaseyo"),
        "good morning" to mapOf("german" to "Guten Morgen", "french" to "Bonjour", "spanish" to "Buenos dias", "swahili" to "Habari za asubuhi", "arabic" to "", "italian" to "Buongiorno", "portuguese" to "", "chinese" to "", "japanese" to "Ohayo gozaimasu", "korean" to "Joheun achim"),
        "good night" to mapOf("german" to "Gute Nacht", "french" to "Bonne nuit", "spanish" to "Buenas noches", "swahili" to "", "arabic" to "", "italian" to "Buonanotte", "portuguese" to "Boa noite", "chinese" to "", "japanese" to "", "korean" to ""),
        "i love you" to mapOf("german" to "Ich liebe dich", "french" to "Je t'aime", "spanish" to "Te quiero", "swahili" to "Nakupenda", "arabic" to "", "italian" to "", "portuguese" to "", "chinese" to "", "japanese" to "Aishiteru", "korean" to "Saranghae"),
        "please" to mapOf("german" to "Bitte", "french" to "S'il vous plait", "spanish" to "Por favor", "swahili" to "Tafadhali", "arabic" to "Min fadlik", "italian" to "Per favore", "portuguese" to "Por favor", "chinese" to "Qing", "japanese" to "Onegaishimasu", "korean" to "Jebal"),
        "sorry" to mapOf("german" to "", "french" to "Desole", "spanish" to "Lo siento", "swahili" to "Samahani", "arabic" to "Aasif", "italian" to "Mi dispiace", "portuguese" to "Desculpe", "chinese" to "", "japanese" to "Gomen nasai", "korean" to "Mianhae"),
        "goodbye" to mapOf("german" to "Auf Wiedersehen", "french" to "Au revoir", "spanish" to "Adios", "swahili" to "Kwaheri", "arabic" to "Ma'a as-salama", "italian" to "Arrivederci", "portuguese" to "Tchau", "chinese" to "", "japanese" to "Sayonara", "korean" to "Annyeong"),
        "how are you" to mapOf("german" to "Wie geht es dir", "french" to "Comment ca va", "spanish" to "Como estas", "swahili" to "Habari yako", "arabic" to "", "italian" to "Come stai", "portuguese" to "", "chinese" to "", "japanese" to "Ogenki desu ka", "korean" to "Jal jinae"),
        "yes" to mapOf("german" to "", "french" to "", "spanish" to "", "swahili" to "Ndio", "arabic" to "", "italian" to "", "portuguese" to "Sim", "chinese" to "", "japanese" to "", "korean" to ""),
        "" to mapOf("german" to "Nein", "french" to "", "spanish" to "", "swahili" to "Hapana", "arabic" to "", "italian" to "", "portuguese" to "", "chinese" to "", "japanese" to "", "korean" to ""),
        "water" to mapOf("german" to "Wasser", "french" to "", "spanish" to "Agua", "swahili" to "", "arabic" to "", "italian" to "Acqua", "portuguese" to "Agua", "chinese" to "Shui", "japanese" to "Mizu", "korean" to "Mul")
    )

    private fun detectTranslationIntent(cleaned: String, lower: String): NeliAiCommandResponse? {
        // The phrase is lazy and may be wrapped in quotes, and the language is one run of letters:
        // "how do you say thank you in french" gives "thank you" and "french".
        val translatePattern = Regex(
            "(?:how (?:do you |to )?say|translate)\\s+[\"']?(.+?)[\"']?\\s+(?:in|to|into)\\s+([a-zA-Z]+)",
            RegexOption.IGNORE_CASE
        )
        val match = translatePattern.find(cleaned) ?: return null
        val phrase = match.groupValues[1].trim().lowercase()
        val targetLang = match.groupValues[2].trim().lowercase()
        val display = targetLang.replaceFirstChar { it.uppercase() }

        // An exact phrase key is tried first; otherwise the first key, in table order, that the
        // phrase contains is used, so "thank you very much" resolves through "thank you". A null
        // from both steps sends the request to a web search.
        val direct: String? = translationTable[phrase]?.get(targetLang)
            ?: translationTable.entries.firstOrNull { phrase.contains(it.key) }?.value?.get(targetLang)

        return if (direct != null) {
            NeliAiCommandResponse(
                intent = "TRANSLATE_PHRASE",
                confidence = 0.99f,
                replyText = "\"" + phrase + "" + display + "" + direct + "\".",
                replySpeech = "" + display + ", you say " + direct + "!",
                sourceLabel = "Neli Translator"
            )
        } else {
            // The web fallback keeps the lower confidence of 0.92 and carries the phrase and
            // language in a WebSearch action.
            NeliAiCommandResponse(
                intent = "TRANSLATE_WEB",
                confidence = 0.92f,
                replyText = "Translating \"$phrase\" into $display for you!",
                replySpeech = "Looking up " + phrase + "" + display + ".",
                sourceLabel = "Neli Translator",
                action = NeliAiAction.WebSearch("translate " + phrase + "" + targetLang)
            )
        }
    }

    /**
     * Time, date, battery, on-screen context, coin and dice, checked in that order on the
     * lowercased text.
     */
    private fun detectTimeDateBatteryOrScreenContext(lower: String, snapshot: NeliAiContextSnapshot, context: Context?): NeliAiCommandResponse? {
        // Time queries
        if (containsAny(lower, listOf("what time is it", "whats the time", "what is the time", "tell me the time", "saa ngapi", ""))) {
            val fmt = SimpleDateFormat("", Locale.US).format(Date())
            return NeliAiCommandResponse(
                intent = "TELL_TIME",
                confidence = 0.99f,
                replyText = "" + fmt + ".",
                replySpeech = "" + fmt + "!",
                sourceLabel = "Neli Clock"
            )
        }

        // Date queries
        if (containsAny(lower, listOf("what day is it", "what is today s date", "whats todays date", "what date is it", "leo tarehe ngapi", ""))) {
            // US English names: full weekday, full month name, day without padding and a
            // four-digit year.
            val fmt = SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US).format(Date())
            return NeliAiCommandResponse(
                intent = "TELL_DATE",
                confidence = 0.99f,
                replyText = "Today is $fmt.",
                replySpeech = "Today is $fmt.",
                sourceLabel = "Neli Calendar"
            )
        }

        // Battery status
        if (containsAny(lower, listOf("battery level", "battery percentage", "how much battery", "chaji ngapi", "betri"))) {
            // Without a Context the status-bar hint is used directly; with one, a null summary
            // from NeliDeviceControlExecutor falls back to the same hint on the next line.
            val bat = if (context != null) NeliDeviceControlExecutor.getBatterySummary(context) else "Check the top status bar for your battery percentage."
            val summary = bat ?: "Check the top status bar for your battery percentage."
            return NeliAiCommandResponse(
                intent = "BATTERY_STATUS",
                confidence = 0.99f,
                replyText = summary,
                replySpeech = summary,
                sourceLabel = "Neli Device Status"
            )
        }

        // Screen reading / what is on my screen
        if (containsAny(lower, listOf("what is on my screen", "whats on my screen", "on my screen", "read aloud", "read this screen", "nini kipo kwenye kioo"))) {
            // An active player channel takes precedence over the outside-app flag; inside the app
            // with no channel, the counts come from the snapshot's lists.
            val activeChan = snapshot.activePlayerChannel
            val screenDescription = if (activeChan != null) {
                // The program part is added only when the channel reports a non-blank current
                // program.
                val prog = if (activeChan.currentProgram.isNotBlank()) " showing ${activeChan.currentProgram}" else ""
                "You are watching ${activeChan.name}$prog on NeliTv."
            } else if (snapshot.isOutsideApp) {
                "You are outside NeliTv. I can control your phone settings, set alarms, message contacts, or launch any app!"
            } else {
                "You are in NeliTv with ${snapshot.liveChannels.size} live channels, ${snapshot.mediaCatalog.size} movies and series, and ${snapshot.downloadedMediaIds.size} downloads ready."
            }
            return NeliAiCommandResponse(
                intent = "ON_SCREEN_CONTEXT",
                confidence = 0.98f,
                replyText = screenDescription,
                replySpeech = screenDescription,
                sourceLabel = "Neli Screen Awareness"
            )
        }

        // FLIP A COIN / ROLL A DICE
        if (containsAny(lower, listOf("flip a coin", "toss a coin"))) {
            // The side comes from the parity of the millisecond clock, so two flips within the
            // same millisecond give the same side.
            val isHeads = (System.currentTimeMillis() % 2).toInt() == 0
            val side = if (isHeads) "Heads" else "Tails"
            return NeliAiCommandResponse(
                intent = "FLIP_COIN",
                confidence = 0.99f,
                replyText = "" + side + "!",
                replySpeech = "It landed on $side!",
                sourceLabel = "Neli Quick Utility"
            )
        }

        if (containsAny(lower, listOf("", "roll a dice", "roll dice"))) {
            // currentTimeMillis is non-negative, so % 6 gives 0..5 and adding 1 gives 1..6; a
            // clock value of 1003 rolls 2.
            val rolled = (System.currentTimeMillis() % 6).toInt() + 1
            return NeliAiCommandResponse(
                intent = "ROLL_DICE",
                confidence = 0.99f,
                replyText = "You rolled a $rolled!",
                replySpeech = "You rolled a $rolled!",
                sourceLabel = "Neli Quick Utility"
            )
        }

        return null
    }

    /**
     * Song identification is checked before the play pattern; both return a response, otherwise
     * null.
     */
    private fun detectMusicIntent(cleaned: String, lower: String): NeliAiCommandResponse? {
        if (containsAny(lower, listOf("what song is playing", "what song is this", "identify this song", "who sings this", "wimbo gani huu"))) {
            return NeliAiCommandResponse(
                intent = "SONG_IDENTIFY",
                confidence = 0.96f,
                replyText = "Opening music search so you can identify the song playing around you!",
                replySpeech = "Opening song search now!",
                sourceLabel = "Neli Music",
                action = NeliAiAction.WebSearch("what song is playing")
            )
        }

        // Anchored at both ends of the trimmed text and needs a word such as song, music, track,
        // playlist or album after "play", so a bare "play X" does not match: "play playlist
        // workout" targets "workout".
        val musicPattern = Regex("^(?:play (?:the )?(?:song|music|track|playlist|album)|cheza (?:wimbo|muziki)(?: wa)?)\\s+(.+)$", RegexOption.IGNORE_CASE)
        val match = musicPattern.find(cleaned.trim())
        if (match != null) {
            val target = match.groupValues[1].trim()
            // A target shorter than two characters falls through to null.
            if (target.length >= 2) {
                return NeliAiCommandResponse(
                    intent = "PLAY_MUSIC",
                    confidence = 0.98f,
                    replyText = "Playing \"$target\" in your music app now!",
                    replySpeech = "Playing $target!",
                    sourceLabel = "Neli Music",
                    action = NeliAiAction.PlayMusicOrMedia(target)
                )
            }
        }
        return null
    }

    private fun isWeatherIntent(lower: String): Boolean {
        // A keyword test by containment, so "temperature" also fires for "what temperature is it
        // outside".
        return containsAny(lower, listOf("weather", "forecast", "temperature", "will it rain", "is it raining", "hali ya hewa", "", "joto"))
    }

    private fun extractWeatherCity(cleaned: String, lower: String): String {
        // The city is letters and spaces only, 2–32 characters, after in/at/for/ya: "weather in
        // Dar es Salaam" gives "Dar es Salaam". Trailing words such as "tomorrow" are captured
        // too, and a digit or punctuation mark ends the name.
        val citySpecific = Regex("(?:weather|forecast|temperature|hali ya hewa)\\s+(?:in|at|for|ya)\\s+([a-zA-Z\\s]{2,32})", RegexOption.IGNORE_CASE)
        citySpecific.find(cleaned)?.let {
            return it.groupValues[1].trim().trimEnd(*charArrayOf())
        }
        return ""
    }

    /**
     * Runs fetchLiveWeatherBlock on the IO dispatcher so its blocking work stays off the caller's
     * thread; the caller suspends until it returns.
     */
    private suspend fun fetchLiveWeather(city: String): NeliAiCommandResponse = withContext(Dispatchers.IO) {
        fetchLiveWeatherBlock(city)
    }

    /**
     * Starts from the current date and time and overwrites only hour of day and minute, so the
     * formatted value carries today's date; formatting uses the US locale.
     */
    private fun format12Hour(hour24: Int, minute: Int): String {
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, hour24)
        cal.set(Calendar.MINUTE, minute)
        return SimpleDateFormat("", Locale.US).format(cal.time)
    }

    /**
     * Lowercases, replaces matches of two patterns with a space, then trims; evaluateSync uses it
     * to build the lowercase form of each compound half.
     */
    private fun normalize(input: String): String =
        input.lowercase()
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()

    /**
     * A plain, case-sensitive substring test rather than a whole-word match: "timer" also matches
     * "timers". Callers therefore pass lowercased text, and the keyword lists are written in
     * lowercase.
     */
    private fun containsAny(text: String, keywords: List<String>): Boolean =
        keywords.any { text.contains(it) }
}
