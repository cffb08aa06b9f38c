package com.milerio.android.activity.utils;

import java.util.List;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Loader of a list in the background; subclasses give the list in getData(). The loaded list is
 * kept and delivered again until the loader is reset.
 *
 * @param <T>
 *            type of the list items
 */
public abstract class ListLoader<T> extends AsyncTaskLoader<List<T>> {

	private List<T> m_data;

	public ListLoader(Context context) {
		super(context);
	}

	/**
	 * @return the list, called on a background thread
	 */
	protected abstract List<T> getData();

	@Override
	public List<T> loadInBackground() {
		return getData();
	}

	@Override
	public void deliverResult(List<T> data) {
		if (isReset()) {
			return;
		}
		m_data = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (m_data != null) {
			deliverResult(m_data);
		}
		if (takeContentChanged() || m_data == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		m_data = null;
	}
}
