/*
 * Provides the fixed pieces of a setup screen as top-level composable lambdas: toolbar icons,
 * button bodies, field labels, section headers and a spacer. Each is built once, so the screen
 * passes the same instance on every recomposition. The receiver type decides which slot each one
 * can fill. Lambdas with no receiver go in plain slots such as icons and labels. RowScope lambdas
 * go in button content, and LazyItemScope lambdas are entries of a lazy list.
 */
package com.example.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The AutoMirrored arrow is flipped in right-to-left layouts, so "back" points the correct way in
 * every layout direction.
 */
val setupBackIconLambda: @Composable () -> Unit = { 
                            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White) 
                         }

val setupAppSettingsIconLambda: @Composable () -> Unit = { 
                            Icon(imageVector = Icons.Default.Settings, contentDescription = "Android App Settings", tint = Color(0xFFCBD5E1)) 
                         }

/**
 * The mic icon's null description leaves the text beside it as the only label read by
 * accessibility services. The 8.dp spacer separates the two, and the 18.dp icon is larger than the
 * 16.dp icons of the smaller buttons below.
 */
val setupTalkButtonLambda: @Composable RowScope.() -> Unit = { 
                          Icon(imageVector = Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Black)
                          Spacer(modifier = Modifier.width(8.dp))
                          Text("Talk to Neli AI Now", color = Color.Black, fontWeight = FontWeight.ExtraBold) 
                       }

/**
 * The LazyItemScope receiver means this can only be used as the content of an item in a lazy list.
 * The 1.sp letter spacing widens the all-caps text. Top padding is 4.dp here and 6.dp in the next
 * header.
 */
val setupPermissionsHeaderLambda: @Composable LazyItemScope.() -> Unit = { 
                      Text(
                          text = "PERMISSIONS & SYSTEM ACCESS",
                          modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                          color = Color(0xFF38BDF8),
                          fontSize = 11.5.sp,
                          fontWeight = FontWeight.ExtraBold,
                          letterSpacing = 1.sp
                      ) 
                   }

val setupHandsFreeHeaderLambda: @Composable LazyItemScope.() -> Unit = { 
                      Text(
                          text = "HANDS-FREE & VOICE CONTROLS",
                          modifier = Modifier.padding(start = 4.dp, top = 6.dp),
                          color = Color(0xFFFF2E93),
                          fontSize = 11.5.sp,
                          fontWeight = FontWeight.ExtraBold,
                          letterSpacing = 1.sp
                      ) 
                   }

val setupAppSettingsButtonLambda: @Composable RowScope.() -> Unit = { 
                                  Icon(imageVector = Icons.Default.Settings, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                                  Spacer(modifier = Modifier.width(6.dp))
                                  Text("App Settings", color = Color.White, fontSize = 12.sp) 
                               }

/**
 * Icon and text share one colour, so the button reads as a single accent element. The 16.dp icon
 * and 6.dp gap match the App Settings button above.
 */
val setupServerButtonLambda: @Composable RowScope.() -> Unit = { 
                          Icon(imageVector = Icons.Default.Tune, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFF38BDF8))
                          Spacer(modifier = Modifier.width(6.dp))
                          Text("Neli AI Server", color = Color(0xFF38BDF8), fontSize = 12.sp) 
                       }

/**
 * Draws only the text, so the caller decides where it sits, for example as a text field's label.
 */
val setupEndpointLabelLambda: @Composable () -> Unit = { 
                        Text(text = "Endpoint URL (HTTPS)", color = Color(0xFF94A3B8), fontSize = 12.sp) 
                     }

val setupApiKeyOverrideLambda: @Composable () -> Unit = { 
                        Text(text = "Optional X-API-Key Override", color = Color(0xFF94A3B8), fontSize = 12.sp) 
                     }

val setupSaveServerButtonLambda: @Composable RowScope.() -> Unit = { 
                          Text(text = "Save Server Settings", color = Color.Black, fontWeight = FontWeight.ExtraBold) 
                       }

/**
 * Adds a fixed 24.dp of vertical space wherever it is placed as a lazy-list item.
 */
val setupSpacerLambda: @Composable LazyItemScope.() -> Unit = { 
                          Spacer(modifier = Modifier.height(24.dp)) 
                       }
