/*
 * Holds fixed composable lambdas that draw the icons and text labels for a scan-to-cast screen's
 * buttons, so callers can pass one shared instance as a slot instead of building a new lambda on
 * each recomposition. Each value is created once, when the object is first used. None of them
 * captures any state, so each renders the same wherever it is placed. Plain () -> Unit values fit
 * icon slots, and values with a RowScope receiver fit button content slots that lay their children
 * out in a row.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.NeliGenreCyan
import com.example.ui.theme.NeliTextSecondary

object ScanToCastUiComposableSingletons {
  /**
   * Drawn at 18dp with a white tint, and screen readers announce it as "Back".
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Back",
      modifier = Modifier.size(18.dp),
      tint = Color.White,
    )
  }

  /**
   * The fourth argument is passed by position into Icon's tint parameter, so this icon takes the
   * imported theme color instead of white.
   */
  internal val rescanQrIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.PhotoCamera,
      contentDescription = "Rescan QR",
      modifier = Modifier.size(18.dp),
      NeliGenreCyan,
    )
  }

  internal val disconnectIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Disconnect",
      modifier = Modifier.size(18.dp),
      tint = Color.White,
    )
  }

  /**
   * No modifier is given, so the icon keeps its default size rather than the 18dp used by
   * backIcon.
   */
  internal val backToAzamChannelsIcon: @Composable () -> Unit = {
    Icon(
      Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Back to AZAM Channels",
      tint = Color.White,
    )
  }

  /**
   * The RowScope receiver lets this be passed straight into a button's content slot; it renders
   * black, 14sp, extra-bold text.
   */
  internal val payToWatchNowText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Pay to Watch Now",
      color = Color.Black,
      fontSize = 14.sp,
      fontWeight = FontWeight.ExtraBold,
    )
  }

  internal val seekBack10sIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.Replay10,
      contentDescription = "Seek Back 10s",
      tint = Color.White,
    )
  }

  internal val seekForward10sIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Forward10, contentDescription = "Seek Forward 10s", tint = Color.White)
  }

  /**
   * The icon's contentDescription is null, so accessibility services read only the label text, and
   * the 6dp spacer sets the gap between the 16dp icon and the label within the row.
   */
  internal val azamChannelsButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.Default.LiveTv, contentDescription = null, modifier = Modifier.size(16.dp), tint = NeliGenreCyan)
    Spacer(Modifier.width(6.dp))
    Text(
      text = "AZAM Channels",
      color = Color.White,
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold,
    )
  }

  internal val disconnectTvText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Disconnect TV",
      color = Color.White,
      fontSize = 12.sp,
      fontWeight = FontWeight.ExtraBold,
    )
  }

  /**
   * Tinted with the imported secondary text color instead of white.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Close", tint = NeliTextSecondary)
  }

  /**
   * Uses the same Replay10 glyph as seekBack10sIcon, but its spoken label is "Seek Back" without
   * the duration.
   */
  internal val seekBackIcon: @Composable () -> Unit = { Icon(Icons.Default.Replay10, contentDescription = "Seek Back", tint = Color.White) }

  internal val seekForwardIcon: @Composable () -> Unit = { Icon(Icons.Default.Forward10, contentDescription = "Seek Forward", tint = Color.White) }

  internal val disconnectText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Disconnect",
      color = Color.White,
      fontSize = 14.sp,
      fontWeight = FontWeight.ExtraBold,
    )
  }

  internal val seekBack10sIconAlt: @Composable () -> Unit = {
    Icon(
      Icons.Default.Replay10,
      contentDescription = "Seek Back",
      tint = Color.White,
    )
  }

  internal val seekForwardIconAlt: @Composable () -> Unit = {
    Icon(Icons.Default.Forward10, contentDescription = "Seek Forward", tint = Color.White)
  }

  /**
   * Shows text only, colored with the imported theme color.
   */
  internal val remoteAndChannelsText: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Remote & Channels",
      color = NeliGenreCyan,
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * Has the same text, color and weight as disconnectText and differs only in its 13sp size.
   */
  internal val disconnectLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "Disconnect",
      color = Color.White,
      fontSize = 13.sp,
      fontWeight = FontWeight.ExtraBold,
    )
  }

}
