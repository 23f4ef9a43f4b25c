/*
 * Defines top-level composable lambdas for labels, hints, a delete icon and two button bodies.
 * Each is created once when the file is first used and is then passed unchanged into slots of
 * other composables. Lambdas with no receiver can fill any plain composable slot. The RowScope
 * ones need a slot whose content runs inside a row, such as a Material3 button's content.
 */
package com.example.ai

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val orbNenoLambda: @Composable () -> Unit = { 
                   Text("Neno (mf. mpira)", color = Color(0xFF7B8CA8), fontSize = 12.sp) 
                }

val orbChanelLambda: @Composable () -> Unit = { 
                   Text("Chaneli (mf. Azam Sports 1)", color = Color(0xFF7B8CA8), fontSize = 12.sp) 
                }

/**
 * The 12.5.sp size is in scaled pixels, so it grows with the user's font-size setting, unlike the
 * dp sizes used for icons.
 */
val orbSaveBrainButtonLambda: @Composable RowScope.() -> Unit = { 
                          Text("Hifadhi Kwenye Ubongo wa Neli AI", fontSize = 12.5.sp, fontWeight = FontWeight.Bold) 
                       }

/**
 * The content description gives screen readers a label, since this icon has no text beside it to
 * name the action.
 */
val orbDeleteAliasLambda: @Composable () -> Unit = { 
                                        Icon(Icons.Default.Delete, contentDescription = "Delete alias", modifier = Modifier.size(16.dp), tint = Color(0xFFFF7A9A)) 
                                     }

val orbCommandUrlLambda: @Composable () -> Unit = { 
                       Text("https://api.example/v1/assistant/command", color = Color(0xFF7B8CA8), fontSize = 11.5.sp) 
                    }

val orbApiKeyHintLambda: @Composable () -> Unit = { 
                       Text("X-API-Key (hiari kama tayari ipo Secrets)", color = Color(0xFF7B8CA8), fontSize = 11.5.sp) 
                    }

/**
 * The icon's null description marks it as decorative, so the text that follows is the only label
 * read out. The 6.dp spacer keeps the icon and text apart inside the row.
 */
val orbSaveHubButtonLambda: @Composable RowScope.() -> Unit = { 
                          Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp))
                          Spacer(Modifier.width(6.dp))
                          Text("Hifadhi Neli AI Center API", fontSize = 12.5.sp, fontWeight = FontWeight.Bold) 
                       }
