/*
 * Draws a Compose activation screen that gates app content on license state. When the phase is
 * AUTHORIZED it renders only the supplied `authorized` content. Otherwise it shows a scrollable
 * form with status notices, an activation-code field and a consent checkbox, and pins an action
 * bar to the bottom. The typed code and the consent tick live in saveable local state, while
 * phase, busy, message, reason and the pending/activated flags come from the caller. One
 * `canActivate` flag gates the keyboard Done action, the primary button and the retry wrapper, so
 * every submit path obeys the same rule. All user actions leave the panel only through the
 * callback parameters.
 */
package app.talsaria.mobile.license

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette for the panel. The two text colours are internal so other code in the module can reuse
 * them; the rest stay private to this file.
 */
private val LicenseBackground = Color(0xFFF7F8FA)
private val LicenseBlue = Color(0xFF2463EB)
internal val LicenseText = Color(0xFF111318)
internal val LicenseSecondaryText = Color(0xFF70747C)
private val LicenseField = Color(0xFFF1F2F5)
private val LicenseWarningBackground = Color(0xFFFFEFED)
private val LicenseWarningBorder = Color(0xFFF2B8B0)
private val LicenseWarningText = Color(0xFF9C2920)

/**
 * `code`, when non-null, adds an extra notice above the phase notice and changes the primary
 * label. `isActivated` forces the consent box on and locks it. `isPending` and `state.busy` both
 * freeze input while work is in flight.
 */
@Composable
fun NativeLicensePanel(
    state: NativeLicenseState,
    isActivated: Boolean,
    isPending: Boolean,
    code: String?,
    onActivate: (activationCode: String, userConsented: Boolean) -> Unit,
    onRetry: () -> Unit,
    onChangeCode: () -> Unit,
    onBack: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onUserAgreement: () -> Unit,
    onWithdrawConsent: () -> Unit,
    authorized: @Composable () -> Unit,
) {
    // Both values are saveable, so the typed code and the consent tick survive configuration
    // changes. The withdraw-prompt flag uses plain remember and resets to hidden.
    val activationCode = rememberSaveable { mutableStateOf("") }
    val confirmed = rememberSaveable { mutableStateOf(false) }
    val withdrawPromptVisible = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // Submission needs consent plus an idle state. For example, with isActivated=false and
    // confirmed=false it is false in any phase. With isActivated=true, not pending, not busy and
    // phase ACTIVATION_REQUIRED it is true. It is also true in BLOCKED, which is what enables
    // retry.
    val canActivate =
        (isActivated || confirmed.value) &&
            !isPending &&
            !state.busy &&
            state.phase != LicensePhase.LOADING &&
            state.phase != LicensePhase.VERIFYING
    // The lambda reads `activationCode.value` when invoked, so the latest text is sent. It clears
    // focus first so the keyboard closes before the callback runs. On an activated device the
    // consent argument is always true. When `canActivate` is false it does nothing, which is why
    // the keyboard Done action is harmless then.
    val activateWithoutOverlay = remember(canActivate, focusManager, onActivate, activationCode, isActivated, confirmed) {
        {
            if (canActivate) {
                focusManager.clearFocus()
                onActivate(activationCode.value, isActivated || confirmed.value)
            }
        }
    }
    val uriHandler = LocalUriHandler.current

    // The remembered state is declared above this return, so the typed code and the consent tick
    // stay held while the authorized content is shown. They reappear if the phase later leaves
    // AUTHORIZED.
    if (state.phase == LicensePhase.AUTHORIZED) {
        authorized()
        return
    }

    MaterialTheme {
        // Safe-drawing and IME padding are applied on the outer Box, so both the scrolling form
        // and the bottom action bar stay clear of system bars and the keyboard.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(LicenseBackground)
                .safeDrawingPadding()
                .imePadding(),
        ) {
            // The 136dp bottom padding leaves room for the last form item to scroll clear of the
            // action bar, which is drawn over the bottom of this Box.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 136.dp),
            ) {
                // The menu button shares `withdrawPromptVisible` with the bottom withdraw button,
                // so both open the same dialog.
                LicenseToolbar(
                    onBack = onBack,
                    onMenu = remember {
                        { withdrawPromptVisible.value = true }
                    },
                )

                Spacer(Modifier.height(14.dp))
                Text(
                    text = "",
                    color = LicenseText,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.sp,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "此设备需要完成在线激活后才能使用软件功能\n使用期间需保持授权服务可连接",
                    color = LicenseSecondaryText,
                    fontSize = 15.sp,
                    letterSpacing = 0.sp,
                    lineHeight = 22.sp,
                )
                Spacer(Modifier.height(16.dp))

                // A non-null `code` is shown verbatim as the notice message, in addition to the
                // phase notice below.
                if (code != null) {
                    LicenseNotice(title = "暂时无法继续", message = code)
                    Spacer(Modifier.height(16.dp))
                }

                // Picks the status notice from the phase. ACTIVATION_REQUIRED prefers
                // `state.message` and otherwise falls back to a text that depends on
                // `isActivated`. BLOCKED picks its title by comparing `state.reason` with
                // "LICENSE_EXPIRED". LOADING and VERIFYING show a spinner. The AUTHORIZED branch
                // is never reached because of the early return, but it keeps the `when`
                // exhaustive.
                when (state.phase) {
                    LicensePhase.ACTIVATION_REQUIRED -> LicenseNotice(
                        title = if (state.message != null) "" else if (!isActivated) "" else "",
                        message = state.message
                            ?: if (isActivated) "首次使用需录入授权码以绑定当前硬件设备"
                            else "请阅读并勾选下方协议后继续，已有激活信息会在同意后恢复验证",
                    )
                    LicensePhase.BLOCKED -> LicenseNotice(
                        title = if (state.reason == "LICENSE_EXPIRED") "" else "",
                        message = state.message ?: "无法完成授权校验，请检查网络后重试",
                    )
                    LicensePhase.LOADING,
                    LicensePhase.VERIFYING,
                    -> LicenseProgressNotice()
                    LicensePhase.AUTHORIZED -> Unit
                }

                // The validity line appears only when the state supplies a description, and it can
                // show in any non-authorized phase.
                state.validityDescription?.let { description ->
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = description,
                        color = LicenseSecondaryText,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                }

                Spacer(Modifier.height(16.dp))
                val currentCode = activationCode.value
                // Editing is allowed only in ACTIVATION_REQUIRED while idle. Unlike `canActivate`,
                // it does not depend on consent, so the code can be typed before the box is
                // ticked.
                val canEditCode =
                    state.phase == LicensePhase.ACTIVATION_REQUIRED &&
                        !state.busy &&
                        !isPending
                // Input is cut to 64 characters on every change. For example, pasting 70
                // characters keeps only the first 64.
                ActivationCodeCard(
                    code = currentCode,
                    enabled = canEditCode,
                    onCodeChange = { value -> activationCode.value = value.take(64) },
                    onSubmit = activateWithoutOverlay,
                )

                // An activated device shows the box checked and locked. A pending operation also
                // locks the box but keeps its current value.
                val consentChecked = isActivated || confirmed.value
                val consentEnabled = !isActivated && !isPending
                ActivationConsentRow(
                    checked = consentChecked,
                    enabled = consentEnabled,
                    onCheckedChange = { value -> confirmed.value = value },
                    onUserAgreement = onUserAgreement,
                    onPrivacyPolicy = onPrivacyPolicy,
                )

                // This button calls `onWithdrawConsent` directly. The toolbar menu and the bottom
                // withdraw button only open the prompt instead.
                if (isActivated) {
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = onWithdrawConsent) {
                        Text(
                            text = "",
                            color = LicenseSecondaryText,
                            fontSize = 14.sp,
                        )
                    }
                }
            }

            val submitWithoutOverlay = activateWithoutOverlay
            // Retry is gated by the same `canActivate` as submit, so retrying from BLOCKED also
            // needs consent and an idle state. The lambda is rebuilt when the flag or the callback
            // changes.
            val retryWithoutOverlay = remember(canActivate, onRetry) {
                {
                    if (canActivate) {
                        onRetry()
                    }
                }
            }
            // Opens a fixed external address through the platform URI handler. The lambda is
            // remembered per handler instance.
            val openIcpRecord = remember(uriHandler) {
                { uriHandler.openUri("https://beian.miit.gov.cn/") }
            }
            // The action bar is composed after the Column and aligned to BottomCenter, so it draws
            // on top of the scrolled content.
            LicenseActions(
                state = state,
                canActivate = canActivate,
                isPending = isPending,
                isActivated = isActivated,
                hasCode = code != null,
                onSubmit = submitWithoutOverlay,
                onRetry = retryWithoutOverlay,
                onChangeCode = onChangeCode,
                onWithdrawRequest = remember { { withdrawPromptVisible.value = true } },
                onOpenIcp = openIcpRecord,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        // The dialog's dismiss request and its confirm button both just hide the prompt. Neither
        // invokes any callback.
        if (withdrawPromptVisible.value) {
            val dismissWithdrawPrompt = remember { { withdrawPromptVisible.value = false } }
            AlertDialog(
                onDismissRequest = dismissWithdrawPrompt,
                confirmButton = {
                    TextButton(onClick = dismissWithdrawPrompt) {
                        Text(
                            text = "",
                            color = LicenseBlue,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                },
                title = {
                    Text(
                        text = "",
                        color = LicenseText,
                        fontWeight = FontWeight.Bold,
                    )
                },
                text = {
                    Text(
                        text = "",
                        color = LicenseSecondaryText,
                    )
                },
            )
        }
    }
}

/**
 * A 48dp row with two 48dp icon buttons pushed to opposite ends. The icons are drawn as text
 * glyphs, and each button carries a semantics content description.
 */
@Composable
private fun LicenseToolbar(onBack: () -> Unit, onMenu: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(48.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .size(48.dp)
                .semantics { contentDescription = "" },
        ) {
            Text(
                text = "",
                color = LicenseText,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        IconButton(
            onClick = onMenu,
            modifier = Modifier
                .size(48.dp)
                .semantics { contentDescription = "" },
        ) {
            Text(
                text = "",
                color = LicenseText,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun LicenseNotice(title: String, message: String) {
    // A rounded warning panel: an 8dp-corner fill and a 1dp border share one shape, and the
    // content is padded inside both.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(LicenseWarningBackground, RoundedCornerShape(8.dp))
            .border(1.dp, LicenseWarningBorder, RoundedCornerShape(8.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Draws the warning icon by hand: a stroked circle, a vertical bar from 27% to 57% of the
        // height, and a dot at 75%. At density 2 the 22dp box is 44px, so the bar runs from
        // 11.88px to 25.08px, the dot sits at 33px, and the dot radius is 2.8px.
        Canvas(modifier = Modifier.padding(top = 2.dp).size(22.dp)) {
            val stroke = 2.dp.toPx()
            val iconColor = LicenseWarningText
            drawCircle(color = iconColor, style = Stroke(width = stroke))
            drawLine(
                color = iconColor,
                start = Offset(size.width / 2f, size.height * 0.27f),
                end = Offset(size.width / 2f, size.height * 0.57f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            drawCircle(
                color = iconColor,
                radius = 1.4.dp.toPx(),
                center = Offset(size.width / 2f, size.height * 0.75f),
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = title,
                color = LicenseWarningText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = message.trimEnd(*charArrayOf()),
                color = LicenseWarningText,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

@Composable
private fun LicenseProgressNotice() {
    // A neutral white panel with a small spinner. It is shown in place of the warning notice while
    // the phase is LOADING or VERIFYING.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(8.dp))
            .padding(horizontal = 16.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = LicenseBlue,
            strokeWidth = 2.5.dp,
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = "正在检查激活状态",
            color = LicenseText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The code value is hoisted, so the caller owns truncation and storage. `enabled` disables the
 * field entirely. The Done key forwards to `onSubmit`, which applies its own gate.
 */
@Composable
private fun ActivationCodeCard(
    code: String,
    enabled: Boolean,
    onCodeChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    Card(
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                text = "",
                color = LicenseText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
            // The field is single-line, so Enter never inserts a newline and the Done IME action
            // triggers submit instead. The keyboard is asked for upper-case characters. Indicator
            // lines are transparent in every state, so only the filled container shows.
            TextField(
                value = code,
                onValueChange = onCodeChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                textStyle = TextStyle(fontSize = 15.sp, letterSpacing = 0.sp),
                placeholder = {
                    Text(
                        text = "",
                        color = LicenseSecondaryText,
                        fontSize = 15.sp,
                    )
                },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { onSubmit() }),
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = LicenseText,
                    unfocusedTextColor = LicenseText,
                    focusedContainerColor = LicenseField,
                    unfocusedContainerColor = LicenseField,
                    disabledContainerColor = LicenseField,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                ),
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ActivationConsentRow(
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onUserAgreement: () -> Unit,
    onPrivacyPolicy: () -> Unit,
) {
    // The single-line threshold scales with the user's font size. For example, at fontScale 1.3
    // the row needs at least 405.6dp of width, and below that the stacked layout is used.
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        // Single line only when it fits at the current font scale; otherwise the links wrap below.
        if (maxWidth >= (312 * fontScale).dp) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
                Spacer(Modifier.width(2.dp))
                ConsentPrompt()
                Spacer(Modifier.width(2.dp))
                ConsentLink(text = "《用户协议》", onClick = onUserAgreement)
                Spacer(Modifier.width(2.dp))
                ConsentLink(text = "", onClick = onPrivacyPolicy)
            }
        } else {
            // In the stacked layout the links go into a FlowRow indented 50dp, which lines them up
            // under the prompt text past the checkbox. The second link can still wrap onto its own
            // line.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
                    Spacer(Modifier.width(2.dp))
                    ConsentPrompt()
                }
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(start = 50.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    ConsentLink(text = "《用户协议》", onClick = onUserAgreement)
                    ConsentLink(text = "", onClick = onPrivacyPolicy)
                }
            }
        }
    }
}

@Composable
private fun ConsentPrompt() {
    // The prompt never wraps or exceeds one line. Overflow is handled by the layout choice in
    // `ActivationConsentRow`, not by text wrapping.
    Text(
        text = "我已阅读并同意",
        color = LicenseSecondaryText,
        fontSize = 13.sp,
        letterSpacing = 0.sp,
        softWrap = false,
        maxLines = 1,
    )
}

@Composable
private fun ConsentLink(text: String, onClick: () -> Unit) {
    // The Button role makes screen readers announce each link as actionable. Like the prompt, it
    // stays on one line.
    Text(
        text = text,
        modifier = Modifier.clickable(
            role = Role.Button,
            onClick = onClick,
        ),
        color = LicenseBlue,
        fontSize = 13.sp,
        letterSpacing = 0.sp,
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * The bottom bar. Its opaque background hides form content that scrolls beneath it.
 */
@Composable
private fun LicenseActions(
    state: NativeLicenseState,
    canActivate: Boolean,
    isPending: Boolean,
    isActivated: Boolean,
    hasCode: Boolean,
    onSubmit: () -> Unit,
    onRetry: () -> Unit,
    onChangeCode: () -> Unit,
    onWithdrawRequest: () -> Unit,
    onOpenIcp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(LicenseBackground)
            .padding(start = 24.dp, end = 24.dp, top = 8.dp, bottom = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // In BLOCKED the primary button retries; in every other phase it submits the typed code.
        // Both lambdas passed in already re-check `canActivate`.
        val primaryWithoutOverlay = if (state.phase == LicensePhase.BLOCKED) onRetry else onSubmit
        // The button disables itself with the same `canActivate` flag, so the inner checks only
        // matter for other callers of these lambdas.
        Button(
            onClick = primaryWithoutOverlay,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = canActivate,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = LicenseBlue),
        ) {
            // The label is chosen phase first, then by pending, then by code and activation. For
            // example, in ACTIVATION_REQUIRED with isPending=true the pending text wins regardless
            // of `hasCode`.
            Text(
                text = when (state.phase) {
                    LicensePhase.BLOCKED -> ""
                    LicensePhase.LOADING, LicensePhase.VERIFYING -> "正在检查授权"
                    else -> when {
                        isPending -> "正在准备激活"
                        hasCode && isActivated -> ""
                        !isActivated -> ""
                        else -> ""
                    }
                },
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // In BLOCKED a change-code action replaces the withdraw request. It is enabled whenever
        // nothing is pending or busy, even without consent.
        if (state.phase == LicensePhase.BLOCKED) {
            val changeCodeWithoutOverlay = onChangeCode
            TextButton(onClick = changeCodeWithoutOverlay, enabled = !isPending && !state.busy) {
                Text(
                    text = "",
                    color = LicenseSecondaryText,
                    fontSize = 14.sp,
                )
            }
        } else {
            TextButton(onClick = onWithdrawRequest) {
                Text(
                    text = "",
                    color = LicenseSecondaryText,
                    fontSize = 14.sp,
                )
            }
        }
        // The underlined footer text opens the fixed external address through `onOpenIcp`.
        Text(
            text = "",
            modifier = Modifier.clickable(onClick = onOpenIcp),
            color = LicenseSecondaryText,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline,
        )
    }
}
