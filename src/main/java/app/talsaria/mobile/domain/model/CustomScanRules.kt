/*
 * Validates user prefix rules for scanned codes and judges a code against them, returning a reason
 * string or null when it is accepted; parsePrefixes builds lists that pass the init checks.
 */
package app.talsaria.mobile.domain.model

data class CustomScanRules(
    val baseRule: ScanBaseRule = ScanBaseRule.DOMESTIC,
    val minimumLength: Int = 12,
    val requiredPrefixes: List<String> = emptyList(),
    val excludedPrefixes: List<String> = emptyList(),
) {
    init {
        require(minimumLength in 8..40) { "单号最少位数需为 8～40 位" }
        listOf(requiredPrefixes, excludedPrefixes).forEach { prefixes ->
            require(
                prefixes.size <= 100 &&
                    prefixes.distinct().size == prefixes.size &&
                    prefixes.all { it.matches(Regex("[A-Z0-9-]{1,40}")) },
            ) { "前缀格式无效" }
        }
    }

    val summary: String
        get() = "基于${baseRule.title} · 最少 $minimumLength 位"

    /**
     * Lists required prefixes that an exclusion makes unreachable, e.g. required SF12 with
     * excluded SF: every SF12 value also starts with SF, so it is rejected first.
     */
    val coveredRequirements: List<String>
        get() = requiredPrefixes.filter { required ->
            excludedPrefixes.any { excluded -> required.startsWith(excluded) }
        }

    fun rejection(value: String): String? {
        // Spaces are stripped and case is folded, so " sf 12" matches the stored prefix SF.
        val normalized = value.trim().replace(" ", "").uppercase()
        if (excludedPrefixes.any { normalized.startsWith(it) }) return "该单号命中过滤前缀"
        if (requiredPrefixes.isNotEmpty() && requiredPrefixes.none { normalized.startsWith(it) }) {
            return "该单号不符合前缀要求"
        }
        return null
    }

    companion object {
        fun parsePrefixes(text: String): List<String> =
            buildList {
                // Blank lines are skipped and lowercase input is uppercased, so "sf" and "SF" give
                // one entry that meets the init checks.
                text.lineSequence().forEachIndexed { index, line ->
                    val value = line.trim()
                    if (value.isEmpty()) return@forEachIndexed
                    require(value.matches(Regex("[A-Za-z0-9-]{1,40}"))) {
                        "第 ${index + 1} 行：请输入 1～40 位英文字母、数字或连字符"
                    }
                    val normalized = value.uppercase()
                    if (!contains(normalized)) add(normalized)
                    // The size is checked after each add, so the 101st distinct prefix throws,
                    // while repeated prefixes never count.
                    require(size <= 100) { "每组最多填写 100 个不同前缀" }
                }
            }
    }
}
