/*
 * Supplies composable lambdas for media and payment button bodies and a dismiss icon, each built
 * once as a top-level value. The RowScope lambdas lay out an icon, a spacer and text side by side
 * inside a button's content row. Their icons keep a null description, so only the text is
 * announced.
 */
package com.example.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val effectsPayVipButtonLambda: @Composable RowScope.() -> Unit = { 
                     Text("Pay VIP", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold) 
                  }

/**
 * Uses a black icon and black text with a 4.dp gap, unlike the white versions used in Download and
 * Play All.
 */
val effectsPlayButtonLambda: @Composable RowScope.() -> Unit = { 
                     Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Black)
                     Spacer(modifier = Modifier.width(4.dp))
                     Text("Play", color = Color.Black, fontWeight = FontWeight.Bold) 
                  }

val effectsDownloadButtonLambda: @Composable RowScope.() -> Unit = { 
                                        Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                                        Spacer(modifier = Modifier.width(4.dp))
                                        Text("Download", color = Color.White, fontWeight = FontWeight.Bold) 
                                        }

/**
 * Play All sets its font size to 12.sp, while Play and Download leave the size to the surrounding
 * text style.
 */
val effectsPlayAllButtonLambda: @Composable RowScope.() -> Unit = { 
                     Icon(Icons.Default.PlaylistPlay, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                     Spacer(modifier = Modifier.width(4.dp))
                     Text("Play All", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) 
                  }

/**
 * Has a description because it stands alone, so screen readers can name the close action. At 18.dp
 * it is slightly larger than the 16.dp button icons.
 */
val effectsDismissIconLambda: @Composable () -> Unit = { 
                 Icon(Icons.Default.Close, contentDescription = "Dismiss Neli AI", modifier = Modifier.size(18.dp), tint = Color(0xFF94A3B8)) 
              }
