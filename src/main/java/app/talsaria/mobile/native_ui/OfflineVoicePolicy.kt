/*
 * Chooses one offline Chinese speech voice.
 */
package app.talsaria.mobile.native_ui

import android.speech.tts.Voice
import java.util.Locale

object OfflineVoicePolicy {
    /**
     * Keeps voices that need no network and lack a notInstalled feature, and a null feature set
     * counts as empty. Because false sorts before true, CN-country voices come first and ties
     * break by name. Returns null if no voice qualifies.
     */
    fun select(voices: Set<Voice>): Voice? = voices.asSequence()
        .filter { it.locale.language == Locale.CHINESE.language && !it.isNetworkConnectionRequired }
        .filter { "notInstalled" !in (it.features ?: emptySet()) }
        .sortedWith(compareBy<Voice> { it.locale.country != "CN" }.thenBy { it.name })
        .firstOrNull()
}
