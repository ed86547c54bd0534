package app.home;

// HomeFragment's posted work: 1 reloads the page and ends the refresh, 2 resumes the WebView, 3 loads the settings.
public class HomeTask implements Runnable {
   private final HomeFragment frag;
   private final int kind;

   public HomeTask(HomeFragment frag, int kind) {
      this.frag = frag;
      this.kind = kind;
   }

   @Override
   public void run() {
      if (kind == 3) {
         frag.loadSettings();
      } else if (frag.webView != null) {
         if (kind == 2) {
            frag.webView.onResume();
         } else {
            frag.webView.reload();
            if (frag.swipeRefresh != null) {
               frag.swipeRefresh.setRefreshing(false);
            }
         }
      }
   }
}
