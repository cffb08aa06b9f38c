package com.milerio.android.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * Base class for {@link TPreferences} and {@link TPreferencesExt}.
 *
 */
public class TPreferencesBase
{
	/**
	 * Holds the pending editor, or null when no changes are pending. getEditor creates it lazily,
	 * and commit, apply and cancel drop it.
	 */
	private boolean m_bAutoCommit;
	private SharedPreferences m_pref;
	private SharedPreferences.Editor m_editor;
	private Context m_ctx;

	/**
	 * Creates the extended preferences from the (default) preferences of the given Context.
	 * @param ctx the context of the application package from which default shared preferences will be returned
	 * @param bAutoCommit Set true if all write operations to the preferences are automatically committed
	 */
	protected TPreferencesBase( Context ctx, boolean bAutoCommit )
	{
		this( ctx, null, bAutoCommit );
	}

	/**
	 * Creates the extended preferences from given preferences.
	 * @param ctx the context of the application package from which default shared preferences will be returned
	 * @param pref the shared preferences that should be associated with this preferences
	 * @param bAutoCommit Set true if all write operations to the preferences are automatically committed
	 */
	protected TPreferencesBase( Context ctx, SharedPreferences pref, boolean bAutoCommit )
	{
		m_ctx = ctx;

		if ( pref == null )
		{
			// A null pref selects the default shared preferences of ctx.
			m_pref = PreferenceManager.getDefaultSharedPreferences( ctx );
		}
		else
		{
			m_pref = pref;
		}

		setAutoCommit( bAutoCommit );
		// No editor exists yet. The first write creates one.
		m_editor = null;
	}

	/**
	 * Checks whether the preferences contains a preference.
	 *
	 * @param sKey The sKey to check for.
	 * @return Returns true if the sKey exists in the preferences, false otherwise.
	 */
	public final boolean contains( String sKey )
	{
		return m_pref.contains( sKey );
	}

	/**
	 * Applies the pending changes of the editor asynchronously to the preferences and releases the editor. Does
	 * nothing if there are no pending changes.
	 */
	public void apply()
	{
		if ( m_editor != null )
		{
			m_editor.apply();
			// Dropping the editor means the next write starts a fresh one instead of carrying over
			// the edits already applied.
			m_editor = null;
		}
	}

	/**
	 * Commits your preferences changes back from this Editor to the SharedPreferences it is editing. This atomically
	 * performs the requested modifications, replacing whatever is currently in the Preferences. Note that when two
	 * editors are modifying preferences at the same time, the last one to apply wins. If you don't care about the
	 * return value and you're using this from your application's main thread, consider using apply() instead.
	 *
	 * @return Returns true if the new values were successfully written to persistent storage, false if the write
	 *         failed or there were no pending changes.
	 */
	public boolean commit()
	{
		boolean bResult = false;
		if ( m_editor != null )
		{
			// commit() can return false for a failed write. This method also returns false when
			// nothing was pending.
			bResult = m_editor.commit();
			m_editor = null;
		}
		return bResult;
	}

	/**
	 * Cancel all new changes in the value.
	 */
	public final void cancel()
	{
		// This only discards the pending editor. Values already committed or applied stay stored.
		m_editor = null;
	}

	/**
	 * Mark in the editor that a preference value should be removed, which will be done in the SharedPreferences when
	 * you call commit() or apply().
	 *
	 * @param sKey The name of the preference to remove.
	 * @return If the shared preferences will be updated in <b>immediate mode</b> the result of the operation will be
	 *         returned here else will return always true.
	 */
	public boolean remove( String sKey )
	{
		SharedPreferences.Editor editor = getEditor();
		editor.remove( sKey );
		return doAutoCommit();
	}

	/**
	 * Mark in the editor to remove all values from the preferences. Once commit is called, the only remaining
	 * preferences will be any that you have defined in this editor.
	 *
	 * @return If the shared preferences will be updated in <b>immediate mode</b> the result of the operation will be
	 *         returned here else will return always true.
	 */
	public boolean clear()
	{
		SharedPreferences.Editor editor = getEditor();
		editor.clear();
		return doAutoCommit();
	}

	/**
	 * Return number of element contained in the preferences.
	 *
	 * @return The number of the preferences values.
	 */
	public int calcCount()
	{
		// Only stored values are counted. Edits still pending in the editor are not included.
		Map<String, ?> map = m_pref.getAll();
		return map.size();
	}

	/**
	 * This is an helper method that use the current state of {@link #isAutoCommit()} and in case of true commit the
	 * current changes.
	 *
	 * @return This methods always succeed if {@link #isAutoCommit()} == false and in case of true commit the current
	 *         changed returning his result.
	 */
	protected boolean doAutoCommit()
	{
		boolean bResult = true;
		if ( m_bAutoCommit )
		{
			// commit() also releases the editor, so in auto commit mode each write uses its own
			// editor.
			bResult = commit();
		}
		return bResult;
	}

	/**
	 * Return the current value of the auto commit parameter.
	 *
	 * @return This flag states if all modification to the preferences are automatically synchronously committed.
	 */
	public final boolean isAutoCommit()
	{
		return m_bAutoCommit;
	}

	/**
	 * Set the new value for synchronous commit mode.
	 *
	 * @param autoCommit true if all write operations should be committed immediately
	 */
	public void setAutoCommit( boolean autoCommit )
	{
		m_bAutoCommit = autoCommit;
	}

	/**
	 * Returns the actual {@link Context} associated with this preferences.
	 *
	 * @return The actual context.
	 */
	public final Context getContext()
	{
		return m_ctx;
	}

	/**
	 * Returns the actual {@link SharedPreferences} associated with this preferences.
	 *
	 * @return The actual preferences.
	 */
	public final SharedPreferences getPreferences()
	{
		return m_pref;
	}

	/**
	 * Returns the actual {@link Editor} associated with this preferences. Creates it on the first access request and
	 * stored internal for next usage.
	 *
	 * @return The actual editor.
	 */
	@SuppressLint( "CommitPrefEdits" )
	protected final Editor getEditor()
	{
		if ( m_editor == null )
		{
			// One editor is reused until commit, apply or cancel, so all writes in between are
			// batched together.
			m_editor = m_pref.edit();
		}
		return m_editor;
	}
}
