/*
 * A process-wide singleton reads the connection state once when it is built, then follows the
 * default network through a registered callback. Each callback event is posted to the main thread,
 * where update changes online and tells the registered ConnectivityListeners only when the state
 * really flips. Listeners stay registered until removeListener, for example through CleanupTask.
 */
package com.my.esheeq.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

// The app's network state: follows the default network and tells each listener when it changes.
public class AppRepository {
   private static AppRepository instance;
   private final Context context;
   private final List<ConnectivityListener> listeners = new ArrayList<>();
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   public boolean online;

   private AppRepository(Context context) {
      this.context = context;
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = cm.getActiveNetworkInfo();
      online = info != null && info.isConnected();
      cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
         @Override
         public void onAvailable(Network network) {
            // The callback runs on a ConnectivityManager thread, so posting keeps online and the
            // listener list touched only on the main thread.
            mainHandler.post(() -> update(true));
         }

         @Override
         public void onLost(Network network) {
            mainHandler.post(() -> update(false));
         }
      });
   }

   public static synchronized AppRepository getInstance(Context context) {
      Context app = context.getApplicationContext();
      // A different application context, such as a new test application, gets a fresh instance
      // that reads the current network state again.
      if (instance == null || instance.context != app) {
         instance = new AppRepository(app);
      }
      return instance;
   }

   private void update(boolean available) {
      // A repeated event, such as onAvailable while already online, notifies nobody.
      if (available != online) {
         online = available;
         for (ConnectivityListener listener : listeners) {
            listener.setNetworkAvailable(available);
         }
      }
   }

   public void addListener(ConnectivityListener listener) {
      // A listener added twice is kept once, so it hears each change once.
      if (!listeners.contains(listener)) {
         listeners.add(listener);
      }
   }

   public void removeListener(ConnectivityListener listener) {
      listeners.remove(listener);
   }
}
