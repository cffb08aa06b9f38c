/*
 * Provides an input method that types barcode text, read either by a camera scanning activity or
 * by a device-specific hardware scanner, into the focused field, on top of the SoftKeyboard base
 * class. A scan starts from the on-screen special key, the options dialog, the search key or a
 * hardware start key; startBarCodeScanner checks the license state, which may divert to a demo
 * dialog, and then picks the software or hardware route. Camera results come back as a local
 * broadcast, are queued on the static ScanHandler and are typed with sendText, and in batch mode
 * they schedule the next scan after the configured pause. Hardware results arrive through
 * onBarcodeScanned instead. The service and the handler share state through the handler's
 * cameraKeyboard reference, which is set in onCreate and cleared in onDestroy.
 */
package com.milerio.android.barcodekbd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.milerio.android.TApplication;
import com.milerio.android.barcodekbd.activity.BarcodeScannerWrapper;
import com.milerio.android.barcodekbd.activity.CameraKeyboardPreferences;
import com.milerio.android.barcodekbd.activity.DataModifierListEditor;
import com.milerio.android.barcodekbd.activity.DemoJammerActivity;
import com.milerio.android.keyboard.LatinKeyboard;
import com.milerio.android.keyboard.SoftKeyboard;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.preference.PreferencesAdmin;
import com.milerio.android.util.CameraUtils;
import com.milerio.license.RandomDemo;
import com.milerio.zxing.client.android.CameraScanner;
import com.milerio.zxing.client.android.CameraScannerInternal;
import com.milerio.zxing.client.android.ZxingConfiguration;

/**
 * Acts as the keyboard service and also as the listener handed to the hardware scanner, so
 * hardware results reach onBarcodeScanned directly rather than through the broadcast path.
 */
public class CameraKeyboard extends SoftKeyboard implements HardwareScanner.OnScannerListener
{
    /**
     * Scanner type codes. They are passed as method arguments, carried in Message.arg1 and sent as
     * the dialog's PARAM_DESTINATION, so these two values must stay distinct and stable.
     */
    protected static final int SCANNER_SOFTWARE = 0;
    protected static final int SCANNER_HARDWARE = 1;
    
    /* (non-Javadoc)
     * @see com.milerio.android.keyboard.SoftKeyboard#createKeyboardView()
     */
    @Override
    protected KeyboardView createKeyboardView()
    {
        return ( (KeyboardView) getLayoutInflater().inflate( R.layout.keyboard, null ) );
    }
    
    /* (non-Javadoc)
     * @see com.milerio.android.keyboard.SoftKeyboard#createLettersKeyboard()
     */
    @Override
    protected LatinKeyboard createLettersKeyboard()
    {
        // The letters layout comes from the configured KeyboardLayout, so m_keyboardLayout must be
        // set before the base class first builds keyboards. reloadConfiguration rebuilds it when
        // the XML id changes.
        return ( new LatinKeyboard( this, m_keyboardLayout.getResourceXmlId() ) );
    }
    
    /* (non-Javadoc)
     * @see com.milerio.android.keyboard.SoftKeyboard#createSymbolsKeyboard()
     */
    @Override
    protected LatinKeyboard createSymbolsKeyboard()
    {
        return ( new LatinKeyboard( this, R.xml.keyboard_symbols ) );
    }
    
    /* (non-Javadoc)
     * @see com.milerio.android.keyboard.SoftKeyboard#createSymbolsShiftedKeyboard()
     */
    @Override
    protected LatinKeyboard createSymbolsShiftedKeyboard()
    {
        return ( new LatinKeyboard( this, R.xml.keyboard_symbols_shift ) );
    }

    /* (non-Javadoc)
     * @see com.milerio.android.keyboard.SoftKeyboard#createNumericKeyboard()
     */
    @Override
    protected LatinKeyboard createNumericKeyboard()
    {
        return new LatinKeyboard( this, R.xml.keyboard_numeric );
    }

    /**
     * Tag of the shared-preferences entry in m_state where getDemoCounter stores its running
     * count.
     */
    public  static final String    TASK_LOG           = "Camera Keyboard";
    public  static final String    STATE_DEMO_COUNT   = "CAMCOUNT";
    /**
     * Is shared static across service instances. It reaches the live keyboard only through its
     * cameraKeyboard field, which the service lifecycle sets and clears.
     */
    private static ScanHandler     s_hScan            = new ScanHandler();
    /**
     * Is static, so the count is kept per process. getDemoCounter also writes it to m_state on
     * every call.
     */
    private static int             m_nDemoCount       = 0;

    private CameraConfiguration    m_configuration;
    private SharedPreferences      m_state;
    private RandomDemo             m_randomDemo;

    /**
     * Is the batch pause in milliseconds, used directly as the Handler delay before the next batch
     * scan is posted.
     */
    private long                    m_nScanDelay;           // Optional in-between-scan delay
    /**
     * Is null when no character set is configured. In that case no CHARACTER_SET extra is added to
     * the scanner intent.
     */
    private String                  m_sCharSetName;
    private KeyboardLayout          m_keyboardLayout;

    private BarcodeScannerReceiver  m_barcodeScannerReceiver;
    private LicenseInfo             m_licenseInfo;
    /**
     * Is the wall-clock time of the last revalidation attempt for an expired license. Starting at
     * 0 makes the first expired check revalidate at once.
     */
    private long                    m_lLicenceExpireCheckMark;
    
    private boolean                 m_bRunBarcodeOnSearch;
    private boolean                 m_bScanKeyEnabled;
    private boolean                 m_bBatchEnabled;
    
    private HardwareScanner        m_hardwareScanner;
    /**
     * Is an uptime-based gate for the hardware start key. A down event starts a scan only when
     * this value is below the current uptime; onBarcodeScanned pushes it into the future, and
     * onKeyUp resets it to 0.
     */
    private long                    m_lTimeScanKeyPressedLast;
    /**
     * Is loaded lazily in createDataModifier and may be null when the configuration yields no
     * list.
     */
    private DataModifierList        m_dataModifierList;

    /******************************************************************************************
     * IME service methods.
     ******************************************************************************************/
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        PreferencesAdmin prefAdmin = PreferencesAdmin.getInstance();
        // Preferences are loaded before CameraConfiguration is built below, which reads its
        // settings from them.
        prefAdmin.loadPreferencesDownload( true, true );

        /* Load runtime status information. */
        String sFileState = getPackageName() + ".STATE";
        // Mode 0 is Context.MODE_PRIVATE.
        m_state = getSharedPreferences( sFileState, 0 );

        // Registers this instance with the static handler so that queued barcode and batch
        // messages can act on it.
        s_hScan.cameraKeyboard = this;
        m_bRunBarcodeOnSearch = false;
        m_randomDemo = new RandomDemo( 3, 5 );

        /* Load configuration from Android preferences. */
        m_configuration = new CameraConfiguration( this );
        // The factory may return null, for example when no scanner is selected or the device is
        // unsupported. Every use of m_hardwareScanner checks for null.
        m_hardwareScanner = HardwareScannerFactory.createInstance( this, m_configuration.getHardwareScannerName() );
        
        m_keyboardLayout = KeyboardLayout.SYSTEM;
        m_sCharSetName = null; // use default.
        m_bScanKeyEnabled = true;
        m_bBatchEnabled = false;
        m_nScanDelay = 0;

        /* Set up a receiver for incoming camera scanner data. */
        m_barcodeScannerReceiver = new BarcodeScannerReceiver();
        // Scan results are received through the app-local broadcast manager, matching
        // sendBarCodeEvent below.
        LocalBroadcastManager.getInstance( this ).registerReceiver( m_barcodeScannerReceiver, new BarcodeScannerIntentFilter() );
        
        // The demo dialog's result is registered with the regular context receiver, not the local
        // manager, using the same receiver object. onReceive tells the two apart by action.
        super.registerReceiver( m_barcodeScannerReceiver, new DemoJammerActivity.DialogResultIntentFilter() );

        /* Set up license validation */
        m_licenseInfo = ((TApplication) super.getApplication()).getLicenseInfo();
        // Validation runs at start-up, so getState in startBarCodeScanner already reflects a
        // result for the first scan.
        m_licenseInfo.validate();
        
        /* Check app integrity - keyboard app */
        AndroidApplications.Factory.checkModifications( this );
    }

    @Override
    public void onDestroy()
    {
        // Teardown undoes onCreate: it releases the scanner, detaches the static handler so late
        // messages are ignored, and unregisters the receiver from both registries it was added to.
        super.onDestroy();
        disposeHardwareScanner();
        s_hScan.cameraKeyboard = null;
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( m_barcodeScannerReceiver );
        super.unregisterReceiver( m_barcodeScannerReceiver );
    }
    
    /**
     * Returns true only if a scanner existed. Because of the finally block the field is null
     * afterwards, even when dispose throws; the exception is only logged.
     */
    private boolean disposeHardwareScanner()
    {
        boolean result;

        if ( m_hardwareScanner != null )
        {
            try
            {
                m_hardwareScanner.dispose();
            }
            catch ( Throwable ex )
            {
                TApplication.error( "Error while disposing resources", ex );
            }
            finally
            {
                m_hardwareScanner = null;
            }
            
            result = true;
        }
        else
        {
            result = false;
        }
            
        return result;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean result;
        
        // Check for device-specific hardware scanner activation key
        if ( m_hardwareScanner != null && m_hardwareScanner.isStartKeyCode( keyCode ) )
        {
            // Handle only if not in scan-mode already
            if ( !m_hardwareScanner.isScannerStarted() )
            {
                // Works as a debounce while the key is held. With a scans delay of 2 s, a scan at
                // uptime 10000 sets the gate to 12000, so auto-repeat down events before then are
                // ignored, and the next one after that starts another scan.
                if ( m_lTimeScanKeyPressedLast < SystemClock.uptimeMillis() )
                {
                    // Stores the event time, which is not later than now, so the gate is open
                    // again once this scan completes. Meanwhile isScannerStarted blocks repeats.
                    m_lTimeScanKeyPressedLast = event.getEventTime();
                    startBarCodeScanner( SCANNER_HARDWARE );
                }
            }
            result = true;
        }
        
        // Fallback check for Android Key-Search-Key
        else if ( keyCode == KeyEvent.KEYCODE_SEARCH && m_bRunBarcodeOnSearch == true )
        {
            startBarCodeScanner( SCANNER_HARDWARE );
            result = true;
        }
        
        else
        {
            result = super.onKeyDown( keyCode, event );
        }
        
        return result;
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        boolean result;
        
        // Check for device-specific hardware scanner activation key
        if ( m_hardwareScanner != null && m_hardwareScanner.isStartKeyCode( keyCode ) )
        {
            // Releasing the start key clears any pending delay, so the next press scans
            // immediately.
            m_lTimeScanKeyPressedLast = 0;
            result = true;
        }
        else
        {
            result = super.onKeyUp( keyCode, event );
        }
        
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.milerio.android.keyboard.SoftKeyboard#onKeySpecial()
     */
    @Override
    protected boolean onKeySpecial()
    {
        // Returns the flag, so when the scan key is disabled the special key is reported as not
        // handled.
        if ( m_bScanKeyEnabled )
        {
            /* Request scan mode. */
            startBarCodeScanner( SCANNER_HARDWARE );
        }
        
        return m_bScanKeyEnabled;
    }
    
    /******************************************************************************************
     * On-screen options dialog.
     ******************************************************************************************/

    @Override
    protected Dialog createOptionDialog()
    {
        TApplication application = (TApplication) super.getApplication();

        return new AlertDialog.Builder( this )
            .setTitle( application.getTitle() )
            .setCancelable( true )
            .setIcon( R.drawable.icon )
            .setItems(
                R.array.barcodekbd_options_entries, 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        // The indices follow the order of entries in
                        // R.array.barcodekbd_options_entries. Reordering that array changes which
                        // action runs.
                        switch ( which )
                        {
                        case 0 : //Scan ...
                            startBarCodeScanner( SCANNER_SOFTWARE );
                            break;
                            
                        case 1 : // Predefined data ...
                            showDataModifierListEditor();
                            break;
                            
                        case 2 : //Open Keyboard settings ...
                            showKeyboardSettings( CameraKeyboardPreferences.class );
                            break;
                            
                        case 3 : // Open input method picker ...
                            showInputMethodPicker();
                            break;
                            
                        default :
                            break;
                        }
                    }
                } )
            .create();
    }
    
    public void showInputMethodPicker()
    {
        // As in the other launchers, handleClose runs before leaving the keyboard for another
        // screen or picker.
        handleClose();

        Object imm = getSystemService( Context.INPUT_METHOD_SERVICE );
        ( (InputMethodManager) imm ).showInputMethodPicker();
    }
    
    public void showDataModifierListEditor()
    {
        handleClose();

        Intent intent = new Intent( this, DataModifierListEditor.class );
        // NEW_TASK is required because the activity is started from a service context rather than
        // an activity.
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

        startActivity( intent );
    }
    
    public void startBarCodeScanner( int nScannerType )
    {
        boolean bShowDemo;
        // Chooses whether to show the demo dialog. A valid or expired license never shows it, and
        // any other state shows it whenever m_randomDemo.next() returns false.
        switch ( m_licenseInfo.getState() )
        {
            case VALID :
                bShowDemo = false;
                break;
                
            case EXPIRED :
                bShowDemo = false;
                long now = System.currentTimeMillis();
                // Limits revalidation to once per hour (3600000 ms). An expired license checked at
                // 10:00 and again at 10:30 revalidates only at the first call.
                if ( now - m_lLicenceExpireCheckMark > 3600000 )
                {
                    m_lLicenceExpireCheckMark = now;
                    Log.i( "DADE", "Starting license acquisition procedure..." );
                    m_licenseInfo.validate();
                }
                break;
                
            default :
                bShowDemo = !m_randomDemo.next();
                break;
        }
        startBarCodeScanner( nScannerType, bShowDemo );
    }
    
    protected void startBarCodeScanner( int nScannerType, boolean bShowDemo )
    {
        // A hardware request without a hardware scanner falls back to the camera. Any unknown type
        // code does nothing.
        switch ( nScannerType )
        {
            case SCANNER_SOFTWARE :
                startSoftwareBarCodeScanner( bShowDemo );
                break;
                
            case SCANNER_HARDWARE :
                if ( m_hardwareScanner != null )
                {
                    startHardwareBarCodeScanner( bShowDemo );
                }
                else
                {
                    startSoftwareBarCodeScanner( bShowDemo );
                }
                break;
        }
    }
    
    int getDemoCounter()
    {
        // Returns the count before incrementing, so the first call returns 0 and stores 1. commit
        // writes synchronously.
        int nCountResult = m_nDemoCount;
        m_nDemoCount ++;
        
        SharedPreferences.Editor edit = m_state.edit();
        edit.putInt( STATE_DEMO_COUNT, m_nDemoCount );
        edit.commit();

        return nCountResult;
    }

    private void startSoftwareBarCodeScanner( boolean bShowDemo )
    {
        // Shows a toast instead of launching when no camera is available.
        if ( CameraUtils.isCameraAvailable( this ) )
        {
            ZxingConfiguration zpConfig = m_configuration.getZxingConfiguration();
            CameraScanner scanner = zpConfig.getCameraScannerSelected();
            
            startSoftwareBarCodeScannerActivity( scanner, bShowDemo );
        }
        else
        {
            Toast.makeText( this, getString( R.string.barcodekbd_no_camera ), Toast.LENGTH_LONG ).show();
        }
    }
    
    private void startSoftwareBarCodeScannerActivity( CameraScanner scanner, boolean bShowDemo )
    {
        Intent intent;
        
        // internal scanner supplies its own intent
        if ( scanner instanceof CameraScannerInternal  )
        {
            // The internal scanner builds its own intent. Its action is overwritten here.
            intent = ((CameraScannerInternal) scanner).getIntent( this );
            intent.setAction( "DUMMY" );
        }
        // otherwise start the BarcodeScannerWrapper
        else
        {
            intent = new Intent( this, BarcodeScannerWrapper.class );
        }
        
        if ( m_sCharSetName != null )
        {
            intent.putExtra( "CHARACTER_SET", m_sCharSetName );
        }

        handleClose();

        // PARAM_DIALOG 2 and the demo flag travel with the scanner intent, and the scanning
        // activity receives them as extras.
        intent.putExtra( "PARAM_DIALOG", 2 );
        intent.putExtra( "demo", bShowDemo );
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

        super.startActivity( intent );
    }

    private void startHardwareBarCodeScanner( boolean bShowDemo )
    {
        // The dialog type is 2 for the license-based demo and 3 for the extra random check on the
        // HardwareScannerGladius5 model with a valid license.
        int nDemoDialogType = 0;
        if ( bShowDemo )
        {
            // Scanner --> Demo Dialog
            nDemoDialogType = 2;
        }
        else
        {
            if ( m_hardwareScanner instanceof HardwareScannerGladius5 && 
                    m_licenseInfo.getState() == LicenseInfo.LicenseState.VALID )
            {
                // This can turn an allowed scan into a demo dialog even with a valid license, on
                // this scanner model only.
                bShowDemo = !m_randomDemo.next();

                nDemoDialogType = 3;
            }
        }

        if ( bShowDemo )
        {
            // Show demo screen
            showJammerDialog( nDemoDialogType, SCANNER_HARDWARE, -1 );
        }
        else
        {
            // Start actual scan
            int timeout = m_configuration.getHardwareScannerAutoStopTimeout() * 1000;
            m_hardwareScanner.startScanner( timeout, this );
        }
    }

    private void showJammerDialog( int nDialog, int nScannerType, int nWaitTime )
    {
        Intent intent = new Intent( this, DemoJammerActivity.class );
        intent.putExtra( "PARAM_DIALOG", nDialog );
        intent.putExtra( "PARAM_DESTINATION", nScannerType );
        // A negative wait time means no PARAM_WAITTIME extra is added.
        if ( nWaitTime >= 0 )
        {
            intent.putExtra( "PARAM_WAITTIME", nWaitTime );
        }
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

        super.startActivity( intent );
    }

    @Override
    protected void updateKeyboard( Keyboard keyboard )
    {
        super.updateKeyboard( keyboard );

        LatinKeyboard latinKeyboard = null;
        Keyboard.Key keyScan = null;

        /* Process keyboard. */
        if ( keyboard instanceof LatinKeyboard )
        {
            latinKeyboard = (LatinKeyboard) keyboard;
            keyScan = latinKeyboard.getSpecialKey();
        }

        // Only layouts that define a special key are adjusted. For any other keyboard the base
        // update stands unchanged.
        if ( keyScan != null )
        {
            /* Prepare icon. */
            Resources res = getResources();
            Keyboard.Key keyEnter = latinKeyboard.getEnterKey();

            // Widths are in units of half the Enter key. With Enter 100 px the base is 50: when
            // enabled, the scan key is 100 and space is 150 at x 200; when disabled, the scan key
            // is a 50 px comma key and space is 200 at x 150. Both end at 350.
            int nFactor, nBaseWidth = keyEnter.width / 2;
            if ( m_bScanKeyEnabled )
            {
                nFactor = 2;
                keyScan.icon = ResourcesCompat.getDrawable( res, R.drawable.sym_keyboard_qrcode, null );
                keyScan.iconPreview = ResourcesCompat.getDrawable( res, R.drawable.sym_keyboard_feedback_barcode, null );
                keyScan.label = null;
                keyScan.width = nFactor*nBaseWidth; // !!! depending on enter key width
            }
            else
            {
                nFactor = 1;
                keyScan.icon = null;
                keyScan.iconPreview = null;
                keyScan.label = Character.toString( ',' );
                keyScan.width = nFactor*nBaseWidth; // !!! depending on enter key width
            }
            
            // Update position and width of SPACE-Key:
            Keyboard.Key keySpace = latinKeyboard.getSpaceKey();
            // Moving space along with the resize keeps the row without gaps. This assumes the row
            // layout that the arithmetic above encodes.
            keySpace.width = (5-nFactor) * nBaseWidth;
            keySpace.x = (nFactor+2) * nBaseWidth;
        }
    }
    
    /**
     * Shows the requested settings screen from application package.
     * 
     * @param settingsClass Android <code>Activity</code> class to be started.
     */
    public void showKeyboardSettings( Class<?> settingsClass )
    {
        handleClose();
        
        Intent intent = new Intent( this, settingsClass );
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

        super.startActivity( intent );
    }

    @Override
    protected SoftKeyboard.Configuration reloadConfiguration()
    {
        // Remember previous layout
        int nLayoutXmlIdOrig = m_keyboardLayout.getResourceXmlId();
        
        // Update layout
        m_keyboardLayout = m_configuration.getKeyboardLayout();
        if ( m_keyboardLayout.getResourceXmlId() != nLayoutXmlIdOrig )
        {
            // Reset main keyboard
            changeLettersKeyboard();
        }
        
        m_bRunBarcodeOnSearch = m_configuration.doesScanOnSearchButton();

        ZxingConfiguration zp = m_configuration.getZxingConfiguration();
        // The batch flag and pause are read by ScanHandler.startBatchScan after each camera
        // result.
        m_bBatchEnabled = zp.isBatchEnabled();
        m_nScanDelay = zp.getBatchPause();
        m_sCharSetName = zp.getDefaultCharSetName(); //Character Set

        m_bScanKeyEnabled = m_configuration.isScanKeyVisible();
        
        String hardScannerName = m_configuration.getHardwareScannerName();
        // The scanner is recreated only when the configured name differs from the current
        // instance. The old one is disposed first.
        if ( !HardwareScannerFactory.isNameEquals( m_hardwareScanner, hardScannerName ) )
        {
            // Reset hw scanner
            disposeHardwareScanner();
            m_hardwareScanner = HardwareScannerFactory.createInstance( this, hardScannerName );
        }
        
        // A non-NONE selection with no instance means the factory could not create that scanner.
        // The user is warned by a toast and a one-second vibration.
        if ( hardScannerName != "NONE" 
                && !hardScannerName.equals( "NONE" ) 
                && m_hardwareScanner == null )
        {
            // User has selected a scanner, that is not supported on that device
            String info = CameraKeyboardPreferences.getHardwareScannerDescription( getResources(), hardScannerName );
            Toast.makeText(
                    this, getString( R.string.barcodekbd_hardscanner_incompatible, info), Toast.LENGTH_LONG )
                    .show();
            
            Vibrator vibrator = (Vibrator) super.getSystemService( Context.VIBRATOR_SERVICE );
            if ( vibrator != null )
            {
                vibrator.vibrate( 1000 );
            }
        }

        // The configuration object is returned to the base class.
        return m_configuration;
    }

    @Override
    public void onStartInput( EditorInfo attribute, boolean restarting )
    {
        super.onStartInput( attribute, restarting );
        
        // this is a work around for testing purposes
        if ( "com.milerio.barcodekeyboard.test".equals( attribute.packageName ) )
        {
            // append test entries to EXISTING ENTRIES IN DATA MODIFIER LIST !!!
            setTestDataModifierList( m_dataModifierList );
        }
    }
    
    @Override
    protected DataModifier createDataModifier( EditorInfo attribute, boolean isPropertiesChanged)
    {
        DataModifier res = null;
        
        // The list is reloaded from configuration on first use or when the base class reports
        // changed properties. Otherwise the cached list is reused.
        if ( m_dataModifierList == null || isPropertiesChanged )
        {
            m_dataModifierList = m_configuration.getDataModifierList();
        }
        
        if ( m_dataModifierList != null )
        {
            // this is a work around for testing purposes
            if ( "com.milerio.barcodekeyboard.test".equals( attribute.packageName ) )
            {
                // append test entries to EXISTING ENTRIES IN DATA MODIFIER LIST !!!
                setTestDataModifierList( m_dataModifierList );
            }
            
            // Picks the modifier for the target app's package name.
            res = m_dataModifierList.getDefault( attribute.packageName );
        }
        return res;
    }

    /**
     * Adds four fixed test modifiers, each defined by its own name followed by "=>". Returns the
     * save result when anything was added, and false otherwise.
     */
    private boolean setTestDataModifierList( DataModifierList dml )
    {
        boolean result = false;
        int count = 0;

        {
            String name = "test-text";
            DataModifier dataModifier = new DataModifier( name, null, false );
            dataModifier.setDataModifier( name + "=>[${INPUT}${DOWN}(\u00c3\u00a4\u00c3\u00a4@${NOW}XXXXX${BACKSPACE5})${ENTER}]${CONFIRM}" );
            dataModifier.setSendDataAsKeystrokes( false );
            dataModifier.setUseSymbolLayout( false );

            // The id check prevents duplicates, so repeated calls add nothing and skip the save.
            if( dml.get( dataModifier.getId() ) == null )
            {
                dml.add( dataModifier );
                count++;
            }
        }

        {
            String name = "test-keys";
            DataModifier dataModifier = new DataModifier( name, null, false );
            dataModifier.setDataModifier( name + "=>[${INPUT}${DOWN}(${NOW}XXXXX${BACKSPACE5})${ENTER}]${CONFIRM}" );
            dataModifier.setSendDataAsKeystrokes( true );
            dataModifier.setUseSymbolLayout( true );

            if( dml.get( dataModifier.getId() ) == null )
            {
                dml.add( dataModifier );
                count++;
            }
        }

        {
            String name = "test-browser-2.3";
            DataModifier dataModifier = new DataModifier( name, null, false );
            dataModifier.setDataModifier( name + "=>${INPUT}${DOWN}50${DOWN}${ENTER}" );
            dataModifier.setSendDataAsKeystrokes( true );

            if( dml.get( dataModifier.getId() ) == null )
            {
                dml.add( dataModifier );
                count++;
            }
        }

        {
            String name = "test-browser";
            DataModifier dataModifier = new DataModifier( name, null, false );
            dataModifier.setDataModifier( name + "=>${INPUT}${W500}${DOWN}${W500}37${W500}${DOWN}${W500}${ENTER}" );
            dataModifier.setSendDataAsKeystrokes( true );

            if( dml.get( dataModifier.getId() ) == null )
            {
                dml.add( dataModifier );
                count++;
            }
        }

        // Saving only happens when at least one entry is new.
        if( count != 0 )
        {
            result = dml.save();
        }
        
        return result;
    }
    
    @Override
    public void onBarcodeScanned( String sData )
    {
        // Handle received text
        simulateText( sData );
        
        // Hardware scanner pause
        if ( m_lTimeScanKeyPressedLast > 0 )
        {
            int delay = m_configuration.getHardwareScannerScansDelay() * 1000;
            m_lTimeScanKeyPressedLast = SystemClock.uptimeMillis() + delay;
        }
    }

	/**
	 * Defines the action and extra keys of the scan result broadcast. The constructor is private,
	 * so the filter is created only inside this class, while any component can send events through
	 * sendBarCodeEvent.
	 */
	public static class BarcodeScannerIntentFilter extends IntentFilter
	{
        private static final String ACTION_SCANNED       = "BARCODE_SCANNED";
        private static final String EXTRA_BARCODE_TEXT   = "barcode";
        private static final String EXTRA_HARDWARE_SCANNER = "withHardwareScanner";

        private BarcodeScannerIntentFilter()
		{
			super( ACTION_SCANNED );
		}
		
		/**
		 * Sends through LocalBroadcastManager, so only receivers in this process registered with
		 * this filter get the result.
		 */
		public static void sendBarCodeEvent( Context context, String barCodeText, boolean withHardwareScanner )
		{
			Intent intent = new Intent( ACTION_SCANNED );
			intent.putExtra( EXTRA_BARCODE_TEXT, barCodeText );
			intent.putExtra( EXTRA_HARDWARE_SCANNER, withHardwareScanner );
	        LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
		}
	};

    /**
     * Handles two broadcasts: barcode results, which are queued on ScanHandler, and the demo
     * dialog's return, which restarts the scan without the demo.
     */
    private class BarcodeScannerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String sAction = intent.getAction();
			Bundle bundle = intent.getExtras();

			// A missing action is treated as a scan result.
			if ( sAction == null )
			{
				sAction = BarcodeScannerIntentFilter.ACTION_SCANNED;
			}
			
			// Intents without extras are ignored.
			if ( bundle != null )
			{
				if ( sAction.equals( BarcodeScannerIntentFilter.ACTION_SCANNED ) )
				{
					String sBarcodeText = bundle.getString( BarcodeScannerIntentFilter.EXTRA_BARCODE_TEXT );
					boolean withHardwareScanner = bundle.getBoolean( BarcodeScannerIntentFilter.EXTRA_HARDWARE_SCANNER );
					
			        //scanMode execute when scan succeed
			        s_hScan.onCameraBarcodeFound( withHardwareScanner, sBarcodeText, 0 );
				}
				else if ( sAction.equals( "ACTION_RETURN_RESULT" ) )
				{
	                // Calls the two-argument overload directly with false, which bypasses the
	                // license check and the demo dialog.
	                int nDestination = bundle.getInt( "RETURN_DESTINATION" );
	                startBarCodeScanner( nDestination, false );
				}
			}
		}
	};

    /******************************************************************************************
     * Class 'ScanHandler'
     ******************************************************************************************/

    private static class ScanHandler extends Handler
    {
        /**
         * Are the message codes. MSG_BARCODE types text and may trigger a batch scan; MSG_SCAN
         * starts the next scan.
         */
        private static final int MSG_BARCODE  = 1000;
        private static final int MSG_SCAN     = 1001;
        
        /**
         * Is set and cleared by the service lifecycle. While it is null, queued messages are
         * dropped.
         */
        private CameraKeyboard cameraKeyboard;
        
        public boolean startBatchScan( boolean withHardwareScanner )
        {
            boolean result;
            
            // Batch mode is read from the current keyboard. When it is off, or no keyboard is
            // attached, no follow-up scan is queued.
            if ( cameraKeyboard != null && cameraKeyboard.m_bBatchEnabled )
            {
                int nArg1 = withHardwareScanner ? CameraKeyboard.SCANNER_HARDWARE : CameraKeyboard.SCANNER_SOFTWARE;
                Message msg = super.obtainMessage( MSG_SCAN, nArg1, -1 );
                
                // Delays the next scan by the configured batch pause. For example, with a 500 ms
                // pause, MSG_SCAN is handled about 500 ms after the text is sent.
                super.sendMessageDelayed( msg, cameraKeyboard.m_nScanDelay );
                result = true;
            }
            else
            {
                result = false;
            }
            
            return result;
        }
        
        public void onCameraBarcodeFound( boolean withHardwareScanner, String sBarcodeText, long lDelayMillis )
        {
            int nArg1 = withHardwareScanner ? CameraKeyboard.SCANNER_HARDWARE : CameraKeyboard.SCANNER_SOFTWARE;
            // The scanner type is carried in arg1, so the batch follow-up uses the same route as
            // the scan that produced the text.
            Message msg = super.obtainMessage( MSG_BARCODE, nArg1, 0, sBarcodeText );
            
            super.sendMessageDelayed( msg, lDelayMillis );
        }

        /* (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage( Message msg )
        {
            // Messages still queued after onDestroy find null here and do nothing.
            if ( cameraKeyboard != null )
            {
                switch ( msg.what )
                {
                    case MSG_BARCODE :
                        // The text is sent first, and only then is the next batch scan scheduled.
                        cameraKeyboard.sendText( (String) msg.obj, false );
                        boolean withHardwareScanner = msg.arg1 == CameraKeyboard.SCANNER_HARDWARE;
                        startBatchScan( withHardwareScanner );
                        break;

                    case MSG_SCAN :
                        // Any arg1 other than hardware maps to software. The restart goes through
                        // the license check in startBarCodeScanner again.
                        int nScannerType = msg.arg1 == CameraKeyboard.SCANNER_HARDWARE ? CameraKeyboard.SCANNER_HARDWARE : CameraKeyboard.SCANNER_SOFTWARE;
                        cameraKeyboard.startBarCodeScanner( nScannerType );
                        break;
                        
                    default :
                        break;
                }
            }
        }
    }
}
