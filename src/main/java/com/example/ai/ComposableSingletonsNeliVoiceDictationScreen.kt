/*
 * Holds the fixed icons, instructions and button bodies of a dictation screen as top-level
 * composable lambdas, each created once and shared by every caller. The labelled buttons pair a
 * decorative 16.dp icon with bold text. The clean and clear actions are icon-only and carry their
 * own descriptions, so screen readers still announce them.
 */
package com.example.ai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val dictationBackIconLambda: @Composable () -> Unit = { 
                            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White) 
                         }

/**
 * The escaped quotes let the literal um / uh appear inside the string. The text is a single
 * hard-coded literal, so it is not loaded from string resources.
 */
val dictationHintLambda: @Composable () -> Unit = { 
                              Text(
                                  text = "Tap the mic below and speak freely. Neli Flow automatically removes \"um / uh\", fixes self-corrections, adds punctuation, and copies clean text for any app.",
                                  color = Color(0xFF64748B),
                                  fontSize = 13.5.sp
                              ) 
                           }

/**
 * The Copy and Send App bodies share sizes and spacing and differ only in icon, label and colour.
 */
val dictationCopyButtonLambda: @Composable RowScope.() -> Unit = { 
                      Icon(imageVector = Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Black)
                      Spacer(modifier = Modifier.width(6.dp))
                      Text("Copy", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold) 
                   }

val dictationSendAppButtonLambda: @Composable RowScope.() -> Unit = { 
                                 Icon(imageVector = Icons.Default.Share, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                                 Spacer(modifier = Modifier.width(6.dp))
                                 Text("Send App", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold) 
                                }

/**
 * Uses a RowScope receiver even though it holds only one icon, so it fits a slot that expects row
 * content, such as a button's. Its 18.dp size matches the clear icon below.
 */
val dictationCleanTextButtonLambda: @Composable RowScope.() -> Unit = { 
                                   Icon(imageVector = Icons.Default.AutoFixHigh, contentDescription = "Clean Text", modifier = Modifier.size(18.dp), tint = Color(0xFF34D399)) 
                                 }

val dictationClearTextButtonLambda: @Composable RowScope.() -> Unit = { 
                                   Icon(imageVector = Icons.Default.DeleteOutline, contentDescription = "Clear Text", modifier = Modifier.size(18.dp), tint = Color(0xFF94A3B8)) 
                                 }
