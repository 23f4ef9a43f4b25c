/*
 * Maps plan choices to fixed SubscriptionPlanType values sent through a caller-supplied callback,
 * and draws a pay button's row content from the chosen plan. Nothing here holds state; the label
 * reads only priceFormatted, so it updates whenever the caller passes another plan.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.SubscriptionPlanType

// Click handlers for the plan options of the plan selection step.
internal fun selectDailyPlan(onPlanSelected: (SubscriptionPlanType) -> Unit) {
    // Each handler reports its own constant without checking the current selection, so picking an
    // already selected plan reports it again.
    onPlanSelected(SubscriptionPlanType.DAILY)
}

internal fun selectWeeklyPlan(onPlanSelected: (SubscriptionPlanType) -> Unit) {
    onPlanSelected(SubscriptionPlanType.WEEKLY)
}

internal fun selectMonthlyPlan(onPlanSelected: (SubscriptionPlanType) -> Unit) {
    onPlanSelected(SubscriptionPlanType.MONTHLY)
}

// Content of the pay button: premium icon followed by the price of the selected plan.
@Composable
internal fun RowScope.PayPlanButtonContent(selectedPlan: SubscriptionPlanType) {
    // A null content description leaves the icon decorative for accessibility, so the price text
    // carries the meaning.
    Icon(Icons.Default.WorkspacePremium, null, modifier = Modifier.size(19.dp), tint = Color.White)
    Spacer(Modifier.width(8.dp))
    // The RowScope receiver places icon, spacer and text side by side.
    Text(
        text = "Pay • ${selectedPlan.priceFormatted}",
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.Black
    )
}
