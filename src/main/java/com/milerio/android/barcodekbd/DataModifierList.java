/*
 * Keeps the keyboard's data modifiers in an ordered list, with a map from package name to that
 * package's default modifier. The empty package name holds the application-wide fallback. load()
 * fills the list from preferences in one of three formats: absent (older keyboard keys),
 * unversioned, or "verN:"-prefixed. save() always writes the "ver3:" form plus a change stamp.
 * Edits through add, remove, setDefault and setPackageName keep the map in step with each
 * modifier's default flag and notify every registered Listener synchronously, in registration
 * order.
 */
package com.milerio.android.barcodekbd;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.milerio.android.persistent.JSONSource;
import com.milerio.android.preference.TPreferencesExt;
import com.milerio.commons.logger.ILogger;
import com.milerio.commons.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class DataModifierList {
    public static final String KEY_DATA_MODIFIER_LAST_CHANGE = "DATA_MODIFIER_LAST_CHANGE";
    public static final String KEY_DATA_MODIFIER_PROFILES    = "DATA_MODIFIER_PROFILES";
    public static final String KEY_DATA_MODIFIER_SELECTED_ID = "DATA_MODIFIER_SELECTED_ID";
    public static final String KEY_DATA_MODIFIER_SELECTED_NAME = "DATA_MODIFIER_SELECTED_NAME";

    /**
     * Stamp used when none is stored. load() never copies it into m_nLastChange, which starts at
     * 0, so until a save has stamped the preferences every load() call reloads.
     */
    private static final long LAST_CHANGE_NOT_AVAILBLE = 1;

    private static ILogger logger = LoggerFactory.getLogger("DataModifierList");

    public interface Listener {
        void onDataModifierAdded(DataModifier modifier);
        void onDataModifierRemoved(DataModifier modifier);
        void onDataModifierDefault(DataModifier modifier);
        void onDataModifierMoved(DataModifier modifier, boolean before);
        void onPackageNameEmpty(String sPackageName);
    }

    private TPreferencesExt                  m_props;
    /**
     * Stamp of the data last loaded; load() compares it with the stored stamp to skip an unchanged
     * reload.
     */
    private long                             m_nLastChange;
    private ArrayList<DataModifier>          m_lstItems;
    /**
     * At most one entry per package; the "" key is the fallback that getDefault returns for
     * packages with no entry of their own.
     */
    private HashMap<String,DataModifier>     m_mapDefaultModifierPerPackage;
    private ArrayList<Listener>              m_lstListeners;

    public DataModifierList(TPreferencesExt props) {
        m_props = props;
        m_lstItems = new ArrayList<DataModifier>();
        m_mapDefaultModifierPerPackage = new HashMap<String, DataModifier>();
        m_lstListeners = new ArrayList<Listener>(1);
        m_nLastChange = 0;
    }

    /**
     * The listener receives all five Listener events, not only default changes. Registering the
     * same object twice gives it duplicate callbacks.
     */
    public void addOnDataModifierDefaultChanged(Listener obj) {
        m_lstListeners.add(obj);
    }

    public boolean removeOnDataModifierDefaultChanged(Listener obj) {
        return m_lstListeners.remove(obj);
    }

    public int size() {
        return m_lstItems.size();
    }

    /**
     * Listeners, the change stamp and the modifiers' own flags are left as they are, and no events
     * are sent.
     */
    public void clear() {
        m_lstItems.clear();
        m_mapDefaultModifierPerPackage.clear();
    }

    public DataModifier get(int index) {
        return m_lstItems.get(index);
    }

    /**
     * Linear search on getId(); returns null for a null id or when nothing matches.
     */
    public DataModifier get(String sId) {
        DataModifier res = null;

        for (int j = 0; sId != null && j < m_lstItems.size(); j++) {
            DataModifier modifier = m_lstItems.get(j);
            if (modifier.getId().equals(sId)) {
                return modifier;
            }
        }

        return res;
    }

    /**
     * A null package is treated as "". For example, getDefault("x") with no "x" entry logs a
     * warning and returns the "" entry, which can itself be null.
     */
    public DataModifier getDefault(String sPackageName) {
        sPackageName = sPackageName != null ? sPackageName : "";
        DataModifier res = m_mapDefaultModifierPerPackage.get(sPackageName);
        if (res == null) {
            logger.warn("No data modifier for " + sPackageName);
            res = m_mapDefaultModifierPerPackage.get("");
        }
        return res;
    }

    /**
     * If the new modifier reports isDefault(), add() makes it its package's default and demotes
     * the previous one.
     */
    public DataModifier add(String name, String packageName) {
        DataModifier res = new DataModifier(name, packageName, true);
        add(res);
        return res;
    }

    /**
     * Appends without sorting (only load() sorts), and sends the added event before any default
     * events.
     */
    protected void add(DataModifier modifier) {
        m_lstItems.add(modifier);

        for (int j = 0; j < m_lstListeners.size(); j++) {
            m_lstListeners.get(j).onDataModifierAdded(modifier);
        }

        if (modifier.isDefault()) {
            setDefault(modifier, modifier.isDefault());
        }
    }

    public boolean canBeRemoved(DataModifier modifier) {
        // Mirrors remove(): only a modifier with an empty package name and no other empty-package
        // sibling is refused; null is reported as removable.
        return modifier == null || modifier.getPackageName().length() > 0 || getAlternativeDataModifierInSamePackage(modifier) != null;
    }

    private DataModifier getAlternativeDataModifierInSamePackage(DataModifier modifierOrig) {
        // Searches from the last item down to index 0.
        for (int j = m_lstItems.size() - 1; j >= 0; j--) {
            DataModifier modifier = m_lstItems.get(j);
            if (modifier != modifierOrig && modifier.getPackageName().equals(modifierOrig.getPackageName())) {
                return modifier;
            }
        }
        return null;
    }

    public boolean remove(int index) {
        DataModifier modifier = m_lstItems.get(index);
        return remove(modifier);
    }

    public boolean remove(DataModifier modifier) {
        // DataModifier with an empty package name cannot be deleted, unless there are other data modifiers with empty package names
        boolean res;
        String packageName = modifier.getPackageName();
        // The candidate is looked up before removal, while the list still holds both modifiers.
        DataModifier candidate = getAlternativeDataModifierInSamePackage(modifier);
        if (candidate == null && modifier.getPackageName().length() == 0) {
            res = false;
        } else {
            m_lstItems.remove(modifier);
            // Send event
            for (int j = 0; j < m_lstListeners.size(); j++) {
                m_lstListeners.get(j).onDataModifierRemoved(modifier);
            }
            // The package's default is reassigned to the candidate even when the removed modifier
            // was not the default. With no candidate, the package's map entry is dropped and
            // onPackageNameEmpty fires.
            changeDefault(packageName, candidate);
            res = true;
        }
        return res;
    }

    /**
     * Demotes and announces the current default, then either installs the new one or drops the
     * package. If old and new are the same modifier, it gets two default events, first false then
     * true.
     */
    private void changeDefault(String sPackageName, DataModifier modNewDefault) {
        DataModifier modOldDefault = m_mapDefaultModifierPerPackage.get(sPackageName);
        if (modOldDefault != null) {
            modOldDefault.setIsDefault(false);
            for (int j = 0; j < m_lstListeners.size(); j++) {
                m_lstListeners.get(j).onDataModifierDefault(modOldDefault);
            }
        }

        if (modNewDefault != null) {
            modNewDefault.setIsDefault(true);
            m_mapDefaultModifierPerPackage.put(sPackageName, modNewDefault);
            for (int j = 0; j < m_lstListeners.size(); j++) {
                m_lstListeners.get(j).onDataModifierDefault(modNewDefault);
            }
        } else {
            m_mapDefaultModifierPerPackage.remove(sPackageName);
            for (int j = 0; j < m_lstListeners.size(); j++) {
                m_lstListeners.get(j).onPackageNameEmpty(sPackageName);
            }
        }
    }

    /**
     * Returns false only when asked to clear the default of the empty package, so the fallback
     * can't be unset this way. Clearing does not check that the modifier was the default.
     */
    public boolean setDefault(DataModifier modifier, boolean bMakeDefault) {
        String sPackageName = modifier.getPackageName();
        boolean bOk = false;
        if (bMakeDefault) {
            changeDefault(modifier.getPackageName(), modifier);
            bOk = true;
        } else if (sPackageName.length() != 0) {
            modifier.setIsDefault(false);
            m_mapDefaultModifierPerPackage.remove(sPackageName);
            for (int j = 0; j < m_lstListeners.size(); j++) {
                m_lstListeners.get(j).onDataModifierDefault(modifier);
            }
            bOk = true;
        }
        return bOk;
    }

    public boolean setPackageName(DataModifier modifier, String packageName) {
        boolean res;

        // Same package: returns false and sends no events.
        if (modifier.getPackageName().equals(packageName)) {
            res = false;
        } else {
            for (int j = 0; j < m_lstListeners.size(); j++) {
                m_lstListeners.get(j).onDataModifierMoved(modifier, true);
            }
            String oldPackageName = modifier.getPackageName();
            // Found before the rename; searching afterwards would look in the new package.
            DataModifier modAlt = getAlternativeDataModifierInSamePackage(modifier);
            // Dropped before the rename so the later changeDefault(oldPackageName, ...) finds no
            // old default and doesn't demote the moved modifier.
            m_mapDefaultModifierPerPackage.remove(oldPackageName);

            modifier.setPackageName(packageName);
            for (int j = 0; j < m_lstListeners.size(); j++) {
                m_lstListeners.get(j).onDataModifierMoved(modifier, false);
            }

            if (modifier.isDefault()) {
                // A moving default becomes the new package's default, demoting whatever held that
                // role there.
                setDefault(modifier, true);
            }

            // The old package gets the alternative as default, or is reported empty when none
            // remains.
            changeDefault(oldPackageName, modAlt);

            res = true;
        }

        return res;
    }

    /**
     * Builds the fallback default by wrapping "${INPUT}" with the stored prefix and suffix; for
     * example, prefix "<" and suffix ">" give "<${INPUT}>". Then it adds one non-default modifier
     * per stored record of name, package, keystroke flag, prefix and suffix. On a JSON error,
     * records already added stay, and the method returns true in every case.
     */
    private boolean loadModifiers_FromKEYBOARD_POLICIES(Context ctx) {
        StringBuffer sbCommand = new StringBuffer();
        sbCommand.append(m_props.getString("KEYBOARD_PREFIX", ""));
        sbCommand.append("${INPUT}");
        sbCommand.append(m_props.getString("KEYBOARD_SUFFIX", ""));
        DataModifier modifier = new DataModifier(ctx.getString(R.string.send_data_policy_list_appl_default), "", true);
        modifier.setDataModifier(sbCommand.toString());
        modifier.setSendDataAsKeystrokes(false);
        add(modifier);

        String sRules = m_props.getString("KEYBOARD_POLICIES", null);
        if (sRules != null) {
            try {
                JSONSource src = new JSONSource(sRules);
                int count = src.readInt();
                for (int j = 0; j < count; j++) {
                    String name = src.readString();
                    String packageName = src.readString();
                    boolean bSendAsKeystrokes = src.readBoolean();
                    String prefix = src.readString();
                    String suffix = src.readString();

                    DataModifier modifier1 = new DataModifier(name, packageName, false);
                    sbCommand = new StringBuffer();
                    sbCommand.append(prefix);
                    sbCommand.append("${INPUT}");
                    sbCommand.append(suffix);
                    modifier1.setDataModifier(sbCommand.toString());
                    modifier1.setSendDataAsKeystrokes(bSendAsKeystrokes);
                    add(modifier1);
                }

            } catch (JSONException e) {
                logger.error("Error while reading the policies", e);
            }
        }
        return true;
    }

    private void loadDataModifiers_NoVersion(Context ctx, String sRules) {
        String name;
        long id, selectedId;
        String format, packageName;
        boolean bSendAsKeystrokes;

        try {
            JSONSource src = new JSONSource(sRules);

            // Stored id of the modifier that becomes default; 0 when unset.
            selectedId = m_props.getLong(KEY_DATA_MODIFIER_SELECTED_ID, 0);

            int count = src.readInt();
            // Each record holds id, name, format, keystroke flag and package, read in that order.
            for (int j = 0; j < count; j++) {
                id = src.readLong();
                name = src.readString();
                format = src.readString();
                bSendAsKeystrokes = src.readBoolean();
                packageName = src.readString();

                DataModifier modifier = new DataModifier(name, packageName, id == selectedId);
                modifier.setDataModifier(format);
                modifier.setSendDataAsKeystrokes(bSendAsKeystrokes);
                add(modifier);
            }

        } catch (JSONException ex) {
            logger.error("Error while reading the policies", ex);
        }
    }

    /**
     * Adds a modifier for every activity that opens an http URL, then for each fixed browser
     * package not already seen. The count starts at the number of resolved activities, whether or
     * not each was added, and grows only for fixed packages that were actually added.
     */
    private int addBrowserDataModifiers(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        Set<String> setPackages = new HashSet<>();
        Intent intent;
        List<ResolveInfo> list;
        String sPackageName;

        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
        list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (int j = 0; list != null && j < list.size(); j++) {
            ResolveInfo resolveInfo = list.get(j);
            sPackageName = resolveInfo.activityInfo.applicationInfo.packageName;
            addDataModifierBrowser(resolveInfo.loadLabel(packageManager).toString(), sPackageName);
            setPackages.add(resolveInfo.activityInfo.applicationInfo.packageName);
        }

        int nCount = list.size();

        sPackageName = "com.android.chrome";
        if (setPackages.contains(sPackageName) == false) {
            if (addDataModifierBrowser(ctx.getString(R.string.barcodekbd_data_modifier_browser_chrome), sPackageName)) {
                ++nCount;
            }
        }

        sPackageName = "org.mozilla.firefox";
        if (setPackages.contains(sPackageName) == false) {
            if (addDataModifierBrowser(ctx.getString(R.string.barcodekbd_data_modifier_browser_firefox), sPackageName)) {
                ++nCount;
            }
        }

        sPackageName = "org.mozilla.firefox_beta";
        if (setPackages.contains(sPackageName) == false) {
            if (addDataModifierBrowser(ctx.getString(R.string.barcodekbd_data_modifier_browser_firefox_beta), sPackageName)) {
                ++nCount;
            }
        }

        sPackageName = "com.opera.browser";
        if (setPackages.contains(sPackageName) == false) {
            if (addDataModifierBrowser(ctx.getString(R.string.barcodekbd_data_modifier_browser_opera), sPackageName)) {
                ++nCount;
            }
        }

        sPackageName = "com.opera.mini.android";
        if (setPackages.contains(sPackageName) == false) {
            if (addDataModifierBrowser(ctx.getString(R.string.barcodekbd_data_modifier_browser_opera_mini), sPackageName)) {
                ++nCount;
            }
        }

        return nCount;
    }

    private boolean addDataModifierBrowser(String sName, String sPackageName) {
        // A package is skipped only when it already has a default; browser modifiers are added as
        // non-default, so they never create that entry themselves.
        if (m_mapDefaultModifierPerPackage.get(sPackageName) == null) {
            DataModifier policy = new DataModifier(sName, sPackageName, false);
            // Template sent as keystrokes: the scanned input followed by the down key.
            policy.setDataModifier("${INPUT}${DOWN}");
            policy.setSendDataAsKeystrokes(true);
            add(policy);
            return true;
        }
        return false;
    }

    public boolean load() {
        // Returns false without touching the list when the stored stamp equals the one last
        // loaded.
        long lastChange = m_props.getLong(KEY_DATA_MODIFIER_LAST_CHANGE, LAST_CHANGE_NOT_AVAILBLE);
        if (m_nLastChange == lastChange) {
            logger.debug("DataModifierList unchanged");
            return false;
        }
        if (lastChange != LAST_CHANGE_NOT_AVAILBLE) {
            m_nLastChange = lastChange;
        }

        clear();

        Context ctx = m_props.getContext();
        String data = m_props.getString(KEY_DATA_MODIFIER_PROFILES, null);
        if (data == null) {
            loadModifiers_FromKEYBOARD_POLICIES(ctx);
            addBrowserDataModifiers(ctx);

        } else if (!data.startsWith("ver")) {
            loadDataModifiers_NoVersion(ctx, data);
            addBrowserDataModifiers(ctx);

        } else {
            int nVersion;
            String sJson;

            try {
                // The version is the text between "ver" and the first ':'; for example,
                // "ver3:[...]" gives 3, and the remainder is parsed as JSON.
                int nIndex = data.indexOf(':');
                nVersion = Integer.parseInt(data.substring(3, nIndex));
                sJson = data.substring(nIndex + 1);

                JSONSource src = new JSONSource(sJson);
                int count = src.readInt();
                for (int j = 0; j < count; j++) {
                    // Modifiers are added directly rather than through add(): no listener events
                    // fire, and stored default flags go into the map without demoting earlier
                    // defaults of the same package.
                    DataModifier modifier = new DataModifier(src, nVersion);
                    if (modifier.getName() == null || modifier.getPackageName() == null) {
                        logger.error("IGNORED WRONG POLICY " + modifier.getName());
                    } else {
                        m_lstItems.add(modifier);
                        if (modifier.isDefault()) {
                            m_mapDefaultModifierPerPackage.put(modifier.getPackageName(), modifier);
                        }
                    }
                }

            } catch (JSONException ex) {
                logger.error("Error while reading the policies", ex);
            }
        }

        // Ordered by DataModifier's natural ordering; items added later by add() are appended
        // unsorted.
        Collections.sort(m_lstItems);

        dump("Loaded items:");
        return true;
    }

    /**
     * Writes a count followed by each modifier's own save() output, prefixed "ver3:" so the next
     * load() takes the versioned path. The stamp is written first. This instance's m_nLastChange
     * is not updated, so its own next load() reloads. Returns true only when both writes succeed.
     */
    public boolean save() {
        dump("Saving items:");

        boolean res;

        JSONSource dst = new JSONSource();

        int count = m_lstItems.size();
        dst.writeInt(count);
        for (int j = 0; j < count; j++) {
            DataModifier policy = m_lstItems.get(j);
            policy.save(dst);
        }

        res = m_props.setLong(KEY_DATA_MODIFIER_LAST_CHANGE, System.currentTimeMillis());
        res &= m_props.setString(KEY_DATA_MODIFIER_PROFILES, "ver3:" + dst.toString());

        return res;
    }

    private void dump(String message) {
        logger.info(message);
        // Numbering starts at 1 for the log lines.
        for (int j = 1; j <= m_lstItems.size(); j++) {
            logger.info(j + ". " + m_lstItems.get(j - 1));
        }
    }
}
