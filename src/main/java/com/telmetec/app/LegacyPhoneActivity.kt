/*
 * Hosts the Compose app and routes incoming intents either to an in-app website request or to
 * IncomingSongViewModel. On first creation the launching intent is routed. On recreation the
 * pending song URL, the login-wait flag and the website URL are read back from the three bundle
 * keys that onSaveInstanceState writes. websiteRequest is Compose state, so setting it recomposes
 * OBGStreamApp, which receives a callback that clears it.
 */
package com.telmetec.app

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf

class LegacyPhoneActivity : ComponentActivity() {
    private val incoming: IncomingSongViewModel by viewModels()
    private val websiteRequest = mutableStateOf<String?>(null)

    private fun acceptIncoming(intent: Intent) {
        val target = intent.dataString
        // Only view intents whose URL the policy allows become a website request; everything else,
        // including send intents, goes to the view model, which ignores other actions.
        if (intent.action == Intent.ACTION_VIEW && target != null && OBGWebPortalPolicy.isAllowedInternalUrl(target)) {
            websiteRequest.value = target
        } else incoming.accept(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE)
        if (savedInstanceState == null) intent?.let(::acceptIncoming) else {
            incoming.restore(savedInstanceState.getString("obg_incoming_song"), savedInstanceState.getBoolean("obg_incoming_login"))
            // A restored URL is checked against the policy again before use.
            websiteRequest.value = savedInstanceState.getString("obg_website_request")?.takeIf(OBGWebPortalPolicy::isAllowedInternalUrl)
        }
        setContent { OBGStreamApp(incoming, websiteRequest.value, { websiteRequest.value = null }) }
    }
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); acceptIncoming(intent) }
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("obg_website_request", websiteRequest.value)
        outState.putString("obg_incoming_song", incoming.pendingUrl())
        outState.putBoolean("obg_incoming_login", incoming.state.value.waitingForLogin)
        super.onSaveInstanceState(outState)
    }
}
