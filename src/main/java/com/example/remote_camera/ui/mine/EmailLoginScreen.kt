/*
 * Runs e-mail sign-in as a two-step form held in local Compose state. The first step checks the
 * address and sends a code, and only a successful send reveals the code field and the login
 * button. Both network calls go through AuthManager in coroutines from the screen's scope. One
 * shared busy flag disables the buttons while either call runs, and one shared error string shows
 * the latest failure under the form. Each action first passes termsOk, which starts the shake and
 * schedules its reset with resetTermsShake when the terms are unticked. Editing the address clears
 * codeSent, so the code step stays hidden until a code is sent again.
 */
package com.example.remote_camera.ui.mine

import android.util.Patterns
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R
import com.example.remote_camera.util.AuthManager
import kotlin.math.sin
import kotlinx.coroutines.launch

/** An address ending in ".con" is most likely a mistyped ".com"; the user is asked before the code is sent. */
internal fun hasComTypo(email: String): Boolean = email.endsWith(".con", ignoreCase = true)

/** The address with its ".con" ending replaced by ".com". */
internal fun fixComTypo(email: String): String = email.dropLast(4) + ".com"

/**
 * E-mail login: the address, "Send Code" (after the format and ".con" checks), the code and "Log In", which verifies
 * through AuthManager and calls onLoginSuccess once signed in. Both actions need the terms ticked; otherwise the
 * terms row shakes. Errors show under the fields (server errors through getLocalizedErrorMessage).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmailLoginScreen(
    onBack: () -> Unit,
    onLoginSuccess: () -> Unit
) {
    // Strings needed inside coroutines and callbacks come from context, because stringResource is
    // composable and cannot be called there.
    val context = LocalContext.current
    // This scope belongs to this composition, so a send or login still pending is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // The code field, the spam hint and the login button are drawn only while this is true; it
    // becomes true only after a send returns success.
    var codeSent by remember { mutableStateOf(false) }
    // One flag covers both requests, so a pending send also disables the login button and a
    // pending login also disables "Send Code".
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showTypoDialog by remember { mutableStateOf(false) }
    var termsAccepted by remember { mutableStateOf(false) }
    // This is kept as a MutableState object, not a delegate, so it can be handed to
    // resetTermsShake, which clears it from a coroutine.
    val showTermsShake = remember { mutableStateOf(false) }
    // While the flag is true, shake rises from 0 to 1 over 500 ms. When resetTermsShake clears the
    // flag, snap() jumps it back to 0 with no reverse animation.
    val shake by animateFloatAsState(
        targetValue = if (showTermsShake.value) 1f else 0f,
        animationSpec = if (showTermsShake.value) tween(500) else snap(),
        label = "termsShake"
    )

    // Without the terms ticked the row shakes for 500 ms and nothing is sent.
    fun termsOk(): Boolean {
        // Each failed attempt restarts the 500 ms hint, matching the tween length above; the
        // caller decides what to skip when this returns false.
        if (!termsAccepted) {
            showTermsShake.value = true
            scope.launch { resetTermsShake(showTermsShake) }
        }
        return termsAccepted
    }

    fun sendCode(address: String) {
        // Busy and the cleared error are set before the coroutine starts, so the buttons disable
        // and the old message disappears on the same frame as the tap.
        busy = true
        error = null
        scope.launch {
            // A thrown exception and a null result both end in the same send_failed text; only an
            // explicit success moves the form to the code step.
            val result = try { AuthManager.sendVerificationCode(address) } catch (e: Exception) { null }
            busy = false
            if (result?.success == true) codeSent = true else error = context.getString(R.string.send_failed)
        }
    }

    fun onSendCode() {
        val address = email.trim()
        email = address
        when {
            address.isEmpty() -> error = context.getString(R.string.email_empty_error)
            !Patterns.EMAIL_ADDRESS.matcher(address).matches() -> error = context.getString(R.string.email_invalid_error)
            !termsOk() -> Unit
            hasComTypo(address) -> showTypoDialog = true
            else -> sendCode(address)
        }
    }

    // Only the terms are checked here; a blank code cannot reach this function, because the login
    // button is enabled only for a non-blank code.
    fun onLogin() {
        if (!termsOk()) return
        busy = true
        error = null
        scope.launch {
            // The address is used as stored, which is trimmed by onSendCode, while the code is
            // trimmed here, so stray spaces from pasting do not reach the server.
            val result = try { AuthManager.verifyEmailAndLogin(email, code.trim()) } catch (e: Exception) { null }
            busy = false
            when {
                // A null result here means AuthManager threw. A result with success false carries
                // an errcode, which getLocalizedErrorMessage turns into the text shown.
                result == null -> error = context.getString(R.string.login_failed)
                result.success -> onLoginSuccess()
                else -> error = getLocalizedErrorMessage(context, result.errcode)
            }
        }
    }

    // Both text fields share these colors; the transparent indicators remove the underline, so
    // each field shows as a plain white rounded box.
    val fieldColors = TextFieldDefaults.colors(
        focusedContainerColor = Color.White,
        unfocusedContainerColor = Color.White,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent
    )
    val buttonColors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.White)

    // The bar and the body use the same light gray, so the top bar blends into the page.
    Scaffold(
        topBar = {
            TopAppBar(
                title = emptyEmailLoginContent,
                navigationIcon = { IconButton(onClick = onBack, content = emailLoginCloseIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFF2F2F7))
            )
        },
        containerColor = Color(0xFFF2F2F7)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(24.dp))
            Text(stringResource(R.string.email_login_title), color = Color.Black, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            Text(stringResource(R.string.email_login_subtitle), color = Color.Gray, fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.height(32.dp))
            // Any edit resets codeSent, which hides the code step so a code sent for an older
            // address is not entered against a new one.
            TextField(
                value = email,
                onValueChange = { email = it; codeSent = false },
                modifier = Modifier.fillMaxWidth(),
                placeholder = emailPlaceholderText,
                singleLine = true,
                textStyle = TextStyle(textAlign = TextAlign.Center, fontSize = 17.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The button is disabled while busy, so a second tap cannot start another send while
            // one is in flight.
            Button(
                onClick = ::onSendCode,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = buttonColors
            ) {
                Text(stringResource(R.string.send_code), fontSize = 17.sp)
            }
            if (codeSent) {
                Spacer(modifier = Modifier.height(16.dp))
                // The numeric keyboard is only a hint; onValueChange stores whatever text arrives.
                TextField(
                    value = code,
                    onValueChange = { code = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = TextStyle(textAlign = TextAlign.Center, fontSize = 17.sp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors
                )
                Text(
                    text = stringResource(R.string.check_spam_folder_hint),
                    color = Color.Gray,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 8.dp)
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Both conditions must hold: no request may be running, and the code must hold at
                // least one non-space character.
                Button(
                    onClick = ::onLogin,
                    enabled = !busy && code.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = buttonColors
                ) {
                    // The spinner follows the shared busy flag, so it also appears here while a
                    // code is being sent.
                    if (busy) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                    } else {
                        Text(stringResource(R.string.login), fontSize = 17.sp)
                    }
                }
            }
            // Only the latest error is kept; each new send or login clears it at its start.
            error?.let {
                Text(text = it, color = Color.Red, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp))
            }
            Spacer(modifier = Modifier.height(16.dp))
            // The offset is 8·sin(6π·shake) dp. As shake goes from 0 to 1 it makes three full sine
            // cycles within ±8 dp and ends at 0. Example: at shake = 1/12, sin(π/2) = 1, so the
            // offset is 8 dp.
            Row(
                modifier = Modifier
                    .offset(x = (8 * sin(shake * 6 * Math.PI)).dp)
                    .clickable { termsAccepted = !termsAccepted },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The checkbox and the surrounding row both toggle the same flag, so a tap on the
                // label text also ticks the box.
                Checkbox(
                    checked = termsAccepted,
                    onCheckedChange = { termsAccepted = it },
                    colors = CheckboxDefaults.colors(checkedColor = Color(0xFFFFC0CB))
                )
                // The label turns red for as long as the shake flag is set, which is 500 ms after
                // each blocked attempt.
                Text(
                    text = stringResource(R.string.agree_terms),
                    color = if (showTermsShake.value) Color.Red else Color.Black,
                    fontSize = 14.sp
                )
            }
        }
    }

    if (showTypoDialog) {
        AlertDialog(
            onDismissRequest = { showTypoDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showTypoDialog = false
                    email = fixComTypo(email)
                    sendCode(email)
                }, content = emailTypoUseComButton)
            },
            dismissButton = {
                TextButton(onClick = {
                    showTypoDialog = false
                    sendCode(email)
                }, content = emailTypoKeepConButton)
            },
            title = emailTypoAlertTitle,
            text = emailTypoAlertMessage
        )
    }
}
