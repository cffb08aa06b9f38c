/*
 * Holds the fixed catalogue of data sources and sinks the app can use, each tagged as input,
 * output or both, and routes a user's choice to the matching setup. A single shared instance
 * builds the catalogue once and counts its input and output entries, so filtered arrays can be
 * sized in one pass. showChooserDialog lists the entries for one direction and hands the pick to
 * showDatasourceEditor. That method either saves a transfer object straight into Configuration or
 * starts the entry's editor activity for a result. Every direct save goes through
 * saveDatasourceTO, which then tells the optional SectionListener which type was chosen.
 */
package com.milerio.datareader.android.getblue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.milerio.android.Device;
import com.milerio.android.DeviceFactory;
import com.milerio.android.commons.MessageBox;
import com.milerio.datareader.android.service.DatasourceTO;
import com.milerio.datareader.android.to.CameraScannerTO;
import com.milerio.datareader.android.to.CameraScannerTOList;
import com.milerio.datareader.android.to.ClipboardTO;
import com.milerio.datareader.android.to.KeyboardTO;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class DatasourceList {

  public static final String TYPE_NONE = "NONE";
  public static final String TYPE_CLIPBOARD = "CLIPBOARD";
  public static final String TYPE_KEYBOARD = "KEYBOARD";
  public static final String TYPE_CAMERA_SCANNER = "CAMERA";

  private static DatasourceList instance;

  /**
   * Lazily creates the shared instance. The context given on the first call is kept for all later
   * string lookups and configuration access, and contexts passed on later calls are ignored.
   */
  public static DatasourceList getInstance(Context ctx) {
    if (instance == null) {
      instance = new DatasourceList(ctx);
    }
    return instance;
  }

  /**
   * IN entries are offered only as sources, OUT only as sinks, and ALL in both lists. The filters
   * below match an entry when its direction is ALL or equals the one requested.
   */
  public enum Direction {
    IN, OUT, ALL
  };

  private ArrayList<DatasourceList.Item> list;
  /**
   * Number of entries visible in the input and output lists, kept up to date by add so the arrays
   * in toArray can be allocated at their exact size.
   */
  private int countIn, countOut;
  private Context ctx;
  private CameraScannerTOList cameraScannerList;

  private DatasourceList(Context ctx) {
    Device device = DeviceFactory.getDevice(ctx);
    this.ctx = ctx;
    this.list = new ArrayList<DatasourceList.Item>();
    // The order of these calls is the order shown in the chooser. With every entry present there
    // are four ALL, two IN and three OUT entries, so countIn is 6 and countOut is 7; when the USB
    // serial entry is skipped, countIn drops to 5.
    add(R.string.datasourcelist_none, TYPE_NONE, Direction.ALL, null);
    add(R.string.datasourcelist_bluetooth, "BLUETOOTH", Direction.ALL, BluetoothDevicesList.class);
    // The USB serial entry is added only when getAndroidVersion returns 12 or more, so the
    // positions of the entries after it differ between devices.
    if (device.getAndroidVersion() >= 12) {
      add(R.string.datasourcelist_usb_serial, "USB_SERIAL", Direction.IN, UsbSerialEdit.class);
    }
    add(R.string.datasourcelist_tcp, "TCP", Direction.ALL, TCPClientEdit.class);
    add(R.string.datasourcelist_http, "HTTP", Direction.ALL, HTTPClientEdit.class);
    // Entries with a null editor class are handled by special cases in showDatasourceEditor
    // instead of by an editor activity.
    add(R.string.datasourcelist_camera_scanner, TYPE_CAMERA_SCANNER, Direction.IN, null);
    add(R.string.datasourcelist_keyboard, TYPE_KEYBOARD, Direction.OUT, null);
    add(R.string.datasourcelist_file, "FILE", Direction.OUT, FileSourceEdit.class);
    add(R.string.datasourcelist_gdocs, "GDATA_SPREADSHEET", Direction.OUT, GoogleSpreadsheetEdit.class);
    cameraScannerList = CameraScannerTOList.getInstance(ctx);
  }

  private void add(int nameResId, String key, Direction direction, Class<?> editorClass) {
    list.add(new Item(nameResId, key, direction, editorClass));
    switch (direction) {
    case IN:
      countIn++;
      break;
    case OUT:
      countOut++;
      break;
    // ALL counts toward both directions.
    default:
      countIn++;
      countOut++;
      break;
    }
  }

  public String[] getArrayKey(boolean isInput) {
    return toArray(isInput ? Direction.IN : Direction.OUT, false);
  }

  public String[] getArrayLabel(boolean isInput) {
    return toArray(isInput ? Direction.IN : Direction.OUT, true);
  }

  /**
   * Walks the whole list once with j, while i advances only on matching entries, so the array is
   * filled exactly. asName chooses the localized label instead of the key, which makes getArrayKey
   * and getArrayLabel return parallel arrays in the same order. The direction passed is expected
   * to be IN or OUT.
   */
  private String[] toArray(Direction direction, boolean asName) {
    String res[] = new String[direction == Direction.IN ? countIn : countOut];
    for (int i = 0, j = 0; j < list.size(); j++) {
      Item item = list.get(j);
      if (item.direction == Direction.ALL || item.direction == direction) {
        res[i++] = (asName ? ctx.getString(item.nameResId) : item.key);
      }
    }
    return res;
  }

  /**
   * Applies the same filtering as the string variant but returns the Item objects themselves; the
   * chooser adapter is built from this array.
   */
  public Item[] toArray(Direction direction) {
    Item res[] = new Item[direction == Direction.IN ? countIn : countOut];
    for (int i = 0, j = 0; j < list.size(); j++) {
      Item item = list.get(j);
      if (item.direction == Direction.ALL || item.direction == direction) {
        res[i++] = item;
      }
    }
    return res;
  }

  /**
   * Returns true when the choice is settled here (none, clipboard, keyboard or camera scanner) and
   * false when an editor activity is started. In that case the result comes back through the
   * caller's onActivityResult with the listener's request code. Clipboard has no entry in the
   * list, so it is reached only when a caller passes its key directly.
   */
  public boolean showDatasourceEditor(final Activity activity, String type, boolean isInput, SectionListener listener) {
    boolean res = false;
    if (TYPE_NONE.equals(type)) {
      saveDatasourceTO(type, isInput, null, listener);
      res = true;
    } else if (TYPE_CLIPBOARD.equals(type)) {
      // Clipboard needs no editor, so a ClipboardTO named "GetBlue" is saved at once.
      saveDatasourceTO(type, isInput, new ClipboardTO().setName("GetBlue"), listener);
      res = true;
    } else if (TYPE_KEYBOARD.equals(type)) {
      showKeyboardEditor(activity, listener);
      res = true;
    } else if (TYPE_CAMERA_SCANNER.equals(type)) {
      showCameraScannerEditor(activity, listener);
      res = true;
    } else {
      Item item = null;
      // Linear search for the entry whose key equals type; the loop stops as soon as item stays
      // non-null.
      for (int i = 0; item == null && i < list.size(); i++) {
        item = list.get(i);
        if (!item.key.equals(type)) item = null;
      }
      // Without a listener, the editor activity is started with request code 0.
      int requestCode = listener == null ? 0 : listener.getDatasourceRequestCode();
      Intent intent = new Intent(activity, item.editorClass);
      intent.putExtra("input", isInput);
      intent.putExtra("type", type);
      activity.startActivityForResult(intent, requestCode);
    }
    return res;
  }

  /**
   * Create and save the transfer object for the keyboard and show the keyboard settings preferences.
   * 
   * @param activity Current activity, used to show the preferences dialog.
   */
  private void showKeyboardEditor(Activity activity, SectionListener listener) {
    // Open the keyboard settings
    KeyboardTO to = new KeyboardTO(activity);
    // The keyboard is always saved as an output, and it is saved before the preferences screen
    // opens, so the selection holds even if the user leaves that screen at once.
    saveDatasourceTO(TYPE_KEYBOARD, false, to, listener);
    Intent intent = new Intent(activity, ExtendedKeyboard.getKeyboardPreferencesActvity(ctx));
    // Passing false keeps the link to the system input method settings and hides the about section
    // in ExtendedKeyboardPreferences.
    intent.putExtra(ExtendedKeyboardPreferences.EXTRA_SYSTEM_SETTINGS, false);
    activity.startActivity(intent);

  }

  /**
   * Save the previously selected camera scanner (if exists) or select the camera scanner automatically. Display a list
   * with all camera scanners if more than one found. If no camera scanner found, display a message to install the
   * default one.
   */
  private void showCameraScannerEditor(final Activity activity, final SectionListener listener) {
    // arr is taken from the same list whose size drives the switch, so arr[0] exists in case 1.
    final CameraScannerTO arr[] = cameraScannerList.toArray();
    switch (cameraScannerList.size()) {
    case 0:
      // When no scanner is found, this asks for confirmation and, if the user accepts, opens the
      // URI stored in a string resource with ACTION_VIEW. Nothing is saved.
      MessageBox.createConfirm(activity, activity.getString(R.string.main_msg_barcode_scanner_install),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              Uri marketUri = Uri.parse(activity.getString(R.string.preferences_bc_camera_scanner_uri));
              Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
              activity.startActivity(marketIntent);
            }
          }, null).show();
      break;
    case 1:
      // With exactly one scanner there is nothing to choose, so it is saved as the input without
      // showing a dialog.
      saveDatasourceTO(TYPE_CAMERA_SCANNER, true, arr[0], listener);
      break;
    default:
      // Get the selected index
      DatasourceTO to = new Configuration(ctx).getDatasourceTO(TYPE_CAMERA_SCANNER, true);
      // A value of -1 leaves every row unchecked in the single-choice dialog. It stays -1 when no
      // camera scanner was saved before.
      int selected = -1;
      if (to != null && to instanceof CameraScannerTO) {
        selected = cameraScannerList.getIndex(((CameraScannerTO) to).getKey());
      }
      // Create an adapter for the list
      final ListAdapter adapter = new BaseAdapter() {

        // Reuses the recycled row when one is given and inflates the platform single-choice layout
        // only otherwise. That layout's root is cast to TextView to show the scanner name.
        public View getView(int position, View convertView, ViewGroup parent) {
          if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(android.R.layout.select_dialog_singlechoice, parent, false);
          }
          ((TextView) convertView).setText(arr[position].getName());
          return convertView;
        }

        public long getItemId(int position) {
          return position;
        }

        public Object getItem(int position) {
          return arr[position];
        }

        public int getCount() {
          return arr.length;
        }
      };

      // show the dialog
      new AlertDialog.Builder(activity).setTitle(R.string.preferences_bc_camera_scanner_title)
          .setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {
            // Saving happens on the tap itself; cancelling the dialog saves nothing.
            public void onClick(DialogInterface dialog, int which) {
              CameraScannerTO to = (CameraScannerTO) adapter.getItem(which);
              saveDatasourceTO(TYPE_CAMERA_SCANNER, true, to, listener);
              dialog.dismiss();
            }
          }).setCancelable(true).show();
      break;
    }
  }

  /**
   * A fresh Configuration is built on each save. A null transfer object is passed through as is,
   * as for the NONE choice. The listener is called only after the save.
   */
  private void saveDatasourceTO(String type, boolean isInput, DatasourceTO to, SectionListener listener) {
    Configuration configuration = new Configuration(ctx);
    configuration.saveDatasourceTO(type, isInput, to);
    if (listener != null) {
      listener.onDatasourceSelected(type);
    }
  }

  /**
   * The dialog preselects the entry matching the currently configured type. A tap closes it after
   * passing the entry's key to showDatasourceEditor.
   */
  public void showChooserDialog(final Activity activity, final boolean isInput, final SectionListener listener) {
    final MyAdapter adapter = new MyAdapter(activity, android.R.layout.select_dialog_singlechoice, isInput);
    new AlertDialog.Builder(activity).setTitle(isInput ? R.string.main_menu_datasources : R.string.main_menu_datasinks)
        .setSingleChoiceItems(adapter, adapter.selectedIndex, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Item item = adapter.getItem(which);
            showDatasourceEditor(activity, item.key, isInput, listener);
            dialog.dismiss();
          }
        }).setCancelable(true).show();
  }

  /**
   * Lazily scans the list for entries visible in one direction. With the no-argument constructor,
   * direction is null, so only ALL entries match.
   */
  public class ItemEnumeration implements Enumeration<Item> {

    private Direction direction;
    private int index;
    private Item current;

    public ItemEnumeration() {
    }

    public ItemEnumeration(Direction direction) {
      this.direction = direction;
    }

    public int size() {
      return direction == Direction.IN ? countIn : countOut;
    }

    /**
     * The next match is cached in current, so repeated calls do not skip entries; index only moves
     * forward.
     */
    public boolean hasMoreElements() {
      if (current == null) {
        while (index < list.size()) {
          current = list.get(index++);
          if (current.direction == Direction.ALL || current.direction == direction) {
            return true;
          }
        }
        current = null;
        return false;
      }
      return true;
    }

    public Item nextElement() {
      if (!hasMoreElements()) throw new NoSuchElementException();
      Item res = current;
      // Clearing current makes the next hasMoreElements call search on from index.
      current = null;
      return res;
    }
  }

  public class Item {
    private int nameResId;
    private String key;
    private Direction direction;
    private Class<?> editorClass;

    public Item(int nameResId, String key, Direction direction, Class<?> editorClass) {
      super();
      this.nameResId = nameResId;
      this.key = key;
      this.direction = direction;
      this.editorClass = editorClass;
    }

    /**
     * ArrayAdapter renders each row through toString, so this localized label is what the chooser
     * shows.
     */
    public String toString() {
      return ctx.getString(nameResId);
    }

  }

  private class MyAdapter extends ArrayAdapter<Item> {

    private int selectedIndex;

    public MyAdapter(Activity activity, int viewResId, boolean isInput) {
      super(activity, viewResId, toArray(isInput ? Direction.IN : Direction.OUT));
      if (isInput) {
        // Input lists call load on the camera scanner list while the chooser is being built,
        // before a camera entry can be picked.
        cameraScannerList.load(30000L);
      }
      // selectedIndex stays 0, the first entry, when the saved type matches none of the rows.
      String type = Configuration.getDatasourceType(super.getContext(), isInput);
      for (int i = 0; i < super.getCount(); i++) {
        if (type.equals(super.getItem(i).key)) {
          selectedIndex = i;
          break;
        }
      }
    }
  }

  /**
   * getDatasourceRequestCode supplies the request code for editor activities, and
   * onDatasourceSelected receives the key of every type saved directly.
   */
  public interface SectionListener {
    public void onDatasourceSelected(String key);

    public int getDatasourceRequestCode();
  }
}
