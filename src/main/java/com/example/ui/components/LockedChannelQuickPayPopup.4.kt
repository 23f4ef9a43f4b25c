/*
 * Renders the plan-selection step of a quick-pay popup for a locked channel. It shows a header
 * with a badge and close button, a lock icon, the channel name, three plan tiles, a summary of the
 * chosen plan and two action buttons. SelectPlanPopupStepContent keeps no state of its own: the
 * caller passes in the selected SubscriptionPlanType, receives changes through onSelect, and
 * recomposes with the new type. Each QuickPlanOptionTile only draws itself and reports clicks, and
 * it looks selected when its plan equals that type. Proceeding, already-paid and closing are all
 * handed to the caller's callbacks.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.SubscriptionPlanType
import com.example.model.LiveChannel
import com.example.ui.theme.NeliGenreCyan
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliWarmOrange

// Plan-selection step: header badge, channel name, plan tiles and action buttons.
@Composable
private fun SelectPlanPopupStepContent(
    channel: LiveChannel,
    type: SubscriptionPlanType,
    onSelect: (SubscriptionPlanType) -> Unit,
    onProceed: () -> Unit,
    onAlreadyPaid: () -> Unit,
    onClose: () -> Unit
) {
    // The test tag lets UI tests check that this step is on screen. The 12dp spacing goes between
    // every direct child, so each added child also adds a gap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("quick_pay_step_select_plan"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Header: VIP badge and close button
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In the badge pill, clip comes before background and border so both get rounded ends.
            // Padding comes last so the pill wraps the icon and text with room around them.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color(0x2EF59E0B))
                    .border(1.dp, Color(0x88F59E0B), CircleShape)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.WorkspacePremium,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color(0xFFFBBF24)
                )
                Text(
                    text = "VIP CHANNEL",
                    color = Color(0xFFFDE68A),
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Black
                )
            }

            // The 48dp size matches the usual minimum touch target. Clip precedes background so
            // the translucent fill is circular. Tapping only calls onClose, and dismissing the
            // popup is up to the caller.
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color(0x22FFFFFF))
                    .testTag("locked_dialog_close_button")
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    tint = Color.White
                )
            }
        }

        // Lock icon
        Box(
            modifier = Modifier
                .size(50.dp)
                .clip(CircleShape)
                .background(Brush.radialGradient(listOf(Color(0x44F59E0B), Color(0x18FF007A))))
                .border(1.2.dp, Color(0x99FBBF24), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = "Channel Imefungwa",
                modifier = Modifier.size(24.dp),
                tint = Color(0xFFFBBF24)
            )
        }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // A long channel name is cut to one line with an ellipsis, so the header keeps the
            // same height whatever the name.
            Text(
                text = channel.name,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "Chagua kifurushi hapa chini ufungue channel ZOTE za VIP papo hapo",
                color = Color(0xFFCBD5E1),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.5.sp
            )
        }

        // Plan tiles
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The price and code shown on each tile are fixed strings here, while the summary text
            // and proceed button read priceFormatted from the selected type. A price change
            // therefore has to be made in both places to keep them matching. Since type holds a
            // single value, at most one of the three comparisons is true, so at most one tile
            // looks selected. weight(1f) splits the row width equally after the two 8dp gaps.
            QuickPlanOptionTile(
                type = SubscriptionPlanType.DAILY,
                code = "SIKU",
                label = "Siku 1",
                price = "1,000",
                selected = type == SubscriptionPlanType.DAILY,
                onClick = { onSelect(SubscriptionPlanType.DAILY) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("quick_pay_plan_1000")
            )
            QuickPlanOptionTile(
                type = SubscriptionPlanType.WEEKLY,
                code = "WIKI",
                label = "Wiki 1",
                price = "3,000",
                selected = type == SubscriptionPlanType.WEEKLY,
                onClick = { onSelect(SubscriptionPlanType.WEEKLY) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("quick_pay_plan_3000")
            )
            QuickPlanOptionTile(
                type = SubscriptionPlanType.MONTHLY,
                code = "MWEZI",
                label = "Mwezi 1",
                price = "10,000",
                selected = type == SubscriptionPlanType.MONTHLY,
                onClick = { onSelect(SubscriptionPlanType.MONTHLY) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("quick_pay_plan_10000")
            )
        }

        // Built from the selected type's properties. For example, tapping the weekly tile calls
        // onSelect(WEEKLY). Once the caller recomposes with that type, this line and the proceed
        // button both show WEEKLY's title, priceFormatted and durationLabel.
        Text(
            text = "Umechagua: ${type.titleSwahili} \u2022 ${type.priceFormatted} (${type.durationLabel})",
            color = Color(0xFFFDE68A),
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        // The gradient is painted by the modifier chain, so the container color is set to
        // transparent to let it show through. Clip precedes background so the gradient gets the
        // same 14dp corners as the button shape. Tapping only calls onProceed; moving to the next
        // step belongs to the caller.
        Button(
            onClick = onProceed,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Brush.horizontalGradient(listOf(NeliMagenta, NeliWarmOrange)))
                .testTag("quick_pay_proceed_to_phone_button"),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
            contentPadding = PaddingValues(0.dp)
        ) {
            Text(
                text = "Endelea \u2022 ${type.priceFormatted}",
                color = Color.White,
                fontWeight = FontWeight.ExtraBold
            )
        }

        // Only invokes onAlreadyPaid and does nothing else. Any check of an earlier payment
        // happens in the caller.
        OutlinedButton(
            onClick = onAlreadyPaid,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("quick_pay_already_paid_button"),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = Color(0x1600E5FF),
                contentColor = NeliGenreCyan
            ),
            border = BorderStroke(1.1.dp, Color(0x8800E5FF))
        ) {
            Text(
                text = "Nimeshalipa",
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Draws one clickable plan tile: a currency tag, the price, the plan code and, only when selected,
 * a check caption. All of its selection styling comes from the selected flag. It keeps no state,
 * and a tap just forwards to onClick, so the tile changes look only after the parent recomposes
 * with a new selection.
 */
@Composable
private fun QuickPlanOptionTile(
    type: SubscriptionPlanType,
    code: String,
    label: String,
    price: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {

    // The selected and unselected colors are chosen up front, so the modifiers and texts below
    // just read these values instead of repeating the condition.
    val bgColor = if (selected) Color(0x22FFD700) else Color(0x08FFFFFF)
    val borderColor = if (selected) Color(0x99FFD700) else Color(0x22FFFFFF)
    val priceTextColor = if (selected) Color(0xFFFFD700) else Color.White
    val checkL = if (selected) Color(0xFFFFE033) else Color(0x11FFFFFF)

    // The passed-in modifier goes first, which is how the row's weight and test tag reach the
    // tile. Clip follows so the background, border and click ripple all follow the 14dp rounded
    // corners. Padding is applied after clickable, so the padded area still counts as part of the
    // touch target.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(bgColor)
            .border(1.1.dp, borderColor, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp, horizontal = 4.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // The content stacks top-centered with 3dp gaps. The price grows from 12.5sp to 13.5sp
        // when selected and is never ellipsized, so a wide price on a narrow tile can draw past
        // its edge.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // TZS above price
            Text(
                text = "TZS",
                color = if (selected) Color(0xFFFFE033).copy(alpha = 0.95f) else Color(0xFFFFE033),
                fontSize = 9.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.5.sp
            )

            // Bold price in orange
            Text(
                text = price,
                color = Color(0xFFFF6D00),
                fontSize = if (selected) 13.5.sp else 12.5.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Visible
            )

            // Plan code (SIKU, WIKI, MWEZI)
            Text(
                text = code,
                color = if (selected) priceTextColor else Color.White.copy(alpha = 0.75f),
                fontSize = 8.5.sp,
                fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // Only the selected tile shows the check caption, drawn in checkL.
            if (selected) {
                Text(
                    text = "Chaguliwa ✅",
                    color = checkL,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            } else {
                // This 12dp spacer fills the slot the caption takes on the selected tile. That
                // keeps unselected tiles close to the same height, so the row does not jump when
                // the selection moves.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
