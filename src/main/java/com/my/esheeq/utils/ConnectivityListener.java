/*
 * Receives AppRepository's network changes on the main thread, once for each real change.
 */
package com.my.esheeq.utils;

public interface ConnectivityListener {
   void setNetworkAvailable(boolean available);
}
