/*
 * The sign-in wall shown at launch to a phone user without a signed-in account: Google sign-in,
 * an email form that signs in, registers, or resets a forgotten password with the code the
 * reset mail carries, or a phone form that signs in by phone or username, or registers a
 * username with a phone number. Errors from the view model show under the form until dismissed.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.UserAccountEntity
import com.example.ui.theme.NeliMagenta
import com.example.ui.theme.NeliTextPrimary
import com.example.ui.theme.NeliTextSecondary

/** A guest or logged-out account counts as signed out; TV never asks. */
fun requiresMandatoryGoogleSignIn(currentUser: UserAccountEntity?, isTvMode: Boolean): Boolean =
    !isTvMode && (currentUser == null || !currentUser.isLoggedIn || currentUser.email.isBlank())

private enum class EmailFormMode { SIGN_IN, REGISTER, RESET }

@Composable
fun MandatoryGoogleSignInDialog(
    isLoading: Boolean,
    errorMessage: String?,
    onGoogleSignIn: () -> Unit,
    onEmailSignIn: (email: String, password: String) -> Unit,
    onEmailRegister: (name: String, email: String, password: String) -> Unit,
    modifier: Modifier = Modifier,
    onVerifyEmailCode: (email: String, code: String) -> Unit,
    onResetPassword: (email: String, code: String, newPassword: String) -> Unit,
    onDismissError: () -> Unit,
    onPhoneSignIn: (phoneOrUsername: String, password: String) -> Unit = { _, _ -> },
    onPhoneRegister: (username: String, phone: String, password: String) -> Unit = { _, _, _ -> }
) {
    var step by rememberSaveable { mutableStateOf(FullPageAuthStep.CHOOSER) }
    var mode by rememberSaveable { mutableStateOf(EmailFormMode.SIGN_IN) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    val buttonColors = ButtonDefaults.buttonColors(containerColor = NeliMagenta)

    Box(
        modifier = modifier.fillMaxSize().background(Color(0xFF07030F)).testTag("mandatory_sign_in"),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Sign in to keep watching", color = NeliTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            if (step == FullPageAuthStep.CHOOSER) {
                Button(onClick = onGoogleSignIn, enabled = !isLoading, colors = buttonColors,
                    modifier = Modifier.fillMaxWidth().testTag("sign_in_google")) { Text("Continue with Google") }
                Button(onClick = { step = FullPageAuthStep.PHONE_FORM; mode = EmailFormMode.SIGN_IN }, enabled = !isLoading, colors = buttonColors,
                    modifier = Modifier.fillMaxWidth().testTag("sign_in_phone_choice"),
                    content = `ComposableSingletons$MandatoryGoogleSignInDialog`.`lambda$2032966130`)
                Button(onClick = { step = FullPageAuthStep.EMAIL_FORM }, enabled = !isLoading, colors = buttonColors,
                    modifier = Modifier.fillMaxWidth().testTag("sign_in_email_choice"),
                    content = `ComposableSingletons$MandatoryGoogleSignInDialog`.`lambda$-18049175`)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The phone form has no password reset.
                    EmailFormMode.entries.filter { step == FullPageAuthStep.EMAIL_FORM || it != EmailFormMode.RESET }.forEach { m ->
                        TextButton(onClick = { mode = m; onDismissError() }, modifier = Modifier.testTag("auth_mode_" + m.name.lowercase())) {
                            Text(
                                when (m) { EmailFormMode.SIGN_IN -> "Sign in"; EmailFormMode.REGISTER -> "Register"; EmailFormMode.RESET -> "Forgot password" },
                                color = if (m == mode) NeliMagenta else NeliTextSecondary
                            )
                        }
                    }
                }
                if (mode == EmailFormMode.REGISTER) {
                    OutlinedTextField(name, { name = it }, label = `ComposableSingletons$MandatoryGoogleSignInDialog`.`lambda$1907755851`,
                        placeholder = `ComposableSingletons$MandatoryGoogleSignInDialog`.`lambda$930999436`,
                        singleLine = true, modifier = Modifier.fillMaxWidth().testTag("auth_name"))
                }
                if (step == FullPageAuthStep.PHONE_FORM) {
                    OutlinedTextField(phone, { phone = it }, singleLine = true,
                        label = { Text(if (mode == EmailFormMode.SIGN_IN) "Phone number or username" else "Phone number", fontSize = 12.sp) },
                        keyboardOptions = KeyboardOptions(keyboardType = if (mode == EmailFormMode.SIGN_IN) KeyboardType.Text else KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth().testTag("auth_phone"))
                } else {
                    OutlinedTextField(email, { email = it }, label = { Text("Email", fontSize = 12.sp) }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth().testTag("auth_email"))
                }
                if (mode == EmailFormMode.RESET) {
                    OutlinedTextField(code, { code = it }, label = { Text("Code from the email", fontSize = 12.sp) }, singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("auth_code"))
                }
                OutlinedTextField(password, { password = it },
                    label = if (mode == EmailFormMode.RESET) ({ Text("New password", fontSize = 12.sp) })
                    else `ComposableSingletons$MandatoryGoogleSignInDialog`.`lambda$1471888879`,
                    placeholder = `ComposableSingletons$MandatoryGoogleSignInDialog`.`lambda$737472560`,
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth().testTag("auth_password"))
                when (mode) {
                    EmailFormMode.SIGN_IN -> Button(onClick = {
                        if (step == FullPageAuthStep.PHONE_FORM) onPhoneSignIn(phone, password) else onEmailSignIn(email, password)
                    }, enabled = !isLoading,
                        colors = buttonColors, modifier = Modifier.fillMaxWidth().testTag("auth_submit")) { Text("Sign in") }
                    EmailFormMode.REGISTER -> Button(onClick = {
                        if (step == FullPageAuthStep.PHONE_FORM) onPhoneRegister(name, phone, password) else onEmailRegister(name, email, password)
                    }, enabled = !isLoading,
                        colors = buttonColors, modifier = Modifier.fillMaxWidth().testTag("auth_submit")) { Text("Create account") }
                    EmailFormMode.RESET -> {
                        // Without a code the request mails one; the code is checked before the new
                        // password is set with it.
                        Button(onClick = { onResetPassword(email, "", "") }, enabled = !isLoading, colors = buttonColors,
                            modifier = Modifier.fillMaxWidth().testTag("auth_send_code")) { Text("Send code") }
                        Button(onClick = { onVerifyEmailCode(email, code) }, enabled = !isLoading && code.isNotBlank(), colors = buttonColors,
                            modifier = Modifier.fillMaxWidth().testTag("auth_verify_code")) { Text("Check code") }
                        Button(onClick = { onResetPassword(email, code, password) }, enabled = !isLoading && code.isNotBlank(), colors = buttonColors,
                            modifier = Modifier.fillMaxWidth().testTag("auth_submit")) { Text("Set new password") }
                    }
                }
                TextButton(onClick = { step = FullPageAuthStep.CHOOSER; onDismissError() }) { Text("Back", color = NeliTextSecondary) }
            }
            if (isLoading) CircularProgressIndicator(color = NeliMagenta)
            if (!errorMessage.isNullOrBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("auth_error")) {
                    Text(errorMessage, color = Color(0xFFFF6B6B), fontSize = 13.sp, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismissError, content = `ComposableSingletons$MandatoryGoogleSignInDialog`.`lambda$-910649160`)
                }
            }
        }
    }
}
