/*
 * A short greeting at the top of the screen for a user who comes back signed in; it hides itself
 * after a few seconds or on its dismiss button.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun NeliReturningUserContinueBanner(visible: Boolean, userName: String, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    LaunchedEffect(visible) {
        if (visible) {
            delay(5000L)
            onDismiss()
        }
    }
    AnimatedVisibility(visible = visible, modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 40.dp)
                .background(Color(0xEE140928), RoundedCornerShape(16.dp))
                .padding(start = 16.dp)
                .testTag("returning_user_banner"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                if (userName.isBlank()) "Welcome back! Continue watching." else "Welcome back, $userName! Continue watching.",
                color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onDismiss, content = `ComposableSingletons$MandatoryGoogleSignInDialog`.`lambda$-910649160`)
        }
    }
}
