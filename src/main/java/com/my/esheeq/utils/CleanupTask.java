/*
 * Holds a repository and a listener so the removal can run later as a task. Removing a listener
 * that is not registered changes nothing.
 */
package com.my.esheeq.utils;

// Stops a destroyed view's connectivity updates.
public class CleanupTask implements Runnable {
   private final AppRepository repository;
   private final ConnectivityListener listener;

   public CleanupTask(AppRepository repository, ConnectivityListener listener) {
      this.repository = repository;
      this.listener = listener;
   }

   @Override
   public void run() {
      repository.removeListener(listener);
   }
}
