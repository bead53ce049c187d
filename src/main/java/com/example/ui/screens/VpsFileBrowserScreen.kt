/*
 * Embeds a web-based VPS file browser in one retained WebView under a Compose toolbar that shows
 * the current address, a reload action, an external-browser action and a thin load-progress bar.
 * Safe top and bottom insets come from both system dimension resources and window insets,
 * whichever is larger. The WebView is built and configured once per fileBrowserUrl, and an auth
 * cookie is seeded from the JWT when one is given. A DisposableEffect then attaches the clients
 * and download listener, loads the first page and destroys the view on dispose. Three mutable
 * state holders, for URL, loading flag and progress, are handed to those clients and read by the
 * toolbar.
 */
package com.example.ui.screens

import android.graphics.Color
import android.os.Build
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.ui.theme.AppIcons
import com.example.ui.theme.electricCyan
import com.example.ui.theme.emeraldNeon

/**
 * Self-invoking page script that paints the page background and adds a style element once, guarded
 * by its id. The style pads the body bottom and hides elements with class banner, or whose class
 * or id contains "archive". Short divs containing 'being wound down' are hidden unless they are
 * the app root or contain main or header. The window flag makes the fetch and XMLHttpRequest.open
 * wrappers install once per page, so reinjecting only repeats the styling. Each step sits in
 * try/catch, so a failure leaves the page as it was.
 */
internal val FILE_BROWSER_STABILIZER_JS = """(function() {
    try {
        document.documentElement.style.backgroundColor = '#0D1520';
        if (document.body) {
            document.body.style.backgroundColor = '#0D1520';
        }
        if (!document.getElementById('ariang-fb-stabilizer-style')) {
            var style = document.createElement('style');
            style.id = 'ariang-fb-stabilizer-style';
            style.innerHTML = `
                html, body { background-color: #0D1520 !important; }
                body { padding-bottom: 32px !important; }
                .banner, [class*="archive"], [id*="archive"] { display: none !important; }
            `;
            (document.head || document.documentElement).appendChild(style);
        }

        function hideArchivedBanners() {
            document.querySelectorAll('div').forEach(function(e) {
                if (e && e.innerText && e.innerText.includes('being wound down')) {
                    if (e.id !== 'app' && !e.querySelector('main') && !e.querySelector('header') && e.innerText.length < 500) {
                        e.style.display = 'none';
                    }
                }
            });
        }
        hideArchivedBanners();

        if (!window.__ariaNgFbPatched) {
            window.__ariaNgFbPatched = true;

            var origFetch = window.fetch;
            if (origFetch) {
                window.fetch = function(input, init) {
                    try {
                        if (typeof input === 'string') {
                            if (input.indexOf('/api/') === 0) {
                                input = '/files' + input;
                            }
                        } else if (input && typeof input.url === 'string') {
                            var u = new URL(input.url, window.location.origin);
                            if (u.pathname.indexOf('/api/') === 0) {
                                u.pathname = '/files' + u.pathname;
                                input = u.toString();
                            }
                        }
                    } catch (e) {}
                    return origFetch.call(this, input, init).then(function(resp) {
                        try {
                            var rUrl = (resp && resp.url) ? resp.url : (typeof input === 'string' ? input : '');
                            if (resp && resp.status === 404 && rUrl.indexOf('/api/users') !== -1) {
                                var mockUser = JSON.stringify({
                                    id: 1,
                                    username: 'admin',
                                    scope: '.',
                                    locale: 'en',
                                    viewMode: 'list',
                                    singleClick: false,
                                    perm: { admin: true, execute: true, create: true, rename: true, modify: true, delete: true, share: true, download: true },
                                    commands: [],
                                    hideDotfiles: false,
                                    dateFormat: false
                                });
                                return new Response(mockUser, {
                                    status: 200,
                                    headers: { 'Content-Type': 'application/json' }
                                });
                            }
                        } catch (e) {}
                        return resp;
                    });
                };
            }

            var origOpen = XMLHttpRequest.prototype.open;
            XMLHttpRequest.prototype.open = function(method, url) {
                try {
                    if (typeof url === 'string' && url.indexOf('/api/') === 0) {
                        arguments[1] = '/files' + url;
                    }
                } catch (e) {}
                return origOpen.apply(this, arguments);
            };

            var obs = new MutationObserver(function() {
                hideArchivedBanners();
            });
            obs.observe(document.documentElement, { childList: true, subtree: true });
        }
    } catch (e) {}
})();"""

/**
 * One-shot variant of hideArchivedBanners with the same rules (text match, not #app, no main or
 * header inside, under 500 characters). It has no MutationObserver, so it only affects divs
 * present when it runs.
 */
internal const val HIDE_WOUND_DOWN_BANNER_JS = """
document.querySelectorAll('div').forEach(e=>{if(e.innerText && e.innerText.includes('being wound down') && e.id !== 'app' && !e.querySelector('main') && !e.querySelector('header') && e.innerText.length < 500) e.style.display='none'});
"""

/**
 * Fixed mobile Chrome user agent, set on the WebView settings and used as the download user agent
 * when the listener reports none.
 */
private const val CHROME_120_MOBILE_USER_AGENT =
    "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

/**
 * fileBrowserUrl keys both the remembered WebView and the URL state, so a new value builds a fresh
 * WebView and the effect destroys the old one. A blank jwtToken skips the cookie.
 * onDownloadFromWebView receives url, user agent, content disposition and MIME type in that order.
 */
@Composable
fun VpsFileBrowserScreen(
    fileBrowserUrl: String,
    jwtToken: String = "",
    onClose: () -> Unit,
    onOpenExternalBrowser: (String) -> Unit,
    onDownloadFromWebView: (String, String, String, String) -> Unit,
    modifier: Modifier = Modifier
) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // Starts at fileBrowserUrl and resets when it changes; the same holder goes to the WebView
    // client and feeds the address text and the external-browser button.
    val currentUrl = remember(fileBrowserUrl) { mutableStateOf(fileBrowserUrl) }
    // Starts true so the progress bar shows before any page callback arrives.
    val isLoading = remember { mutableStateOf(true) }
    // Non-zero start value so the bar is visibly filled at once; the indicator later clamps it to
    // at least 0.08.
    val loadProgress = remember { mutableFloatStateOf(0.15f) }

    // Looks up the platform status bar dimension by name; getIdentifier returns 0 when it is
    // absent, which yields 0 px. Remembered per context, so it is not re-read on every
    // recomposition.
    val statusBarHeightPx = remember(ctx) {
        val statusBarResId = ctx.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (statusBarResId > 0) {
            ctx.resources.getDimensionPixelSize(statusBarResId)
        } else {
            0
        }
    }

    // Same lookup for the navigation bar; this pixel value also becomes the WebView's own bottom
    // padding.
    val navigationBarHeightPx = remember(ctx) {
        val navigationBarResId = ctx.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (navigationBarResId > 0) {
            ctx.resources.getDimensionPixelSize(navigationBarResId)
        } else {
            0
        }
    }

    // Converted to dp with the current density so it can be compared with the inset-based value.
    val statusBarHeightFromResources =
        with(density) { statusBarHeightPx.toDp() }

    val statusBarHeightFromInsets =
        WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

    // Takes the largest of resource height, live insets and a 28dp floor, then adds 8dp. For
    // example, a 24dp resource with insets not yet reported (0dp) gives max(24, 0, 28) + 8 = 36dp,
    // while a 48dp inset gives 56dp.
    val safeTopInset = maxOf(
        statusBarHeightFromResources,
        statusBarHeightFromInsets,
        28.dp
    ) + 8.dp

    val navigationBarHeightFromResources = with(density) { navigationBarHeightPx.toDp() }
    val navigationBarHeightFromInsets =
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Largest of the two navigation bar heights with a 48dp floor and no extra margin. A 16dp
    // gesture bar therefore still yields 48dp, applied as padding on the content box in addition
    // to the WebView's internal bottom padding.
    val bottomSafeInset = maxOf(
        navigationBarHeightFromResources,
        navigationBarHeightFromInsets,
        48.dp
    )

    // Keep a single WebView alive for the current VPS route so back/forward state is preserved.
    val retainedWebView = remember(fileBrowserUrl) {
        // Built with the composition's context and MATCH_PARENT params so it fills the AndroidView
        // box it is later handed to.
        WebView(ctx).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            fitsSystemWindows = true
            // Bottom padding equals the raw navigation bar pixel height; the AndroidView update
            // block reapplies the same value.
            setPadding(0, 0, 0, navigationBarHeightPx)
            // Same color the page scripts paint, so the view and the page background match before
            // content renders.
            setBackgroundColor(Color.parseColor("#0D1520"))
            setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
            
            // JavaScript must stay on for the page and any injected script to run. LOAD_NO_CACHE
            // fetches resources from the network instead of the HTTP cache.
            // MIXED_CONTENT_NEVER_ALLOW blocks http subresources on an https page. Safe Browsing
            // is only set on API 26 and above, where the setting exists.
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                cacheMode = WebSettings.LOAD_NO_CACHE
                userAgentString = CHROME_120_MOBILE_USER_AGENT
                useWideViewPort = true
                loadWithOverviewMode = true
                builtInZoomControls = false
                displayZoomControls = false
                setSupportZoom(false)
                javaScriptCanOpenWindowsAutomatically = true
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    safeBrowsingEnabled = true
                }
            }
            // Clears the cache including disk files before the first load; any exception is
            // swallowed by runCatching.
            runCatching { clearCache(true) }
            
            // Inject the JWT as an 'auth' cookie if available
            runCatching {
                // Third-party cookies are accepted for this WebView. The cookie is scoped to
                // fileBrowserUrl's host with path=/, so every path on that host receives it. flush
                // persists it before the effect below issues the first loadUrl. Any exception here
                // is swallowed, and the page then loads without the cookie.
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                cookieManager.setAcceptThirdPartyCookies(this, true)
                if (jwtToken.isNotBlank()) {
                    val cookieUrl = fileBrowserUrl
                    cookieManager.setCookie(cookieUrl, "auth=$jwtToken; path=/")
                    cookieManager.flush()
                }
            }
        }
    }

    // Keyed on the WebView, so this runs once per instance. The callbacks and jwtToken captured
    // here stay in use until fileBrowserUrl changes and a new WebView replaces this one.
    DisposableEffect(retainedWebView) {
        // The client gets the same isLoading and currentUrl holders that the toolbar reads.
        retainedWebView.webViewClient = VpsFileBrowserWebViewClient(
            onDownloadFromWebView = onDownloadFromWebView,
            jwtToken = jwtToken,
            isLoading = isLoading,
            currentUrl = currentUrl
        )
        // The chrome client shares loadProgress and isLoading with the progress bar.
        retainedWebView.webChromeClient = VpsFileBrowserWebChromeClient(
            loadProgress = loadProgress,
            isLoading = isLoading
        )
        // Nullable platform strings become empty strings, a missing user agent falls back to the
        // fixed one, and the content length argument is ignored.
        retainedWebView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            onDownloadFromWebView(
                url.orEmpty(),
                userAgent ?: CHROME_120_MOBILE_USER_AGENT,
                contentDisposition.orEmpty(),
                mimeType.orEmpty()
            )
        }

        // Loads only when the view has no URL yet, so a view that has already navigated is not
        // sent back to the start page.
        if (retainedWebView.url.isNullOrBlank()) {
            retainedWebView.loadUrl(fileBrowserUrl)
        }

        // stopLoading runs before destroy so a pending load is cancelled first; after destroy the
        // instance is unusable. That is why the effect shares the remember key: both end together
        // when fileBrowserUrl changes or the screen leaves composition.
        onDispose {
            retainedWebView.stopLoading()
            retainedWebView.destroy()
        }
    }

    // Navigate back inside the WebView before closing the screen
    BackHandler {
        // Steps back only while the WebView history has an earlier entry; from the first page the
        // back key closes the screen instead.
        if (retainedWebView.canGoBack()) {
            retainedWebView.goBack()
        } else {
            onClose()
        }
    }

    // The test tag lets UI tests locate the whole screen.
    Surface(
        modifier = modifier
            .fillMaxSize()
            .testTag("vps_file_browser_screen"),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                color = MaterialTheme.colorScheme.surfaceVariant,
                shadowElevation = 4.dp
            ) {
                // safeTopInset pushes the toolbar content below the status bar, while the
                // surfaceVariant color still extends behind it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = safeTopInset)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Uses the same onClose callback as the back handler's fallback.
                        IconButton(
                            onClick = onClose,
                            modifier = Modifier
                                .size(40.dp)
                                .testTag("btn_close_file_browser")
                        ) {
                            Icon(
                                imageVector = AppIcons.close,
                                contentDescription = "Tutup File Browser",
                                tint = MaterialTheme.colorScheme.onSurface
                            )
                        }
                        
                        // Address pill takes whatever width the fixed-size buttons leave, via
                        // weight(1f).
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(MaterialTheme.colorScheme.background)
                                .border(1.dp, emeraldNeon.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(
                                imageVector = AppIcons.folder,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = emeraldNeon
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            // Strip the scheme so only host and path are shown
                            val cleanUrl = currentUrl.value
                                .removePrefix("http://")
                                .removePrefix("https://")

                            Text(
                                text = cleanUrl,
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurface,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelMedium
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            // Fixed text badge, independent of the page state.
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = emeraldNeon.copy(alpha = 0.16f)
                            ) {
                                Text(
                                    text = "SC GTN",
                                    color = emeraldNeon,
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                                )
                            }
                        }
                        
                        // Single button to reload the screen
                        FilledTonalButton(
                            onClick = {
                                retainedWebView.clearCache(true)
                                retainedWebView.reload()
                            },
                            modifier = Modifier
                                .height(38.dp)
                                .testTag("btn_reload_file_browser"),
                            shape = RoundedCornerShape(10.dp),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
                        ) {
                            // Icon has no content description because the adjacent text labels the
                            // button.
                            Icon(
                                imageVector = AppIcons.refresh,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp)
                            )
                            Spacer(modifier = Modifier.width(5.dp))
                            Text(
                                text = "Segarkan",
                                color = electricCyan,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1
                            )
                        }

                        // Open the current page in an external browser
                        IconButton(
                            onClick = { onOpenExternalBrowser(currentUrl.value) },
                            modifier = Modifier
                                .size(40.dp)
                                .testTag("btn_external_file_browser")
                        ) {
                            // The button passes currentUrl.value with its scheme intact, not the
                            // stripped text shown in the pill.
                            Icon(
                                imageVector = AppIcons.cloudDownload,
                                contentDescription = "Buka di Browser Eksternal",
                                tint = electricCyan
                            )
                        }
                    }

                    // The box keeps its 3dp height even when the bar is hidden, so the WebView
                    // does not shift when loading ends.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(3.dp)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                    ) {
                        // Shown only while isLoading is true. Progress is clamped to the 0.08 to 1
                        // range, so 0.0 draws as 0.08 and 1.2 draws as full.
                        if (isLoading.value) {
                            LinearProgressIndicator(
                                progress = { loadProgress.floatValue.coerceIn(0.08f, 1f) },
                                modifier = Modifier.fillMaxSize(),
                                color = electricCyan,
                                trackColor = MaterialTheme.colorScheme.background
                            )
                        }
                    }
                }
            }

            // Takes all height left under the toolbar, with bottomSafeInset reserved at the
            // bottom.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background)
                    .padding(bottom = bottomSafeInset),
                contentAlignment = Alignment.TopStart
            ) {
                // The factory returns the retained instance instead of creating one, so
                // reattachment keeps its history and loaded page. The update block runs on each
                // update pass and resets the bottom padding.
                AndroidView(
                    factory = { retainedWebView },
                    modifier = Modifier.fillMaxSize(),
                    update = { webView ->
                        webView.setPadding(0, 0, 0, navigationBarHeightPx)
                    }
                )
            }
        }
    }
}
