/*
 * Extends the camera keyboard so that text read by the data reader service is typed into the
 * focused field. The service's read callback hands over raw bytes, and a static Handler turns them
 * into a String message. When the message is handled, the text goes to simulateText on the live
 * keyboard instance registered in onCreate. simulateText forwards text only while the keyboard is
 * enabled, and without a valid license RandomDemo may swap it for a demo message. The other
 * service callbacks are ignored.
 */
package com.milerio.datareader.android.getblue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.milerio.android.ApplicationPreferences;
import com.milerio.android.TApplication;
import com.milerio.android.barcodekbd.CameraKeyboard;
import com.milerio.android.barcodekbd.preference.PreferencesFilterBarcodeKeyboard;
import com.milerio.android.keyboard.SoftKeyboard;
import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.android.service.DataReaderService;
import com.milerio.datareader.android.service.DataReaderServiceBinding;
import com.milerio.license.RandomDemo;

/**
 * This class is the extension to the {@link CameraKeyboard} used to received data from the data reader service.
 */
public class ExtendedKeyboard extends CameraKeyboard implements DataReaderService.Listener {

  private static final String TASK_LOG = "GetBlue Keyboard";

  /**
   * The handler is static so sendData can reach it from the service callback. Its instance points
   * at the current keyboard between onCreate and onDestroy; messages arriving outside that window
   * are dropped.
   */
  private static MyHandler handler = new MyHandler();
  private DataReaderServiceBinding bind;
  private boolean enabled, hasValidLicense;
  private RandomDemo demo;

  public ExtendedKeyboard() {
    this.demo = new RandomDemo(8, 15);
  }

  /**
   * Looks up a class named KeyboardPreferences in the app's own package, so an app can supply its
   * own preferences screen. When that class cannot be loaded, the error is logged and
   * ExtendedKeyboardPreferences is used instead.
   */
  public static Class<? extends Activity> getKeyboardPreferencesActvity(Context ctx) {

    String className = ctx.getPackageName() + ".KeyboardPreferences";
    Class<?> c;
    try {
      c = Class.forName(className);
    } catch (Throwable t) {
      Log.e(TASK_LOG, "Activity " + className + " not found");
      c = ExtendedKeyboardPreferences.class;
    }
    return (Class<? extends Activity>) c;
  }

  @Override
  protected Dialog createOptionDialog() {
    final TApplication application = (TApplication) super.getApplication();
    AlertDialog ad = new AlertDialog.Builder(this).setTitle(application.getTitle()).setCancelable(true)
        .setIcon(R.drawable.icon).setItems(R.array.preferences_options_entries, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // which is the row position in the preferences_options_entries array, so the order of
            // these cases must match that resource.
            switch (which) {
            case 0:
              startActivity(ExtendedKeyboard.getKeyboardPreferencesActvity(ExtendedKeyboard.this));
              break;
            case 1:
              showDataModifierListEditor();
              break;
            case 2:
              showInputMethodPicker();
              break;
            }
          }
        }).create();
    return ad;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    handler.instance = this;
    // disable the barcode icon of the keyboard
    {
      // The barcode icon preference is switched off each time the keyboard is created.
      ApplicationPreferences configuration = new ApplicationPreferences(this);
      configuration.setBooleanPreference(PreferencesFilterBarcodeKeyboard.PREF_BARCODE_ICON, false);
    }
    // Forwarding and the license both start off until the configuration and the service say
    // otherwise.
    this.enabled = false;
    this.hasValidLicense = false;
    // A non-null binding switches forwarding on at the first simulateText call when the configuration enables it.
    this.bind = ServiceManager.launch(this, this, null);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    handler.instance = null;
    if (bind != null) {
      Log.i(TASK_LOG, "Close connection to the service " + bind);
      bind.close(false);
    }
  }

  @Override
  protected SoftKeyboard.Configuration reloadConfiguration() {
    Log.i(TASK_LOG, "Reload the keyboard configuration...");
    com.milerio.datareader.android.getblue.Configuration configuration = new com.milerio.datareader.android.getblue.Configuration(this);
    // A reload can also turn forwarding off. The check in simulateText switches it back on only
    // while the binding exists and the configuration allows it.
    this.enabled = configuration.isKeyboardEnabled();
    return super.reloadConfiguration();
  }

  // ///////////////////////////////////////////////////////////////////////////////
  // Start DataReaderService.Listener implementation

  public void connecting(long id, int attempt) {}

  public void connection(long id, DatasourceException ex) {}

  public void disconnected(long id, DatasourceException ex) {}

  public void read(long id, DatasourceException ex) {}

  public void redirection(long id, int in, int out, DatasourceException ex) {}

  public void bluetoothStopping() {}

  public void bluetoothStarted(DatasourceException ex) {}

  public void read(final long id, final byte[] buff, final int offset, final int len) {
    // Only len bytes of buff, starting at offset, are copied into the message string before this
    // returns, so the caller may reuse its buffer afterwards.
    handler.sendData(buff, offset, len);
  }

  public void licenseValidated(long expiration, String message) {
    // expiration is compared with the current time in milliseconds; a past or zero expiration
    // leaves the keyboard in demo mode.
    this.hasValidLicense = expiration > System.currentTimeMillis();
  }

  /** Override to write the demo message in case of demo license */
  @Override
  public void simulateText(String text) {
    // A live service binding turns forwarding on only when the configuration enables it.
    if (!enabled && bind != null
        && new com.milerio.datareader.android.getblue.Configuration(this).isKeyboardEnabled()) {
      this.enabled = true;
    }
    if (enabled) {
      // With a valid license, text always passes unchanged. Otherwise, when demo.next() returns
      // false, the demo text replaces it.
      if (!hasValidLicense && !demo.next()) {
        text = getString(R.string.forwarding_demo_text);
      }
      super.simulateText(text);
    }
  }

  private static class MyHandler extends Handler {

    private ExtendedKeyboard instance;

    public void sendData(byte[] buff, int offset, int len) {
      Message msg = handler.obtainMessage(0);
      // Bytes are decoded with the platform default charset.
      msg.obj = new String(buff, offset, len);
      msg.sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
      // Drops the text when no keyboard is alive.
      if (instance != null) {
        instance.simulateText((String) msg.obj);
      }
    }
  };
}
