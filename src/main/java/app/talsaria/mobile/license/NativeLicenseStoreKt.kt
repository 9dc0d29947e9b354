/*
 * Trims and uppercases a code, so " ab12 " becomes "AB12", and requires 1 to 64 characters.
 */
@file:JvmName("NativeLicenseStoreKt")

package app.talsaria.mobile.license

import java.util.Locale

fun normalizeLicenseCode(code: String): String {
    val normalized = code.trim().uppercase(Locale.ROOT)
    require(normalized.isNotEmpty() && normalized.length <= 64) { "请输入 1 至 64 个字符的激活码" }
    return normalized
}
