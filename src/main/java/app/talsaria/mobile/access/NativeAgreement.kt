/*
 * Pairs each agreement's HTML file name with its display title.
 */
package app.talsaria.mobile.access

enum class NativeAgreement(val fileName: String, val title: String) {
    PRIVACY_POLICY("privacy-policy.html", "隐私政策"),
    USER_AGREEMENT("user-agreement.html", "用户协议"),
}
