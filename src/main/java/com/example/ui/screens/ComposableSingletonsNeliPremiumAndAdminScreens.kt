/*
 * Holds a fixed set of composable lambdas that each draw one static piece of UI: a single Icon, a
 * single Text, or an Icon, Spacer and Text placed in a row. They cover back and close icons,
 * phone-number and login field text, notification and channel entry, payment and casting controls.
 * Each lambda is a property initializer of a Kotlin object, so it is built once when the object is
 * first used, and every read returns that same instance. None of them takes parameters or reads
 * state. The plain () -> Unit fields fit any composable slot, while the RowScope fields can only
 * be invoked from a Row-scoped slot, such as Material3 Button content.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SettingsRemote
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NeliGenreCyan
import com.example.ui.theme.NeliLiveRed
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsNeliPremiumAndAdminScreens {
    @JvmField
    var lambda1663520059: @Composable () -> Unit =
        @Composable {
            // This back arrow carries a content description, so screen readers announce it, unlike
            // the decorative icons that pass null.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Rudi Nyuma (Back)", tint = Color.White)
        }

    @JvmField
    var lambda1215466820: @Composable () -> Unit =
        @Composable {
            // A null description marks the icon as decorative, so accessibility services skip it.
            // The same PhoneAndroid icon appears again further down with a literal color instead
            // of NeliMagenta.
            Icon(Icons.Default.PhoneAndroid, null, tint = NeliMagenta)
        }

    @JvmField
    var lambda1331174595: @Composable () -> Unit =
        @Composable {
            // The digit string is shown exactly as written; nothing here formats or validates it.
            Text("0712345678")
        }

    @JvmField
    var lambda1446882370: @Composable () -> Unit =
        @Composable {
            Text("Namba ya Simu (Mfano: 0712345678)")
        }

    /**
     * The RowScope receiver means the enclosing Row lays these children out from start to end. The
     * visual order is therefore Icon, then Spacer, then Text.
     */
    @JvmField
    var lambda75624613: @Composable RowScope.() -> Unit =
        @Composable {
            // The icon and the label share the 0xFF00E5FF literal, so both must change together to
            // stay matched. lambdaMinus844239919 repeats the same literal separately.
            Icon(
                Icons.Default.CheckCircle,
                "Nishalipa",
                modifier = Modifier.size(18.dp),
                tint = Color(0xFF00E5FF),
            )
            // With no weights, the row's width is 18 dp for the icon plus 8 dp of gap plus the
            // text's measured width.
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                "Nishalipa Tayari (Thibitisha Muamala)",
                color = Color(0xFF00E5FF),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    @JvmField
    var lambdaMinus1453194314: @Composable RowScope.() -> Unit =
        @Composable {
            // The icon takes the NeliGenreCyan theme tint while the label is forced to white, so
            // the two parts deliberately differ in color.
            Icon(Icons.Default.AddCircle, null, modifier = Modifier.size(16.dp), tint = NeliGenreCyan)
            Spacer(modifier = Modifier.width(6.dp))
            Text("Ongeza Kifurushi Kingine Mbele (+Siku)", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

    @JvmField
    var lambdaMinus189361342: @Composable RowScope.() -> Unit =
        @Composable {
            // No color is set, so the Text falls back to LocalContentColor, which inside a
            // Material3 Button is that button's content color.
            Text("Watch Free Live TV Now", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

    @JvmField
    var lambda1529887674: @Composable () -> Unit =
        @Composable {
            // Tinted with NeliTextSecondary, which is a different color from the white close icons
            // further down.
            Icon(Icons.Default.Close, "Close", tint = NeliTextSecondary)
        }

    @JvmField
    var lambda764590611: @Composable () -> Unit =
        @Composable {
            Text("Namba ya simu uliyolipia")
        }

    @JvmField
    var lambdaMinus39824654: @Composable () -> Unit =
        @Composable {
            Text("07XXXXXXXX au 06XXXXXXXX")
        }

    @JvmField
    var lambdaMinus844239919: @Composable () -> Unit =
        @Composable {
            // This is the same PhoneAndroid icon as lambda1215466820, but tinted with the literal
            // 0xFF00E5FF rather than a theme constant.
            Icon(Icons.Default.PhoneAndroid, null, tint = Color(0xFF00E5FF))
        }

    @JvmField
    var lambda628555590: @Composable RowScope.() -> Unit =
        @Composable {
            // Only the color is set; the size and weight come from the surrounding text style.
            Text("Funga", color = NeliTextSecondary)
        }

    @JvmField
    var lambdaMinus910075201: @Composable RowScope.() -> Unit =
        @Composable {
            // Login and Sign Up below share an identical style: white, 12 sp, bold.
            Text("Login", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

    @JvmField
    var lambdaMinus1259308504: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Sign Up", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

    @JvmField
    var lambda2063945150: @Composable () -> Unit =
        @Composable {
            Text("Jina Kamili (Real Name)")
        }

    @JvmField
    var lambda208390073: @Composable () -> Unit =
        @Composable {
            Text("Barua Pepe (Email Address)")
        }

    @JvmField
    var lambda714938722: @Composable () -> Unit =
        @Composable {
            Text("Nywila (Password)")
        }

    @JvmField
    var lambdaMinus1627945562: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Fungua Account Tab", color = NeliGenreCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

    @JvmField
    var lambdaMinus577115815: @Composable () -> Unit =
        @Composable {
            // This second back arrow uses the NeliTextPrimary tint and its own description,
            // independent of the white one at the top.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back to Account", tint = NeliTextPrimary)
        }

    @JvmField
    var lambdaMinus1412495925: @Composable RowScope.() -> Unit =
        @Composable {
            // No style arguments are given, so the color, size and weight all come from the
            // enclosing slot.
            Text("Rudi Nyuma")
        }

    @JvmField
    var lambda1277844799: @Composable RowScope.() -> Unit =
        @Composable {
            Icon(Icons.Default.Verified, null, modifier = Modifier.size(18.dp), tint = Color.White)
            Spacer(modifier = Modifier.width(8.dp))
            // FontWeight.Black is weight 900, heavier than the Bold (700) used by most labels
            // here.
            Text("Fungua Admin Panel Kuu (Real-Time Data & Locations)", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black)
        }

    @JvmField
    var lambdaMinus1021186028: @Composable () -> Unit =
        @Composable {
            // The content description lets screen readers announce this red delete icon.
            Icon(Icons.Default.Delete, "Futa Current Notification", tint = NeliLiveRed)
        }

    @JvmField
    var lambda557649042: @Composable () -> Unit =
        @Composable {
            Text("Andika Notification / Tangazo")
        }

    @JvmField
    var lambdaMinus843242447: @Composable () -> Unit =
        @Composable {
            Text("Mfano: Mechi ya Yanga vs Simba ipo LIVE Azam Sports 1 HD sasa hivi!")
        }

    @JvmField
    var lambdaMinus1352669307: @Composable RowScope.() -> Unit =
        @Composable {
            // The icon has no tint, so it uses LocalContentColor while the text beside it is
            // forced to white. If the button's content color isn't white, the two will differ.
            Icon(Icons.AutoMirrored.Filled.Send, null, modifier = Modifier.size(16.dp))
            Spacer(modifier = Modifier.width(6.dp))
            Text("Add Notification", color = Color.White, fontWeight = FontWeight.Bold)
        }

    @JvmField
    var lambdaMinus1152796665: @Composable RowScope.() -> Unit =
        @Composable {
            Icon(Icons.Default.Delete, null, modifier = Modifier.size(16.dp), tint = NeliLiveRed)
            // This gap is 4 dp, narrower than the 6 dp or 8 dp gaps used in the other icon rows.
            Spacer(modifier = Modifier.width(4.dp))
            Text("Futa Notification", color = NeliLiveRed, fontWeight = FontWeight.Bold)
        }

    @JvmField
    var lambda2067670867: @Composable () -> Unit =
        @Composable {
            Text("Jina la Channel (Mfano: Azam Sports 4 HD)")
        }

    @JvmField
    var lambdaMinus163373302: @Composable () -> Unit =
        @Composable {
            // The listed extensions are shown only as text; nothing here checks a URL against
            // them.
            Text("Stream URL (.m3u8 / .mpd / .mp4)")
        }

    @JvmField
    var lambdaMinus2095330583: @Composable () -> Unit =
        @Composable {
            Text("https://example.com/live/stream.m3u8")
        }

    @JvmField
    var lambda364867147: @Composable () -> Unit =
        @Composable {
            Text("Logo URL (Hiari)")
        }

    @JvmField
    var lambda893107596: @Composable () -> Unit =
        @Composable {
            Text("Maelezo ya Kipindi / Channel (Hiari)")
        }

    @JvmField
    var lambdaMinus1489787863: @Composable RowScope.() -> Unit =
        @Composable {
            // Both the icon and the text are black, which keeps them readable on a light slot
            // background.
            Icon(Icons.Default.AddCircle, null, tint = Color.Black)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Add Channel kwenye App", color = Color.Black, fontWeight = FontWeight.Black)
        }

    @JvmField
    var lambdaMinus38660292: @Composable () -> Unit =
        @Composable {
            // A Refresh icon with a description, so screen readers announce it.
            Icon(Icons.Default.Refresh, "Angalia Salio", tint = NeliGenreCyan)
        }

    @JvmField
    var lambdaMinus828403887: @Composable () -> Unit =
        @Composable {
            Icon(Icons.Default.Close, "Close", modifier = Modifier.size(18.dp), tint = Color.White)
        }

    @JvmField
    var lambda1696424209: @Composable RowScope.() -> Unit =
        @Composable {
            // FontWeight.ExtraBold is weight 800, between Bold and Black.
            Text("Pay to Watch", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        }

    @JvmField
    var lambdaMinus1037570612: @Composable RowScope.() -> Unit =
        @Composable {
            Icon(Icons.Default.Refresh, null, modifier = Modifier.size(14.dp), tint = NeliGenreCyan)
            Spacer(modifier = Modifier.width(6.dp))
            Text("Tafuta Tena (Search)", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

    @JvmField
    var lambdaMinus611858992: @Composable () -> Unit =
        @Composable {
            // The fixed address text is drawn at 12 sp.
            Text("192.168.1.50", fontSize = 12.sp)
        }

    @JvmField
    var lambdaMinus1721938105: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Connect", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

    @JvmField
    var lambdaMinus1435747500: @Composable RowScope.() -> Unit =
        @Composable {
            // The icon uses its own literal color, 0xFF38BDF8, while the label stays white.
            Icon(Icons.Default.SettingsRemote, null, modifier = Modifier.size(16.dp), tint = Color(0xFF38BDF8))
            Spacer(modifier = Modifier.width(8.dp))
            Text("Wireless TV Display Settings", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

    @JvmField
    var lambdaMinus1177322266: @Composable () -> Unit =
        @Composable {
            // This lambda only draws the icon and performs no seeking. The 10s in its description
            // has to be kept in step with whatever seek amount the click handler applies.
            Icon(Icons.Default.FastRewind, "Rewind 10s", modifier = Modifier.size(24.dp), tint = Color.White)
        }

    @JvmField
    var lambdaMinus154754274: @Composable () -> Unit =
        @Composable {
            // Mirrors the rewind icon: same 24 dp size and white tint, with a 10s description that
            // has the same dependency.
            Icon(Icons.Default.FastForward, "Forward 10s", modifier = Modifier.size(24.dp), tint = Color.White)
        }

    @JvmField
    var lambda1186840886: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Stop Casting", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

    @JvmField
    var lambdaMinus1891944979: @Composable RowScope.() -> Unit =
        @Composable {
            // Styled identically to Stop Casting above: white, 13 sp, bold.
            Text("Keep Watching", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

    @JvmField
    var lambdaMinus809896339: @Composable () -> Unit =
        @Composable {
            // At 20 dp, this close icon is slightly larger than the 18 dp one used earlier.
            Icon(Icons.Default.Close, "Funga", modifier = Modifier.size(20.dp), tint = Color.White)
        }

    @JvmField
    var lambdaMinus2118898148: @Composable RowScope.() -> Unit =
        @Composable {
            Icon(Icons.Default.WorkspacePremium, null, modifier = Modifier.size(19.dp), tint = Color.White)
            Spacer(modifier = Modifier.width(8.dp))
            // 14.5.sp is a fractional size, the largest label in the object, paired with the
            // odd-sized 19 dp icon before it.
            Text("Lipia Sasa • Fungua VIP", color = Color.White, fontSize = 14.5.sp, fontWeight = FontWeight.Black)
        }
}
