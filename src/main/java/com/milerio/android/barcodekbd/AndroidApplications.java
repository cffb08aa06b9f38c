package com.milerio.android.barcodekbd;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Snapshot of installed applications, holding a package-name map and an array of the same entries
 * sorted by label.
 */
public class AndroidApplications {

	/**
	 * Define basic application information
	 * 
	 * @see {@link Factory}
	 */
	public static interface Info {

		/**
		 * Get the application name
		 * 
		 */
		public String getName();

		/**
		 * Get the application package name
		 * 
		 */
		public String getPackageName();

		/**
		 * Get the application logo
		 * 
		 * @param context
		 * 
		 */
		public Drawable getLogo(Context context);

	}

	/**
	 * Implement application information using {@link ApplicationInfo}
	 * 
	 * 
	 */
	public static class AndroidInfo implements Info, Comparable<AndroidInfo> {

		/**
		 * The label is loaded once here, so sorting and getName never query the package manager
		 * again. The icon is loaded anew on each getLogo call.
		 */
		private AndroidInfo(ApplicationInfo info, PackageManager packageManager) {
			this.info = info;
			this.name = info.loadLabel(packageManager).toString();
		}

		private String name;
		private ApplicationInfo info;

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getPackageName() {
			return info.packageName;
		}

		@Override
		public Drawable getLogo(Context context) {
			return info.loadIcon(context.getPackageManager());
		}

		/**
		 * Orders by the loaded label using case-sensitive String.compareTo, so "Zebra" sorts
		 * before "alpha".
		 */
		@Override
		public int compareTo(AndroidInfo another) {
			return name.compareTo(another.name);
		}

	}

	/**
	 * Allow to get the list of installed applications on device
	 * 
	 * The factory contains a reference single instance of last scanned list, the list can be updated using a {@link Thread}. To auto-update the list of
	 * device state changes is necessary to call periodically the {@link #checkModifications(Context)} method
	 * 
	 * The list of applications is fetched using an instance of {@link PackageManager} using the
	 * {@link PackageManager#getInstalledApplications(int)}method
	 * 
	 * 
	 * @see {@link Info}
	 * @see {@link AndroidApplications}
	 */
	public static class Factory {

		private static Factory instance = null;

		private HashMap<String, AndroidInfo> itemsByPackageName = new HashMap<String, AndroidApplications.AndroidInfo>();
		/**
		 * Starts as an empty snapshot, so get() returns a usable instance even before the first
		 * scan finishes.
		 */
		private volatile AndroidApplications lastInstance = new AndroidApplications(itemsByPackageName);

		private volatile long updateTimestamp = 0;
		private volatile Thread reloadThread = null;

		/**
		 * The {@link Factory} is a singleton so can be accessed by this static method
		 * 
		 * @return an instance of {@link Factory}
		 */
		public static Factory getInstance() {
			if (instance == null) {
				instance = new Factory();
			}
			return instance;
		}

		/**
		 * Trigger an update operation of the application list if necessary
		 * 
		 * This is a convenience method and will only start the update thread calling {@link #update(Context)} if it is not already running
		 * 
		 * @param ctx
		 *            the used {@link Context}
		 */
		public static void checkModifications(Context ctx) {
			getInstance().update(ctx);
		}

		private Factory() {
			// Ensure singleton is created calling {@link #getInstance()}
		}

		/**
		 * A null map keeps the current snapshot and timestamp. Clearing reloadThread last lets
		 * update() start another scan.
		 */
		private void onUpdateThreadEnd(HashMap<String, AndroidInfo> itemsByPackageName) {
			if (itemsByPackageName != null) {
				this.lastInstance = new AndroidApplications(itemsByPackageName);
				this.updateTimestamp = System.currentTimeMillis();
			}
			this.reloadThread = null;
		}

		/**
		 * Get the android applications update timestamp
		 * 
		 * @return when the list of Android applications was last updated or 0 if never updated
		 */
		public long getUpdateTimestamp() {
			return updateTimestamp;
		}

		/**
		 * Get the last reference {@link AndroidApplications} instance
		 */
		public AndroidApplications get() {
			return lastInstance;
		}

		/**
		 * Check if an update operation is running
		 * 
		 */
		public boolean isUpdateRunning() {
			return reloadThread != null;
		}

		/**
		 * Update the list of Android applications creating a new {@link AndroidApplications} instance if there are changes in application list
		 * 
		 * An update is running while the {@link Thread} of the {@link Factory} instance is set
		 * 
		 * @param ctx
		 *            the used {@link Context}
		 * @return true if an update operation is started, false otherwise
		 */
		public synchronized boolean update(final Context ctx) {
			// At most one scan runs at a time. A call made while one is active returns false and
			// queues nothing.
			if (this.reloadThread != null) {
				return false;
			}

			this.reloadThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Stays true only if every installed package is already in the current
					// snapshot and the counts match.
					boolean unchanged = true;
					HashMap<String, AndroidInfo> auxItemsByPackageName = new HashMap<String, AndroidApplications.AndroidInfo>();
					try {
						PackageManager packageManager = ctx.getPackageManager();
						Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
						mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						List<ApplicationInfo> list = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
						for (int i = 0; i < list.size(); i++) {
							String packageName = list.get(i).packageName;
							// Entries for known packages are reused, so their labels are not
							// reloaded.
							AndroidInfo info = lastInstance.get(packageName);
							if (info == null) {
								unchanged = false;
								info = new AndroidInfo(list.get(i), packageManager);
							}
							auxItemsByPackageName.put(packageName, info);
						}

						// The count check catches removals. For example, with 40 apps before and
						// 39 now, all known, the sizes differ and a new snapshot is published.
						unchanged = unchanged && lastInstance.size() == auxItemsByPackageName.size();
					} catch (Throwable ex) {
						ex.printStackTrace();
						unchanged = true;
					} finally {
						// Runs even when the scan throws, so reloadThread is always cleared.
						onUpdateThreadEnd(unchanged ? null : auxItemsByPackageName);
					}
				}
			}, "Application loader");
			this.reloadThread.start();
			return true;
		}

	}

	private HashMap<String, AndroidInfo> itemsByPackageName;
	private AndroidInfo[] items;

	/**
	 * The map is kept by reference, not copied. The array is sorted by label once, here.
	 */
	private AndroidApplications(HashMap<String, AndroidInfo> itemsByPackageName) {
		this.itemsByPackageName = itemsByPackageName;
		this.items = new AndroidInfo[this.itemsByPackageName.size()];
		if (items.length > 0) {
			this.itemsByPackageName.values().toArray(items);
			Arrays.sort(items);
		}
	}

	/**
	 * Get the {@link AndroidInfo} corresponding to the specified application package name if it is present on application list or null otherwise
	 * 
	 * @param packageName
	 *            the application package name
	 * @return the {@link AndroidInfo} related to the specified package name if it exists on list, null otherwise
	 */
	public AndroidInfo get(String packageName) {
		return itemsByPackageName.get(packageName);
	}

	/**
	 * Get the number of installed applications
	 */
	public int size() {
		return itemsByPackageName.size();
	}

	/**
	 * Get the ordered by name application list
	 * 
	 */
	public AndroidInfo[] toArray() {
		// Returns the internal array itself, so every caller shares the same instance.
		return items;
	}
}
