/*
 * Holds two fixed composable lambdas, a grey hint text and a white close icon, as top-level
 * values. Each is built once, so every caller reuses the same instance.
 */
package com.example.ai

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

val assistantInputHintLambda: @Composable () -> Unit = { 
            Text("Sema au andika amri kwa Neli AI...", color = Color(0xFF7D90B2), fontSize = 13.sp) 
         }

val assistantCloseIconLambda: @Composable () -> Unit = { 
                            Icon(Icons.Default.Close, "Funga Neli AI", tint = Color.White) 
                         }
