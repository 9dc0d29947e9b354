/*
 * Resolves the active base rule and minimum code length from the chosen preset, with custom rules
 * applying only under CUSTOM.
 */
package app.talsaria.mobile.domain.model

data class ScanRuleSettings(
    val preset: ScanRulePreset = ScanRulePreset.DOMESTIC,
    val domesticMinimumLength: Int = 12,
    val internationalMinimumLength: Int = 8,
    val custom: CustomScanRules = CustomScanRules(minimumLength = domesticMinimumLength),
) {
    /**
     * Both stored lengths must lie in 8..40 or construction throws IllegalArgumentException;
     * custom.minimumLength is not checked here.
     */
    init {
        require(domesticMinimumLength in 8..40)
        require(internationalMinimumLength in 8..40)
    }

    val baseRule: ScanBaseRule
        get() = when (preset) {
            ScanRulePreset.DOMESTIC -> ScanBaseRule.DOMESTIC
            ScanRulePreset.INTERNATIONAL_ONE_D -> ScanBaseRule.INTERNATIONAL_ONE_D
            ScanRulePreset.CUSTOM -> custom.baseRule
        }

    /**
     * A CUSTOM preset with an international base rule gets internationalMinimumLength, 8 by
     * default.
     */
    val historyMinimumLength: Int
        get() = when {
            baseRule == ScanBaseRule.DOMESTIC -> domesticMinimumLength
            else -> internationalMinimumLength
        }

    val workMinimumLength: Int
        get() = if (preset == ScanRulePreset.CUSTOM) {
            custom.minimumLength
        } else {
            historyMinimumLength
        }

    /**
     * Null unless the preset is CUSTOM.
     */
    val activeCustom: CustomScanRules?
        get() = custom.takeIf { preset == ScanRulePreset.CUSTOM }
}
