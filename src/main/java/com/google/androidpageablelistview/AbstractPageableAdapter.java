/*
 * Keeps every loaded item in one growing list and shows a footer row while a page is on its way.
 * The constructor asks for the first page and onScroll asks for each later one; the shared
 * callback appends the page, removes the footer and refreshes the list. Paging stops at the first
 * empty page or once the handler's getMaxItems is reached.
 */
package com.google.androidpageablelistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A list adapter that asks its DataLoaderHandler for one page at a time: the first page when it is
 * created, the next each time the list is scrolled to its last row. While a page loads, the
 * loading view is the list's footer. Subclasses write getView.
 */
public abstract class AbstractPageableAdapter<T> extends BaseAdapter implements AbsListView.OnScrollListener {
	private ListView mListView;
	private View mLoadingView;
	private DataLoaderHandler<T> mDataLoaderHandler;
	private ArrayList<T> mItems = new ArrayList<T>();
	// Set by the first empty page; no more pages are asked for after it.
	private boolean mEnded;

	/**
	 * One callback serves the first and every later page, so pages append to mItems in the order
	 * they arrive.
	 */
	private DataLoaderHandler.DataLoadedCallback<T> mCallback = new DataLoaderHandler.DataLoadedCallback<T>() {
		public void dataLoaded(ArrayList<T> data) {
			if (data.isEmpty())
				mEnded = true;
			mItems.addAll(data);
			// Only after the page is in: removing the footer lays the list out, which calls onScroll.
			mListView.removeFooterView(mLoadingView);
			notifyDataSetChanged();
		}
	};

	public AbstractPageableAdapter(ListView listView, Context context, int loadingViewResourceId, DataLoaderHandler<T> dataLoaderHandler) {
		mListView = listView;
		mDataLoaderHandler = dataLoaderHandler;
		// attachToRoot is false: the view only takes the list's layout params, and it is attached
		// as a footer on the next line.
		mLoadingView = LayoutInflater.from(context).inflate(loadingViewResourceId, listView, false);
		// The footer goes on before the request, since the handler may answer at once.
		mListView.addFooterView(mLoadingView, null, false);
		mDataLoaderHandler.getValues(mCallback);
	}

	/**
	 * Counts loaded items only; the ListView adds the footer row itself.
	 */
	public int getCount() {
		return mItems.size();
	}

	public T getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * For example, a first page of 8 rows that fits on the screen gives 0 + 8 >= 8 right after
	 * layout, so the next page is asked for without any scrolling.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The last row is visible: ask for the next page unless one is on its way or all are here.
		if (firstVisibleItem + visibleItemCount >= totalItemCount && !mEnded
				&& !mDataLoaderHandler.isLoading() && mItems.size() < mDataLoaderHandler.getMaxItems()) {
			mListView.addFooterView(mLoadingView, null, false);
			mDataLoaderHandler.getNext(mCallback);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
