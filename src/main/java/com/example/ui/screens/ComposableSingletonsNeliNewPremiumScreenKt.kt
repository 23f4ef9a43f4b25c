/*
 * Provides ready-made composable content for a premium payment screen: a back-arrow icon,
 * phone-number field labels and placeholders, a phone icon tinted with neliGenreCyan, and button
 * contents for removing a number and paying. Each lambda is stateless and is created once when the
 * object initializes. Callers therefore pass the same instance on every recomposition instead of
 * allocating a new one. None of the lambdas depends on another, so no call order is needed.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.neliGenreCyan

internal object ComposableSingletonsNeliNewPremiumScreenKt {
    /**
     * Content for a back button: a white arrow described as "Rudi Home" for accessibility; being
     * auto-mirrored, it flips in right-to-left layouts.
     */
    internal val lambda397350727: @Composable (() -> Unit) =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Rudi Home",
                tint = Color.White,
            )
        }

    /**
     * These vals have no initializer and are each assigned exactly once in the init block below;
     * Kotlin rejects a second assignment or a read before it.
     */
    internal val lambda849706135: @Composable (() -> Unit)

    internal val lambda1456942880: @Composable (() -> Unit)

    internal val lambdaMinus16815690: @Composable () -> Unit

    internal val lambda414701567: @Composable () -> Unit

    internal val lambdaMinus883337515: @Composable () -> Unit

    internal val lambdaMinus627539746: @Composable () -> Unit

    internal val lambda1111486583: @Composable (RowScope.() -> Unit)

    internal val lambdaMinus462076845: @Composable RowScope.() -> Unit

    internal val lambdaMinus147384210: @Composable RowScope.() -> Unit

    /**
     * Runs once, on the object's first access, so every lambda is set before any caller can read
     * it.
     */
    init {
        lambda849706135 = {
            Text(
                text = "Namba ya Simu (mf. 0712345678)",
                fontSize = 12.sp,
            )
        }
        lambda1456942880 = {
            Text(
                text = "Namba ya Simu Uliyolipia",
                fontSize = 12.sp,
            )
        }
        // Same placeholder text as lambda414701567 but a separate instance, so editing one leaves
        // the other unchanged.
        lambdaMinus16815690 = {
            Text(text = "07XXXXXXXX / 06XXXXXXXX")
        }
        lambda414701567 = {
            Text(text = "07XXXXXXXX / 06XXXXXXXX")
        }
        // A null contentDescription makes accessibility services treat the icon as decorative, so
        // they skip it; lambdaMinus627539746 holds an identical copy.
        lambdaMinus883337515 = {
            Icon(
                imageVector = Icons.Filled.PhoneAndroid,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = neliGenreCyan,
            )
        }
        lambdaMinus627539746 = {
            Icon(
                imageVector = Icons.Filled.PhoneAndroid,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = neliGenreCyan,
            )
        }
        // Row content: the enclosing row places the icon, a 4 dp gap, then the label, in that
        // order.
        lambda1111486583 = {
            Icon(
                imageVector = Icons.Filled.DeleteOutline,
                contentDescription = "Remove Number",
                modifier = Modifier.size(16.dp),
                tint = Color(0xFFFB7185),
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "Remove",
                color = Color(0xFFFDA4AF),
                fontSize = 11.5.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
        // maxLines = 1 with Ellipsis keeps the label on one line and cuts overflow with an
        // ellipsis, so the row's height does not grow.
        lambdaMinus462076845 = {
            Text(
                text = "Lipia Kifurushi",
                color = Color(0xFFFFD54F),
                fontSize = 12.5.sp,
                fontWeight = FontWeight.ExtraBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // A variant of lambda1111486583 with a 5 dp gap, 12 sp text and the full label "Remove
        // Number", which is clipped to one line with an ellipsis when space runs short.
        lambdaMinus147384210 = {
            Icon(
                imageVector = Icons.Filled.DeleteOutline,
                contentDescription = "Remove Number",
                modifier = Modifier.size(16.dp),
                tint = Color(0xFFFB7185),
            )
            Spacer(modifier = Modifier.width(5.dp))
            Text(
                text =
                    "Remove " +
                        "Number",
                color = Color(0xFFFDA4AF),
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
