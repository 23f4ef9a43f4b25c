/*
 * Holds fixed composable icons for the controls of the floating picture-in-picture player. Each
 * lambda is created once with the object and then reused wherever it is read, so the controls get
 * the same content on every recomposition. All four icons are white, and their sizes run from 15dp
 * to 17dp.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared control icons used by the floating picture-in-picture player.
internal object `ComposableSingletons$FloatingPipPlayerKt` {
  /**
   * At 15dp this is the smallest icon here; screen readers announce its description for the
   * return-to-full action.
   */
  internal val `lambda$-1170999245`: @Composable () -> Unit = {
      Icon(Icons.Default.OpenInFull, contentDescription = "Return to Full Watching", modifier = Modifier.size(15.dp), tint = Color.White)
  }

  /**
   * Cancel icon at 16dp, between the open-in-full icon and the two seek icons.
   */
  internal val `lambda$1142782748`: @Composable () -> Unit = {
      Icon(Icons.Default.Close, contentDescription = "Cancel PiP", modifier = Modifier.size(16.dp), tint = Color.White)
  }

  /**
   * The rewind and forward icons share 17dp, so the paired seek buttons match; no seeking happens
   * in this lambda.
   */
  internal val `lambda$-1420113948`: @Composable () -> Unit = {
      Icon(Icons.Default.Replay10, contentDescription = "Rewind 10s", modifier = Modifier.size(17.dp), tint = Color.White)
  }

  internal val `lambda$1315064492`: @Composable () -> Unit = {
      Icon(Icons.Default.Forward10, contentDescription = "Forward 10s", modifier = Modifier.size(17.dp), tint = Color.White)
  }
}
