/*
 * Checks the data modifier rules through DataModifierList: migration from two older stored
 * formats, the list editor's dialogs and context menu, the rule for all applications that must
 * remain, and the round trip of rules through an exported settings file. Old data is written into
 * the default shared preferences first. A new list is then loaded over the same application, and
 * each rule is compared as a single describe string. The editor test drives the real dialogs and
 * idles the looper after each button, so the list has changed before it is read.
 */
package com.milerio.android.barcodekbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.milerio.android.barcodekbd.activity.DataModifierListEditor;
import com.milerio.android.persistent.JSONSource;
import com.milerio.android.preference.PreferencesAdmin;
import com.milerio.android.preference.TPreferencesExt;

/** The data modifier rules: storage and migration, the rule editor, and the exported settings file. */
@RunWith(BarcodeKeyboardTestRunner.class)
public class DataModifierListTest {

	@After
	public void reset() {
		// Runs after every test, whether it passed or failed.
		KeyboardRun.reset();
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static DataModifierList load() {
		// A new list over a new TPreferencesExt reads whatever was last stored, so each load
		// reflects storage rather than an earlier list in memory.
		DataModifierList list = new DataModifierList(new TPreferencesExt(RuntimeEnvironment.getApplication(), true));
		list.load();
		return list;
	}

	private static String describe(DataModifier modifier) {
		// Five fields joined by |, namely name, package, rule, keystroke mode and default, so one
		// assert checks a whole rule.
		return modifier.getName() + "|" + modifier.getPackageName() + "|" + modifier.getDataModifier() + "|"
				+ modifier.isDataSentAsKeystrokes() + "|" + modifier.isDefault();
	}

	@Test
	public void policiesOfTheFirstFormatMigrate() {
		JSONSource policies = new JSONSource();
		// First format: a count, then for each policy its name, package, keystroke flag, prefix
		// and suffix. The global prefix and suffix sit in their own keys.
		policies.writeInt(1);
		policies.writeString("shop");
		policies.writeString("com.example.shop");
		policies.writeBoolean(true);
		policies.writeString("<");
		policies.writeString(">${ENTER}");
		prefs().edit().putString("KEYBOARD_PREFIX", "(").putString("KEYBOARD_SUFFIX", ")")
				.putString("KEYBOARD_POLICIES", policies.toString()).commit();

		DataModifierList list = load();
		// The global prefix and suffix wrap ${INPUT} to form the rule for all applications, and an
		// unknown package falls back to it.
		assertEquals("(${INPUT})", list.getDefault("").getDataModifier().toString());
		assertEquals("(${INPUT})", list.getDefault("com.example.unknown").getDataModifier().toString());
		DataModifier shop = find(list, "shop");
		// The policy's prefix and suffix wrap ${INPUT} as < + ${INPUT} + >${ENTER}. The keystroke
		// flag is kept, and the rule is not a default.
		assertEquals("shop|com.example.shop|<${INPUT}>${ENTER}|true|false", describe(shop));
		// browsers get a rule, not in use until made their default
		assertEquals("Chrome|com.android.chrome|${INPUT}${DOWN}|true|false", describe(find(list, "Chrome")));

		// saved as ver3 and read back the same
		assertTrue(list.save());
		// The saved string starts with ver3:, and reloading gives the same rules in the same
		// order.
		assertTrue(prefs().getString(DataModifierList.KEY_DATA_MODIFIER_PROFILES, "").startsWith("ver3:"));
		DataModifierList again = load();
		assertEquals(list.size(), again.size());
		for (int j = 0; j < list.size(); j++) {
			assertEquals(describe(list.get(j)), describe(again.get(j)));
		}
	}

	@Test
	public void profilesWithoutVersionMigrate() {
		JSONSource profiles = new JSONSource();
		// Unversioned format: a count, then for each profile its id, name, rule, keystroke flag
		// and package. The selected id is stored as a separate long.
		profiles.writeInt(2);
		for (long id = 1; id <= 2; id++) {
			profiles.writeLong(id);
			profiles.writeString("p" + id);
			profiles.writeString("${INPUT}${TAB" + id + "}");
			profiles.writeBoolean(id == 2);
			profiles.writeString("com.example.p");
		}
		prefs().edit().putString(DataModifierList.KEY_DATA_MODIFIER_PROFILES, profiles.toString())
				.putLong(DataModifierList.KEY_DATA_MODIFIER_SELECTED_ID, 2).commit();

		DataModifierList list = load();
		assertEquals("p1|com.example.p|${INPUT}${TAB1}|false|false", describe(find(list, "p1")));
		// Profile 2 is the selected id, so it becomes the default for its package with keystrokes
		// on, while profile 1 has both flags false.
		assertEquals("p2|com.example.p|${INPUT}${TAB2}|true|true", describe(list.getDefault("com.example.p")));
		// The built-in rules are added in this migration too.
		assertNotNull(find(list, "Firefox"));
	}

	@Test
	public void editorAddsEditsEnablesAndRemovesRules() {
		ActivityController<DataModifierListEditor> controller = Robolectric.buildActivity(DataModifierListEditor.class).setup();
		DataModifierListEditor editor = controller.get();

		// add: the form's name, rule and keystroke mode
		editor.findViewById(R.id.send_data_policy_list_add).performClick();
		AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.send_data_policy_form_name)).setText("scan");
		((EditText) form.findViewById(R.id.send_data_policy_form_data_modifier)).setText("${INPUT}${ENTER}");
		((Spinner) form.findViewById(R.id.send_data_policy_form_simulation)).setSelection(1);
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the form's save. The new rule can then be found by its title, and its
		// summary shows the rule.
		KeyboardRun.idle();
		Preference added = preference(editor, "scan");
		assertEquals("${INPUT}${ENTER}", added.getSummary());

		// edit: a rule the language refuses is reported
		contextMenu(editor, added, R.string.send_data_policy_list_menu_edit);
		form = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.send_data_policy_form_data_modifier)).setText("${BAD}");
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		KeyboardRun.idle();
		// ${BAD} is refused with the form error toast, so the form is opened again for a valid
		// rule.
		assertEquals(editor.getString(R.string.send_data_policy_form_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		contextMenu(editor, added, R.string.send_data_policy_list_menu_edit);
		form = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.send_data_policy_form_data_modifier)).setText("*${INPUT}");
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		KeyboardRun.idle();
		// A leading * before ${INPUT} is accepted and becomes the summary.
		assertEquals("*${INPUT}", added.getSummary());

		// the new rule is the default of all applications; the former default can take it back
		Preference former = preference(editor, editor.getString(R.string.send_data_policy_list_appl_default));
		// The checkbox marks the default, so the former default is unchecked now.
		assertFalse(((android.preference.CheckBoxPreference) former).isChecked());
		contextMenu(editor, former, R.string.send_data_policy_list_menu_default_enable);
		// Enabling the former default from its menu moves the check back, and the new rule loses
		// it.
		assertTrue(((android.preference.CheckBoxPreference) former).isChecked());
		assertFalse(((android.preference.CheckBoxPreference) added).isChecked());

		// remove after the confirmation
		contextMenu(editor, added, R.string.send_data_policy_list_menu_remove);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		KeyboardRun.idle();
		// The removal is checked in storage after the editor has been paused.
		controller.pause();
		assertNull(find(load(), "scan"));
	}

	@Test
	public void aSecondRuleForAllApplicationsCanBeRemoved() {
		DataModifierList list = new DataModifierList(new TPreferencesExt(RuntimeEnvironment.getApplication(), true));
		// Both rules have an empty package, so both are for all applications.
		DataModifier first = list.add("first", "");
		DataModifier second = list.add("second", "");
		// While another rule for all applications remains, the second one can be removed.
		assertTrue(list.canBeRemoved(second));
		assertTrue(list.remove(second));
		// the last rule for all applications stays
		assertFalse(list.remove(first));
	}

	@Test
	public void rulesTravelWithTheExportedSettings() throws Exception {
		// The rule is added through the configuration's list and saved before the export, so the
		// file holds it.
		DataModifierList list = new CameraConfiguration(RuntimeEnvironment.getApplication()).getDataModifierList();
		DataModifier modifier = list.add("export", "com.example.export");
		modifier.setDataModifier("${INPUT}${TAB}");
		list.save();
		File file = new File(folder.getRoot(), "settings.xml");
		// The stored settings are written to the temporary file. The rule is then removed and
		// saved, so only the file can bring it back.
		PreferencesAdmin.getInstance().savePreferences(file.getPath());

		list.remove(modifier);
		list.save();
		assertNull(find(load(), "export"));
		// Loading the file restores the rule with its package and rule; it comes back as a
		// default, with keystrokes off.
		PreferencesAdmin.getInstance().loadPreferences(file.getPath());
		DataModifier back = find(load(), "export");
		assertEquals("export|com.example.export|${INPUT}${TAB}|false|true", describe(back));
	}

	/**
	 * Linear search by name that returns the first match, or null when the rule is gone.
	 */
	private static DataModifier find(DataModifierList list, String name) {
		for (int j = 0; j < list.size(); j++) {
			if (name.equals(list.get(j).getName())) {
				return list.get(j);
			}
		}
		return null;
	}

	/**
	 * Looks through every category on the editor's screen for a preference with this title. Each
	 * top-level entry must be a PreferenceCategory, or the cast throws, and no match fails the
	 * test.
	 */
	private static Preference preference(DataModifierListEditor editor, String title) {
		PreferenceGroup screen = editor.getPreferenceScreen();
		for (int c = 0; c < screen.getPreferenceCount(); c++) {
			PreferenceCategory category = (PreferenceCategory) screen.getPreference(c);
			for (int p = 0; p < category.getPreferenceCount(); p++) {
				if (title.contentEquals(category.getPreference(p).getTitle())) {
					return category.getPreference(p);
				}
			}
		}
		throw new AssertionError("no rule " + title);
	}

	/** A tap on the rule opens its context menu; the item with the title is chosen. */
	private static void contextMenu(DataModifierListEditor editor, Preference rule, int title) {
		// Preference.onClick is protected, so reflection calls it to stand in for the tap on the
		// rule.
		try {
			java.lang.reflect.Method click = Preference.class.getDeclaredMethod("onClick");
			click.setAccessible(true);
			click.invoke(rule);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
		// The menu is built directly with a null menu info, so the editor knows the rule only
		// through the tap above.
		ContextMenuBuilder menu = new ContextMenuBuilder(editor);
		editor.onCreateContextMenu(menu, editor.getListView(), null);
		for (int j = 0; j < menu.size(); j++) {
			MenuItem item = menu.getItem(j);
			// Items are matched by title text. The first match is selected, and the looper is
			// idled so its action finishes before the caller reads anything.
			if (editor.getString(title).contentEquals(item.getTitle())) {
				editor.onContextItemSelected(item);
				KeyboardRun.idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + editor.getString(title));
	}
}
