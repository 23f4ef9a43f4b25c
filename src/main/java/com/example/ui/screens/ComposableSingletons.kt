/*
 * Holds fixed composable content for the account info pages, each stored in a val of one object,
 * so the lambda is built once and the same instance is handed out on every use instead of a new
 * one per recomposition. The receiver type tells where each piece fits: RowScope lambdas fill a
 * row slot with a short contact label, the receiverless lambda draws a back arrow for any plain
 * slot, and LazyItemScope lambdas each emit one InfoCardBlock as a lazy list item. No state is
 * shared or changed, and the lambdas read only theme colors and literals, so they can be called in
 * any order.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.NeliGenreCyan
import com.example.ui.theme.NeliTextPrimary

// Shared composable content used by the account info pages (buttons, back icon and info cards).
internal object `ComposableSingletons$NeliAccountInfoPagesKt` {
    /**
     * Needs a RowScope receiver, so it can only be passed where a row-style content slot is
     * expected; maxLines = 1 keeps the label on one line so it cannot grow the row's height.
     */
    internal val `lambda$334437906`: @Composable RowScope.() -> Unit = {
        Text("support@streaming.example", color = NeliGenreCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
    /**
     * Children of a row are laid out side by side in call order, so the icon comes first, then the
     * 4.dp Spacer sets the gap, then the text; the tint is fixed to white whatever the theme.
     */
    internal val `lambda$487164816`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Call,
            contentDescription = "Call NeliTV Support",
            modifier = Modifier.size(15.dp),
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("+254000000000", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
    /**
     * Having no receiver lets this fit any plain composable slot; contentDescription gives
     * accessibility services a spoken label for an icon that has no text.
     */
    internal val `lambda$_1049387811`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = NeliTextPrimary
        )
    }
    /**
     * The three strings are passed by position, not by name, so their order must match
     * InfoCardBlock's parameters: a small label, then a heading, then the body text.
     */
    internal val `lambda$1315365544`: @Composable LazyItemScope.() -> Unit = {
        InfoCardBlock(
            "NELITV • KESTREL MEDIA LTD",
            "Kuhusu NeliTV (About NeliTV)",
            "NeliTV ni jukwaa rasmi la burudani na matangazo ya moja kwa moja ya TV lililojengwa na Kestrel Media Ltd. Kwa sasa huduma za NeliTV zinapatikana na kufanya kazi nchini Tanzania na Kenya pekee.\n\nNeliTV is built by Kestrel Media Ltd and currently operates in Tanzania and Kenya only. Designed for fast, smooth streaming even on Low Bando (mobile data), NeliTV brings together Live Sports, East African Television, Swahili Narrated Movies, International Series, and Offline Downloads in one modern app."
        )
    }
    /**
     * The bullets are plain characters and newlines inside one body string, so the list layout
     * comes from the text itself and not from separate composables.
     */
    internal val `lambda$_636415201`: @Composable LazyItemScope.() -> Unit = {
        InfoCardBlock(
            "KEY FEATURES",
            "Huduma Unazopata Kwenye NeliTV",
            "• Live TV & Sports: Tazama Azam Sports 1-4 HD, Azam One, Azam Two, Sinema Zetu, ZBC2, Wasafi TV, Crown TV, beIN Sports, ESPN 7, MUTV, FIFA+ Women, NBC Sports NOW, KIX & WWE.\n• Swahili Cinema & Series: Filamu mpya za 2025/2026 zilizotafsiriwa Kiswahili pamoja na tamthilia za kimataifa.\n• Offline Downloads: Pakua filamu na vipindi utazame bila intaneti muda wowote.\n• Auto-Renewing CDN & Cloud Sync: Mfumo wa kisasa unaoji-renew CDN keys moja kwa moja ili ufurahie matangazo bila kukwama."
        )
    }
    /**
     * The same contact details appear as separate literals in several lambdas here, so changing
     * them means editing each literal, since no shared constant holds them.
     */
    internal val `lambda$1853048800`: @Composable LazyItemScope.() -> Unit = {
        InfoCardBlock(
            "OFFICIAL CONTACT • KESTREL MEDIA LTD",
            "Mawasiliano Rasmi",
            "Kampuni: Kestrel Media Ltd\nEneo la Huduma: Tanzania and Kenya (Tanzania na Kenya kwa sasa pekee)\nBarua Pepe (Email): support@streaming.example\nSimu / WhatsApp: +254000000000"
        )
    }
    internal val `lambda$586132049`: @Composable LazyItemScope.() -> Unit = {
        InfoCardBlock(
            "KESTREL MEDIA LTD",
            "Wasiliana na NeliTV Support",
            "NeliTV imejengwa na kuendeshwa na Kestrel Media Ltd kwa watumiaji wa Tanzania na Kenya pekee kwa sasa.\n\nKwa msaada wa kiufundi, matangazo, ushirikiano au maoni yoyote, wasiliana nasi kupitia:\n• Email: support@streaming.example\n• Simu: +254000000000\n• Eneo la Huduma: Tanzania na Kenya pekee"
        )
    }
    /**
     * Uses 12.sp with no maxLines, unlike the 11.sp single-line label above, so this text may wrap
     * onto more lines when space is tight.
     */
    internal val `lambda$200200030`: @Composable RowScope.() -> Unit = {
        Text("Email: support@streaming.example", color = NeliGenreCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * The white color is fixed, as in the call label above, and it does not follow the theme's
     * text color.
     */
    internal val `lambda$490023260`: @Composable RowScope.() -> Unit = {
        Text("Piga: +254000000000", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * The number in each FAQ label is only text; the order the cards appear in is set wherever
     * these items are placed in the list, not by this object.
     */
    internal val `lambda$415292592`: @Composable LazyItemScope.() -> Unit = {
        InfoCardBlock(
            "FAQ #1 • SERVICE AVAILABILITY",
            "NeliTV inafanya kazi nchi zipi?",
            "NeliTV imejengwa na Kestrel Media Ltd na kwa sasa inafanya kazi rasmi nchini Tanzania na Kenya pekee. Kwa maswali zaidi tuandikie kupitia support@streaming.example au piga +254000000000."
        )
    }
    /**
     * Both heading and body are plain strings, so the menu path named in the text is not linked to
     * that screen and must be updated by hand if the menu changes.
     */
    internal val `lambda$1654704999`: @Composable LazyItemScope.() -> Unit = {
        InfoCardBlock(
            "FAQ #2 • LOW BANDO SAVER",
            "How does Low Bando Saver save mobile data?",
            "In My Space -> Auto Quality & Mobile Data Control, select 'Low Bando'. The player automatically optimizes video bitrate so you can watch full football matches and movies smoothly using minimal MBs."
        )
    }
    internal val `lambda$1732826088`: @Composable LazyItemScope.() -> Unit = {
        InfoCardBlock(
            "FAQ #3 • OFFLINE DOWNLOADS",
            "Where are my downloaded movies saved?",
            "All downloaded movies and series episodes play inside NeliTV's Downloads tab and are securely stored in NeliTV's private in-app offline storage for direct offline access anytime."
        )
    }
    internal val `lambda$1810947177`: @Composable LazyItemScope.() -> Unit = {
        InfoCardBlock(
            "FAQ #4 • PICTURE-IN-PICTURE (PiP)",
            "How does Picture-in-Picture work?",
            "PiP works strictly OUTSIDE the app for standard Live TV and Movies. When you press the Home button, the video shrinks into a floating window on your phone screen. Pressing Back inside the app cleanly exits the player without triggering PiP."
        )
    }
    /**
     * Follows the same label, heading and body pattern as the FAQ cards, so it reads the same way
     * when placed as a lazy list item.
     */
    internal val `lambda$244453135`: @Composable LazyItemScope.() -> Unit = {
        InfoCardBlock(
            "PRIVACY POLICY",
            "Your Privacy & Data Security",
            "NeliTV (Kestrel Media Ltd) respects your privacy. Your account profile, watchlist, and offline downloads are stored securely on your device and synced with your personal NeliTV account. We never sell or share your personal phone number or email with third-party data brokers."
        )
    }
    /**
     * The contact details in this body are separate literals too, so they must change along with
     * the other contact strings in this object.
     */
    internal val `lambda$1483865542`: @Composable LazyItemScope.() -> Unit = {
        InfoCardBlock(
            "TERMS OF SERVICE",
            "NeliTV Usage & Streaming Terms",
            "By using NeliTV, built by Kestrel Media Ltd for users in Tanzania and Kenya, you agree to use the platform for personal, non-commercial entertainment. For inquiries or support contact support@streaming.example or +254000000000."
        )
    }
}
