package app.home;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

// Pull to refresh: refreshes the page, and lets the pull start only when the page is at its top.
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback {
   private final HomeFragment frag;

   public RefreshListener(HomeFragment frag) {
      this.frag = frag;
   }

   @Override
   public void onRefresh() {
      frag.handler.post(frag.refreshTask);
   }

   @Override
   public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
      return frag.webView != null && frag.webView.getScrollY() > 0;
   }
}
