package com.milerio.android.barcodekbd.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.TApplication;
import com.milerio.android.barcodekbd.AndroidApplications;
import com.milerio.android.barcodekbd.CameraConfiguration;
import com.milerio.android.barcodekbd.DataModifier;
import com.milerio.android.barcodekbd.DataModifierList;
import com.milerio.android.barcodekbd.R;
import com.milerio.android.barcodekbd.SimulateKeys;

/******************************************************************************
 * <H2>Context menu</H2> 
 * Choose the preference on witch this context we would like to make operations
 */
public class DataModifierListEditor
    extends 
        PreferenceActivity
    implements 
        DataModifierList.Listener
{
    /**
     * The default data modifier enable option.
     */
    private static final int MENU_DEFAULT_ENABLE = 101;

    /**
     * The default data modifier disable option.
     */
    private static final int MENU_DEFAULT_DISABLE = 102;

    /**
     * The default data modifier edit option.
     */
    private static final int MENU_EDIT = 103;

    /**
     * The default data modifier remove option.
     */
    private static final int MENU_REMOVE = 104;

    /**
     * The data modifier edition dialog.
     */
    private static final int DLG_FORM = 1;

    /**
     * The data modifier removal confirmation dialog.
     */
    private static final int DLG_CONFIRM_REMOVE = 2;

    /**
     * Data modifier not installed dialog.
     */
    private static final int DLG_NOT_INSTALLED = 3;

    /**
     * Key used to store the selected data modifier.
     */
    private static final String PARAM_DATA_MODIFIER_SELECTED = "dataModifierSelected";

    /**
     * The list of data modifiers managed by this activity.
     */
    private DataModifierList m_lstDataModifiers;

    /**
     * The list view showing the preferences.
     */
    private ListView m_listView;

    /**
     * The current active preference.
     */
	private DataModifierPreference m_prefDataModifier;

	/**
	 * The root for the preference construction.
	 */
	private PreferenceScreen m_preferenceScreen;
	
	/**
	 * The configuration providing the data modifiers.
	 */
	private CameraConfiguration m_configuration;

	@Override
	public void onCreate(Bundle icicle)
	{
	    //--- Main layout with list view and add button ---//
		super.onCreate(icicle);
        super.setContentView(R.layout.send_data_policy_list);

        //--- Create the list view ---//
        m_listView = (ListView) super.findViewById(android.R.id.list);
        super.registerForContextMenu(m_listView);
        m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                Object item = parent.getItemAtPosition(position);
                m_prefDataModifier = item instanceof DataModifierPreference ? (DataModifierPreference) item : null;
                return false;
            }
        });
        
        //--- Button operations ---//
		Button buttonAdd = (Button) super.findViewById(R.id.send_data_policy_list_add);
        buttonAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the selection makes the form open empty, and makes OK add a new
                // modifier instead of editing one.
                m_prefDataModifier = null;
                showDialog(DLG_FORM);
            }
        });
               
        //--- Create preference screen ---//
        PreferenceManager pm = super.getPreferenceManager();
        // The preference screen is built in code, and categories are added as packages appear.
        m_preferenceScreen = pm.createPreferenceScreen(this);
        super.setPreferenceScreen(m_preferenceScreen);
        
        //--- Add a preference for each data modifier ---//
        m_configuration = new CameraConfiguration(this);
        m_lstDataModifiers = m_configuration.getDataModifierList();
        for (int j = 0; j < m_lstDataModifiers.size(); j++)
        {
            DataModifier dataModifier = m_lstDataModifiers.get(j);
            DataModifierPreference pf = new DataModifierPreference(this, dataModifier);
            // Categories are created on demand in list order, so the first modifier of each
            // package sets where that category appears.
            getPreferenceCategory(dataModifier.getPackageName(), true).addPreference(pf);
        }

        //--- Reset state from bundle ---//
        initFromBundle(icicle);
	}
	
    /**
     * Return the last know list of applications on the device.
     * 
     * @return The last update of the list of applications.
     */
    private AndroidApplications getLastAndroidApplications()
    {
        // This returns the last known list, which can be out of date until checkModifications runs
        // in onResume.
        return AndroidApplications.Factory.getInstance().get();
    }

    /**
     * Sets the current data modifier to the one selected on store within the bundle.
     * 
     * @param icicle The bundle to check.
     * @return true if a bundle was provided.
     */
    private boolean initFromBundle(Bundle icicle)
    {
        boolean res;
        
        //--- Check icicle provided during runtime change ---//
        if (icicle == null)
            res = false;
        else
        {
            //--- Check data modifiers ---//
            String dataModifiedId = icicle.getString(PARAM_DATA_MODIFIER_SELECTED);
            // getString returns null if no selection was saved. An unknown id leaves the current
            // selection unchanged.
            DataModifier dataModifier = m_lstDataModifiers.get(dataModifiedId);
            if (dataModifier != null)
                m_prefDataModifier = findMyPreference(dataModifier);
            // The result is true whenever a bundle was given, even if the saved modifier no longer
            // exists.
            res = true;
        }
        
        return res;
    }
    
    @Override
    protected void onResume()
    {
        //--- Refresh the list of applications ---//
        super.onResume();
        // The application list is refreshed before any dialog or category reads it through
        // getLastAndroidApplications.
        AndroidApplications.Factory.checkModifications(this);
        
        //--- Register as a list listener ---//
        m_lstDataModifiers.addOnDataModifierDefaultChanged(this);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Changes are saved when the activity pauses. While paused, the activity is not
        // registered, so list events are not shown until the screen is rebuilt.
        m_lstDataModifiers.save();
        m_lstDataModifiers.removeOnDataModifierDefaultChanged(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        //--- Save edited data policy ---//
        if (m_prefDataModifier != null)
            outState.putString(PARAM_DATA_MODIFIER_SELECTED, m_prefDataModifier.dataModifier.getId());
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        //--- Reset state from bundle ---//
        initFromBundle(state);
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        //--- Converts application ---//
        TApplication application = (TApplication) super.getApplication();

        //--- Create the requested dialog ---//
        Dialog res;
        // Activity.showDialog creates each dialog only once and caches it. onPrepareDialog refills
        // it every time it is shown.
        switch (id)
        {
            case DLG_FORM:
                DialogForm form = new DialogForm();
                res = form.createDialog(this);
                break;
                
            case DLG_CONFIRM_REMOVE:
                res = new AlertDialog.Builder(this)
                    .setTitle(application.getTitle())
                    .setCancelable(true)
                    .setMessage(getString(R.string.send_data_policy_list_dlg_remove_message))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The selection is checked again because it can change while the
                            // confirmation dialog is open.
                            if (m_prefDataModifier != null)
                                m_lstDataModifiers.remove(m_prefDataModifier.dataModifier);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .create();
                break;
                
            case DLG_NOT_INSTALLED:
                res = new AlertDialog.Builder(this)
                    .setTitle(application.getTitle())
                    .setCancelable(true)
                    .setMessage(getString(R.string.send_data_policy_list_dlg_not_installed_message))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
                break;

            default:
                res = super.onCreateDialog(id);
                break;
        }

        //--- End ---//
        return res;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
            case DLG_FORM:
                // The OK listener is the DialogForm built in createDialog. This second instance
                // only finds the same views by id so they can be refilled each time the dialog is
                // shown.
                DialogForm form = new DialogForm(dialog);
                // A null modifier fills the form for creating a new one. A non-null modifier fills
                // it for editing.
                form.prepare(m_prefDataModifier == null ? null : m_prefDataModifier.dataModifier);
                break;
                
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        //--- Check if we find a data modifier ---//
        if (m_prefDataModifier != null)
        {
            //--- Create context menu ---//
            super.onCreateContextMenu(menu, v, menuInfo);
            DataModifier policy = m_prefDataModifier.dataModifier;
            
            //--- Add options to menu ---//
            if (!m_prefDataModifier.isChecked())
                menu.add(0, MENU_DEFAULT_ENABLE, 0, R.string.send_data_policy_list_menu_default_enable);
            else if (policy.getPackageName().length() != 0)
                menu.add(0, MENU_DEFAULT_DISABLE, 0, R.string.send_data_policy_list_menu_default_disable);
            menu.add(0, MENU_EDIT, 0, R.string.send_data_policy_list_menu_edit);
            if (m_lstDataModifiers.canBeRemoved(policy))
                menu.add(0, MENU_REMOVE, 0, R.string.send_data_policy_list_menu_remove);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean res = false;
        int itemId = item.getItemId();
        
        //--- Search selected data modifier ---//
        if (m_prefDataModifier != null)
        {
            //--- Check installed ---//
            DataModifier dataModifier = m_prefDataModifier.dataModifier;
            String packageName = dataModifier.getPackageName();
            // Every action except remove needs the target application to be installed.
            // Default-category modifiers (empty package) skip this check. Removal is always
            // allowed.
            if (itemId != MENU_REMOVE && packageName.length() > 0 && getLastAndroidApplications().get(packageName) == null)
            {
                showDialog(DLG_NOT_INSTALLED);
                res = true;
            }
            else
            {
                switch (itemId)
                {
                    case MENU_DEFAULT_ENABLE:
                        m_lstDataModifiers.setDefault(dataModifier, true);
                        res = true;
                        break;
                        
                    case MENU_DEFAULT_DISABLE:
                        m_lstDataModifiers.setDefault(dataModifier, false);
                        res = true;
                        break;
                        
                    case MENU_EDIT:
                        showDialog(DLG_FORM);
                        res = true;
                        break;
        
                    case MENU_REMOVE:
                        showDialog(DLG_CONFIRM_REMOVE);
                        res = true;
                        break;
                        
                    default:
                        res = super.onContextItemSelected(item);
                        break;
                }
            }
        }
        
        //--- End ---//
        return res;
    }
    
    /**
     * Return the category of data policies for a particular package.
     * The category is created when it is not found.
     *  
     * @param packageName   The package name to return. Empty string is the default.
     * @param create        Not evaluated; a missing category is always created.
     * @return				The wanted category.
     */
    private PreferenceCategory getPreferenceCategory(String packageName, boolean create)
    {
    	  //--- Check input ---//
    	  PreferenceCategory res = (PreferenceCategory) m_preferenceScreen.findPreference("PKG:" + packageName);
    	  // Categories are keyed by "PKG:" plus the package name. The default category therefore
    	  // has the key "PKG:". The prefix keeps category keys apart from the "DM:" keys of the
    	  // modifier preferences.
    	  if (res == null)
    	  {
    	  	  //--- Compute category title ---//
    	      String applicationName = null;
    	  	  int titleId;
    	  	  if (packageName.length() == 0)
    	  	     titleId = R.string.send_data_policy_list_category_default;
    	  	  else
    	  	  {
    	  	      titleId = R.string.send_data_policy_list_category_single;
        	      AndroidApplications.Info info = getLastAndroidApplications().get(packageName);
        	      if (info == null)
        	        applicationName = packageName;
                  else
                    applicationName = info.getName() + " (" + packageName + ")";
    	  	  }
    	  	  
    	  	  //--- Create category ---//
    	      res = new PreferenceCategory(this);
    	      res.setKey("PKG:"+packageName);
    	      // For the default category, applicationName stays null and is passed as the format
    	      // argument.
    	      res.setTitle(getString(titleId, applicationName));
    	      m_preferenceScreen.addPreference(res);
    	  }
    	  return res;
    }
    
    /**
     * Returns the key associated to a data modifier.
     *  
     * @param dataModifier The data modifier (not null).
     * @return             The key associated to the data modifier.
     */
    private String getDataModifierKey(DataModifier dataModifier)
    {
        // The key depends on hashCode, so a preference can be found again only while the
        // modifier's hashCode is the same as when the preference was keyed. Both the constructor
        // and findMyPreference must build the key through this method.
        return "DM:" + dataModifier.hashCode();
    }
    
    /**
     * Find a preference from its code.
     * 
     * @param dataModifier  The data modifier to find.
     * @return              The found preference or null if not found.
     */
    private DataModifierPreference findMyPreference(DataModifier dataModifier)
    {
        //--- Check ---//
        String key = getDataModifierKey(dataModifier);
        // This call creates and adds an empty category if none exists for the package, so it never
        // returns null.
        PreferenceCategory pc = getPreferenceCategory(dataModifier.getPackageName(), false);
        DataModifierPreference res = (DataModifierPreference) pc.findPreference(key);
        
        //--- Return code ---//
        if (res == null)
            Log.w("DatgaModifierListEditor", "Unknown data modifier " + dataModifier);
        return res;
    }
    
    @Override
    public void onDataModifierDefault(DataModifier dataModifier)
    {
        //--- Change status of data policy ---//
        DataModifierPreference pf = findMyPreference(dataModifier);
        if (pf != null)
        {
            pf.setTitle(dataModifier.getName());
            // The title is refreshed together with the checked state, so renames made through the
            // list show up here too.
            pf.setChecked(dataModifier.isDefault());
        }
    }

    /**
     * A move is reported as a removal (before == true) and an addition (before == false). The
     * addition also makes the moved preference the current one.
     */
    @Override
    public void onDataModifierMoved(DataModifier dataModifier, boolean before)
    {
        //--- Move data policy : removal and addition ---//
        if (before)
            onDataModifierRemoved(dataModifier);
        else onDataModifierAdded(dataModifier);
    }

    @Override
    public void onDataModifierAdded(DataModifier dataModifier)
    {
        //--- A new data policy has been added ---//
        DataModifierPreference pf = new DataModifierPreference(this, dataModifier);
        getPreferenceCategory(dataModifier.getPackageName(), true).addPreference(pf);
        // The newly added preference becomes the current selection.
        m_prefDataModifier = pf;
    }

    @Override
    public void onDataModifierRemoved(DataModifier dataModifier)
    {
        //--- A data modifier has been removed ---//
        PreferenceCategory pc = getPreferenceCategory(dataModifier.getPackageName(), false);
        if (pc != null)
        {
            DataModifierPreference pf = findMyPreference(dataModifier);
            if (pf != null)
                pc.removePreference(pf);
        }
    }
	
    @Override
    public void onPackageNameEmpty(String packageName)
    {
    	//--- Remove the category of the package ---//
    	PreferenceCategory pc = getPreferenceCategory(packageName, false);
    	if (pc != null)
    		m_preferenceScreen.removePreference(pc);
    }

    /**
     * This class displays the pop-up available on a preference.
     * <p>This class holds the data modifier shown by the preference.</p> 
     * 
     * <h2>Context menu</h2>
     * <div>Pop-up appears displaying possible actions on the preference.</div>
     */
    private class DataModifierPreference
        extends CheckBoxPreference
    {
        private DataModifier dataModifier;
        
        public DataModifierPreference(Context context, DataModifier dataModifier)
        {
            //--- Init preference ---//
            super(context);
            String key = getDataModifierKey(dataModifier);
            this.dataModifier = dataModifier;
            
            //--- Setup Preference ---//
            super.setKey(key);
            super.setChecked(dataModifier.isDefault());
            updateTitleSummary();
        }
        
        public void updateTitleSummary()
        {
            super.setTitle(dataModifier.getName());
            SimulateKeys simulateKeys = dataModifier.getDataModifier();
            if (simulateKeys != null)
                super.setSummary(simulateKeys.toString());
        }

        /**
         * Overriding onClick stops the checkbox from toggling. The checked state changes only
         * through onDataModifierDefault, so it always mirrors isDefault().
         */
        @Override
        public void onClick() 
        {
        	//--- Memorize my preference ---//
        	m_prefDataModifier = this;

            //--- Display pop up menu ---//
            openContextMenu(m_listView);
        } 
    }
    
    /**
     * Simulation data Adapter.
     * <p>Simulation data Adapter provide a view for the Simulation list view.
     * </p>  
     */
    private class SimulationAdapter
        extends 
            BaseAdapter
        implements
            SpinnerAdapter
    {
        //--- Model ---//
        private String[] names;
        private String[] descs;
        
        /**
         * Init view properties
         */
        public SimulationAdapter(Context ctx)
        {
        	//--- Load resources ---//
        	names = ctx.getResources().getStringArray(R.array.send_data_policy_form_simulation_keystroke_name_entries);
        	descs = ctx.getResources().getStringArray(R.array.send_data_policy_form_simulation_keystroke_desc_entries);
        }
        
        @Override
        public int getCount()
        {
            return names.length;
        }
        
        @Override
        public Object getItem(int position)
        {
            return names[position];
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            //--- When we don't have view we create a default one ---//
            if (view == null)
                view = getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
            
            //--- Set view data ---//
            TextView textView = (TextView) view;
        	textView.setText(names[position]);

            //--- Return the filled view ---//
            return view;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent)
        {
            //--- When we don't have view we create a default one ---//
            if (view == null)
                view = getLayoutInflater().inflate(R.layout.send_data_policy_list_simulation_item, parent, false);
            
            //--- Set view data ---//
            TextView textView = (TextView) view.findViewById(R.id.send_data_policy_list_simulation_item_name);
        	textView.setText(names[position]);
        	TextView descView = (TextView) view.findViewById(R.id.send_data_policy_list_simulation_item_desc);
        	descView.setText(descs[position]);

            //--- Return the filled view ---//
            return view;
        }
    }
    
    /**
     * Application data Adapter.
     * <p>Apllication data Adapter provide a view for the application logo and name.
     * It also adds a pseudo first item to allow to select no application.
     * </p>  
     */
    private class ApplicationAdapter
        extends 
            BaseAdapter
        implements
            SpinnerAdapter,
            AndroidApplications.Info
    {
        //--- Model ---//
        private AndroidApplications applicationManager;
        private AndroidApplications.Info[] items;
        
        /**
         * Init view properties
         */
        public ApplicationAdapter(AndroidApplications applicationManager)
        {
            this.applicationManager = applicationManager;
            // The adapter works on a snapshot of the applications taken when it is built. prepare
            // builds a new adapter every time the form opens.
            this.items = applicationManager.toArray();
        }
        
        /**
         * Return the index of a data policy.
         *  
         * @return The index of the data policy, the index starts to 0+1 because is zero is the pseudo item;
         *         -1 if no data policy is given, -2 if its application is not found.
         */
        public int getIndex(DataModifier policy)
        {
            int res;
            if (policy == null)
                res = -1;
            else
            {
                res = -2;
                AndroidApplications.Info item = applicationManager.get(policy.getPackageName());
                // Application entries are matched by identity (==), so get() and toArray() must
                // hand out the same Info instances. If the package is unknown, item is null, the
                // loop never runs, and the result stays -2.
                for (int j=0; j<items.length && item != null; j++)
                {
                    if (items[j] == item)
                    {
                        // Position 0 of the spinner is the pseudo item, so items[0] is at spinner
                        // position 1 and items[4] at position 5.
                        res = j+1;
                        break;
                    }
                }
            }
            return res;
        }
        
        @Override
        public int getCount()
        {
            // The extra entry is the pseudo item at position 0, which means no application.
            return items.length + 1;
        }
        
        @Override
        public Object getItem(int position)
        {
            // Position 0 returns the adapter itself, which acts as the "none" Info entry.
            return position == 0 ? this : items[position-1];
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            //--- Retrieve list item info ---//
            AndroidApplications.Info item = (AndroidApplications.Info) getItem(position);

            //--- When we don't have view we create a default one ---//
            if (view == null)
                view = getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
            
            //--- Set view data ---//
            TextView textView = (TextView) view;
        	textView.setText(item.getName());

            //--- Return the filled view ---//
            return view;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent)
        {
            //--- Retrieve list item info ---//
            AndroidApplications.Info item = (AndroidApplications.Info) getItem(position);

            //--- When we don't have view we create a default one ---//
            if (view == null)
                view = getLayoutInflater().inflate(R.layout.send_data_policy_list_application_item, parent, false);
            
            //--- Set view data ---//
            Drawable icon = item.getLogo(DataModifierListEditor.this);
            ImageView imageView = (ImageView) view.findViewById(R.id.send_data_policy_list_application_item_img);
            // Recycled views may have been hidden before, so visibility is set for both cases.
            if (icon != null)
            {
            	imageView.setImageDrawable(icon);
            	imageView.setVisibility(View.VISIBLE);
            }
            else imageView.setVisibility(View.GONE);
            TextView textView = (TextView) view.findViewById(R.id.send_data_policy_list_application_item_name);
        	textView.setText(item.getName());
        	TextView packageView = (TextView) view.findViewById(R.id.send_data_policy_list_application_item_package);
        	packageView.setText(item.getPackageName());

            //--- Return the filled view ---//
            return view;
        }

		@Override
		public String getName() 
		{
			return getString(R.string.commons_application_manager_none_name);
		}

		@Override
		public String getPackageName() 
		{
			return getString(R.string.commons_application_manager_none_package);
		}

		@Override
		public Drawable getLogo(Context ctx) 
		{
			// Returning no logo makes getDropDownView hide the image for the pseudo item.
			return null;
		}
    }

    /**
     * Process an action triggered when a data policy preference has been selected
     */
    private class DialogForm 
        implements 
            DialogInterface.OnClickListener, 
            DialogInterface.OnDismissListener
    {
        //--- Views ---//
        private Spinner  cbApplication;
        private Spinner  cbSimulation;
        private Spinner  cbKeyboardLayout;
        private EditText fldName;
        private EditText fldDataModifier;
        private CheckBox cbxReplaceTabWithAt;

        /**
         * Initialize views.
         * 
         * @param dialog The dialog we are capturing. 
         */
        public DialogForm(Dialog dialog)
        {
       		//--- Retrieve views ---//
        	this.cbApplication = (Spinner) dialog.findViewById(R.id.send_data_policy_form_application);
        	this.cbSimulation = (Spinner) dialog.findViewById(R.id.send_data_policy_form_simulation);
        	this.cbKeyboardLayout = (Spinner) dialog.findViewById(R.id.send_data_policy_form_keyboard_layout);
        	this.fldName = (EditText) dialog.findViewById(R.id.send_data_policy_form_name);
        	this.fldDataModifier = (EditText)dialog.findViewById(R.id.send_data_policy_form_data_modifier);
        	this.cbxReplaceTabWithAt = (CheckBox) dialog.findViewById(R.id.send_data_policy_form_data_replace_tab_at);
        }

        /**
         * Use {@link #createDialog(Context)} to cretae a dialog.
         */
        public DialogForm()
        {
      	}

        /**
         * Process the dialog preparation before it appears.
         * 
         * @param edit The data policy to edit or to to create.
         */
        public void prepare(DataModifier edit)
        {
        	//--- Retrieve data modifier  and its application ---//
            ApplicationAdapter adapter = new ApplicationAdapter(getLastAndroidApplications());
            int applIndex = adapter.getIndex(edit);
            
            //--- Data modifier must be modifiable ---//
            boolean bReadOnly = !m_lstDataModifiers.canBeRemoved(edit);
            
            //--- Application ---//
            this.fldName.setText(edit == null ? null : edit.getName());
        	SimulateKeys simulateKeys = edit != null ? edit.getDataModifier() : null;
            // New modifiers, or modifiers without a template, start with the ${INPUT} template.
            this.fldDataModifier.setText(simulateKeys == null ? "${INPUT}" : simulateKeys.toString());
        	this.cbSimulation.setAdapter(new SimulationAdapter(DataModifierListEditor.this));
            // Index 0 is the first entry of the simulation array, and index 1 means the data is
            // sent as keystrokes.
            this.cbSimulation.setSelection(edit != null && edit.isDataSentAsKeystrokes() ? 1 : 0);
            ArrayAdapter<CharSequence> cbKeyboardLayoutAdapter = ArrayAdapter.createFromResource(DataModifierListEditor.this,
        			R.array.send_data_policy_form_keyboard_layout_entries, android.R.layout.simple_spinner_item);
            cbKeyboardLayoutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cbKeyboardLayout.setAdapter(cbKeyboardLayoutAdapter);
        	this.cbKeyboardLayout.setSelection(edit != null && edit.useSymbolLayout() ? 1 : 0);
        	this.cbApplication.setAdapter(adapter);
        	// A negative index means a new modifier (-1) or an application that is not installed
        	// (-2). Both select the pseudo "none" entry at position 0.
        	this.cbApplication.setSelection(applIndex < 0 ? 0 : applIndex);
        	this.cbApplication.setEnabled(bReadOnly ? false : true);
        	this.cbxReplaceTabWithAt.setChecked(edit == null ? false : edit.isReplaceTabWithAtEnabled());
        }
        
        /**
         * Create a dialog
         */
        public Dialog createDialog(Context ctx)
        {
            //--- Converts application ---//
            TApplication application = (TApplication) getApplication();

        	//--- Retrieve the dialog content ---//
            LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The activity's layout_root is used only to supply layout parameters, and the form is
            // not attached to it.
            View view = layoutInflater.inflate(R.layout.send_data_policy_form, (ViewGroup) findViewById(R.id.layout_root), false);

            //--- Retrieve widgets ---//
        	cbApplication = (Spinner) view.findViewById(R.id.send_data_policy_form_application);
        	fldDataModifier = (EditText)view.findViewById(R.id.send_data_policy_form_data_modifier);
            fldName = (EditText)view.findViewById(R.id.send_data_policy_form_name);
        	cbSimulation = (Spinner)view.findViewById(R.id.send_data_policy_form_simulation);
        	cbKeyboardLayout = (Spinner) view.findViewById(R.id.send_data_policy_form_keyboard_layout);
        	cbxReplaceTabWithAt = (CheckBox) view.findViewById(R.id.send_data_policy_form_data_replace_tab_at);
            
            //--- Create the dialog ---//
            return new AlertDialog.Builder(ctx)
                .setTitle(application.getTitle())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            //--- Modify the data modifier ---//
        	boolean res;
            Context ctx = DataModifierListEditor.this;
            String name = fldName.getText().toString();
        	String packageName = "";
            DataModifier dataModifier;
            
            //--- Find the list of data modifier to modify ---//
        	if (cbApplication.getSelectedItemPosition() > 0)
        		packageName = ((AndroidApplications.Info)cbApplication.getSelectedItem()).getPackageName();
        	if (m_prefDataModifier == null)
                dataModifier = m_lstDataModifiers.add(name, packageName);
            else
            {
                dataModifier = m_prefDataModifier.dataModifier;
                dataModifier.setName(name);
                m_lstDataModifiers.setPackageName(dataModifier, packageName);
            }
            // Index 1 of the keyboard layout array means the symbol layout. prepare selects the
            // same index from useSymbolLayout().
            dataModifier.setUseSymbolLayout(cbKeyboardLayout.getSelectedItemPosition() == 1);
            dataModifier.setReplaceTabWithAtEnabled(cbxReplaceTabWithAt.isChecked());
            // Name, package, layout and tab settings have already been applied when this returns
            // false. A new modifier has also already been added to the list. A rejected template
            // only produces the toast below.
            res = dataModifier.setDataModifier(
                fldDataModifier.getText().toString()
                );
            // getItemId returns the position, so id 1 is the second entry of the simulation array,
            // which means keystrokes. This must match the index used in prepare.
            dataModifier.setSendDataAsKeystrokes(cbSimulation.getSelectedItemId() == 1);
            
            //--- Report an error or refresh the edited preference ---//
            if (!res)
                Toast.makeText(ctx, ctx.getString(R.string.send_data_policy_form_error), Toast.LENGTH_SHORT).show();
            else if (m_prefDataModifier != null)
            	m_prefDataModifier.updateTitleSummary();
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
        	DataModifierListEditor.this.removeDialog(DLG_FORM);
        }

    }
}
