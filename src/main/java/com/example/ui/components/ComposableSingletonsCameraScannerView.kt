/*
 * Holds fixed composable lambdas with the icons and short texts of the camera scanner screen. Each
 * value is created once, when the object is first used, and the same instance is then handed out
 * on every read. Callers can therefore pass these as slot content, and each recomposition gets the
 * same lambda back instead of a new one.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.ui.theme.NeliGenreCyan
import com.example.ui.theme.NeliTextSecondary

// Shared icon and text content used by the camera scanner screen.
internal object `ComposableSingletons$CameraScannerViewKt` {
  /**
   * White back arrow; its content description is the label screen readers announce.
   */
  internal val `lambda$-1793619566`: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
  }

  internal val `lambda$2118476636`: @Composable () -> Unit = {
      Icon(Icons.Default.Cameraswitch, contentDescription = "Switch Camera", tint = NeliGenreCyan)
  }

  /**
   * Uses the secondary text colour rather than white or cyan, so close looks quieter than the
   * other actions.
   */
  internal val `lambda$-1513013047`: @Composable () -> Unit = {
      Icon(Icons.Default.Close, contentDescription = "Close", tint = NeliTextSecondary)
  }

  /**
   * The RowScope receiver means this can only be used where a row-scoped content slot is expected.
   */
  internal val `lambda$-1207180163`: @Composable RowScope.() -> Unit = {
      Text("Grant Camera Permission", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
  }

  /**
   * Hint text in the secondary colour at 12sp, smaller than the 13sp permission label.
   */
  internal val `lambda$555102913`: @Composable () -> Unit = {
      Text("Paste https://receiver.example/cast/... or TV session ID", color = NeliTextSecondary, fontSize = 12.sp)
  }
}
