/*
 * Classifies scanned barcode text. commandFor maps keywords to mode commands. rejectionForWorkScan
 * runs ordered checks on the normalized text and its format, and either accepts a tracking number
 * or names why it was refused.
 */
package app.talsaria.mobile.native_ui

import app.talsaria.mobile.domain.model.CustomScanRules
import app.talsaria.mobile.domain.model.ScanBaseRule
import java.util.Locale

object NativeBarcodeCandidatePolicy {
    /**
     * Normalized text must be 8 to 40 characters of A–Z, digits or hyphens, so anything under 8
     * characters is INVALID rather than TOO_SHORT.
     */
    private val allowed = Regex("^[A-Z0-9-]{8,40}$")
    private val blockedWords = listOf("CLEAR", "SHIP", "FAHUO", "BACK", "TUIHUO", "START", "STOP", "HTTP")
    private val productFormats = setOf("ean13", "ean8", "upca", "upce", "itf")
    private val shippingLinearFormats = setOf("code128", "code39", "code93", "codabar")
    private val shippingMatrixFormats = setOf("qr", "dataMatrix", "pdf417", "aztec")
    private val courierPrefixes = listOf("SF", "YT", "JT", "JD", "ZTO", "STO", "YD", "DB", "EMS", "ANE", "KYE", "LP")
    private val internationalPostalNumber = Regex("^[A-Z]{2}\\d{9}CN$")

    enum class Command {
        SWITCH_SHIPPING,
        SWITCH_RETURN,
        START_WORK,
        STOP_WORK,
    }

    enum class Rejection {
        TOO_SHORT,
        PRODUCT_FORMAT,
        UNSUPPORTED_FORMAT,
        INVALID,
        PREFIX,
    }

    /**
     * Null becomes empty and only ASCII spaces are removed; Locale.ROOT makes uppercasing
     * independent of the device locale.
     */
    fun normalize(value: String?): String = value.orEmpty().trim().replace(" ", "").uppercase(Locale.ROOT)

    fun commandFor(value: String?): Command? =
        when {
            // Branches are tried in order and match anywhere in the text, so text holding both
            // SHIP and BACK yields SWITCH_SHIPPING.
            normalize(value).contains("SHIP") || normalize(value).contains("FAHUO") || normalize(value).contains("发货") ->
                Command.SWITCH_SHIPPING

            normalize(value).contains("BACK") || normalize(value).contains("TUIHUO") || normalize(value).contains("退货") ->
                Command.SWITCH_RETURN

            normalize(value).contains("START") || normalize(value).contains("开始工作") || normalize(value).contains("开始录制") ->
                Command.START_WORK

            normalize(value).contains("STOP") || normalize(value).contains("停止工作") || normalize(value).contains("停止录制") ->
                Command.STOP_WORK

            else -> null
        }

    fun isValid(value: String?): Boolean {
        val text = normalize(value)
        if (!allowed.matches(text)) return false
        return blockedWords.none { text.contains(it) }
    }

    fun isValidForWorkScan(value: String?, format: String? = null, minimumLength: Int = 11): Boolean =
        rejectionForWorkScan(value, format, minimumLength) == null

    fun isValidForHistoryScan(value: String?, format: String? = null, minimumLength: Int = 11): Boolean =
        rejectionForWorkScan(value, format, minimumLength) == null

    // 把条码过滤的每一种拒绝原因分开返回,供 UI 给出具体提示(比如"长度不符")。
    // minimumLength 默认 11。
    fun rejectionForWorkScan(
        value: String?,
        format: String? = null,
        minimumLength: Int = 11,
        baseRule: ScanBaseRule = ScanBaseRule.DOMESTIC,
        custom: CustomScanRules? = null,
    ): Rejection? {
        val text = normalize(value)
        // isValid also refuses blocked words, which include the command keywords, so command text
        // never becomes a tracking number.
        if (!isValid(value)) return Rejection.INVALID
        // Only reached for lengths 8 and up: with the default 11, a 10-character code is
        // TOO_SHORT, while a 7-character one was already INVALID.
        if (text.length < minimumLength) return Rejection.TOO_SHORT
        if (format in productFormats) return Rejection.PRODUCT_FORMAT
        // 自定义规则：命中拒绝前缀则丢弃。
        if (custom?.rejection(text) != null) return Rejection.PREFIX
        // Format strings are compared exactly as passed, so a null or unlisted format ends in
        // UNSUPPORTED_FORMAT.
        if (format in shippingLinearFormats) return null
        // 自定义规则的 baseRule 优先；国内规则下二维码类格式只接受国际邮件号或已知快递前缀。
        if ((custom?.baseRule ?: baseRule) == ScanBaseRule.DOMESTIC && format in shippingMatrixFormats) {
            if (internationalPostalNumber.matches(text)) return null
            // Each prefix must be followed by at least 8 more characters, so ZTO needs a total
            // length of 11 and SF needs 10.
            if (courierPrefixes.any { text.startsWith(it) && text.length >= it.length + 8 }) return null
        }
        return Rejection.UNSUPPORTED_FORMAT
    }
}
