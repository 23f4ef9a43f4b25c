/*
 * Holds fixed composable lambdas for the account screen's save and cancel buttons, its name-edit
 * dialog and its back icon. Each lambda is created once, when the object initializes, so callers
 * reuse the same instance. None takes parameters or reads state, so each always draws the same
 * content.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.neliTextPrimary
import com.example.ui.theme.neliTextSecondary

internal object ComposableSingletonsNeliplayMovieAccountScreen {
    /**
     * The RowScope receiver lets this lambda and the cancel one be passed as a button's content
     * slot, which expects a RowScope body in Material 3.
     */
    val saveButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Save",
            fontWeight = FontWeight.Bold
        )
    }
    val cancelButtonContent: @Composable (RowScope.() -> Unit) = { Text(text = "Cancel") }
    val editNameDialogTitle: @Composable (() -> Unit) = {
        Text(
            text = "Edit Profile Name",
            fontWeight = FontWeight.ExtraBold
        )
    }
    val displayNameLabel: @Composable (() -> Unit) = { Text(text = "Display Name") }
    /**
     * Fixed at 20 dp and tinted with the theme's secondary text color, unlike the back icon, which
     * keeps its default size and uses the primary color.
     */
    val editNameIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Edit Name",
            modifier = Modifier.size(20.dp),
            tint = neliTextSecondary
        )
    }
    val backIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = neliTextPrimary
        )
    }
}
