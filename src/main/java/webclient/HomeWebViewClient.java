/*
 * Every page load drives the fragment. Its start shows the loading overlay; its finish hides the
 * overlay, updates the back button, injects the player script, and then loads any URL queued in
 * pendingUrl.
 */
package webclient;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.home.CPlayerBridge;
import app.home.HomeFragment;

// Shows the loading overlay while a page loads, prepares the finished page, and sends video URLs to the player dialog.
public class HomeWebViewClient extends WebViewClient {
   private final HomeFragment frag;

   public HomeWebViewClient(HomeFragment frag) {
      this.frag = frag;
   }

   @Override
   public void onPageStarted(WebView view, String url, Bitmap favicon) {
      frag.setLoadingVisible(true);
   }

   @Override
   public void onPageFinished(WebView view, String url) {
      frag.setLoadingVisible(false);
      HomeFragment.updateBackButton(frag);
      HomeFragment.injectCPlayerScript(frag, view);
      if (frag.pendingUrl != null) {
         // pendingUrl is cleared before loadUrl, so the finish of that load does not load it
         // again.
         String next = frag.pendingUrl;
         frag.pendingUrl = null;
         frag.loadUrl(next);
      }
   }

   @Override
   public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returning true keeps the main WebView where it is, and the URL plays in the dialog titled
      // by getPageTitle; any other URL loads normally.
      if (HomeFragment.isEmbedPlayerUrl(frag, url) || HomeFragment.isDirectVideoUrl(frag, url)) {
         new CPlayerBridge(frag).openCPlayerDialog(url, HomeFragment.getPageTitle(frag, view, url));
         return true;
      }
      return false;
   }
}
