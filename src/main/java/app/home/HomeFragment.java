/*
 * Hosts a home screen built around one WebView and decides which URL it shows. loadSettings
 * resolves a main site URL and an ads site URL from settings and derives their hosts. Those hosts
 * decide which incoming targets may load, which pages count as the site's own, and when the back
 * button appears. loadUrl is the single navigation entry point: when the view is blank and the
 * target is neither configured URL, it loads the main site first and parks the target in
 * pendingUrl. The fields are public because this fragment passes itself to the web clients,
 * listeners and tasks it creates.
 */
package app.home;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.utils.AppRepository;
import com.my.esheeq.utils.AppSettings;
import com.my.esheeq.utils.CleanupTask;
import com.my.esheeq.utils.ConnectivityListener;
import com.my.esheeq.utils.NetworkUpdateTask;
import com.my.esheeq.utils.WebSettingsHelper;

import database.SettingsNode;
import webclient.HomeChromeClient;
import webclient.HomeWebViewClient;

public class HomeFragment extends Fragment implements ConnectivityListener {
   public WebView webView;
   public FrameLayout fullscreenContainer;
   /**
    * While non-null, a custom fullscreen view is being shown. exitFullscreen does nothing until
    * this is set, and it is the only place here that clears it.
    */
   public View customView;
   public WebChromeClient.CustomViewCallback customViewCallback;
   public ConstraintLayout loadingLayout;
   public SwipeRefreshLayout swipeRefresh;
   public View offlineOverlay;
   public View backButtonContainer;
   public String websiteHost = "";
   public String adsHost = "";
   /**
    * Trimmed setting values or the defaults from AppSettings. loadUrl and updateBackButton compare
    * URLs against these, so their exact spelling matters.
    */
   public String websiteUrl = "";
   public String adsUrl = "";
   /**
    * The last URL handed to webView.loadUrl by loadUrl. When a target is deferred this is
    * websiteUrl, not the target.
    */
   public String currentUrl = "";
   /**
    * Set once so that the incoming target and the first page load happen only on the first
    * loadSettings call for this instance.
    */
   public boolean initialTargetHandled = false;
   /**
    * Holds a target that loadUrl deferred while the main site loads first. This class only sets
    * it.
    */
   public String pendingUrl = null;
   /**
    * Starts true, then is overwritten from the repository in onCreateView and by every
    * setNetworkAvailable call.
    */
   public boolean networkAvailable = true;

   /**
    * Bound to the main looper, so posted tasks touch views on the UI thread whichever thread posts
    * them. onDestroyView clears all of its pending work.
    */
   public final Handler handler = new Handler(Looper.getMainLooper());
   public final HomeTask refreshTask = new HomeTask(this, 1);
   /**
    * Kept as a single instance so that onPause can remove exactly the callback that onResume
    * posted.
    */
   public final HomeTask resumeTask = new HomeTask(this, 2);

   // Inflates the layout and configures the WebView, refresh layout and buttons.
   @Nullable
   @Override
   public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_home, container, false);
      webView = view.findViewById(R.id.webView);
      loadingLayout = view.findViewById(R.id.loading);
      swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
      backButtonContainer = view.findViewById(R.id.backButtonContainer);
      ImageView backButton = view.findViewById(R.id.backButton);
      ImageView clearCookiesButton = view.findViewById(R.id.clearCookiesButton);
      offlineOverlay = view.findViewById(R.id.offline_overlay);
      fullscreenContainer = view.findViewById(R.id.fullscreen_container);
      // findViewById returns null when the layout lacks an id, so each block below is guarded. A
      // missing view simply skips its setup.
      if (webView != null) {
         webView.setBackgroundColor(Color.BLACK);
         webView.setLayerType(View.LAYER_TYPE_NONE, null);
         webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
         WebSettings s = webView.getSettings();
         s.setJavaScriptEnabled(true);
         s.setDomStorageEnabled(true);
         s.setDatabaseEnabled(true);
         s.setAllowFileAccess(true);
         s.setAllowContentAccess(true);
         s.setLoadWithOverviewMode(true);
         s.setUseWideViewPort(true);
         // Block window.open() from JS (popups/ads)
         s.setJavaScriptCanOpenWindowsAutomatically(false);
         // Because automatic window opening is off while multiple windows are supported,
         // new-window requests go to the chrome client's onCreateWindow instead of replacing the
         // current page.
         s.setSupportMultipleWindows(true);
         s.setCacheMode(WebSettings.LOAD_DEFAULT);
         s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         s.setOffscreenPreRaster(true);
         // The helper is called only on API 26 and newer.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebSettingsHelper.applyOptimizations(s);
         }
         webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
         // A fixed mobile user agent, so pages get the same agent string whatever WebView version
         // the device has.
         s.setUserAgentString("Mozilla/5.0 (Linux; Android 13; SM-G998B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Mobile Safari/537.36");
         CookieManager.getInstance().setAcceptCookie(true);
         // Third-party cookies are a per-WebView setting, so they are enabled on this view after
         // cookies are enabled globally.
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
         webView.setWebViewClient(new HomeWebViewClient(this));
         webView.setWebChromeClient(new HomeChromeClient(this));
         // These names are the globals the injected script calls:
         // window.AndroidDownload.startDownloadWithQuality and
         // window.AndroidCPlayer.openCPlayerDialog. Renaming either side breaks the other.
         webView.addJavascriptInterface(new DownloadBridge(this), "AndroidDownload");
         webView.addJavascriptInterface(new CPlayerBridge(this), "AndroidCPlayer");
      }
      if (swipeRefresh != null) {
         swipeRefresh.setProgressBackgroundColorSchemeColor(Color.BLACK);
         swipeRefresh.setColorSchemeResources(R.color.red);
         swipeRefresh.setOnRefreshListener(new RefreshListener(this));
         // Two separate RefreshListener instances are created, one for pull-to-refresh and one as
         // the child-scroll check.
         swipeRefresh.setOnChildScrollUpCallback(new RefreshListener(this));
      }
      if (backButton != null) {
         backButton.setOnClickListener(new ButtonClickListener(this, 0));
      }
      if (clearCookiesButton != null) {
         clearCookiesButton.setOnClickListener(new ButtonClickListener(this, 1));
      }
      // Seeded from the repository's current flag so the offline overlay is correct before the
      // first connectivity callback arrives.
      networkAvailable = AppRepository.getInstance(requireContext()).online;
      if (offlineOverlay != null) {
         offlineOverlay.setVisibility(networkAvailable ? View.GONE : View.VISIBLE);
      }
      return view;
   }

   // Registers for connectivity updates and schedules the deferred start task.
   @Override
   public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      AppRepository.getInstance(requireContext()).addListener(this);
      handler.postDelayed(new HomeTask(this, 3), 250);
   }

   /**
    * Stores the flag at once and posts the view update to the main handler, so callers on other
    * threads never touch views. If onDestroyView runs first, its handler cleanup drops the posted
    * update.
    */
   @Override
   public final void setNetworkAvailable(boolean available) {
      networkAvailable = available;
      handler.post(new NetworkUpdateTask(this, available));
   }

   /**
    * Each URL falls back to its default on its own when its setting is null or empty. A
    * whitespace-only value is not empty, so it trims to "", and then the host is "" and the first
    * load is skipped.
    */
   public final void loadSettings() {
      // When the fragment is detached this does nothing, so a late caller changes no state.
      if (isAdded() && getContext() != null) {
         AppSettings settings = AppSettings.getInstance(requireContext());
         SettingsNode root = settings.settingsRoot;
         SettingsNode app = root != null ? root.child("app_settings") : null;
         // A null root, a missing "app_settings" node or an invalid node all lead to both
         // defaults.
         if (app != null && app.isValid()) {
            String wv = app.child("website").as(String.class);
            String av = app.child("adswebsite").as(String.class);
            websiteUrl = (wv != null && !wv.isEmpty()) ? wv.trim() : settings.defaultWebsite;
            adsUrl = (av != null && !av.isEmpty()) ? av.trim() : settings.defaultAdsWebsite;
         } else {
            websiteUrl = settings.defaultWebsite;
            adsUrl = settings.defaultAdsWebsite;
         }
         websiteHost = extractHost(websiteUrl);
         adsHost = extractHost(adsUrl);
         if (!initialTargetHandled) {
            initialTargetHandled = true;
            handleIncomingTarget();
            // After the incoming target is handled, the main site loads only if the view still
            // reports no page or about:blank.
            if (isWebViewBlank() && !websiteUrl.isEmpty()) {
               loadUrl(websiteUrl);
            }
         }
      }
   }

   public static String extractHost(String url) {
      if (url != null && !url.isEmpty()) {
         try {
            String host = Uri.parse(url).getHost();
            if (host == null && !url.contains("://")) {
               host = Uri.parse("http://" + url).getHost();
            }
            if (host != null) {
               host = host.toLowerCase();
               if (host.startsWith("www.")) {
                  host = host.substring(4);
               }
               return host;
            }
         } catch (Exception ignored) {
         }
      }
      return "";
   }

   public final boolean isWebViewBlank() {
      // Returns false when there is no WebView, so callers treat a missing view as not blank.
      return webView != null && (webView.getUrl() == null || webView.getUrl().equals("about:blank"));
   }

   public final void handleIncomingTarget() {
      if (getActivity() instanceof MainActivity) {
         MainActivity activity = (MainActivity) getActivity();
         String target = activity.incomingTarget;
         if (target != null && !target.isEmpty()) {
            // Cleared before any checks, so each target is used once even when it is dropped as
            // off-site.
            activity.incomingTarget = null;
            Log.d("HomeFragment", "handleIncomingTarget: target=" + target);
            if (!target.isEmpty()) {
               if (!target.startsWith("http")) {
                  String base = !websiteUrl.isEmpty() ? websiteUrl : adsUrl;
                  if (!base.isEmpty()) {
                     if (!base.endsWith("/") && !target.startsWith("/")) {
                        target = base + "/" + target;
                     } else {
                        // This branch runs when at least one side has the slash. Only when both
                        // have one is the target's slash dropped; otherwise plain joining already
                        // leaves one slash.
                        target = base + (base.endsWith("/") && target.startsWith("/") ? target.substring(1) : target);
                     }
                  } else {
                     // With no base URL known, a relative target cannot be resolved and is
                     // discarded.
                     target = "";
                  }
               } else if (!isSiteHost(extractHost(target))) {
                  target = "";
               }
               if (!target.isEmpty()) {
                  loadUrl(target);
               }
            }
         }
      }
   }

   /**
    * Matches exactly or by dot-suffix: "cdn.example.com" matches "example.com", but
    * "otherexample.com" does not because the suffix check includes the leading dot. Empty
    * configured hosts are skipped.
    */
   private boolean isSiteHost(String host) {
      if (host == null || host.isEmpty()) return false;
      for (String site : new String[]{websiteHost, adsHost}) {
         if (site != null && !site.isEmpty() && (host.equals(site) || host.endsWith("." + site))) {
            return true;
         }
      }
      return false;
   }

   // The script bridges serve only the site's own pages, not the ads site or another host.
   public final boolean isSitePage() {
      // A null page URL extracts to "" and never matches, and an empty websiteHost also makes this
      // false.
      String host = webView != null ? extractHost(webView.getUrl()) : "";
      return !websiteHost.isEmpty() && (host.equals(websiteHost) || host.endsWith("." + websiteHost));
   }

   public final void loadUrl(String url) {
      Log.d("HomeFragment", "loadUrl: url=" + url + ", isAdded=" + this.isAdded() + ", webViewIsNull=" + (this.webView == null));
      if (url != null) {
         if (this.isAdded()) {
            if (this.webView != null) {
               // Resumes a view that onPause may have paused before asking it to load.
               this.webView.onResume();
               if (!url.equals(this.websiteUrl) && !url.equals(this.adsUrl) && this.isWebViewBlank()) {
                  this.pendingUrl = url;
                  this.currentUrl = this.websiteUrl;
                  this.setLoadingVisible(true);
                  this.webView.loadUrl(this.websiteUrl);
               } else {
                  this.currentUrl = url;
                  this.setLoadingVisible(true);
                  this.webView.loadUrl(url);
               }
            }

         }
      }
   }

   public static void updateBackButton(HomeFragment frag) {
      if (frag.webView != null && frag.isAdded() && frag.backButtonContainer != null) {
         String url = frag.webView.getUrl();
         boolean showBack = false;
         if (url == null || url.isEmpty() || url.equals("about:blank")) {
            // URL blank — never show back button
            showBack = false;
         } else {
            String normCurrent = normalizeUrl(url);
            String normWeb = normalizeUrl(frag.websiteUrl);
            String normAds = normalizeUrl(frag.adsUrl);
            boolean isRoot = (!normWeb.isEmpty() && normCurrent.equals(normWeb))
                  || (!normAds.isEmpty() && normCurrent.equals(normAds));
            if (!isRoot) {
               try {
                  String path = Uri.parse(url).getPath();
                  if (path == null || path.isEmpty() || path.equals("/")) {
                     isRoot = true;
                  }
               } catch (Exception ignored) {
               }
            }
            showBack = !isRoot;
         }
         frag.backButtonContainer.setVisibility((showBack && frag.webView.canGoBack()) ? View.VISIBLE : View.GONE);
      }
   }

   public static String normalizeUrl(String url) {
      if (url == null) return "";
      url = url.trim().toLowerCase();
      if (url.endsWith("/")) {
         url = url.substring(0, url.length() - 1);
      }

      url = url.replace("https://", "")
              .replace("http://", "");
      if (url.startsWith("www.")) {
         url = url.substring(4);
      }

      return url;
   }

   public final void exitFullscreen() {
      // This assumes fullscreenContainer exists whenever customView is set.
      if (customView != null) {
         fullscreenContainer.setVisibility(View.GONE);
         fullscreenContainer.removeView(customView);
         // Cleared before the callback runs, so any nested exitFullscreen call that the callback
         // triggers returns immediately.
         customView = null;
         if (customViewCallback != null) {
            // Tells WebView that the custom view is gone so the page can leave its own fullscreen
            // state.
            customViewCallback.onCustomViewHidden();
         }
         if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // TVs keep a free orientation, other devices go back to portrait
            boolean isTelevision = (requireContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
            getActivity().setRequestedOrientation(isTelevision ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            View bottomNav = getActivity().findViewById(R.id.bottomNavView);
            if (bottomNav != null) {
               // Undoes the other fullscreen changes by showing the activity's bottom navigation
               // again.
               bottomNav.setVisibility(View.VISIBLE);
            }
         }
      }
   }

   public final void setLoadingVisible(boolean visible) {
      if (loadingLayout != null) {
         loadingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
         if (swipeRefresh != null) {
            // Pull-to-refresh is disabled while the loading layer shows, so a pull cannot start
            // another reload during a load. If loadingLayout is missing, swipeRefresh is not
            // touched either.
            swipeRefresh.setEnabled(!visible);
         }
      }
   }

   // Schedules the resume task when the WebView exists.
   @Override
   public final void onResume() {
      super.onResume();
      if (webView != null) {
         // If the fragment pauses within this 300 ms delay, onPause removes the task before it
         // runs.
         handler.postDelayed(resumeTask, 300);
      }
   }

   // Cancels the pending resume task and pauses the WebView.
   @Override
   public final void onPause() {
      super.onPause();
      handler.removeCallbacks(resumeTask);
      if (webView != null) {
         // A paused WebView does less background work. loadUrl resumes it before loading.
         webView.onPause();
      }
   }

   // Tears down the WebView, pending callbacks and the connectivity registration.
   @Override
   public final void onDestroyView() {
      if (webView != null) {
         // stopLoading halts the current load before the view is destroyed.
         webView.stopLoading();
         webView.destroy();
      }
      // A null token removes every pending callback and message, including resumeTask and the
      // delayed start task.
      handler.removeCallbacksAndMessages(null);
      AppRepository repository = AppRepository.getInstance(requireContext());
      // This runs before super.onDestroyView while requireContext still works. The cleanup is
      // posted to the repository's own handler instead of running inline.
      repository.mainHandler.post(new CleanupTask(repository, this));
      super.onDestroyView();
   }

   /**
    * Injects JS (once per page) that sends taps on cplayer server buttons to
    * AndroidCPlayer and clicks on quality-labelled video links to AndroidDownload.
    */
   public static void injectCPlayerScript(HomeFragment frag, WebView view) {
      // The window flag makes a second injection into the same document a no-op. A new page load
      // gives a fresh window, so the script must be injected again for each page.
      if (view != null && frag.isAdded()) {
         // A server element's URL comes from href, then several data attributes, then the first
         // URL in its onclick attribute. Links ending in "/cplayer" are index pages and are let
         // through. A tap means one finger that moves no more than 12 px on each axis and lifts
         // within 500 ms. It starts a 120 ms timer, and a click arriving in time cancels the timer
         // and opens the dialog itself, so the dialog opens once.
         String js = "(function() {\n" +
               "    if (window.__esheeqCPlayerHooked) return;\n" +
               "    window.__esheeqCPlayerHooked = true;\n" +
               "    var SERVER_SELECTOR = '.cplayer-btn, .cplayer-grid a, a[href*=\"/embed-\"], a[href*=\"cdnplus\"], a[href*=\"mp4plus\"], [data-cplayer-url]';\n" +
               "    function findMatchAtEvent(target, clientX, clientY, selector) {\n" +
               "        var el = target && target.nodeType === 1 ? target : (target ? target.parentElement : null);\n" +
               "        var direct = el ? el.closest(selector) : null;\n" +
               "        if (direct) return direct;\n" +
               "        if (typeof clientX === 'number' && typeof clientY === 'number' && document.elementsFromPoint) {\n" +
               "            var stack = document.elementsFromPoint(clientX, clientY);\n" +
               "            for (var i = 0; i < stack.length; i++) {\n" +
               "                var hit = stack[i] && stack[i].closest ? stack[i].closest(selector) : null;\n" +
               "                if (hit) return hit;\n" +
               "            }\n" +
               "        }\n" +
               "        return null;\n" +
               "    }\n" +
               "    function resolveUrl(raw) {\n" +
               "        if (!raw) return '';\n" +
               "        raw = raw.trim();\n" +
               "        if (!raw || raw === '#' || raw.indexOf('javascript:') === 0) return '';\n" +
               "        try { return new URL(raw, window.location.href).href; } catch (err) { return raw; }\n" +
               "    }\n" +
               "    function extractServerHref(el) {\n" +
               "        if (!el) return '';\n" +
               "        var candidates = [\n" +
               "            el.getAttribute('href'),\n" +
               "            el.getAttribute('data-cplayer-url'),\n" +
               "            el.getAttribute('data-url'),\n" +
               "            el.getAttribute('data-href'),\n" +
               "            el.getAttribute('data-link'),\n" +
               "            el.getAttribute('data-embed'),\n" +
               "            el.getAttribute('data-src')\n" +
               "        ];\n" +
               "        for (var i = 0; i < candidates.length; i++) {\n" +
               "            var resolved = resolveUrl(candidates[i]);\n" +
               "            if (resolved) return resolved;\n" +
               "        }\n" +
               "        var onclickAttr = el.getAttribute('onclick') || '';\n" +
               "        var m = onclickAttr.match(/(https?:\\/\\/[^'\"\\s)]+|\\/embed-[^'\"\\s)]+)/);\n" +
               "        if (m && m[1]) return resolveUrl(m[1]);\n" +
               "        return '';\n" +
               "    }\n" +
               "    function isCPlayerIndexUrl(u) {\n" +
               "        var clean = u.split('?')[0].split('#')[0].replace(/\\/+$/, '').toLowerCase();\n" +
               "        return clean.endsWith('/cplayer');\n" +
               "    }\n" +
               "    function getEpisodeTitle() {\n" +
               "        var titleEl = document.querySelector('.player-title, .episode-title, h1, .cplayer-header-card h2');\n" +
               "        if (titleEl && titleEl.innerText && titleEl.innerText.trim()) return titleEl.innerText.trim();\n" +
               "        return document.title || '';\n" +
               "    }\n" +
               "    function triggerServerIfMatched(target, clientX, clientY, e) {\n" +
               "        var cplayerBtn = findMatchAtEvent(target, clientX, clientY, SERVER_SELECTOR);\n" +
               "        if (cplayerBtn) {\n" +
               "            var href = extractServerHref(cplayerBtn);\n" +
               "            if (href && !isCPlayerIndexUrl(href)) {\n" +
               "                if (e) {\n" +
               "                    e.preventDefault();\n" +
               "                    e.stopPropagation();\n" +
               "                    if (e.stopImmediatePropagation) e.stopImmediatePropagation();\n" +
               "                }\n" +
               "                window.AndroidCPlayer.openCPlayerDialog(href, getEpisodeTitle());\n" +
               "                return true;\n" +
               "            }\n" +
               "        }\n" +
               "        return false;\n" +
               "    }\n" +
               "    var touchInfo = null;\n" +
               "    var pendingTapTimer = null;\n" +
               "    window.addEventListener('touchstart', function(e) {\n" +
               "        if (e.touches && e.touches.length === 1) {\n" +
               "            var t = e.touches[0];\n" +
               "            touchInfo = { x: t.clientX, y: t.clientY, time: Date.now(), moved: false, target: e.target };\n" +
               "        } else {\n" +
               "            touchInfo = null;\n" +
               "        }\n" +
               "    }, true);\n" +
               "    window.addEventListener('touchmove', function(e) {\n" +
               "        if (touchInfo && e.touches && e.touches.length === 1) {\n" +
               "            var t = e.touches[0];\n" +
               "            if (Math.abs(t.clientX - touchInfo.x) > 12 || Math.abs(t.clientY - touchInfo.y) > 12) {\n" +
               "                touchInfo.moved = true;\n" +
               "            }\n" +
               "        }\n" +
               "    }, true);\n" +
               "    window.addEventListener('touchend', function(e) {\n" +
               "        if (!touchInfo || touchInfo.moved || (Date.now() - touchInfo.time) > 500) { touchInfo = null; return; }\n" +
               "        var info = touchInfo;\n" +
               "        touchInfo = null;\n" +
               "        var btn = findMatchAtEvent(info.target, info.x, info.y, SERVER_SELECTOR);\n" +
               "        if (btn) {\n" +
               "            var href = extractServerHref(btn);\n" +
               "            if (href && !isCPlayerIndexUrl(href)) {\n" +
               "                if (pendingTapTimer) clearTimeout(pendingTapTimer);\n" +
               "                pendingTapTimer = setTimeout(function() {\n" +
               "                    pendingTapTimer = null;\n" +
               "                    window.AndroidCPlayer.openCPlayerDialog(href, getEpisodeTitle());\n" +
               "                }, 120);\n" +
               "            }\n" +
               "        }\n" +
               "    }, true);\n" +
               "    window.addEventListener('click', function(e) {\n" +
               "        if (pendingTapTimer) { clearTimeout(pendingTapTimer); pendingTapTimer = null; }\n" +
               "        if (triggerServerIfMatched(e.target, e.clientX, e.clientY, e)) return;\n" +
               "        var anchor = findMatchAtEvent(e.target, e.clientX, e.clientY, 'a');\n" +
               "        if (anchor) {\n" +
               "            var href = resolveUrl(anchor.getAttribute('href'));\n" +
               "            if (href.indexOf('.mp4') !== -1 || href.indexOf('.mkv') !== -1 || href.indexOf('.m3u8') !== -1) {\n" +
               "                var qualityLabel = '';\n" +
               "                var qualitySpan = anchor.querySelector('.quality-label');\n" +
               "                if (qualitySpan) {\n" +
               "                    qualityLabel = qualitySpan.innerText.trim();\n" +
               "                } else {\n" +
               "                    var group = anchor.closest('.quality-group');\n" +
               "                    if (group) {\n" +
               "                        var titleSpan = group.querySelector('.quality-title span');\n" +
               "                        if (titleSpan) {\n" +
               "                            qualityLabel = titleSpan.innerText.trim();\n" +
               "                        }\n" +
               "                    }\n" +
               "                }\n" +
               "                if (qualityLabel) {\n" +
               "                    e.preventDefault();\n" +
               "                    e.stopPropagation();\n" +
               "                    window.AndroidDownload.startDownloadWithQuality(href, document.title, qualityLabel);\n" +
               "                }\n" +
               "            }\n" +
               "        }\n" +
               "    }, true);\n" +
               "})();";
         // Video links ending in mp4, mkv or m3u8 go to the download bridge only when a quality
         // label is found, either on the link itself or on its quality group. Otherwise the click
         // proceeds normally. evaluateJavascript must be called on the UI thread, and the script's
         // result is ignored.
         view.evaluateJavascript(js, null);
      }
   }

   public static boolean isDirectVideoUrl(HomeFragment frag, String url) {
      if (url == null || url.isEmpty()) return false;
      String lower = url.toLowerCase();
      return lower.contains(".mp4") || lower.contains(".mkv") || lower.contains(".m3u8");
   }

   public static boolean isEmbedPlayerUrl(HomeFragment frag, String url) {
      if (url == null || url.isEmpty()) return false;
      String lower = url.toLowerCase();
      // Reject cplayer index pages
      String clean = lower.split("\\?")[0].split("#")[0].replaceAll("/+$", "");
      if (clean.endsWith("/cplayer")) return false;
      // The other markers are matched as substrings of the full lowercased URL, so a match in the
      // query string also counts.
      if (lower.contains("cdnplus") || lower.contains("mp4plus") ||
            lower.contains("/embed-") || lower.contains("/embed/") ||
            lower.contains("vidbom") || lower.contains("vidspeed") ||
            lower.contains("vidhd") || lower.contains("uqload") ||
            lower.contains("dood") || lower.contains("streamtape") ||
            lower.contains("mixdrop") || lower.contains("ok.ru/videoembed") ||
            lower.contains("vk.com/video_ext")) {
         return true;
      }
      return false;
   }

   public static String getPageTitle(HomeFragment frag, WebView view, String url) {
      String title = view != null ? view.getTitle() : null;
      // Falls back to the URL when the title is null, blank or "about:blank", and returns null if
      // the url is also null. Example: a title of "  Ep 5 " returns "Ep 5".
      if (title != null && !title.trim().isEmpty() && !title.equals("about:blank")) {
         return title.trim();
      }
      return url;
   }
}
