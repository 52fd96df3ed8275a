/*
 * Declares a paged data-loading contract: getValues and getNext return their results through
 * DataLoadedCallback.dataLoaded, while isLoading and getMaxItems report the loader's state.
 */
package com.google.androidpageablelistview;

import java.util.ArrayList;

public interface DataLoaderHandler<T> {
  public void getValues(DataLoadedCallback<T> callback);
  public void getNext(DataLoadedCallback<T> callback);
  public boolean isLoading();
  public int getMaxItems();

  public interface DataLoadedCallback<T> {
    void dataLoaded(ArrayList<T> data);
  }
}
