/*
 * A list adapter that shows a fixed set of preference rows backed by the default
 * SharedPreferences. Builder collects Preference entries, and create() freezes them into the items
 * array. An entry with a null summary renders as a category header; any other entry renders as a
 * title and summary row. A click on a row reaches the registered listener with that row's
 * Preference, read from the view tag set in getView.
 */
package com.milerio.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milerio.android.commons.R;

import java.util.ArrayList;

public class PreferenceAdapter extends BaseAdapter implements View.OnClickListener
	{

		public interface OnPreferenceClickListener
			{
				boolean onPreferenceClick(Preference preference);
			}

		/**
		 * An inner class, so each entry reads the adapter's props and refreshes the adapter when
		 * it changes; entries are made only through createPreference.
		 */
		public class Preference
			{

				private String key, title, summary;

				public Preference(String key, String title, String summary)
					{
						this.key= key;
						this.title= title;
						this.summary= summary;
					}

				public SharedPreferences getSharedPreferences()
					{
						return PreferenceAdapter.this.props;
					}

				public int getViewResId()
					{
						// Only null picks the header. For example, add(title) passes null and
						// gives a header, while add(key, resTitleId) passes "" and gives an item
						// with an empty summary.
						return (summary == null)
							? android.R.layout.preference_category
							: R.layout.commons_preferences_adapter_item;
					}

				public View updateView(int resId, View v)
					{
						// The category layout's root view is itself the TextView. The item layout
						// is searched for the standard title and summary ids.
						if (resId == android.R.layout.preference_category)
							((TextView)v).setText(title);
						else if (resId == R.layout.commons_preferences_adapter_item)
							{
								((TextView)v.findViewById(android.R.id.title)).setText(title);
								((TextView)v.findViewById(android.R.id.summary)).setText(summary);
							}
						return v;
					}

				public void setTitle(String title)
					{
						this.title= title;
						PreferenceAdapter.this.notifyDataSetChanged();
					}

				public void setSummary(String summary)
					{
						this.summary= summary;
						PreferenceAdapter.this.notifyDataSetChanged();
					}

				public String getKey()
					{
						return key;
					}

				public String getTitle()
					{
						return title;
					}

				public String getSummary()
					{
						return summary;
					}

				public boolean persistString(String value)
					{
						// commit writes synchronously and reports success under this entry's key.
						return props.edit().putString(key, value).commit();
					}

			}

		public static class Builder
			{
				private PreferenceAdapter res;
				private ArrayList<Preference> preferences;

				public Builder(Context context)
					{
						// The adapter is made up front so that the add overloads can resolve
						// string resources through its inflater's context.
						res= new PreferenceAdapter(context);
						preferences= new ArrayList<>();
					}

				public Builder add(int resTitleId)
					{
						return add(res.li.getContext().getString(resTitleId));
					}

				public Builder add(String title)
					{
						return add(null, title, null);
					}

				public Builder add(String key, int resTitleId)
					{
						return add(key, res.li.getContext().getString(resTitleId), "");
					}

				public Builder add(String key, int resTitleId, int resSummaryId)
					{
						Context ctx= res.li.getContext();
						return add(key, ctx.getString(resTitleId), ctx.getString(resSummaryId));
					}

				public Builder add(String key, String title, String summary)
					{
						preferences.add(res.createPreference(key, title, summary));
						return this;
					}

				public PreferenceAdapter create()
					{
						// items is set only here, so getCount, getItem, getView and findPreference
						// need create() to have run first.
						res.items= new Preference[preferences.size()];
						preferences.toArray(res.items);

						return res;
					}

			}

		private SharedPreferences props;
		private LayoutInflater li;
		private OnPreferenceClickListener listener;
		private Preference[] items;

		public PreferenceAdapter(Context context)
			{
				props= PreferenceManager.getDefaultSharedPreferences(context);
				li= LayoutInflater.from(context);
				listener= null;
				items= null;
			}

		public Context getContext()
			{
				return li.getContext();
			}

		public void setOnPreferenceClickListener(OnPreferenceClickListener listener)
			{
				this.listener= listener;
			}

		public SharedPreferences getSharedPreferences()
			{
				return props;
			}

		public Preference findPreference(String key)
			{
				// A null key returns null without scanning; entries without a key, such as
				// headers, are skipped.
				for (int j= 0; key != null && j < items.length; j++)
					if (items[j].key != null && items[j].key.equals(key))
						return items[j];
				return null;
			}

		@Override
		public int getCount()
			{
				return items.length;
			}

		@Override
		public Preference getItem(int position)
			{
				return items[position];
			}

		@Override
		public long getItemId(int position)
			{
				return position;
			}

		@Override
		public View getView(int position, View cv, ViewGroup parent)
			{
				Preference item= items[position];
				int resId= item.getViewResId();
				// A convert view is reused only if its tagged Preference uses the same layout; the
				// tag is always a Preference because every returned view gets one.
				if (cv == null || ((Preference)cv.getTag()).getViewResId() != resId)
					{
						cv=  li.inflate(resId, parent, false);
						// Only freshly inflated views get the listener; reused views already carry
						// it.
						cv.setOnClickListener(this);
					}
				cv.setTag(item);
				return item.updateView(resId, cv);
			}

		@Override
		public void onClick(View v)
			{
				// The listener must be set before any row is clicked; its boolean result is
				// ignored.
				listener.onPreferenceClick((Preference)v.getTag());
			}

		private Preference createPreference(String key, String title, String summary)
			{
				return new Preference(key, title, summary);
			}

		@Override
		public void notifyDataSetChanged()
			{
				// Guards against setTitle or setSummary calls made before create() fills items.
				if (items != null)
					super.notifyDataSetChanged();
			}

	}
