/*
 * Shows the sign-in form: panel address prefilled with Panel.DEFAULT_URL, username, password and
 * an optional code. Tapping Sign in checks that the first three fields are not blank, then runs
 * onSignIn in the screen's coroutine scope. Failures become an inline error with a reject buzz
 * when haptics are on. The busy state comes from Panel, so the button label and its repeat guard
 * follow the panel's own progress. PasswordField is the masked input also used on the account
 * page.
 */
package app.galratec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.galratec.Panel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun SignInScreen(
    deviceName: String,
    version: String,
    haptics: Boolean,
    onSignIn: suspend (panel: String, user: String, password: String, code: String) -> Unit,
) {
    val p = LocalPalette.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // The busy state is read from Panel rather than held locally, so a sign-in started elsewhere
    // also blocks this button.
    val busy by Panel.busy.collectAsState()
    var panel by remember { mutableStateOf(Panel.DEFAULT_URL) }
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // Every failure sets the inline message and, when haptics are enabled, gives a Reject buzz.
    fun fail(message: String) {
        error = message
        if (haptics) haptic.performHapticFeedback(HapticFeedbackType.Reject)
    }

    Column(
        Modifier.fillMaxSize().background(p.bg).windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Logo(30.dp)
            Column(Modifier.padding(top = 8.dp, bottom = 4.dp)) {
                T("Welcome to Galratec", 28.sp, FontWeight.Bold, letterSpacing = (-0.03).em)
                T("Use the account your Galratec panel gave you.", 13.sp, color = p.muted,
                    modifier = Modifier.padding(top = 4.dp))
            }
            // Any edit clears the previous error.
            Field(panel, { panel = it; error = null }, "Panel address")
            Field(user, { user = it; error = null }, "Username")
            PasswordField(password, { password = it; error = null }, "Password")
            // The code field is never validated and is passed through as typed, even empty.
            Field(code, { code = it; error = null }, "Code (if your account has one)")
            error?.let { T(it, 12.5.sp, color = Color(0xFFFF4757), lineHeight = 17.sp) }
            Button(if (busy) "Signing in…" else "Sign in", true, Modifier.fillMaxWidth()) {
                // A tap while the panel is busy does nothing, not even a haptic.
                if (busy) return@Button
                if (haptics) haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                // The panel address, username and password must not be blank; whitespace-only
                // counts as blank.
                if (panel.isBlank() || user.isBlank() || password.isBlank()) {
                    fail("Enter your username and password.")
                    return@Button
                }
                error = null
                scope.launch {
                    // The catch order matters. PanelError shows the panel's own message.
                    // CancellationException is rethrown so that leaving the screen cancels cleanly
                    // rather than showing a network error. Anything else reads as the panel being
                    // unreachable.
                    try {
                        onSignIn(panel, user, password, code)
                    } catch (e: Panel.PanelError) {
                        fail(e.message)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        fail("Can't reach the Galratec panel.")
                    }
                }
            }
            T("$deviceName · v$version", 11.sp, color = p.muted, mono = true,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp))
        }
    }
}

/** [Field] with the text masked, for passwords. */
@Composable
internal fun PasswordField(value: String, onChange: (String) -> Unit, placeholder: String) {
    val p = LocalPalette.current
    // The corner radius is the palette radius minus 4 dp, never below 6 dp. An r of 8 dp gives 6
    // dp, and 16 dp gives 12 dp.
    val shape = RoundedCornerShape((p.r - 4.dp).coerceAtLeast(6.dp))
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier.fillMaxWidth().clip(shape).background(p.panel2)
            .border(if (focused) 2.dp else 1.dp, if (focused) p.acc else p.line, shape)
            .padding(12.dp),
    ) {
        // The placeholder is drawn in the same Box underneath the text field and only while the
        // value is empty.
        if (value.isEmpty()) T(placeholder, 13.sp, color = p.muted, mono = true)
        // The field is single-line, masked, and uses the password keyboard; focus changes drive
        // the border's width and colour.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            textStyle = TextStyle(color = p.text, fontSize = 13.sp, fontFamily = Mono),
            cursorBrush = SolidColor(p.acc),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
        )
    }
}
