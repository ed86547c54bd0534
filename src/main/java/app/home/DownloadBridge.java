/*
 * Page script calls this bridge off the main thread, where the URL and the context are checked.
 * The posted task runs only while the fragment is on the site page. It then turns the title,
 * quality and URL extension into a file name and enqueues a download to the public Downloads
 * folder.
 */
package app.home;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

// The site page's AndroidDownload: hands a video link to Android's DownloadManager.
public class DownloadBridge {
   private final HomeFragment frag;

   public DownloadBridge(HomeFragment frag) {
      this.frag = frag;
   }

   @JavascriptInterface
   public void startDownloadWithQuality(String url, String title, String quality) {
      // The context is read before posting, so a detached fragment, whose context is null, drops
      // the request.
      Context context = frag.getContext();
      if (url == null || url.trim().isEmpty() || context == null) return;
      frag.handler.post(() -> {
         if (!frag.isSitePage()) return;
         String name = title + " - " + quality;
         String extension = MimeTypeMap.getFileExtensionFromUrl(url);
         // Characters not allowed in file names become underscores. For example, "Episode 1",
         // "720p" and a URL ending in "1.mp4?t=1" give "Episode 1 - 720p.mp4"; a URL with no
         // extension adds no dot.
         String fileName = name.replaceAll("[\\\\/:*?\"<>|]", "_") + (extension.isEmpty() ? "" : "." + extension);
         DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
               .setTitle(name)
               .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
               .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
         ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
      });
   }
}
