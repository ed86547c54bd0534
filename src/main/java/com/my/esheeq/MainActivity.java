package com.my.esheeq;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.home.HomeFragment;

public class MainActivity extends FragmentActivity {
   // A page to open on the site, from the launching Intent; HomeFragment reads and clears it.
   public String incomingTarget;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);
      incomingTarget = getIntent().getStringExtra("target");
      if (savedInstanceState == null) {
         getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, new HomeFragment()).commit();
      }
   }
}
