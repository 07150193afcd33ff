/*
 * Shows a web portal in a Compose-managed WebView and keeps the WebView's cookie jar in step with
 * the app's stored session. Each composition builds a preparation key from the login flag and an
 * account revision. A launched effect rewrites the portal cookies for that key, and only after it
 * succeeds does the screen build a WebView, keyed on the same values. The account guard callback
 * or a retry button bumps the revision, which restarts preparation and replaces the WebView. On
 * close, closePortal passes the browser's session cookie back only if the current preparation
 * finished without being blocked or failing.
 */
package com.telmetec.app

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

private val PortalBg = Color(0xFF07080B)
internal val PortalGold = Color(0xFFE1B84A)

/**
 * A primary surface shows no header, keeps an existing browser session instead of wiping cookies,
 * and is the only kind that loads incoming URLs. It never reports its session back on close and
 * gets no account guard.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun OBGWebPortalScreen(
    feature: OBGWebFeature,
    nativeLoggedIn: Boolean,
    primarySurface: Boolean = false,
    nativePlaybackActive: Boolean = false,
    incomingUrl: String? = null,
    onIncomingHandled: () -> Unit = {},
    onWebPlaybackStart: () -> Unit = {},
    onSessionReturn: (String?) -> Unit = {},
    onDismiss: () -> Unit
) {
    var cookie by remember { mutableStateOf<String?>(null) }
    // FileChooserClient gets the state object itself, not its value. Each path here that answers
    // the pending callback also sets it to null.
    var webView by remember { mutableStateOf<WebView?>(null) }; val filePathCallbackState = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }; var filePathCallback by filePathCallbackState
    // WebPortalViewClient gets these state objects and writes to them from outside composition.
    // The delegated vars on the next line read the same states.
    val loadingState = remember { mutableStateOf(true) }; val loadErrorState = remember { mutableStateOf<String?>(null) }
    var loading by loadingState; var loadError by loadErrorState
    var cookieSetupFailed by remember { mutableStateOf(false) }
    // Bumping this changes preparationSession. That restarts cookie preparation and, through key,
    // replaces the WebView.
    var accountRevision by remember { mutableIntStateOf(0) }
    // Starts true and is cleared only after a preparation succeeds. While it is true, closePortal
    // reports no session.
    var handoffBlocked by remember { mutableStateOf(true) }
    // Holds the key the cookies were last written for. The body and the incoming-URL effect
    // compare it with the current key, so a stale preparation is never used.
    var preparedSession by remember { mutableStateOf<Pair<Boolean, Int>?>(null) }
    val handleShopDownload = rememberShopDownloadHandler()
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Flushing on pause moves cookies set during the visit to persistent storage before the
        // app goes to the background.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) CookieManager.getInstance().flush() }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val context = LocalContext.current
    // parseResult turns the activity result into the URI array the WebView expects. The callback
    // is cleared before it is answered, so a later result cannot reach it again.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val callback = filePathCallback
        filePathCallback = null
        callback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data))
    }
    // Example: a non-primary screen that is logged out at revision 2 gives (false, 2). A native
    // login turns it into (true, 2), which reruns the preparation.
    val preparationSession = Pair(primarySurface || nativeLoggedIn, accountRevision)
    DisposableEffect(context, primarySurface) {
        // A primary surface gets no guard, so its browser session is never reset from here.
        val guard = if (primarySurface) null else AccountGuard(context) {
            // Example: "a=1; PHPSESSID=x" splits into "a=1" and "PHPSESSID=x", and only the second
            // remains. If there is no PHPSESSID entry, or there are two, the result is null.
            val currentRemote = CookieManager.getInstance().getCookie(AppConfig.BASE_URL).orEmpty().split(';').map { it.trim() }.filter { it.startsWith("PHPSESSID=") }.singleOrNull()
            if (PortalSessionHandoff.requiresBrowserReset(primarySurface, SessionStore(context).peekCookie(), currentRemote)) {
                // Blocking at once stops closePortal from returning the old session before the new
                // preparation runs.
                handoffBlocked = true; accountRevision++
            }
        }
        // A null guard is ignored.
        onDispose { guard?.close() }
    }
    // A key change cancels the running preparation and starts a new one. Clearing cookie and
    // preparedSession first drops the old WebView into the spinner branch while cookies are
    // rewritten.
    LaunchedEffect(preparationSession) {
        handoffBlocked = true; preparedSession = null; cookie = null
        // A non-primary, logged-out screen passes an empty session, so preparePortalCookies only
        // expires cookies.
        val active = if (primarySurface || nativeLoggedIn) SessionStore(context).getCookie().orEmpty() else ""
        cookieSetupFailed = false
        try {
            // cookie and preparedSession are set only after the writes finish, so the new
            // WebView's first load of BASE_URL already sends the new cookies.
            preparePortalCookies(active, primarySurface); cookie = active; preparedSession = preparationSession; handoffBlocked = false
        } catch (error: CancellationException) { throw error }
        catch (e: Exception) {
            // Any other failure, including the require and check inside preparePortalCookies,
            // leads to the error panel. Its retry bumps accountRevision.
            cookieSetupFailed = true; loadError = "Anmeldung konnte nicht sicher übernommen werden. Bitte erneut versuchen."
        }
    }
    DisposableEffect(Unit) {
        // If the screen leaves composition while a chooser is open, the pending request is
        // answered with null.
        onDispose { filePathCallback?.onReceiveValue(null); filePathCallback = null }
    }
    // loading is a key, so the effect runs again once a page finishes loading. onIncomingHandled
    // is called only when a view existed. Otherwise incomingUrl stays pending until webView is
    // set.
    LaunchedEffect(webView, incomingUrl, preparedSession, loading) {
        if (primarySurface && !loading && preparedSession == preparationSession && incomingUrl != null && OBGWebPortalPolicy.isAllowedInternalUrl(incomingUrl)) {
            webView?.loadUrl(incomingUrl)
            if (webView != null) onIncomingHandled()
        }
    }
    // Also runs when a new WebView appears while native playback is active, so the new page's
    // media is paused too.
    LaunchedEffect(nativePlaybackActive, webView) {
        if (nativePlaybackActive) {
            webView?.evaluateJavascript("document.querySelectorAll('audio,video').forEach(function(m){try{m.pause()}catch(e){}});", null)
        }
    }
    BackHandler(enabled = true) {
        val view = webView
        // evaluateJavascript reports the script result as JSON text, so only a boolean true reads
        // "true". Anything else falls back to WebView history, then closes the portal.
        if (view == null) closePortal(primarySurface, preparationSession, onSessionReturn, onDismiss, handoffBlocked, preparedSession, cookie, cookieSetupFailed) else view.evaluateJavascript(OBGWebPlayerBridge.backScript) { handled ->
            if (handled != "true") if (view.canGoBack()) view.goBack() else closePortal(primarySurface, preparationSession, onSessionReturn, onDismiss, handoffBlocked, preparedSession, cookie, cookieSetupFailed)
        }
    }
    Column(Modifier.fillMaxSize().background(PortalBg).statusBarsPadding().navigationBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Only non-primary screens get this header with its back button.
        if (!primarySurface) Row(Modifier.fillMaxWidth().background(Color(0xFF111218)).padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { closePortal(primarySurface, preparationSession, onSessionReturn, onDismiss, handoffBlocked, preparedSession, cookie, cookieSetupFailed) }) { Text("‹ Zurück") }
            Column(Modifier.weight(1f)) {
                Text(feature.title, fontWeight = FontWeight.Black, fontSize = 17.sp)
                Text(AppConfig.SITE_HOST, color = PortalGold, fontSize = 10.sp)
            }
            // The header spinner waits for cookies. Before that, the body shows its own spinner.
            if (loading && cookie != null) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        }
        when {
            // Failure is checked first, so the error panel replaces the WebView even for a key
            // that was prepared earlier.
            cookieSetupFailed -> Column(Modifier.padding(20.dp)) { Text(loadError ?: "", color = Color(0xFFFFB4AB)); OutlinedButton({ accountRevision++ }) { Text("Erneut versuchen") } }
            cookie != null && preparedSession == preparationSession -> {
                if (loadError != null) Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(loadError ?: "", Modifier.weight(1f), color = Color(0xFFFFB4AB))
                    // Setting loading again makes the header spinner and the incoming-URL effect
                    // wait for the reload to finish.
                    TextButton({ loadError = null; loading = true; webView?.reload() }) { Text("Erneut versuchen") }
                }
                // A new WebView is created whenever the prepared session or cookie changes.
                key(preparationSession, cookie) {
                    // The factory runs once per key and stores the view in webView. It turns off
                    // third-party cookies and file access, then loads BASE_URL. onRelease answers
                    // any pending chooser, then blanks and destroys the view. It clears webView
                    // only if webView still points at this view, because a replacement created
                    // under a new key may already be stored.
                    AndroidView(
                        factory = { context ->
                            val view = WebView(context)
                            webView = view; val manager = CookieManager.getInstance(); manager.setAcceptCookie(true); manager.setAcceptThirdPartyCookies(view, false)
                            view.settings.apply { javaScriptEnabled = true; domStorageEnabled = true; allowFileAccess = false; allowContentAccess = true; mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; mediaPlaybackRequiresUserGesture = false; javaScriptCanOpenWindowsAutomatically = false; setSupportMultipleWindows(false) }
                            view.webChromeClient = FileChooserClient(picker, filePathCallbackState)
                            view.webViewClient = WebPortalViewClient(context, loadingState, loadErrorState, true, feature, handleShopDownload, onWebPlaybackStart)
                            view.loadUrl(AppConfig.BASE_URL)
                            view
                        },
                        modifier = Modifier.fillMaxSize(),
                        onRelease = { view ->
                            filePathCallback?.onReceiveValue(null)
                            filePathCallback = null
                            view.stopLoading()
                            view.loadUrl("about:blank")
                            view.removeAllViews()
                            view.destroy()
                            if (webView === view) webView = null
                        }
                    )
                }
            }
            else -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = PortalGold) }
        }
    }
}

/**
 * Always calls onDismiss. All arguments are the composable's values captured when the back or
 * close action fired.
 */
private fun closePortal(
    primarySurface: Boolean,
    preparationSession: Pair<Boolean, Int>,
    onSessionReturn: (String?) -> Unit,
    onDismiss: () -> Unit,
    handoffBlocked: Boolean,
    preparedSession: Pair<Boolean, Int>?,
    cookie: String?,
    cookieSetupFailed: Boolean
) {
    // Same PHPSESSID lookup as in the guard: either the single "PHPSESSID=…" pair or null.
    val remote = CookieManager.getInstance().getCookie(AppConfig.BASE_URL).orEmpty().split(';').map { it.trim() }.filter { it.startsWith("PHPSESSID=") }.singleOrNull()
    // The session is reported only for a non-primary screen whose current preparation succeeded
    // and was not blocked afterwards.
    if (!primarySurface && !handoffBlocked && preparedSession == preparationSession && cookie != null && !cookieSetupFailed) onSessionReturn(remote)
    onDismiss()
}

/**
 * Either keeps an existing browser session or clears all portal cookies and writes the given
 * session. It flushes on every normal return.
 */
internal suspend fun preparePortalCookies(session: String, preserveBrowserSession: Boolean = false) {
    val manager = CookieManager.getInstance()
    manager.setAcceptCookie(true)
    // On a primary surface, an existing PHPSESSID wins and the session argument is ignored.
    if (preserveBrowserSession && OBGWebPortalPolicy.cookieNames(manager.getCookie(AppConfig.BASE_URL)).contains("PHPSESSID")) {
        manager.flush()
        return
    }
    // Expire every existing portal cookie, both host-only and domain-scoped.
    if (!preserveBrowserSession) OBGWebPortalPolicy.cookieNames(manager.getCookie(AppConfig.BASE_URL)).forEach { name ->
        manager.writeCookie("$name=; Path=/; Max-Age=0; Secure")
        manager.writeCookie("$name=; Domain=${AppConfig.SITE_HOST}; Path=/; Max-Age=0; Secure")
    }
    // A blank session leaves the jar with only expired cookies. When preserving, nothing is
    // written at all.
    if (session.isBlank()) { manager.flush(); return }
    // require throws IllegalArgumentException, which the caller turns into the error panel.
    // Exactly one cookie name and no CR or LF are accepted.
    require(OBGWebPortalPolicy.cookieNames(session).size == 1 && '\r' !in session && '\n' !in session)
    // Only the first name=value pair is kept. Example: "PHPSESSID=abc" becomes "PHPSESSID=abc;
    // Path=/; Secure; HttpOnly; SameSite=Lax".
    val scoped = session.substringBefore(';') + "; Path=/; Secure; HttpOnly; SameSite=Lax"
    // If CookieManager rejects the cookie, check throws IllegalStateException, which also leads to
    // the error panel.
    check(manager.writeCookie(scoped))
    manager.flush()
}

/**
 * Suspends until setCookie's callback reports whether the cookie was accepted. After cancellation
 * the callback's result is dropped, but the write itself is not undone.
 */
private suspend fun CookieManager.writeCookie(value: String): Boolean = suspendCancellableCoroutine { continuation ->
    setCookie(AppConfig.BASE_URL, value) { accepted ->
        if (continuation.isActive) continuation.resume(accepted)
    }
}
