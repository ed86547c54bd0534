package com.my.esheeq.utils;

import android.webkit.WebSettings;

// WebView settings of Android 8 and later.
public class WebSettingsHelper {
   public static void applyOptimizations(WebSettings settings) {
      settings.setSafeBrowsingEnabled(false);
   }
}
