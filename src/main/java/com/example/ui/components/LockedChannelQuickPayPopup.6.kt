/*
 * Builds the phone-number step of a quick-pay popup as a single stateless composable that owns no
 * state. The caller holds the phone text and the optional error message, and gets every edit back
 * through onPhoneChange. Back, close and pay are reported only through their callbacks, so moving
 * between steps and starting the payment happen in the caller. The plan passed as type supplies
 * the title and formatted price shown in the badge, the confirmation hint and the pay button, so
 * all three always show the same price.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.SubscriptionPlanType
import com.example.ui.theme.neliGenreCyan
import com.example.ui.theme.neliMagenta
import com.example.ui.theme.neliTextPrimary
import com.example.ui.theme.neliTextSecondary
import com.example.ui.theme.neliWarmOrange

/*
 * Phone number entry step of the quick pay popup: header row, phone input,
 * optional error text and the pay button.
 */
@Composable
private fun EnterPhonePopupStepContent(
    type: SubscriptionPlanType,
    phone: String,
    errorText: String?,
    onPhoneChange: (String) -> Unit,
    onBack: () -> Unit,
    onPay: () -> Unit,
    onClose: () -> Unit
) {
    // Each direct child is separated by a 13.dp gap, so the error text below adds one more gap
    // only while it is present. The test tag marks this step so UI tests can tell it apart from
    // other popup steps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("quick_pay_step_enter_phone"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        // SpaceBetween puts the back and close buttons at the edges and the plan badge in whatever
        // space is left between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clip comes before background, so the fill is drawn inside the circle rather than as
            // a square behind it.
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color(0x22FFFFFF))
                    .testTag("quick_pay_phone_back_button")
            ) {
                Icon(Icons.Rounded.ArrowBack, contentDescription = "Rudi nyuma", tint = Color.White, modifier = Modifier.size(20.dp))
            }

            // The badge has no width limit, so a long plan title uses up the space between the two
            // 48.dp buttons.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color(0x2EFF007A))
                    .border(1.dp, Color(0x88FF007A), CircleShape)
                    .padding(horizontal = 10.dp, vertical = 5.dp)
            ) {
                // maxLines = 1 keeps the badge one line high, so the header row does not grow when
                // the title and price are long.
                Text(
                    text = "${type.titleSwahili} • ${type.priceFormatted}",
                    color = Color(0xFFFFE57F),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1
                )
            }

            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color(0x22FFFFFF))
                    .testTag("quick_pay_phone_close_button")
            ) {
                Icon(Icons.Rounded.Close, contentDescription = "Funga", tint = Color.White, modifier = Modifier.size(20.dp))
            }
        }
        
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = "Weka Namba ya Malipo",
                color = Color.White,
                fontSize = 17.5.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            Text(
                text = "M-Pesa • Tigo Pesa • Airtel Money • HaloPesa",
                color = neliGenreCyan,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }

        // The value comes only from phone, so the field shows a keystroke only after the caller
        // passes the updated string back in. KeyboardType.Phone only picks the keypad, and nothing
        // here filters or normalises the text before handing it to onPhoneChange.
        OutlinedTextField(
            value = phone,
            onValueChange = onPhoneChange,
            modifier = Modifier.fillMaxWidth().testTag("quick_pay_phone_input"),
            label = { Text("Namba ya Simu (M-Pesa/Tigo/Airtel)") },
            placeholder = { Text("e.g., 0700000000 au 255700000000...") },
            leadingIcon = { Icon(Icons.Rounded.PhoneAndroid, contentDescription = null, tint = neliGenreCyan, modifier = Modifier.size(20.dp)) },
            singleLine = true,
            isError = errorText != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = neliMagenta,
                unfocusedBorderColor = Color(0x55FFFFFF),
                focusedTextColor = neliTextPrimary,
                unfocusedTextColor = neliTextPrimary,
                focusedLabelColor = neliGenreCyan,
                unfocusedLabelColor = neliTextSecondary,
                cursorColor = neliMagenta,
                errorBorderColor = Color(0xFFFB7185)
            )
        )

        // A non-null errorText drives both the red field border (through isError above) and this
        // message, so clearing it back to null resets both at once.
        if (errorText != null) {
            Text(
                text = errorText,
                color = Color(0xFFFB7185),
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }

        // The price shown here is the same type.priceFormatted value used on the pay button, so
        // the hint and the button cannot show different amounts.
        Text(
            text = "Utapokea ujumbe wa kuweka namba yako ya siri (PIN) kwenye simu yako kuthibitisha ${type.priceFormatted}.",
            color = neliTextSecondary,
            fontSize = 11.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp
        )

        // The gradient is painted by the modifier, and the container colour is transparent so the
        // button's own fill does not cover it. Zero content padding lets the gradient reach the
        // button edges. onPay runs on every tap, whatever the field holds or whether errorText is
        // set, so the caller must check the number.
        Button(
            onClick = onPay,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Brush.horizontalGradient(listOf(neliMagenta, neliWarmOrange)))
                .testTag("quick_pay_confirm_send_ussd_button"),
            contentPadding = PaddingValues(0.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent)
        ) {
            // Only the label sits inside the button, and it repeats the plan price so the amount
            // is visible at the moment of paying.
            Text(
                text = "Pay • ${type.priceFormatted}",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black
            )
        }
    }
}
