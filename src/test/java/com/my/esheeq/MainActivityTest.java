/*
 * Robolectric tests launch the real MainActivity and HomeFragment through a launcher intent. They
 * then act as the page, the user or the system would: finishing loads on the shadow WebView,
 * calling script bridges by name, dragging with touch events, firing connectivity callbacks and
 * stepping the lifecycle. Each launch replaces controller, frag and web. Posted work runs only
 * when idle() advances the main looper, so most checks follow it.
 */
package com.my.esheeq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.my.esheeq.utils.AppSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import app.home.HomeFragment;
import database.SettingsNode;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   /**
    * The expected home URL, which the bundled settings name.
    */
   private static final String SITE = "https://video.example.com/";
   private ActivityController<MainActivity> controller;
   private HomeFragment frag;
   private ShadowWebView web;

   // Launches the app as the launcher does; with `loads`, each page the WebView loads finishes.
   private void launch(String target, boolean loads) {
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("target", target);
      // setup() runs create, start and resume, so the fragment is attached and its WebView exists
      // on return.
      controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
      frag = (HomeFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
      // The shadow records loads, reloads, history, script bridges and evaluated JavaScript.
      web = shadowOf(frag.webView);
      // Without loads, a test must call onPageFinished itself, which lets it see the state before
      // a page finishes.
      if (loads) web.performSuccessfulPageLoadClientCallbacks();
   }

   private static void idle() {
      // Advances the paused main looper by 300 ms and runs every task due in that time, such as
      // bridge posts and connectivity updates.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
   }

   // Calls a script bridge as the page does: by its JavaScript name, through an annotated method.
   private void callJs(String name, String method, String... args) throws Exception {
      // A name that was never registered gives null and fails the test at getClass.
      Object bridge = web.getJavascriptInterface(name);
      Class<?>[] types = new Class<?>[args.length];
      // Every bridge parameter is a String, so the number of arguments alone picks the method.
      Arrays.fill(types, String.class);
      Method m = bridge.getClass().getMethod(method, types);
      // Page script reaches only annotated methods, so the test demands the annotation.
      assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
      m.invoke(bridge, (Object[]) args);
      idle();
   }

   /**
    * All events share one timestamp. Starting at y 10 and moving down in 50 px steps to 1000, the
    * drag goes far enough to start a refresh whenever the WebView cannot scroll up.
    */
   private void pull() {
      long t = SystemClock.uptimeMillis();
      frag.swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
      for (int y = 50; y <= 1000; y += 50) {
         frag.swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
      }
      frag.swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
   }

   @Test
   public void start_loadsSettingsSiteUnderLoadingOverlayUntilFinished() {
      launch(null, false);
      // idle() lets the posted start-up work run before the loaded URL is checked.
      idle();
      assertEquals(SITE, web.getLastLoadedUrl());
      // No page has finished yet, so the loading overlay is still up.
      assertEquals(View.VISIBLE, frag.loadingLayout.getVisibility());
      web.getWebViewClient().onPageFinished(frag.webView, SITE);
      assertEquals(View.GONE, frag.loadingLayout.getVisibility());
      // The finish injected the script that calls the AndroidCPlayer bridge.
      assertTrue(web.getLastEvaluatedJavascript().contains("AndroidCPlayer.openCPlayerDialog"));
      assertFalse(frag.webView.getSettings().getSafeBrowsingEnabled());
      assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, frag.webView.getSettings().getMixedContentMode());
   }

   @Test
   public void settings_trimmedOrDefaultWhenMissingOrEmpty() throws Exception {
      // The four roots are a padded website, no app_settings, an empty website and no parsed
      // document. The first URL comes out trimmed; the other three fall back to the
      // default_website string.
      String[] documents = {"{app_settings: {website: '  https://a.example.com/ '}}", "{}", "{app_settings: {website: ''}}", null};
      String[] loaded = {"https://a.example.com/", "https://example.com/", "https://example.com/", "https://example.com/"};
      for (int i = 0; i < documents.length; i++) {
         launch(null, false);
         // The same application context returns the same AppSettings, and the root is replaced
         // before idle(), so the posted settings load reads the replacement.
         AppSettings.getInstance(frag.requireContext()).settingsRoot = documents[i] == null ? null : new SettingsNode(new JSONObject(documents[i]));
         idle();
         assertEquals(loaded[i], web.getLastLoadedUrl());
      }
   }

   @Test
   public void incomingTarget_opensSitePagesAfterHomeAndIgnoresOtherHosts() {
      // Each pair is a target and the last URL expected. A relative path resolves against the
      // site. A subdomain and the ads host open as given. A host that only begins with the site's
      // host is not opened, so home is the last load.
      String[][] cases = {
            {"/watch/1", SITE + "watch/1"},
            {"https://m.video.example.com/watch/2", "https://m.video.example.com/watch/2"},
            {"https://ads.example.org/x", "https://ads.example.org/x"},
            {"https://video.example.com.evil.example.net/x", SITE}};
      for (String[] c : cases) {
         // With every page finishing, home finishes first and the fragment then opens the target.
         launch(c[0], true);
         idle();
         assertEquals(c[1], web.getLastLoadedUrl());
         // The activity's target and the fragment's queued URL are both used up, so a later page
         // finish loads nothing more.
         assertNull(controller.get().incomingTarget);
         assertNull(frag.pendingUrl);
      }
   }

   @Test
   public void pullToRefresh_startsOnlyFromPageTopThenReloads() {
      launch(null, true);
      idle();
      // Scrolled down, canChildScrollUp is true and the drag scrolls the page instead of pulling.
      frag.webView.scrollTo(0, 200);
      pull();
      assertFalse(frag.swipeRefresh.isRefreshing());
      frag.webView.scrollTo(0, 0);
      pull();
      assertTrue(frag.swipeRefresh.isRefreshing());
      // Robolectric draws no frame, so the spinner's animation never ends: call the listener as its end does.
      ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(frag.swipeRefresh, "mListener")).onRefresh();
      idle();
      // The refresh task reloads once and stops the spinner.
      assertEquals(1, web.getReloadInvocations());
      assertFalse(frag.swipeRefresh.isRefreshing());
   }

   @Test
   public void backButton_shownOnNonRootPageWithHistoryAndGoesBack() {
      launch(null, true);
      idle();
      View back = frag.backButtonContainer;
      // History ends at the site root after another page. The button stays hidden on the root even
      // though goBack is possible.
      web.pushEntryToHistory(SITE + "a");
      web.pushEntryToHistory(SITE);
      web.getWebViewClient().onPageFinished(frag.webView, SITE);
      assertEquals(View.GONE, back.getVisibility());
      web.pushEntryToHistory(SITE + "watch/1");
      // A non-root page with history shows the button.
      web.getWebViewClient().onPageFinished(frag.webView, SITE + "watch/1");
      assertEquals(View.VISIBLE, back.getVisibility());
      // ButtonClickListener with kind 0 calls goBack, which returns to the previous entry, the
      // root.
      frag.getView().findViewById(R.id.backButton).performClick();
      assertEquals(1, web.getGoBackInvocations());
      assertEquals(SITE, frag.webView.getUrl());
   }

   @Test
   public void clearCookies_emptiesStoreAndReloads() {
      launch(null, true);
      idle();
      CookieManager.getInstance().setCookie(SITE, "session=1");
      // Clearing and reloading both happen inside the click, so no idle() is needed before the
      // checks.
      frag.getView().findViewById(R.id.clearCookiesButton).performClick();
      assertNull(CookieManager.getInstance().getCookie(SITE));
      assertEquals(1, web.getReloadInvocations());
   }

   @Test
   public void offlineOverlay_followsNetworkAndReloadsWhenItReturns() {
      ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
      // Each test has a fresh application, so the repository built at launch reads this missing
      // network and starts offline.
      shadowOf(cm).setActiveNetworkInfo(null);
      launch(null, true);
      idle();
      assertEquals(View.VISIBLE, frag.offlineOverlay.getVisibility());
      // This is the callback AppRepository registered. Calling it stands in for the system, and
      // its posted update needs idle().
      ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
      callback.onAvailable(null);
      idle();
      assertEquals(View.GONE, frag.offlineOverlay.getVisibility());
      // The returning network hides the overlay and reloads once. The loss that follows only shows
      // the overlay, so the count stays at 1.
      assertEquals(1, web.getReloadInvocations());
      callback.onLost(null);
      idle();
      assertEquals(View.VISIBLE, frag.offlineOverlay.getVisibility());
      assertEquals(1, web.getReloadInvocations());
   }

   @Test
   public void lifecycle_pausesResumesLaterAndReleasesOnDestroy() {
      launch(null, true);
      idle();
      controller.pause();
      assertTrue(web.wasOnPauseCalled());
      // Clears the shadow's flag so the next checks see only resumes made after this point.
      ReflectionHelpers.setField(web, "onResumeCalled", false);
      controller.resume();
      // Resuming the activity does not resume the WebView at once; the fragment posts resumeTask,
      // which runs on idle().
      assertFalse(web.wasOnResumeCalled());
      idle();
      assertTrue(web.wasOnResumeCalled());
      controller.pause();
      controller.resume();
      controller.pause();
      // A pause soon after a resume leaves no resumeTask queued.
      assertFalse(frag.handler.hasCallbacks(frag.resumeTask));
      controller.stop().destroy();
      idle();
      assertTrue(web.wasDestroyCalled());
      ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
      // After destroy the fragment no longer hears the network, so a loss leaves its flag true and
      // the overlay hidden.
      shadowOf(cm).getNetworkCallbacks().iterator().next().onLost(null);
      idle();
      assertTrue(frag.networkAvailable);
      assertEquals(View.GONE, frag.offlineOverlay.getVisibility());
   }

   @Test
   public void fullscreenVideo_entersLandscapeAndLeavesToPortrait() {
      launch(null, true);
      idle();
      MainActivity activity = controller.get();
      WebChromeClient chrome = web.getWebChromeClient();
      // Counts callback calls: the refused second video adds 10 and leaving fullscreen adds 1, so
      // the total shows which callback ran.
      int[] hidden = {0};
      View video = new View(activity);
      chrome.onShowCustomView(video, () -> hidden[0]++);
      assertEquals(View.VISIBLE, frag.fullscreenContainer.getVisibility());
      assertSame(video, frag.fullscreenContainer.getChildAt(0));
      assertEquals(View.GONE, activity.findViewById(R.id.bottomNavView).getVisibility());
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
      // A second video while one shows is refused through its own callback.
      chrome.onShowCustomView(new View(activity), () -> hidden[0] += 10);
      assertEquals(10, hidden[0]);
      // Leaving fullscreen calls the first video's stored callback, hides the container, shows the
      // bottom navigation again and requests portrait.
      chrome.onHideCustomView();
      assertEquals(11, hidden[0]);
      assertEquals(View.GONE, frag.fullscreenContainer.getVisibility());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomNavView).getVisibility());
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
   }

   @Test
   @Config(qualifiers = "television")
   public void fullscreenVideo_leavesOrientationFreeOnTv() {
      launch(null, true);
      idle();
      web.getWebChromeClient().onShowCustomView(new View(controller.get()), () -> { });
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, controller.get().getRequestedOrientation());
   }

   @Test
   public void playerDialog_opensTitledForServerButtonAndVideoNavigation() throws Exception {
      launch(null, true);
      idle();
      // A blank URL is rejected before posting, so no dialog opens.
      callJs("AndroidCPlayer", "openCPlayerDialog", " ", "Episode 1");
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
      callJs("AndroidCPlayer", "openCPlayerDialog", SITE + "embed-1", "Episode 1");
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("Episode 1", shadowOf(dialog).getTitle().toString());
      // The dialog's view is the player WebView the bridge built, loaded with the given URL.
      WebView player = (WebView) shadowOf(dialog).getView();
      assertEquals(SITE + "embed-1", shadowOf(player).getLastLoadedUrl());
      dialog.dismiss();
      idle();
      // Dismissing the dialog runs the listener that destroys the player.
      assertTrue(shadowOf(player).wasDestroyCalled());

      // This site URL is not treated as a player URL, so the main WebView loads it.
      assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(frag.webView, SITE + "cplayer"));
      // A direct video link is caught and opens the dialog; getPageTitle gives the site URL as the
      // title here.
      assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(frag.webView, "https://cdn.example.net/v.mp4"));
      idle();
      dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(SITE, shadowOf(dialog).getTitle().toString());
      assertEquals("https://cdn.example.net/v.mp4", shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl());
      // The ads site's page gets no player
      frag.loadUrl("https://ads.example.org/");
      callJs("AndroidCPlayer", "openCPlayerDialog", SITE + "embed-2", "Episode 2");
      // The latest dialog is still the earlier one, so no player opened off the site.
      assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
   }

   @Test
   public void download_enqueuesTitledWithQuality() throws Exception {
      launch(null, true);
      idle();
      ShadowDownloadManager downloads = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class));
      // An empty URL returns before posting, so nothing is enqueued.
      callJs("AndroidDownload", "startDownloadWithQuality", "", "Episode 1", "720p");
      assertEquals(0, downloads.getRequestCount());
      callJs("AndroidDownload", "startDownloadWithQuality", "https://cdn.example.net/ep/1.mp4?t=1", "Episode 1", "720p");
      assertEquals(1, downloads.getRequestCount());
      ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
      assertEquals("Episode 1 - 720p", request.getTitle().toString());
      // The query string is not part of the extension. The file is named from the title and
      // quality plus .mp4 and saved in the public Download folder.
      assertTrue(request.getDestination().toString().endsWith("/Download/Episode 1 - 720p.mp4"));
      assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
      // The ads site's page gets no download
      frag.loadUrl("https://ads.example.org/");
      callJs("AndroidDownload", "startDownloadWithQuality", "https://cdn.example.net/ep/2.mp4", "Episode 2", "720p");
      // Still one request: off the site, the posted task returns early.
      assertEquals(1, downloads.getRequestCount());
   }
}
