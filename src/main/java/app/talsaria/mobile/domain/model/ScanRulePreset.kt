/*
 * Titled scan presets; CUSTOM takes its base rule from the custom settings.
 */
package app.talsaria.mobile.domain.model

enum class ScanRulePreset(
    val title: String,
) {
    DOMESTIC("中国大陆快递面单"),
    INTERNATIONAL_ONE_D("国际一维码"),
    CUSTOM("自定义规则"),
}
