package app.home;

import android.view.View;
import android.webkit.CookieManager;

// 0: the back button goes back in the page's history; 1: clear cookies empties the cookie store and reloads.
public class ButtonClickListener implements View.OnClickListener {
   private final HomeFragment frag;
   private final int kind;

   public ButtonClickListener(HomeFragment frag, int kind) {
      this.frag = frag;
      this.kind = kind;
   }

   @Override
   public void onClick(View v) {
      if (frag.webView == null) return;
      if (kind == 0) {
         if (frag.webView.canGoBack()) {
            frag.webView.goBack();
         }
      } else {
         CookieManager.getInstance().removeAllCookies(null);
         frag.webView.reload();
      }
   }
}
