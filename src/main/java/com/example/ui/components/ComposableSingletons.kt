/*
 * Holds fixed Compose content as lambda values on two internal objects, so each button body, field
 * label, hint and close icon is built once and reused wherever a dialog passes it into a content
 * slot. The RowScope lambdas lay out an icon, a Spacer gap and a Text in a row, so they must go
 * into Row-based slots such as button content. The plain lambdas fit label, placeholder or icon
 * slots. None reads parameters or state, so every caller gets the same instance and the same
 * output.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NeliGenreCyan

// Shared composable lambdas used by MandatoryGoogleSignInDialog.
// Named without the Kt suffix the Compose compiler gives its own singletons of the dialog's file.
internal object `ComposableSingletons$MandatoryGoogleSignInDialog`
{
    // Content of the phone sign-in button.
    internal val `lambda$2032966130`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Phone,
            contentDescription = "Phone Number",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF34D399)
        )
        Spacer(Modifier.width(10.dp))
        Text(
            "Continue with Phone Number",
            color = Color.White,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.ExtraBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    // Content of the email sign-in button.
    internal val `lambda$-18049175`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Email,
            contentDescription = "Email",
            modifier = Modifier.size(20.dp),
            tint = NeliGenreCyan
        )
        Spacer(Modifier.width(10.dp))
        Text(
            "Continue with Email",
            color = Color.White,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.ExtraBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    // A smaller variant of the sign-in button content, with a 14.dp icon, a 6.dp gap and a 12.sp
    // label. Icon and text are both white, so the background behind them must contrast with white
    // for the label to stay visible.
    internal val `lambda$935641027`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.ContentCopy,
            contentDescription = "Copy Link",
            modifier = Modifier.size(14.dp),
            tint = Color.White
        )
        Spacer(Modifier.width(6.dp))
        Text("Copy Link", color = Color.White, fontSize = 12.sp)
    }

    // Uses the same 14/6/12 sizing as the copy-link content, but the icon and the text share the
    // NeliGenreCyan color so the pair reads as one link.
    internal val `lambda$534926778`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.OpenInBrowser,
            contentDescription = "GitHub",
            modifier = Modifier.size(14.dp),
            tint = NeliGenreCyan
        )
        Spacer(Modifier.width(6.dp))
        Text("GitHub Release", color = NeliGenreCyan, fontSize = 12.sp)
    }

    // Field label text, sized at 12.sp to match the hint text that goes with it.
    internal val `lambda$1907755851`: @Composable () -> Unit = {
        Text("Username", fontSize = 12.sp)
    }

    // Hint text paired with the Username label.
    internal val `lambda$930999436`: @Composable () -> Unit = {
        Text("Choose a username", fontSize = 12.sp)
    }

    // Label for the password field, using the same 12.sp size as the username label.
    internal val `lambda$1471888879`: @Composable () -> Unit = {
        Text("Password", fontSize = 12.sp)
    }

    // Only states the six-character minimum. Nothing here checks the length of the password.
    internal val `lambda$737472560`: @Composable () -> Unit = {
        Text("At least 6 characters", fontSize = 12.sp)
    }

    // The icon has a null contentDescription because the text beside it already names the action,
    // so accessibility services announce it only once.
    internal val `lambda$-507839045`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Color.White)
        Spacer(Modifier.width(8.dp))
        Text(
            "Start Watching",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black
        )
    }

    // With no text next to it, the "Dismiss" description is the only label accessibility services
    // get for this 16.dp icon.
    internal val `lambda$-910649160`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Dismiss",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFFCBD5E1)
        )
    }
}

// Shared composable lambdas used by NeliPaymentVerificationPopup.
// Named without the Kt suffix the Compose compiler gives its own singletons of the popup's file.
internal object `ComposableSingletons$NeliPaymentVerificationPopup`
{
    // Unlike the dismiss icon above, this close icon sets no size modifier, so it keeps the Icon
    // default size. It is tinted white, and its description string is used as given.
    internal val `lambda$723967992`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Ghairi na Funga", tint = Color.White)
    }
}
