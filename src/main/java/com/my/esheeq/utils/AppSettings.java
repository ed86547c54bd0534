/*
 * A process-wide singleton reads the default site strings and parses res/raw/settings.json into a
 * SettingsNode tree once per application context. settingsRoot is public and can be replaced. It
 * is null when the resource cannot be read or parsed, so readers must handle null.
 */
package com.my.esheeq.utils;

import android.content.Context;

import com.my.esheeq.R;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

import database.SettingsNode;

// The app's settings: the document in res/raw/settings.json and the built-in default sites.
public class AppSettings {
   private static AppSettings instance;
   private final Context context;
   public SettingsNode settingsRoot;
   public String defaultWebsite;
   public String defaultAdsWebsite;

   private AppSettings(Context context) {
      this.context = context;
      defaultWebsite = context.getString(R.string.default_website);
      defaultAdsWebsite = context.getString(R.string.default_ads_website);
      try (InputStream in = context.getResources().openRawResource(R.raw.settings);
           Scanner scanner = new Scanner(in, "UTF-8")) {
         // The \A delimiter makes next() return the whole stream as one token.
         settingsRoot = new SettingsNode(new JSONObject(scanner.useDelimiter("\\A").next()));
      } catch (Exception e) {
         settingsRoot = null;
      }
   }

   public static synchronized AppSettings getInstance(Context context) {
      Context app = context.getApplicationContext();
      // A new application context gets a fresh instance and a fresh parse.
      if (instance == null || instance.context != app) {
         instance = new AppSettings(app);
      }
      return instance;
   }
}
