package com.my.esheeq.utils;

import android.view.View;

import app.home.HomeFragment;

// Shows the offline overlay while the network is gone; hides it and reloads the page when it returns.
public class NetworkUpdateTask implements Runnable {
   private final HomeFragment frag;
   private final boolean available;

   public NetworkUpdateTask(HomeFragment frag, boolean available) {
      this.frag = frag;
      this.available = available;
   }

   @Override
   public void run() {
      if (frag.offlineOverlay != null) {
         frag.offlineOverlay.setVisibility(available ? View.GONE : View.VISIBLE);
      }
      if (available && frag.webView != null) {
         frag.webView.reload();
      }
   }
}
