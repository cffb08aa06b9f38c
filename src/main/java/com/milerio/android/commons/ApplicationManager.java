/*
 * Keeps one shared instance that loads the installed applications on a background thread and sorts
 * them by their visible label. Callers check isListAvailable before reading the list and use
 * getListIndex to find an entry by package name. A "none" entry built from string resources is
 * never in the list; the name and icon methods recognise it by identity, not by package name.
 */
package com.milerio.android.commons;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.milerio.datareader.android.getblue.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplicationManager implements Comparator<ApplicationInfo>
{	
	private static ApplicationManager instance;

	private PackageManager packageManager;
	/**
	 * Volatile so that the list and the flag, written on the loader thread, are seen by the
	 * threads that read them.
	 */
	private volatile List<ApplicationInfo> list;
	private volatile boolean available;
	private ApplicationInfo itemNone;
	
	
	public static ApplicationManager getInstance(Context ctx)
	{
		// The first context passed in is the one whose package manager every later caller uses.
		if(instance==null) instance = new ApplicationManager(ctx);
		return instance;
	}
	
	
	// **********************************************************************************************
	private ApplicationManager(Context ctx)
	{
		packageManager = ctx.getPackageManager();
		available = false;
		
		itemNone = new ApplicationInfo();
		itemNone.name = ctx.getString(R.string.commons_application_manager_none_name);
		itemNone.packageName = ctx.getString(R.string.commons_application_manager_none_package);
		
		
		// The constructor returns right away; list stays null and available stays false until the
		// loader thread finishes.
		loadApplicationsAsynchronized();
	}

	private void loadApplications()
	{
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ApplicationInfo> loaded = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		Collections.sort(loaded, this);
		// The list is published only after sorting, so readers never see it unsorted.
		list = loaded;
	}
	
	private void loadApplicationsAsynchronized()
	{
		Thread thread = new Thread("Application loader")
		{
			public void run()
			{
				loadApplications();
				// Set after list is assigned, so when available is true the list is not null.
				available = true;
			}
		};
		thread.start();
	}
	// **********************************************************************************************

	public ApplicationInfo getItemNone() { return itemNone; }
	
	public String getApplicationName(ApplicationInfo app) 
	{
		String sName;

		// Compared by reference, so another ApplicationInfo that happens to carry the same package
		// name is treated as a real application.
		if(app==itemNone) sName = itemNone.name;
		else
		{
			try
			{
				// If loading the label throws, the package name is shown instead.
				sName = app.loadLabel(packageManager).toString();
			}
			catch(Throwable t) { t.printStackTrace(); sName = app.packageName; }
		}
		
		return sName;
	}
	
	public Drawable getApplicationIcon(ApplicationInfo app) 
	{
		Drawable drawable = null;
		
		try
		{
			// The "none" entry has no icon, so callers must handle a null Drawable.
			if(app==itemNone) drawable = null;
			else drawable = app.loadIcon(packageManager);
		}
		catch(Throwable t) { t.printStackTrace(); }

		return drawable;
	}

	public Drawable getApplicationIcon(String sPackageName) 
	{
		Drawable drawable = null;
		
		try
		{
			drawable = packageManager.getApplicationIcon(sPackageName);
		}
		catch(Throwable t) { t.printStackTrace(); }

		return drawable;
	}

	public boolean isListAvailable() { return available; }
	
	public List<ApplicationInfo> getList() { return list; }

	public int getListIndex(String packageName)
	{
		// Before loading finishes the list is null and the method returns -1, the same result as
		// an unknown package.
		for(int i=0; list!=null && i<list.size(); i++)
		{
			if(list.get(i).packageName.equals(packageName)) return i;
		}
		return -1;
	}
	
	/**
	 * Sorts by label and falls back to the package name for any label that cannot be loaded;
	 * String.compareTo is case-sensitive, so "Zebra" comes before "apple".
	 */
	public int compare(ApplicationInfo app1, ApplicationInfo app2)
	{
		String name1 = null;
		String name2 = null;
		
		try
		{
			name1 = app1.loadLabel(packageManager).toString();
			name2 = app2.loadLabel(packageManager).toString();
		}
		catch(Throwable t) { t.printStackTrace(); }
		finally
		{
			if(name1==null) name1 = app1.packageName;
			if(name2==null) name2 = app2.packageName;
		}
		return name1.compareTo(name2);
	}
}
