/*
 * Two base scan rule families, each with a title and a detail text describing which codes it
 * accepts.
 */
package app.talsaria.mobile.domain.model

enum class ScanBaseRule(
    val title: String,
    val detail: String,
) {
    DOMESTIC(
        title = "中国大陆快递面单",
        detail = "识别常见一维面单及符合规则的二维面单，过滤常见商品条码",
    ),
    INTERNATIONAL_ONE_D(
        title = "国际一维码",
        detail = "仅识别 Code 128/39/93、Codabar 一维码，过滤商品码，不接收二维面单",
    ),
}
