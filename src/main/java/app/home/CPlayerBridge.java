/*
 * Page script calls this bridge off the main thread. The URL is checked there, and the dialog is
 * built in a task posted to the fragment's main-thread handler. Each dialog gets its own player
 * WebView, which is released when the dialog closes.
 */
package app.home;

import android.app.AlertDialog;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

// The site page's AndroidCPlayer: plays a server's URL in a dialog titled with the episode.
public class CPlayerBridge {
   private final HomeFragment frag;

   public CPlayerBridge(HomeFragment frag) {
      this.frag = frag;
   }

   @JavascriptInterface
   public void openCPlayerDialog(String url, String title) {
      // A blank or missing URL returns before anything is posted, so no empty dialog opens.
      if (url == null || url.trim().isEmpty()) return;
      frag.handler.post(() -> {
         // This is checked when the task runs, not when it is called: by then the fragment may be
         // detached or on another site.
         if (!frag.isAdded() || !frag.isSitePage()) return;
         WebView player = new WebView(frag.requireContext());
         player.getSettings().setJavaScriptEnabled(true);
         player.loadUrl(url);
         new AlertDialog.Builder(frag.requireContext())
               .setTitle(title)
               .setView(player)
               .setOnDismissListener(dialog -> player.destroy())
               .show();
      });
   }
}
