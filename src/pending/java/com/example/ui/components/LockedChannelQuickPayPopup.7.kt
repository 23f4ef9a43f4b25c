/*
 * Draws one step of a quick-pay popup, in which the user enters a phone number to unlock paid
 * content. The screen has a header with back and close buttons, a heading, a phone field, a
 * gradient unlock button, and two buttons that show only under certain conditions. The composable
 * holds no state of its own: every value comes in as a parameter and every tap or keystroke goes
 * out through a callback, so the caller owns the typed text, the error and the busy flags.
 * errorMessage sets the field's error styling, shows the error text and reveals the
 * switch-to-plans button. currentNumber and isSaving together decide whether the remove button
 * appears.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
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
import com.example.ui.theme.NeliGenreCyan
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary

/**
 * phoneNumber is the text being edited, while currentNumber only decides whether the remove button
 * appears and what it says. The two can differ, so the user can type a new number while the remove
 * button still names the current one.
 */
@Composable
private fun EnterPaidNumberPopupStepContent(
    currentNumber: String,
    isSaving: Boolean,
    phoneNumber: String,
    errorMessage: String?,
    isUnlocking: Boolean,
    onPhoneChange: (String) -> Unit,
    onBackClick: () -> Unit,
    onRemoveClick: () -> Unit,
    onUnlockClick: () -> Unit,
    onSwitchToPlansClick: () -> Unit,
    onCloseClick: () -> Unit
) {
    // spacedBy puts a 12.dp gap between the children that are actually composed, so a hidden error
    // text or hidden button leaves no empty gap.
    Column(
        modifier = Modifier.fillMaxWidth().testTag("quick_pay_step_enter_paid_number"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // SpaceBetween pushes the two buttons to the edges, and because both are 48.dp wide the
        // badge between them sits at the exact horizontal center.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The circle clip comes before the background so the fill is drawn as a circle, and
            // the tag comes last so UI tests can find the button.
            IconButton(
                onClick = onBackClick,
                modifier =
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Color(0x22FFFFFF))
                        .testTag("quick_pay_paid_back_button")
            ) {
                backIcon()
            }

            // The modifiers run in order: background, then border, then padding, so the padding
            // insets the text inside the outline instead of outside it.
            Box(
                modifier =
                    Modifier
                        .clip(CircleShape)
                        .background(Color(0x2400E5FF))
                        .border(1.dp, Color(0x8800E5FF), CircleShape)
                        .padding(horizontal = 10.dp, vertical = 5.dp)
            ) {
                // maxLines = 1 keeps the badge on one line, so the header row's height depends
                // only on the 48.dp buttons.
                Text(
                    text = "INGIA VIP",
                    color = NeliGenreCyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1
                )
            }

            IconButton(
                onClick = onCloseClick,
                modifier =
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Color(0x22FFFFFF))
                        .testTag("quick_pay_paid_close_button")
            ) {
                closeIcon()
            }
        }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = "Weka Namba Iliyolipiwa",
                color = Color.White,
                fontSize = 17.5.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            Text(
                text = "Andika namba ya simu uliyolipia ili kufungua channel ZOTE za VIP au ubadilishe namba.",
                color = NeliTextSecondary,
                fontSize = 11.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp
            )
        }

        // The field always shows phoneNumber, so typing changes nothing on screen unless the
        // caller stores each onPhoneChange value and passes it back. KeyboardType.Phone only picks
        // the keyboard; it does not filter what is typed.
        OutlinedTextField(
            value = phoneNumber,
            onValueChange = onPhoneChange,
            modifier = Modifier.fillMaxWidth().testTag("quick_pay_paid_phone_input"),
            singleLine = true,
            isError = errorMessage != null,
            label = { phoneLabel() },
            placeholder = { phonePlaceholder() },
            leadingIcon = { phoneLeadingIcon() },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            shape = RoundedCornerShape(14.dp),
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedTextColor = NeliTextPrimary,
                    unfocusedTextColor = NeliTextPrimary,
                    cursorColor = NeliGenreCyan,
                    focusedBorderColor = NeliGenreCyan,
                    unfocusedBorderColor = Color(0x55FFFFFF),
                    errorBorderColor = Color(0xFFFB7185),
                    focusedLabelColor = NeliGenreCyan,
                    unfocusedLabelColor = NeliTextSecondary
                )
        )

        // A null errorMessage is the only value that means no error; any other value shows this
        // text and turns the field's border red.
        if (errorMessage != null) {
            Text(
                text = errorMessage,
                color = Color(0xFFFB7185),
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }

        // Transparent button over a gradient background drawn by the modifier.
        Button(
            onClick = onUnlockClick,
            enabled = !isUnlocking,
            shape = RoundedCornerShape(14.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
            contentPadding = PaddingValues(0.dp),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color(0xFF00B4D8),
                                Color(0xFF7C3AED)
                            )
                        )
                    )
                    .testTag("quick_pay_unlock_paid_button")
        ) {
            // The button is disabled while isUnlocking is true, so onUnlockClick cannot fire again
            // during an unlock. The same flag goes to the label so it can show the busy state.
            // Because contentPadding is zero, the label fills the whole gradient area.
            paidButtonLabel(isUnlocking = isUnlocking)
        }

        // The switch-to-plans button shows only while errorMessage is non-null, and it sits under
        // the unlock button so the unlock button stays first.
        if (errorMessage != null) {
            OutlinedButton(
                onClick = onSwitchToPlansClick,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, Color(0x99FBBF24)),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("quick_pay_paid_switch_to_plans_button")
            ) {
                switchToPlansLabel()
            }
        }

        // A blank currentNumber, such as an empty or all-space string, hides this button. A
        // non-blank number also hides it while isSaving is true, so the button disappears during a
        // save and returns once the caller clears the flag.
        if (currentNumber.isNotBlank() && !isSaving) {
            OutlinedButton(
                onClick = onRemoveClick,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, Color(0xAAFB7185)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFDA4AF), containerColor = Color(0x18FB7185)),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("quick_pay_remove_current_number_button")
            ) {
                // The label receives the current number, so the button names the number that
                // onRemoveClick acts on.
                removeButtonLabel(currentNumber = currentNumber)
            }
        }
    }
}
