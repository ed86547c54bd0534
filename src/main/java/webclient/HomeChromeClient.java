/*
 * Fullscreen state is kept in the fragment: a non-null customView means a video is showing, and
 * customViewCallback is what exitFullscreen later calls. The window flag, orientation request and
 * hidden bottom navigation go through the activity, so they are skipped when the fragment has
 * none.
 */
package webclient;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

import com.my.esheeq.R;

import app.home.HomeFragment;

// Fullscreen video: the page's video view fills the screen in landscape; HomeFragment.exitFullscreen undoes it.
public class HomeChromeClient extends WebChromeClient {
   private final HomeFragment frag;

   public HomeChromeClient(HomeFragment frag) {
      this.frag = frag;
   }

   @Override
   public void onShowCustomView(View view, CustomViewCallback callback) {
      // A second video while one is shown is refused at once through its own callback, and the
      // first one stays in place.
      if (frag.customView != null) {
         callback.onCustomViewHidden();
         return;
      }
      frag.customView = view;
      frag.customViewCallback = callback;
      // The guard above makes sure the container holds at most this one video view.
      frag.fullscreenContainer.addView(view);
      frag.fullscreenContainer.setVisibility(View.VISIBLE);
      Activity activity = frag.getActivity();
      if (activity != null) {
         activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
         // TVs keep a free orientation, other devices turn to landscape
         boolean isTelevision = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
         // On a television the orientation request is UNSPECIFIED; everywhere else it is
         // LANDSCAPE.
         activity.setRequestedOrientation(isTelevision ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
         View bottomNav = activity.findViewById(R.id.bottomNavView);
         if (bottomNav != null) {
            bottomNav.setVisibility(View.GONE);
         }
      }
   }

   @Override
   public void onHideCustomView() {
      frag.exitFullscreen();
   }
}
