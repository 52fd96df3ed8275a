/*
 * Callback contract that receives one value together with its list position.
 */
package com.google.androidpageablelistview;

public interface DataResponseHandler<T> {
  public void resultAvailable(int position, T value);
}
