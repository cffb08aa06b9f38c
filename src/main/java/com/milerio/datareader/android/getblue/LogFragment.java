/*
 * Fragment that shows log entries in a list backed by an adapter supplied from outside.
 * setLogAdapter must be called before the view is created, because onCreateView attaches whatever
 * adapter is set at that moment. The adapter can also handle clicks: each listener interface it
 * implements is wired to the list or the root view.
 */
package com.milerio.datareader.android.getblue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class LogFragment extends Fragment {

	private Activity activity;

	private ListAdapter adapter;

	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.log_fragment, container, false);

		// Log list & view
		this.listView = (ListView) rootView.findViewById(R.id.fragment_log_list);
		this.listView.setAdapter(this.adapter);
		this.listView.setEmptyView(rootView.findViewById(R.id.fragment_empty_log));
		// Registers the list for context menus with the hosting activity.
		getActivity().registerForContextMenu(this.listView);

		// A listener is attached only when the adapter implements that interface; otherwise those
		// taps do nothing.
		if (this.adapter instanceof AdapterView.OnItemClickListener)
			this.listView.setOnItemClickListener((AdapterView.OnItemClickListener) this.adapter);

		if (this.adapter instanceof AdapterView.OnItemLongClickListener)
			this.listView.setOnItemLongClickListener((AdapterView.OnItemLongClickListener) this.adapter);

		if (this.adapter instanceof View.OnClickListener)
			rootView.setOnClickListener((View.OnClickListener) this.adapter);

		return rootView;
	}

	public void setLogAdapter(ListAdapter adapter) {
		this.adapter = adapter;
	}

	public ListAdapter getLogAdapter() {
		return this.adapter;
	}

	public ListView getListView() {
		return this.listView;
	}

	public void setActivityForContextMenu(Activity activity) {
		this.activity = activity;
	}

}
