/*
 * Shows one bundled legal agreement in a locked-down WebView under a Compose header with a back
 * button and the agreement title. onCreate picks the agreement from saved state or the launching
 * intent. The Compose state fields agreement, agreementFragment and error decide what is drawn,
 * and the AndroidView update block reloads the WebView only when the URL it builds differs from
 * the last one loaded. The WebViewClient serves pages from assets for the appassets host, switches
 * agreements in place when a link points at another bundled file, and hands user-tapped external
 * links to other apps. onSaveInstanceState stores the agreement and fragment, so a recreated
 * activity reopens the same spot.
 */
package app.talsaria.mobile.native_ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.talsaria.mobile.access.NativeAgreement
import java.io.ByteArrayInputStream
import java.io.IOException

/** Local viewer for agreements bundled under assets/legal/. */
class NativeAgreementActivity : ComponentActivity() {
    /**
     * Compose state: each write recomposes the screen, and the update block then rebuilds the URL
     * from these values.
     */
    private var agreement by mutableStateOf(NativeAgreement.PRIVACY_POLICY)
    /**
     * Encoded fragment without the leading '#'; null means the page opens at the top.
     */
    private var agreementFragment by mutableStateOf<String?>(null)
    /**
     * While non-null, the screen shows only this message and a retry button instead of the
     * WebView.
     */
    private var error by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A name from saved state wins over the intent extra; a missing or unknown name falls back
        // to PRIVACY_POLICY.
        agreement = NativeAgreement.entries.firstOrNull {
            it.name == savedInstanceState?.getString(EXTRA_AGREEMENT)
                ?: intent.getStringExtra(EXTRA_AGREEMENT)
        } ?: NativeAgreement.PRIVACY_POLICY
        // The fragment is restored only from saved state, so a fresh launch always starts without
        // one.
        agreementFragment = savedInstanceState?.getString(STATE_FRAGMENT)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(android.graphics.Color.WHITE, android.graphics.Color.WHITE),
            navigationBarStyle = SystemBarStyle.light(android.graphics.Color.WHITE, android.graphics.Color.WHITE),
        )
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Color(0xFF2563EB),
                ),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White)
                        .safeDrawingPadding(),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(onClick = { finish() }) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "返回",
                            )
                        }
                        Text(
                            text = agreement.title,
                            modifier = Modifier.padding(start = 8.dp),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    HorizontalDivider()

                    // Returning early drops the AndroidView from composition, so onRelease
                    // destroys the WebView. Clearing error builds a new WebView whose tag is null,
                    // and update then loads the URL again; this is how retry works.
                    error?.let {
                        Column(modifier = Modifier.padding(24.dp)) {
                            Text(it)
                            TextButton(onClick = { error = null }) { Text("重试") }
                        }
                        return@Column
                    }

                    AndroidView(
                        factory = {
                            WebView(it).apply {
                                // Pages are served by the client as static HTML, so scripts, file
                                // and content access, DOM storage and extra windows are all
                                // disabled.
                                settings.javaScriptEnabled = false
                                settings.allowFileAccess = false
                                settings.allowContentAccess = false
                                settings.domStorageEnabled = false
                                settings.setSupportMultipleWindows(false)
                                webViewClient = agreementClient()
                            }
                        },
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        update = { webView ->
                            val url = Uri.parse("$ASSET_ORIGIN/legal/${agreement.fileName}")
                                .buildUpon()
                                .encodedFragment(agreementFragment)
                                .build()
                                .toString()
                            if (webView.tag != url) {
                                // The tag holds the last loaded URL so recompositions that change
                                // nothing do not reload. For example, moving to another agreement
                                // with fragment "sec2" yields a URL ending in "#sec2", which
                                // differs from the tag, so loadUrl runs.
                                webView.tag = url
                                webView.loadUrl(url)
                            }
                        },
                        onRelease = { webView ->
                            webView.stopLoading()
                            webView.destroy()
                        },
                    )
                }
            }
        }
    }

    /**
     * A new client is made for each WebView, and it writes straight into the activity's state
     * fields.
     */
    private fun agreementClient() = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val target = request.url
            // On the asset host, a link to a bundled file only updates state, and recomposition
            // performs the load. Other paths on this host are ignored. Every branch returns true,
            // so the WebView never navigates by itself.
            if (target.scheme == "https" && target.host == "appassets.androidplatform.net") {
                NativeAgreement.entries.firstOrNull { target.path == "/legal/${it.fileName}" }?.let {
                    agreement = it
                    agreementFragment = target.encodedFragment
                    error = null
                }
                return true
            }
            // Only links the user tapped, and only these schemes, are sent to other apps;
            // everything else is silently dropped.
            if (request.hasGesture() && target.scheme in setOf("https", "http", "tel", "mailto")) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target.toString())))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(
                        this@NativeAgreementActivity,
                        "没有可打开此链接的应用",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
            return true
        }

        // This may run off the main thread, which is why error is set through runOnUiThread.
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest):
            WebResourceResponse {
            val target = request.url
            val agreement = NativeAgreement.entries
                .firstOrNull { target.path == "/legal/${it.fileName}" }
            // Only a known agreement path on the asset host gets real content, and the file comes
            // straight from the APK assets.
            if (target.scheme == "https" &&
                target.host == "appassets.androidplatform.net" &&
                agreement != null
            ) {
                try {
                    return WebResourceResponse(
                        "text/html",
                        "UTF-8",
                        assets.open("legal/${agreement.fileName}"),
                    )
                } catch (_: IOException) {
                    runOnUiThread { error = "协议内容读取失败，请重试" }
                }
            }
            // Every other request, including subresources and the network, gets an empty
            // text/plain body, so nothing is fetched from elsewhere.
            return WebResourceResponse(
                "text/plain",
                "UTF-8",
                ByteArrayInputStream(ByteArray(0)),
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved under the same key as the intent extra, so onCreate reads both with a single name
        // lookup.
        outState.putString(EXTRA_AGREEMENT, agreement.name)
        outState.putString(STATE_FRAGMENT, agreementFragment)
        super.onSaveInstanceState(outState)
    }

    companion object {
        const val EXTRA_AGREEMENT = "native_agreement"
        /**
         * A virtual host: no request to it reaches the network because shouldInterceptRequest
         * answers it from assets.
         */
        private const val ASSET_ORIGIN = "https://appassets.androidplatform.net"
        private const val STATE_FRAGMENT = "native_agreement_fragment"
    }
}
