/*
 * Runs the main screen of a data-reader app. It binds to a background reader service, registers
 * one input datasource and one forwarding (output) datasource with it, and opens or closes both
 * through a start/stop toggle. The service's events come back through MessageHandler, which turns
 * each callback into a Message. handleMessage then updates the log list, the received-data list
 * and the two IO controls on the handler's thread. The fields datasourceTO, forwardingTO,
 * forwardingDatasourceId and running are shared by the lifecycle methods, the registration logic
 * and the handler, and they survive recreation through the instance-state Bundle. Returning from
 * settings and a successful auth both go through onDatasourceSelected, which rereads Configuration
 * and registers both datasources again.
 */
package com.milerio.datareader.android.getblue;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.milerio.android.commons.MessageBox;
import com.milerio.android.google.auth.AbstractAuthFragmentActivity;
import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.android.service.DataPacket;
import com.milerio.datareader.android.service.DataReaderConfigurationTO;
import com.milerio.datareader.android.service.DataReaderService;
import com.milerio.datareader.android.service.DataReaderServiceBinding;
import com.milerio.datareader.android.service.DatasourceTO;
import com.milerio.datareader.android.to.CameraScannerTO;
import com.milerio.datareader.android.to.DataHistoryTO;
import com.milerio.datareader.android.to.GoogleSpreadsheetTO;
import com.milerio.datareader.android.to.HTTPClientTO;
import com.milerio.datareader.android.to.KeyboardTO;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;

/**
 * Activity that owns the service binding and both list adapters, and acts as the chooser's
 * SectionListener so a picked datasource comes back through onDatasourceSelected.
 */
public class Main extends AbstractAuthFragmentActivity implements DatasourceList.SectionListener {

	protected static final String TASK_LOG = "GetBlue Demo";

	/**
	 * Bundle keys for onSaveInstanceState and initFromBundle; KEY_DATA_HISTORY and KEY_DATA are
	 * also used as extras when talking to the SendDataEdit activity.
	 */
	private static final String KEY_DATASOURCE = "datasourceTO";
	private static final String KEY_RUNNING = "running";
	private static final String KEY_DATA_HISTORY = "dataHistory";
	private static final String KEY_FORWARD = "forwardTO";
	private static final String KEY_FORWARD_QUEUE = "forwardQueueSize";
	private static final String KEY_DATA = "data";
	private static final String KEY_LOGS = "logs";
	private static final String KEY_SHOW_LOGS = "showLogs";
	/**
	 * Caps how many rows of each list go into the Bundle; both lists insert new rows at index 0,
	 * so toArray keeps the newest ones.
	 */
	private static final int MAX_SAVED_ROWS = 200;

	/**
	 * Message.what codes posted by the MessageHandler callbacks and dispatched in handleMessage;
	 * arg1 carries the datasource id narrowed to int.
	 */
	private static final int MSG_ID_CONNECTING = 1;
	private static final int MSG_ID_CONNECTION_OK = 2;
	private static final int MSG_ID_CONNECTION_KO = 3;
	private static final int MSG_ID_DISCONNECTED = 4;
	private static final int MSG_ID_DISCONNECTED_FORCED = 5;
	private static final int MSG_ID_READ_DATA = 6;
	private static final int MSG_ID_READ_FAILED = 7;
	private static final int MSG_ID_REDIRECTION_OK = 9;
	private static final int MSG_ID_REDIRECTION_KO = 10;

	/**
	 * Timestamp format for the first column written by OutputList.saveToFile, e.g. 2024/01/31
	 * 13:05:09.042.
	 */
	private SimpleDateFormat SDF_DATA = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

	/**
	 * Serves both as the service listener passed at launch and as the Handler that receives the
	 * messages that listener posts.
	 */
	private final MessageHandler handler = new MessageHandler();

	private ImageView btnCommandStart;

	private PagerSlidingTabStrip tabs;

	/**
	 * Currently registered input datasource; null means none, and the start, send and stop paths
	 * all check for that.
	 */
	private DatasourceTO datasourceTO;
	/**
	 * Currently registered forwarding (output) datasource; null means nothing is forwarded.
	 */
	private DatasourceTO forwardingTO;
	/**
	 * Id used to classify incoming events as forwarding or input; set to -1 in initFromBundle when
	 * there is no forwarding datasource.
	 */
	private long forwardingDatasourceId;
	/**
	 * Register and configure options for the input and forwarding datasources, rebuilt in
	 * initFromBundle and refreshed in place by onDatasourceSelected.
	 */
	private DataReaderConfigurationTO dataReaderConfigurationTO;
	private DataReaderConfigurationTO forwardingConfigurationTO;
	/**
	 * When false, packets flagged as coming from the forwarding side are left out of the output
	 * list.
	 */
	private boolean showResponse;
	/**
	 * When false, successful redirections produce no log entry; failed ones are always logged.
	 */
	private boolean showTraceLogs;

	public boolean DEBUG = false;

	/**
	 * Last queue size reported by the redirection callback; -1 while stopped or without
	 * forwarding, and a positive value switches the stop confirmation to the data-loss message.
	 */
	private int forwardingQueueSize;
	private boolean running;
	private DataIOControl dataIOControlInput;
	private DataIOControl dataIOControlOutput;
	private ImageView dataTunnel;
	private ImageView dataTunnelBackground;
	private TextView bytesReceivedTextView;
	private LinearLayout mainViewIO;
	private LinearLayout mainViewLog;
	private RelativeLayout parentView;
	/**
	 * Normal height of the log panel, recomputed on every layout pass as the parent height minus
	 * the IO panel height.
	 */
	private int logViewHeight;
	/**
	 * Toggled from the options menu; when true the log panel is sized to the whole parent view.
	 */
	private boolean logViewFullscreen = false;
	/**
	 * Running byte count shown on screen; updateButtons resets it to 0 whenever the state becomes
	 * stopped.
	 */
	private int bytesReceived = 0;
	private DataHistoryTO dataHistoryTO;
	private Configuration configuration;
	private OutputList outputList;
	private LogsList logsList;
	/**
	 * Passed to bind.close in onDestroy; initFromBundle sets it to false.
	 */
	private boolean disposeService;
	private DataReaderServiceBinding bind;
	private MenuItem startStopMenuItem;
	private LayoutInflater layoutInflater;
	private ViewPager datalogViewPager;
	/**
	 * Counts dialogs prepared through onPrepareDialog since the last onResume.
	 */
	private int demoJammerCount;
	private DemoJammer demoJammer;
	private DataLogPagerAdapter datalogPagerAdapter;

	/**
	 * Context-menu item ids, handled in onContextItemSelected.
	 */
	private static final int MENU_LOGS_CLEAR = 500;
	private static final int MENU_OUTPUTS_CLEAR = 600;
	private static final int MENU_OUTPUTS_COPY_ALL = 700;
	private static final int MENU_OUTPUTS_SAVE = 900;
	private static final int MENU_OUTPUTS_MAIL = 910;
	private static final int MENU_OUTPUTS_COPY_LINE = 800;

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult; MENU_SETTINGS is
	 * also what getDatasourceRequestCode reports.
	 */
	private static final int MENU_SEND_DATA = 3003;
	private static final int MENU_SETTINGS = 3004;
	private static final int CAMERA_SCANNER_ACTIVITY = 1004;
	/**
	 * Text of the last barcode scan, set in endBarCodeScanner and cleared only after
	 * saveBarCodeScannerData has sent it.
	 */
	private String barcodeScannerData;
	/**
	 * Set by onConfigurationChanged so the next layout pass reapplies the log panel height once,
	 * when the new sizes are known.
	 */
	private boolean afterOnConfigurationChanged = false;

	/**
	 * Builds the views and adapters, restores saved state, then binds to the service;
	 * onServiceConnected relies on the restored datasourceTO and forwardingTO to tell a fresh
	 * launch from a recreated activity.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DEBUG) {
			Log.d(TASK_LOG, "onCreate(" + savedInstanceState + ")");
		}

		// The layout must be set before any findViewById below, or they all return null.
		setContentView(R.layout.main);
		// Keep the screen on
		super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Initialize configuration
		this.configuration = new Configuration(this);

		// Initialize and disable demo jammer
		this.demoJammer = new DemoJammer(this, R.string.commons_full_version_market);
		this.demoJammer.setDialogProgressEnabled(false);

		// Get the layout inflater
		layoutInflater = (LayoutInflater) super.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Create a new LogsList
		logsList = new LogsList(this);
		// Reads the log font size before any log row is drawn.
		this.logsList.configure(this.configuration);

		// Initialize a new OutputList
		outputList = new OutputList(this);
		this.outputList.configure(this.configuration);

		// Setup view pager adapter
		this.datalogPagerAdapter = new DataLogPagerAdapter(getSupportFragmentManager(), this, logsList, outputList);

		// Setup view pager
		datalogViewPager = (ViewPager) super.findViewById(R.id.main_datalog_view_pager);
		// The adapter's item 0 is the log list and item 1 the output list; the context-menu and
		// click code depend on those positions.
		datalogViewPager.setAdapter(datalogPagerAdapter);

		dataTunnel = (ImageView) findViewById(R.id.data_tunnel);
		dataTunnelBackground = (ImageView) findViewById(R.id.data_tunnel_background);
		bytesReceivedTextView = (TextView) findViewById(R.id.main_bytes_received);

		parentView = (RelativeLayout) findViewById(R.id.parent_view);
		// Runs after every layout pass, so the tunnel background and the log height follow size
		// and rotation changes.
		parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				// Height of the screen above the parent view, used to turn window coordinates into
				// parent coordinates; e.g. 1920 - 1776 = 144, so a tunnel at window y 600 puts the
				// background at y 456.
				int topOffset = dm.heightPixels - parentView.getMeasuredHeight();

				int[] loc = new int[2];
				dataTunnel.getLocationInWindow(loc);
				dataTunnelBackground.setY(loc[1] - topOffset);

				// mainViewIO is assigned below, but before any layout pass can run this listener,
				// so it is not null here.
				logViewHeight = parentView.getMeasuredHeight() - mainViewIO.getHeight();
				
				// Only the first layout after a configuration change resizes the log panel,
				// without animation.
				if (afterOnConfigurationChanged) {
					updateLogViewFullscreen(false);
					afterOnConfigurationChanged = false;
				}
			}
		});

		mainViewIO = (LinearLayout) findViewById(R.id.main_view_io);
		mainViewLog = (LinearLayout) findViewById(R.id.main_view_log);

		tabs = (PagerSlidingTabStrip) findViewById(R.id.pager_sliding_tab_strip);
		tabs.setViewPager(datalogViewPager);

		((LogFragment) datalogPagerAdapter.getItem(0))
				.setActivityForContextMenu(this);
		((LogFragment) datalogPagerAdapter.getItem(1))
				.setActivityForContextMenu(this);

		// Both IO controls come from the layout; the output one is told it is not a data source.
		dataIOControlInput = (DataIOControl) this.findViewById(R.id.data_io_control_input);
		dataIOControlOutput = (DataIOControl) this.findViewById(R.id.data_io_control_output);
		dataIOControlOutput.setIsDataSource(false);
		
		// Input control: send opens the editor aimed at the input, and configure opens the
		// datasource chooser in input mode with this activity as the listener.
		dataIOControlInput.setDataIOControlListener(new DataIOControl.DataIOControlListener() {

			@Override
			public void onSendDataButtonClicked() {
				showSendDataEditor(null, true);
			}

			@Override
			public void onConfigureButtonClicked() {
				DatasourceList.getInstance(Main.this).showChooserDialog(Main.this, true, Main.this);
			}
		});
		
		// Output control: same as the input control, with the flags set for the forwarding side.
		dataIOControlOutput.setDataIOControlListener(new DataIOControl.DataIOControlListener() {

			@Override
			public void onSendDataButtonClicked() {
				showSendDataEditor(null, false);
			}

			@Override
			public void onConfigureButtonClicked() {
				DatasourceList.getInstance(Main.this).showChooserDialog(Main.this, false, Main.this);
			}
		});

		// Initialize images for buttons
		btnCommandStart = (ImageView) super.findViewById(R.id.main_command_start);
		// The slider image toggles start and stop, like the options-menu entry.
		btnCommandStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleStartStop();
			}
		});

		// Initialize data from Bundle
		initFromBundle(savedInstanceState, configuration);

		// Launch App service and wait it connection 
		bind = ServiceManager.launch(this, handler, new ServiceConnection() {

			// When the service is bound: if nothing was restored, adopt what the service already
			// has registered; in every case register the datasources from settings, then apply a
			// start or stop action from the launching intent.
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A fresh Configuration, so settings saved since onCreate are seen.
				Configuration configuration = new Configuration(Main.this);

				// If the App just opened
				if (Main.this.datasourceTO == null && Main.this.forwardingTO == null) {
					// Ask for registered datasources
					DatasourceTO[] tos = bind.getRegistered();
					DatasourceTO dsTO;
					// Stays true only if every registered datasource reports a negative connection
					// status; e.g. statuses -1 and 2 give false, so the UI shows running.
					boolean stopped = true;
					int count;

					// Verify datasource and forward
					for (count = 0; tos != null && count < tos.length; count++) {
						// Forwarding entries go to forwardingTO and the others to datasourceTO; a
						// later entry of the same kind overwrites an earlier one.
						dsTO = tos[count];
						Log.i(TASK_LOG, dsTO.toString());

						if (dsTO.isForwarding()) {
							Main.this.forwardingTO = dsTO;
							Main.this.forwardingDatasourceId = dsTO.getId();
						} else {
							datasourceTO = dsTO;
						}

						String msg = getString(R.string.main_msg_just_registered, dsTO.getName());
						Main.this.logsList.addLogItem(new LogItem(7, msg, dsTO.isForwarding()));
						stopped &= bind.getConnectionStatus(dsTO) < 0;
					}

					// A keyboard forwarding is only created when an input exists and the keyboard
					// option is on; it replaces any forwarding found above and is never registered
					// with the service.
					boolean createKeyboard = Main.this.datasourceTO != null && configuration.isKeyboardEnabled();

					// Create the forwarding keyboard
					if (createKeyboard) {
						dsTO = new KeyboardTO(Main.this);
						dsTO.setForwarding(true);

						String msg = getString(R.string.main_msg_just_registered, dsTO.getName());
						Main.this.logsList.addLogItem(new LogItem(7, msg, dsTO.isForwarding()));

						Main.this.forwardingTO = dsTO;
						Main.this.forwardingDatasourceId = dsTO.getId();
					}

					// Verify service
					if (count > 2) {
						// More than two means more than one input and one output are registered in
						// the service.
						Log.w(TASK_LOG, "Service with " + count + " datasources registered");
					}

					updateTitle(Main.this.datasourceTO);
					updateButtons(!stopped);
				} else {
					Log.i(TASK_LOG, "Application with datasources saved");
				}

				// Register datasources from preference
				Log.i(TASK_LOG, "Register datasources from settings");

				DatasourceTO dsTO = configuration.getDatasourceTO();
				if (DEBUG) {
					Log.d(TASK_LOG, "Settings datasource " + dsTO);
				}
				// registerBkgDatasource leaves an equal datasource connected (only pushing a
				// modified configuration), so a datasource the service already had is not reopened
				// here.
				registerBkgDatasource(dsTO, false);

				dsTO = configuration.getForwardingTO();
				if (DEBUG) {
					Log.d(TASK_LOG, "Settings forwarding " + dsTO);
				}
				registerBkgDatasource(dsTO, true);

				// Start service if requested
				String command = getIntent().getAction();
				// The action is compared, ignoring case, with the start and stop strings from
				// resources; any other action does nothing.
				if (command != null) {
					if (command.equalsIgnoreCase(getString(R.string.application_service_intent_start))) {
						startBkgService();
					} else
						if (command.equalsIgnoreCase(getString(R.string.application_service_intent_stop))) {
							stopBkgService();
						}
				}
			}

			// Both references are cleared first, so stopBkgService skips its close calls and only
			// resets running, the queue size and the buttons.
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Remove every datasource
				datasourceTO = null;
				forwardingTO = null;

				// Ask for service stop
				stopBkgService();
			}
		});
	}

	/**
	 * Starts when stopped and stops when running; a stop with forwarding active asks for
	 * confirmation first.
	 */
	public void toggleStartStop() {
		if (!running) {
			// Any false result from the start shows the no-datasource alert.
			if (!startBkgService()) {
				String msg = getString(R.string.main_msg_error_no_datasource);
				MessageBox.createAlert(Main.this, msg).show();
			}
		} else {
			// Stop data source
			if (forwardingTO != null) {
				int msgId = R.string.main_msg_confirm_service_stop;
				// A positive queue size means forwarded data is still pending, so the warning
				// mentions data loss.
				if (forwardingQueueSize > 0) {
					msgId = R.string.main_msg_forwarding_data_lost;
				}
				DialogInterface.OnClickListener onYesClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopBkgService();
					}
				};
				MessageBox.createConfirm(
						Main.this,
						getString(msgId),
						onYesClick,
						null)
						.show();
			} else {
				stopBkgService();
			}
		}	
	}

	/**
	 * Without a binding nothing can run, so a fatal alert is shown and the UI is forced to the
	 * stopped state.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (DEBUG) {
			Log.d(TASK_LOG, "onStart");
		}
		updateTitle(this.datasourceTO);
		if (bind == null) {
			MessageBox.createAlert(Main.this,
					getString(R.string.application_error_fatal), true)
					.show();
			running = false;
		}
		updateButtons(running);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DEBUG) {
			Log.d(TASK_LOG, "onResume");
		}
		// A pending scan result restarts the scanner, so scanning continues after each result.
		this.demoJammerCount = 0;
		if (barcodeScannerData != null) {
			startBarCodeScanner();
		}
	}
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Sizes are not final yet, so the resize is deferred to the next global layout.
		afterOnConfigurationChanged = true;
	}
	
	/**
	 * Reapplies the log panel height without animation each time focus changes.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		updateLogViewFullscreen(false);
	}

	/**
	 * Sizes the log panel to the full parent or to logViewHeight, either at once or with a 500 ms
	 * height animation starting from the current measured height.
	 */
	private void updateLogViewFullscreen(boolean animate) {
		
		int targetHeight;

		if (this.logViewFullscreen) {
			targetHeight = parentView.getMeasuredHeight();
		} else {
			targetHeight = this.logViewHeight;
		}

		if (animate) {			
			// Each frame writes the animated value into the layout params and requests a layout,
			// so the panel grows or shrinks smoothly.
			ValueAnimator animY = ValueAnimator.ofFloat(this.mainViewLog.getMeasuredHeight(), targetHeight);
			animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					mainViewLog.getLayoutParams().height = (int) ((Float) animation.getAnimatedValue()).floatValue();
					mainViewLog.requestLayout();
				}			
			});
			animY.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}		
			});
			animY.setDuration(500);
			animY.start();
		} else {
			// The jump is immediate; requestLayout is needed for the new height to take effect.
			this.mainViewLog.getLayoutParams().height = targetHeight;
			this.mainViewLog.requestLayout();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Sends a pending scan result to the input datasource and echoes it in the output list;
	 * returns true whenever a result was pending, even if the send failed.
	 */
	private boolean saveBarCodeScannerData() {
		boolean result = false;
		
		if (barcodeScannerData != null) {
			// Ask service to send data
			byte[] arr = barcodeScannerData.getBytes();
			// The string is turned into bytes with the platform default charset before it is
			// handed to the service.
			boolean res = this.bind.sendData(this.datasourceTO, arr, 0, arr.length);
			if (res) {
				if (DEBUG) {
					Log.d(TASK_LOG, "sent data to the service and updated the output view");
				}
				// Echoed as a packet that is not from forwarding, so it is drawn in the output
				// colour.
				outputList.add(new DataPacket(barcodeScannerData, false));
			} else {
				Log.e(TASK_LOG, "error in send data to the service");
				// A failed send is reported as a read failure with code 200 through the listener,
				// so it reaches the log like any service error.
				DatasourceException ex = new DatasourceException(200, "Service not available");
				handler.read(datasourceTO.getId(), ex);
			}
			
			// Cleared after either outcome, so one scan is sent at most once.
			barcodeScannerData = null;
			result  = true;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (DEBUG) {
			Log.d(TASK_LOG, "onDestroy");
		}
		// The binding may be null if the launch failed; disposeService tells close whether to
		// dispose of the service as well.
		if (this.bind != null) {
			this.bind.close(this.disposeService);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (DEBUG) {
			Log.d(TASK_LOG, "onSaveInstanceState");
		}
		
		// Any pending scan is sent before state is saved, so it is not lost with the activity.
		saveBarCodeScannerData();
		
		bundle.putParcelable(KEY_DATA_HISTORY, dataHistoryTO);

		bundle.putBoolean(KEY_RUNNING, this.running);
		
		if (datasourceTO != null) {
			bundle.putParcelable(KEY_DATASOURCE, datasourceTO);
		}
		
		if (forwardingTO != null) {
			bundle.putParcelable(KEY_FORWARD, forwardingTO);
			// The queue size is saved only with a forwarding datasource; otherwise getInt yields 0
			// on restore.
			bundle.putInt(KEY_FORWARD_QUEUE, forwardingQueueSize);
		}

		// The newest rows of both lists, read back by initFromBundle
		bundle.putParcelableArray(KEY_DATA, outputList.toArray(MAX_SAVED_ROWS));
		bundle.putParcelableArray(KEY_LOGS, logsList.toArray(MAX_SAVED_ROWS));
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		if (DEBUG) {
			Log.d(TASK_LOG, "onRestoreInstanceState");
		}
		// The same bundle already went through onCreate; the empty-list checks in initFromBundle
		// keep the rows from being added twice.
		initFromBundle(bundle, null);
	}

	/**
	 * Restores datasources, running state, history and list rows from a Bundle, or sets defaults
	 * when there is none or it cannot be read, then rebuilds the configuration objects.
	 */
	private void initFromBundle(Bundle bundle, Configuration configuration) {
		// onRestoreInstanceState passes null, so a Configuration is built here.
		if (configuration == null) {
			configuration = new Configuration(this);
		}

		if (bundle != null) {
			try {
				// Restore the datasourceTO
				datasourceTO = (DatasourceTO) bundle.getParcelable(KEY_DATASOURCE);
				forwardingTO = (DatasourceTO) bundle.getParcelable(KEY_FORWARD);
				forwardingQueueSize = bundle.getInt(KEY_FORWARD_QUEUE);
				running = bundle.getBoolean(KEY_RUNNING);
				dataHistoryTO = (DataHistoryTO) bundle.getParcelable(KEY_DATA_HISTORY);
				// Rows are only restored into an empty list, which stops a second call with the
				// same bundle from adding duplicates.
				if (outputList.getCount() == 0) {
					outputList.set(bundle.getParcelableArray(KEY_DATA));
				}
				if (logsList.getCount() == 0) {
					logsList.set(bundle.getParcelableArray(KEY_LOGS));
				}
				bundle.getBoolean(KEY_SHOW_LOGS, false);
			} catch (Throwable ex) {
				// A bundle that cannot be read is treated as absent, so the defaults below apply.
				Log.e(TASK_LOG, "Error in reading bundle", ex);
				bundle = null;
			}
		}

		// Defaults for a fresh start: no datasources, queue size -1, history from settings,
		// stopped.
		if (bundle == null) {
			datasourceTO = null;
			forwardingTO = null;
			forwardingQueueSize = -1;
			dataHistoryTO = configuration.getDataHistory();
			running = false;
		}

		// Pushes the restored or default running state to the slider, the menu and the IO
		// controls.
		updateButtons(running);

		// Store the forwarding Id
		if (forwardingTO != null) {
			// Keeps the forwarding id in step with the restored forwardingTO, or -1 when there is
			// none.
			forwardingDatasourceId = forwardingTO.getId();
		} else {
			forwardingDatasourceId = -1;
		}

		// Initialize last configuration
		this.dataReaderConfigurationTO = new DataReaderConfigurationTO();
		// The second argument picks the input (false) or forwarding (true) settings for each
		// configuration object.
		configuration.updateDataReaderConfigurationTO(this.dataReaderConfigurationTO, false);
		this.forwardingConfigurationTO = new DataReaderConfigurationTO();
		configuration.updateDataReaderConfigurationTO(this.forwardingConfigurationTO, true);

		this.showResponse = configuration.isShowResponseEnabled();
		this.showTraceLogs = configuration.isShowTraceLogsEnabled();
		this.disposeService = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = super.getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		// Kept for updateButtons, which must skip it while the menu has not been created.
		this.startStopMenuItem = menu.findItem(R.id.main_menu_start_stop);
		return true;
	}

	/**
	 * Settings opens Preferences for a result; other items may toggle fullscreen or start/stop,
	 * and they are still passed to the superclass, whose result is returned.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		// Coming back from Preferences reaches onActivityResult with MENU_SETTINGS, which
		// re-registers the datasources.
		if (itemId == R.id.main_menu_settings) {
			Intent intent;
			intent = new Intent(this, Preferences.class);
			this.startActivityForResult(intent, MENU_SETTINGS);
		} else {
			// Flips the flag, switches the item title to the opposite action and animates the
			// panel to the new height.
			if (itemId == R.id.main_menu_toggle_log_fullscreen) {
				this.logViewFullscreen = !this.logViewFullscreen;
				item.setTitle(this.logViewFullscreen ? R.string.main_menu_log_exit_fullscreen: R.string.main_menu_log_enter_fullscreen);
				updateLogViewFullscreen(true);
			}
			if (item.getItemId() == R.id.main_menu_start_stop) {
				toggleStartStop();
			}
			handled = super.onMenuItemSelected(featureId, item);
		}
		return handled;
	}

	/**
	 * Handle creation of context menus
	 * 
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
	 *      android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The log list only gets a clear entry; any other view, i.e. the output list, gets the
		// copy, save, mail and clear entries.
		if (v == ((LogFragment) this.datalogPagerAdapter.getItem(0)).getListView()) {
			menu.add(0, MENU_LOGS_CLEAR, 0, R.string.main_menu_list_logs_clear);
		} else {
			// Add entry to copy only selected message
			menu.add(0, MENU_OUTPUTS_COPY_LINE, 0, R.string.main_menu_list_data_copy_line);
			// Add entry to copy data
			menu.add(0, MENU_OUTPUTS_COPY_ALL, 0, R.string.main_menu_list_data_copy_all);
			// Add entry to save data to File
			menu.add(0, MENU_OUTPUTS_SAVE, 0, R.string.main_menu_list_data_save);
			// Add entry to mail data to recipient
			menu.add(0, MENU_OUTPUTS_MAIL, 0, R.string.main_menu_list_data_mail);
			// Add entry to clear data
			menu.add(0, MENU_OUTPUTS_CLEAR, 0, R.string.main_menu_list_data_clear);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case MENU_OUTPUTS_COPY_ALL:
			outputList.copyInClipboard();
			break;
		case MENU_OUTPUTS_COPY_LINE:
			// The row set by the output list's last click or long click; nothing is copied if no
			// row has been picked.
			DataPacket di = outputList.lastItemSelected;
			if (di != null) {		
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setText(di.getTextUtf8());
			}
			break;
		case MENU_OUTPUTS_CLEAR:
			outputList.clear();
			break;
		case MENU_OUTPUTS_SAVE:
			saveData();
			break;
		case MENU_OUTPUTS_MAIL:
			mailData();
			break;
		case MENU_LOGS_CLEAR:
			logsList.clear();
			break;
		default:
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Opens the send-data editor only when a datasource exists and the service is running, and
	 * returns whether it was opened.
	 */
	private boolean showSendDataEditor( String newCommand, boolean isInput ) {
		boolean started = false;
		if (datasourceTO == null && forwardingTO == null) {
			MessageBox.createAlert(Main.this, getString(R.string.main_msg_error_no_datasource)).show();
		} else {
			if (!this.running) {
				MessageBox.createAlert(Main.this, getString(R.string.main_msg_error_no_datasource)).show();
			} else {
				// The editor gets the current history and the side that was tapped, and returns
				// the data through onActivityResult.
				Intent intent = new Intent(Main.this, SendDataEdit.class);
				
				intent.putExtra(KEY_DATA_HISTORY, (Parcelable) this.dataHistoryTO);
				intent.putExtra("isInput", isInput);
				
				if (newCommand != null) {
					intent.putExtra(KEY_DATA, newCommand);
				}
				// User may configure only the forwarding, so, must send to forwarding
				if (datasourceTO == null ) {
					// sendTo is 2 when only the forwarding side exists and 1 when only the input
					// exists; with both present it is not set here.
					intent.putExtra("sendTo", 2);
				} else
					if (forwardingTO == null ) {
						intent.putExtra("sendTo", 1);
					}
				startActivityForResult(intent, MENU_SEND_DATA);
				started = true;
			}
		}
		return started;
	}

	/**
	 * Shares every output row, oldest first and one per line, as plain text through the system
	 * chooser.
	 */
	public void mailData() {
		// Create the intent
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);

		// It is a text file
		intent.setType("text/plain");

		// Append data
		intent.putExtra(android.content.Intent.EXTRA_TEXT, outputList.getData());

		// Launch an activity
		startActivity(Intent.createChooser(intent,  getString(R.string.main_send_mail_title)));
	}

	/**
	 * Asks for a file path, prefilled with an example name, then writes the output rows to it and
	 * reports the result.
	 */
	public void saveData() {
		// Prepare the editor to choose output file path 
		String fileName= FileSourceEdit.getExampleFile(this, "data");
		EditText editText = new EditText(this);
		editText.setText(fileName);
		AlertDialog dlg = MessageBox.createComplexAlert(
				this,
				getString(R.string.dlg_save_description),
				editText,
				new DialogInterface.OnClickListener() {

					private EditText editText;

					// Stores the EditText in the listener and returns the listener, so the click
					// handler reads the path the user typed.
					private DialogInterface.OnClickListener init( EditText et ) {
						this.editText = et;
						return this;
					}

					@Override
					public void onClick(DialogInterface dialog, int which) {
						File file = new File(this.editText.getText().toString());
						// A bare name such as data.txt goes to the external storage root; a path
						// with a directory gets its missing parent directories created.
						if ( file.getParent() == null ) {
							file = new File(Environment.getExternalStorageDirectory() + File.separator + file.getName());
						} else {
							file.getParentFile().mkdirs();
						}

						// The save reports success only when every row is written and the file is
						// closed.
						boolean res = outputList.saveToFile(file);
						if ( res ) {
							String msg = getString( R.string.main_msg_data_saved, file.getAbsolutePath() );
							Toast.makeText(Main.this, msg, Toast.LENGTH_SHORT).show();
						} else {
							String msg = getString( R.string.main_msg_data_saving_error, file.getAbsolutePath() );
							MessageBox.createAlert(Main.this, msg).show();
						}
					}
				}.init(editText),
				null
				);
		dlg.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The editor returns the updated history, the bytes to send and the side to send them to.
		case MENU_SEND_DATA:
			if (resultCode == RESULT_OK) {
				// Retrieve data history from bundle
				Bundle bundle = data.getExtras();
				dataHistoryTO = (DataHistoryTO) bundle.getParcelable(KEY_DATA_HISTORY);

				// Retrieve data to send from bundle
				byte[] buff = bundle.getByteArray(KEY_DATA);

				// Save the data history after checking if modified
				if (dataHistoryTO.isModified()) {
					// The history is written to settings only when the editor changed it.
					new Configuration(this).saveDataHistory(dataHistoryTO);
				}

				// Verify if must send to forwarding or datasource
				int sendTo = data.getExtras().getInt("sendTo");

				// 1 sends to the input and 2 to forwarding; getInt yields 0 when the extra is
				// absent, and 0 sends nothing.
				switch (sendTo) {
				case 1:
					sendDatasourceData(true, buff);
					break;
				case 2:
					sendDatasourceData(false, buff);
					break;
				}
			}
			break;

		case CAMERA_SCANNER_ACTIVITY:
			endBarCodeScanner(resultCode, data);
			break;

		// Returning from settings re-reads the configuration and re-registers both datasources.
		case MENU_SETTINGS:
			onDatasourceSelected( null );
			break;

		default:
			Log.w(TASK_LOG, "Unsupported activity request code " + requestCode);
			break;
		}
	}

	/**
	 * Makes newTO the input or the forwarding datasource: null unregisters the previous one, an
	 * equal one only gets a modified configuration, and a different one stops the service, closes
	 * the old one and registers the new one. Then it updates the field and the matching IO
	 * control, and returns false when a service call fails.
	 */
	private boolean registerBkgDatasource(DatasourceTO newTO, boolean isForwarding) {
		boolean res = true;
		DataReaderConfigurationTO configTO;
		DatasourceTO previusTO;

		if (isForwarding) {
			if (DEBUG) {
				Log.d(TASK_LOG, "Register new forwarding...");
			}
			configTO = this.forwardingConfigurationTO;
			previusTO = this.forwardingTO;
		} else {
			if (DEBUG) {
				Log.d(TASK_LOG, "Register new datasource...");
			}
			configTO = this.dataReaderConfigurationTO;
			previusTO = this.datasourceTO;
		}

		// Unregister previous
		if (newTO == null) {
			// Removing a datasource stops the service first, so nothing is left open on it.
			if (previusTO == null) {
				if (DEBUG) {
					Log.d(TASK_LOG, "previous und actual are null");
				}
			} else {
				// Stop the service first
				if (DEBUG) {
					Log.d(TASK_LOG, "stop service to remove the previous");
				}
				// Here close is called with true, while stopBkgService passes false.
				stopBkgService();

				// Then unregister the previous datasource
				if (previusTO instanceof KeyboardTO) {
					// Keyboard has no registration therefore no unregistration
					res = true;
				} else {
					// Normal case: unregister the datasource
					res = this.bind.close(previusTO, true);
				}
				// Write log message
				String msg = getString(R.string.main_msg_unregistered, previusTO.getName());
				this.logsList.addLogItem(new LogItem(8, msg, isForwarding));
			}
		} else
			if (newTO.equals(previusTO)) {
				// Do not reconnect the equal datasource
				if (previusTO instanceof KeyboardTO) {
					// Must do nothing also to the keyboard
				} else
					if (configTO.isModified()) {
						if (DEBUG) {
							Log.d(TASK_LOG, "modify the configuration...");
						}
						// The same datasource stays connected; only a changed configuration is
						// pushed to the service.
						res = this.bind.configure(previusTO, configTO);
					} else {
						if (DEBUG) {
							Log.d(TASK_LOG, "same datasource");
						}
					}

				// Keeps the instance that was registered before instead of the equal one from
				// settings.
				newTO = previusTO;
			} else {
				if (DEBUG) {
					Log.d(TASK_LOG, "stop service");
				}
				// The service is stopped before swapping, so neither datasource is left open
				// during the change.
				this.stopBkgService();

				// Close former datasource but not the Keyboard
				if (!(previusTO instanceof KeyboardTO)) {
					// A keyboard was never registered, so it is never closed.
					if (previusTO != null) {
						if (DEBUG) {
							Log.d(TASK_LOG, "remove previous");
						}
						res = this.bind.close(previusTO, true);
					}
				}
				// Register only if not the keyboard
				Log.i(TASK_LOG, "register new data" + (isForwarding ? "sink" : "source"));
				if (!(newTO instanceof KeyboardTO)) {
					// register returns the registered datasource, or null on failure, which makes
					// the result false and leaves the field null.
					newTO = this.bind.register(newTO, configTO);
				}
				// Only a successful registration is logged and, for forwarding, updates the id
				// used to classify events.
				if (newTO != null) {
					String msg = getString(R.string.main_msg_registered, newTO.getName());
					this.logsList.addLogItem(new LogItem(7, msg, isForwarding));
					if (isForwarding) {
						this.forwardingDatasourceId = newTO.getId(); 
					}
				} else {
					res = false;
				}
			}

		// Control text: "tap to select" when there is no datasource, a scanner label with no
		// description for type proxy, otherwise the type and name.
		String type = getString(R.string.main_tap_to_select);
		String desc = "";
		if (newTO != null) {
			if( newTO.getType().equalsIgnoreCase( "proxy" ) ) {
				type = getString(R.string.main_barcode_scanner);
				desc = "";
			} else {
				type = newTO.getType();
				desc = newTO.getName();
			}
		}

		// Assigning the field here means a null newTO clears the side that was unregistered.
		if (isForwarding) {
			this.forwardingTO = newTO;
			// Update the output
			dataIOControlOutput.setDescription(desc);
			dataIOControlOutput.setTitle(type);
		} else {
			this.datasourceTO = newTO;
			updateTitle(this.datasourceTO);
			// Update the input
			dataIOControlInput.setDescription(desc);
			dataIOControlInput.setTitle(type);
		}
		return res;
	}

	/**
	 * Records the running flag and mirrors it on the slider and the menu; a stop also resets the
	 * byte counter and sets both IO controls to inactive. Returns the flag it was given.
	 */
	private boolean updateButtons(boolean running) {
		this.running = running;
		if( !this.running ) {
			bytesReceived = 0;
			bytesReceivedTextView.setText(getString(R.string.main_msg_bytes_received, "" + bytesReceived) );
		}
		if( !this.running ) {
			dataIOControlInput.setStatus( DataIOControl.DataIOControlState.Inactive );
			dataIOControlOutput.setStatus( DataIOControl.DataIOControlState.Inactive );
		}
		// The menu item is null until onCreateOptionsMenu has run, so it is updated only when
		// present.
		btnCommandStart.setImageResource( running ? R.drawable.slider_on : R.drawable.slider_off );
		if (startStopMenuItem != null) {
			startStopMenuItem.setTitle(running ? R.string.main_menu_stop : R.string.main_menu_start);
		}
		return this.running;
	}

	/**
	 * Starts without a completed auth; a Google Spreadsheet forwarding first triggers the auth
	 * flow.
	 */
	protected synchronized boolean startBkgService() {
		return doStartBkgService(false);
	}

	/**
	 * Returns false when there is no datasource or an open fails, and true once both are open or
	 * when the auth task has been started instead.
	 */
	protected synchronized boolean doStartBkgService(boolean authSucceeded) {
		boolean result = true;
		if (datasourceTO == null && forwardingTO == null) {
			result = updateButtons(false);
		} else if(forwardingTO instanceof GoogleSpreadsheetTO && !authSucceeded) {
			runAuthTask();
		} else {
			// Each non-keyboard datasource is opened and the results are combined; e.g. input true
			// and forwarding false gives false, and both are then closed again.
			running = true;
			if (! (datasourceTO instanceof KeyboardTO)) {
				if (datasourceTO != null) {
					running &= bind.open(datasourceTO);
				}
			}
			if (! (forwardingTO instanceof KeyboardTO)) {
				if (forwardingTO != null) {
					running &= bind.open(forwardingTO);
				}
			}
			// A camera-scanner input starts the scan activity once everything is open.
			if (running) {
				if (datasourceTO instanceof CameraScannerTO) {
					startBarCodeScanner();
				}
			}
			if (!running) {
				stopBkgService();
			} else {
				updateButtons(running);
			}
			result = running;
		}
		return result;
	}

	/**
	 * Closes every open non-keyboard datasource, marks the state stopped with queue size -1, and
	 * returns false if any close failed.
	 */
	protected synchronized boolean stopBkgService() {
		boolean res = true;
		if (!(datasourceTO instanceof KeyboardTO)) {
			if (datasourceTO != null) {
				res &= this.bind.close(datasourceTO, false);
			}
		}
		if (!(forwardingTO instanceof KeyboardTO)) {
			if (forwardingTO != null) {
				res &= this.bind.close(forwardingTO, false);
			}
		}
		running = false;
		// -1 means no queue is known, so the next stop will not warn about data loss.
		forwardingQueueSize = -1;
		updateButtons(this.running);
		return res;
	}

	/**
	 * Sends bytes to the input (isInput true) or the forwarding datasource; true means the data
	 * was handed to the service, not that it was delivered.
	 */
	protected boolean sendDatasourceData( boolean isInput, final byte[] buff) {
		boolean result = false;

		DatasourceTO ds;

		if (isInput) {
			ds = datasourceTO;
		} else {
			ds = forwardingTO;
		}

		if (ds == null) {
			MessageBox.createAlert(Main.this,
					getString(R.string.main_msg_error_no_datasource))
					.show();
		} else {
			// HTTP client sends run on a new thread so the caller is not blocked while the request
			// runs.
			if (ds instanceof HTTPClientTO) {
				final DatasourceTO to = ds;
				new Thread("Send data") {
					@Override
					public void run() {
						bind.sendData(to, buff, 0, buff.length);
					}
				}.start();
			} else {
				bind.sendData(ds, buff, 0, buff.length);
			}
			result = true;
		}
		return result;
	}

	/**
	 * True only for the registered forwarding id; with none, forwardingDatasourceId is -1.
	 */
	private boolean isForwardDatasource(long id) {
		return id == forwardingDatasourceId;
	}

	private void updateTitle(DatasourceTO to) {
		// Does nothing
	}

	/**
	 * Service listener whose callbacks only build Messages; handleMessage does all UI work on the
	 * thread this Handler was created on.
	 */
	private class MessageHandler
	extends Handler
	implements DataReaderService.Listener {

		/**
		 * Turns each event into a log entry and a status on the input or output control, chosen by
		 * comparing arg1 with the forwarding id.
		 */
		@Override
		public void handleMessage(Message msg) {
			// arg1 holds the id narrowed to int by the sender and is widened back to long for the
			// comparison.
			long datasourceId = (long) msg.arg1;
			boolean forwarding = isForwardDatasource(datasourceId);
			// Events that arrive while the activity is finishing are dropped.
			if (!isFinishing()) {
				int resId;
				// The first LogItem argument selects the icon in LogsList.getView: 0 error, 1
				// disconnected, 3 connecting, 4 connected, 5 and 6 redirection ok and failed, 7
				// and 8 registered.
				switch (msg.what) {

				case MSG_ID_DISCONNECTED:
					if (forwarding) {
						resId = R.string.main_msg_forwarding_disconnected;
					} else {
						resId = R.string.main_msg_disconnected;
					}
					logsList.addLogItem(new LogItem(1, getString(resId), forwarding));
					break;

				case MSG_ID_DISCONNECTED_FORCED:
					if (forwarding) {
						resId = R.string.main_msg_forwarding_disconnected_exception;
					} else {
						resId = R.string.main_msg_disconnected_exception;
					}
					// msg.obj holds the exception message, filled into the string resource.
					logsList.addLogItem(new LogItem(1, getString(resId, msg.obj), forwarding));
					if (forwarding) {
						dataIOControlOutput.setStatus( DataIOControl.DataIOControlState.Disconnected );
					} else {
						dataIOControlInput.setStatus( DataIOControl.DataIOControlState.Disconnected );
					}
					break;

				case MSG_ID_CONNECTING:
					if (forwarding) {
						resId = R.string.main_msg_forwarding_connecting;
					} else {
						resId = R.string.main_msg_connecting;
					}
					// arg2 carries the attempt number shown in the log text.
					logsList.addLogItem(new LogItem(3, getString(resId, msg.arg2), forwarding));
					if (forwarding) {
						dataIOControlOutput.setStatus( DataIOControl.DataIOControlState.Connecting );
					} else {
						dataIOControlInput.setStatus( DataIOControl.DataIOControlState.Connecting );
					}
					break;

				case MSG_ID_CONNECTION_OK:
					if ( forwarding ) {
						resId = R.string.main_msg_forwarding_connection_ok;
					} else {
						resId = R.string.main_msg_connection_ok;
					}
					logsList.addLogItem(new LogItem(4, getString(resId), forwarding));
					if (forwarding) {
						dataIOControlOutput.setStatus( DataIOControl.DataIOControlState.Connected );
					} else {
						dataIOControlInput.setStatus( DataIOControl.DataIOControlState.Connected );
					}

					break;

				case MSG_ID_CONNECTION_KO:
					if (forwarding) {
						resId = R.string.main_msg_forwarding_connection_ko;
					} else {
						resId = R.string.main_msg_connection_ko;
					}
					logsList.addLogItem(new LogItem(1, getString(resId, msg.obj), forwarding));
					if (forwarding) {
						dataIOControlOutput.setStatus( DataIOControl.DataIOControlState.Disconnected );
					} else {
						dataIOControlInput.setStatus( DataIOControl.DataIOControlState.Disconnected );
					}
					break;

				case MSG_ID_READ_DATA:
					DataPacket packet = (DataPacket) msg.obj;
					// Every packet is counted, whether it is shown or not.
					bytesReceived += packet.getBytes().length;
					bytesReceivedTextView.setText(getString(R.string.main_msg_bytes_received, "" + bytesReceived) );
					// Forwarding packets are hidden unless responses are enabled; with a
					// camera-scanner input, only packets from the forwarding id are added.
					if ( packet.isFromForwarding() && !showResponse ) {
					} else
						if ( datasourceTO instanceof CameraScannerTO) {
							// Do not update output for continuous scanning
							if ( datasourceId == forwardingDatasourceId ) {
								outputList.add(packet);
							}
						} else {
							outputList.add(packet);
						}
					break;

				case MSG_ID_READ_FAILED:
					resId = R.string.main_msg_read_failed;
					logsList.addLogItem(new LogItem(0, getString(resId, msg.obj), forwarding));
					break;

				case MSG_ID_REDIRECTION_OK:
					resId = R.string.main_msg_redirection_ok;
					logsList.addLogItem(new LogItem(5, getString(resId, msg.arg2), forwarding));
					break;

				case MSG_ID_REDIRECTION_KO:
					resId = R.string.main_msg_redirection_ko;
					logsList.addLogItem(new LogItem(6, 
							getString(resId, msg.arg2, msg.obj), forwarding));
					break;

				default:
					Log.e(TASK_LOG, "ATTENTION: no code for message " + msg.what);
				}
			}
		}

		/**
		 * Posts MSG_ID_CONNECTING with the datasource id in arg1 and the attempt in arg2.
		 */
		@Override
		public void connecting(long datasourceId, int attempt) {
			if (DEBUG) {
				Log.d(TASK_LOG, "connecting ID=" + datasourceId);
			}
			Message msg = handler.obtainMessage(MSG_ID_CONNECTING);
			msg.arg1 = (int) datasourceId;
			msg.arg2 = attempt;
			msg.sendToTarget();
		}

		/**
		 * Posts CONNECTION_KO with the exception text when there is an exception, otherwise
		 * CONNECTION_OK.
		 */
		@Override
		public void connection(long datasourceId, DatasourceException exception) {
			Message msg;
			if (exception != null) {
				if (DEBUG) {
					Log.d(TASK_LOG, "connection failed for ID=" + datasourceId);
				}
				msg = handler.obtainMessage(MSG_ID_CONNECTION_KO);
				msg.obj = exception.getMessage();
			} else {
				if (DEBUG) {
					Log.d(TASK_LOG, "connection success for ID=" + datasourceId);
				}
				msg = handler.obtainMessage(MSG_ID_CONNECTION_OK);
			}
			msg.arg1 = (int) datasourceId;
			msg.sendToTarget();
		}

		/**
		 * With an exception the disconnection is reported as forced and carries its message;
		 * otherwise it is a normal disconnection.
		 */
		@Override
		public void disconnected( long datasourceId, DatasourceException exception ) {
			Message msg;
			if (exception != null) {
				if (DEBUG) {
					Log.d(TASK_LOG, "disconnection failed for ID=" + datasourceId);
				}
				msg = handler.obtainMessage(MSG_ID_DISCONNECTED_FORCED);
				msg.obj = exception.getMessage();
			} else {
				if (DEBUG) {
					Log.d(TASK_LOG, "disconnection success for ID=" + datasourceId);
				}
				msg = handler.obtainMessage(MSG_ID_DISCONNECTED);
			}
			msg.arg1 = (int) datasourceId;
			msg.sendToTarget();
		}

		/**
		 * Wraps the received range in a DataPacket, flagged as forwarding when the id matches the
		 * forwarding id.
		 */
		@Override
		public void read(long datasourceId, byte[] buff, int offset, int len) {
			if (DEBUG) {
				Log.d(TASK_LOG, "readed " + len + " bytes from ID=" + datasourceId);
			}
			Message msg = handler.obtainMessage(MSG_ID_READ_DATA);
			msg.obj = new DataPacket(buff, offset, len, isForwardDatasource( datasourceId ));
			msg.arg1 = (int) datasourceId;
			msg.sendToTarget();

		}

		/**
		 * Posts READ_FAILED with the exception text, which goes to the log at level 0.
		 */
		@Override
		public void read(long datasourceId, DatasourceException exception) {
			if (DEBUG) {
				Log.d(TASK_LOG, "read failed for ID=" + datasourceId);
			}
			Message msg = handler.obtainMessage(MSG_ID_READ_FAILED);
			msg.obj = exception.getMessage();
			msg.arg1 = (int) datasourceId;
			msg.sendToTarget();
		}

		/**
		 * Updates the queue size directly, then posts a failure always and a success only with
		 * trace logs on.
		 */
		@Override
		public void redirection(long datasourceId, int queueId, int queueSize, DatasourceException exception) {
			Message msg = null;
			// Stays -1 without a forwarding datasource, so the stop confirmation never warns in
			// that case.
			forwardingQueueSize = forwardingTO == null ? -1 : queueSize;
			if (exception != null) {
				if (DEBUG) {
					Log.d(TASK_LOG, "redirection failed");
				}
				// For a failure, arg2 carries the queue id; for a success it carries the queue
				// size.
				msg = handler.obtainMessage(MSG_ID_REDIRECTION_KO);
				msg.obj = exception.getMessage();
				msg.arg2 = queueId;
			} else
				if (showTraceLogs) {
					if (DEBUG) {
						Log.d(TASK_LOG, "redirection success");
					}
					msg = handler.obtainMessage(MSG_ID_REDIRECTION_OK);
					msg.arg2 = queueSize;
				}
			if (msg != null) {
				// The forwarding id goes into arg1, so redirection messages are always classified
				// as forwarding.
				msg.arg1 = (int) forwardingDatasourceId;
				msg.sendToTarget();
			}
		}

		@Override
		public void bluetoothStopping() {
			// Does nothing
		}

		@Override
		public void bluetoothStarted(DatasourceException exception) {
			// Does nothing
		}

		/**
		 * Passes the reported expiration to the demo jammer.
		 */
		@Override
		public void licenseValidated(long expiration, String detail) {
			Log.i(TASK_LOG, "License expiration: " + expiration);
			demoJammer.setLicenseExpiration(expiration);
		}
	}

	/**
	 * Adapter for received and sent packets, newest first, with an optional row limit; clicks
	 * record the row and open the output context menu.
	 */
	protected class OutputList
	extends ArrayAdapter<DataPacket>
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

		/**
		 * Shows rows in hexadecimal instead of UTF-8 text.
		 */
		private boolean showDataAsExadecimal;
		/**
		 * Row limit from settings; 0 or less means unlimited.
		 */
		private int maxDataRows;
		private float fontSize;

		private DataPacket lastItemSelected = null;

		public OutputList(Context context) {
			super(context, R.layout.main_output_item);
		}

		/**
		 * Applies display settings and trims to the row limit, redrawing only when the format,
		 * font or row count changed.
		 */
		public void configure(Configuration configuration) {
			boolean noChange = true;

			boolean newExadecimalData = configuration.showDataAsExadecimal();
			if (showDataAsExadecimal != newExadecimalData) {
				showDataAsExadecimal = newExadecimalData;
				noChange = false;
			}

			maxDataRows = configuration.getMaxDataRows();
			if (maxDataRows > 0) {
				noChange &= removeRows( maxDataRows ) == 0;
			}

			float fontSize = configuration.getFontSizeData();
			if (this.fontSize != fontSize) {
				this.fontSize = fontSize;
				noChange = false;
			}

			if (!noChange) {
				super.notifyDataSetChanged();
			}
		}

		/**
		 * Trims to one below the limit before inserting at the top, so the list never exceeds the
		 * limit; e.g. with a limit of 3 and 3 rows, the oldest is removed, then the new one is
		 * added.
		 */
		@Override
		public void add(DataPacket dataPacket) {

			// Check the dialog frequency
			Main.this.demoJammer.isDialogShown();

			// Remove rows after last added if limit is enabled
			if (maxDataRows > 0) {
				removeRows( maxDataRows - 1 );
			}
			super.insert(dataPacket, 0);
		}

		/**
		 * Removes rows beyond maxRows from the tail (the oldest rows) and returns how many were
		 * removed, 0 when there were none.
		 */
		private int removeRows( int maxRows ) {
			int count = super.getCount() - maxRows;
			// Walks from the last excess row backwards; e.g. 5 rows and a limit of 3 remove index
			// 4, then index 3.
			for(int i = count - 1; i >= 0; i-- ) {
				super.remove( super.getItem( i + maxRows ) );
			}
			if ( count < 0 ) {
				count = 0;
			}
			return count;
		}

		public void copyInClipboard() {
			ClipboardManager clipboard = (ClipboardManager) 
					Main.this.getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(getData());
		}

		/**
		 * Joins every row, oldest first, with newlines and no trailing newline.
		 */
		public String getData() {
			StringBuffer text = new StringBuffer();
			for (int i = super.getCount() - 1; i >= 0; i--) {
				text.append(text.length() == 0 ? "" : "\n");
				text.append(super.getItem(i).getTextUtf8());
			}
			return text.toString();
		}

		/**
		 * Writes one line per row, oldest first, as timestamp, tab, UTF-8 text; returns true only
		 * if writing and closing both succeed.
		 */
		public boolean saveToFile( File file ) {
			boolean result = false;
			FileWriter writer = null;
			try {
				writer = new FileWriter( file );
				DataPacket item;
				for (int i = super.getCount() - 1; i >= 0; i--) {
					item = super.getItem(i);
					writer.append( Main.this.SDF_DATA.format(item.getTimestamp()) );
					writer.append('\t');
					writer.append( item.getTextUtf8() );
					writer.append('\n');
				}
				result = true;
			} catch ( Exception ex ) {
				Log.e( TASK_LOG, "Error in writing file " + file.getAbsolutePath(), ex );
			} finally {
				if ( writer != null ) {
					try {
						writer.close();
					} catch (Exception ex2) {
						Log.e( TASK_LOG, "Error in writing file " + file.getAbsolutePath(), ex2 );
						// A failed close also makes the result false, even after all rows were
						// written.
						result = false;
					}
				}
			}
			return result;
		}

		/**
		 * Reuses the row view when one is passed in; the text, size and colour are set each time
		 * because a reused view keeps the old values.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DataPacket item = super.getItem(position);
			if (convertView == null) {
				convertView = Main.this.layoutInflater.inflate(R.layout.main_output_item, parent, false);
			}

			TextView tv = (TextView) convertView;

			if (showDataAsExadecimal) {
				tv.setText(item.getTextHexadecimal());
			} else {
				tv.setText(item.getTextUtf8());
			}

			tv.setTextSize(fontSize);

			// Forwarding packets are gray; the others use the output colour.
			if (!item.isFromForwarding()) {
				tv.setTextColor(getResources().getColor(R.color.output));
			} else {
				tv.setTextColor(Color.GRAY);
			}

			return convertView;
		}

		/**
		 * Copies up to maxSize rows from the top, i.e. the newest; e.g. 250 rows with a limit of
		 * 200 give indexes 0 to 199.
		 */
		public DataPacket[] toArray(int maxSize) {
			DataPacket res[];
			synchronized (this) {
				int size = super.getCount();
				if (size > maxSize) {
					size = maxSize;
				}
				res = new DataPacket[size];
				for (int i = 0; i < size; i++) {
					res[i] = super.getItem(i);
				}
			}
			return res;
		}

		/**
		 * Appends saved rows in their stored newest-first order through the base add, which skips
		 * the trimming and demo check of the overriding add; a null array adds nothing.
		 */
		public void set(Parcelable[] outputItems) {
			for (int i = 0; outputItems != null && i < outputItems.length; i++) {
				super.add((DataPacket) outputItems[i]);
			}
		}

		/**
		 * Records the tapped packet for "copy line" and opens the output list's context menu.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			lastItemSelected = (DataPacket) parent.getItemAtPosition(position);
			openContextMenu(((LogFragment) Main.this.datalogPagerAdapter.getItem(1)).getListView());
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			lastItemSelected = (DataPacket) parent.getItemAtPosition(position);
			openContextMenu(((LogFragment) Main.this.datalogPagerAdapter.getItem(1)).getListView());
			return true;
		}
	}

	/**
	 * Adapter for log entries, newest first, with no row limit; tapping any row opens the log
	 * context menu.
	 */
	protected class LogsList 
	extends ArrayAdapter<LogItem>
	implements View.OnClickListener {

		private float fontSize;

		public LogsList( Context context) {
			super( context, R.layout.main_logs_item, R.id.log_item_id );
		}

		public void configure(Configuration configuration) {
			float fontSize = configuration.getFontSizeLogs();
			if (this.fontSize != fontSize) {
				this.fontSize = fontSize;
				super.notifyDataSetChanged();
			}
		}

		/**
		 * Inserted at the top, so the newest entry is shown first.
		 */
		public void addLogItem(LogItem item) {
			super.insert(item, 0);
		}

		/**
		 * Fills a log row with its text, timestamp, level icon and source label, all in the
		 * configured log font size.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LogItem item = super.getItem(position);
			if (convertView == null) {
				convertView = Main.this.layoutInflater.inflate( R.layout.main_logs_item, parent, false);
			}

			convertView.setClickable(true);
			convertView.setOnClickListener(this);

			TextView tv = (TextView) (convertView.findViewById(R.id.log_item_id));
			tv.setText(item.toString());
			tv.setTextSize(this.fontSize);

			ImageView statusView = (ImageView) convertView.findViewById(R.id.log_item_status);
			switch (item.getLevel()) {
			case 4:
				statusView.setImageResource(R.drawable.icon_log_connected);
				break;
			case 3:
				statusView.setImageResource(R.drawable.icon_log_connecting);
				break;
			case 1:
				statusView.setImageResource(R.drawable.icon_log_disconnected_system);
				break;
			case 2:
				statusView.setImageResource(R.drawable.icon_log_disconnected_user);
				break;
			case 0:
				statusView.setImageResource(R.drawable.icon_log_error);
				break;
			case 5:
				statusView.setImageResource(R.drawable.icon_log_redirect);
				break;
			case 6:
				statusView.setImageResource(R.drawable.icon_log_redirect_error);
				break;
			case 7:
			case 8:
				statusView.setImageResource(R.drawable.icon_log_registered);
				break;
			default:
				// A level outside 0 to 8 throws, so every new level needs its own case here.
				throw new RuntimeException("No color define for " + item.getLevel());
			}

			TextView timestampView = (TextView) convertView.findViewById(R.id.log_item_timestamp_id);
			timestampView.setText(item.getTimestampString());
			timestampView.setTextSize(this.fontSize);

			// Set icon for log source
			TextView iv = (TextView) convertView.findViewById(R.id.log_item_icon);
			switch (item.getSource()) {
			case 68:
				iv.setText("1");
				break;
			case 70:
				iv.setText("2");
				break;
			}


			return convertView;
		}

		/**
		 * Any row tap opens the log list's context menu, which only offers clearing.
		 */
		@Override
		public void onClick(View v) {
			openContextMenu(((LogFragment) Main.this.datalogPagerAdapter.getItem(0)).getListView());
		}

		/**
		 * Same as OutputList.toArray: the newest maxSize entries, newest first.
		 */
		public LogItem[] toArray(int maxSize) {

			LogItem res[];
			synchronized (this) {
				int size = super.getCount();
				if (size > maxSize) {
					size = maxSize;
				}
				res = new LogItem[size];
				for (int i = 0; i < size; i++) {
					res[i] = super.getItem(i);
				}
			}
			return res;
		}

		/**
		 * Appends saved entries in order; a null array adds nothing.
		 */
		public void set(Parcelable[] logItems) {
			for (int i = 0; logItems != null && i < logItems.length; i++) {
				super.add((LogItem) logItems[i]);
			}
		}
	}

	/**
	 * Launches the scan activity for a camera-scanner input and returns false if there is no such
	 * input or the launch throws.
	 */
	private boolean startBarCodeScanner() {
		boolean result = true;
		if (datasourceTO != null && datasourceTO instanceof CameraScannerTO) {
			CameraScannerTO to = (CameraScannerTO) datasourceTO;
			try {
				Log.i(TASK_LOG, "start barcode scanner activity");
				// Start the scan
				startActivityForResult(to.getIntent(), CAMERA_SCANNER_ACTIVITY);
			} catch (Throwable ex) {
				String message = getString(R.string.main_barcode_scanner_uninstalled, to.getName());
				// A failed launch is reported as a connection failure with code 101, so the log
				// shows it and the input control shows disconnected.
				DatasourceException exception = new DatasourceException(101, message, ex);
				this.handler.connection(datasourceTO.getId(), exception);
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Handles the scan activity's result: OK stores the scanned text and returns false; cancel
	 * stops the service; other codes do nothing.
	 */
	private boolean endBarCodeScanner(int resultCode, Intent intent) {
		boolean result = true;
		// Stop the datasource if no result
		switch (resultCode) {
		case RESULT_OK:
			// Retrieve scan result
			if (DEBUG) {
				Log.d(TASK_LOG, "barcode scanner activity ends with result");
			}
			// Stored until saveBarCodeScannerData sends it; while set, onResume starts the next
			// scan.
			barcodeScannerData = intent.getStringExtra("SCAN_RESULT");
			result = false;
			break;
		case RESULT_CANCELED:
			if (DEBUG) {
				Log.d(TASK_LOG, "barcode scanner activity ends without result");
			}
			// Cancelling the scanner stops the whole service, not only the scan.
			stopBkgService();
			break;
		}
		return result;
	}

	/**
	 * Dialog creation is handled by the demo jammer.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		return demoJammer.onCreateDialog(id);
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		demoJammer.onPrepareDialog(id, dialog);
		// Counts prepared dialogs; onResume resets the count and getDemoJammerCount reads it.
		demoJammerCount++;
	}

	protected int getDemoJammerCount() {
		return demoJammerCount;
	}

	/**
	 * Rereads settings, reconfigures both lists and the display flags, updates both configuration
	 * objects in place, then re-registers input and forwarding; type is only logged.
	 */
	@Override
	public void onDatasourceSelected(String type) {
		Log.d(TASK_LOG, "onDatasourceSelected " + type );
		// Initialize last configuration
		Configuration configuration = new Configuration( this );
		// Update output and trace logs configurations
		this.outputList.configure(configuration);
		this.logsList.configure(configuration);
		this.showResponse = configuration.isShowResponseEnabled();
		this.showTraceLogs = configuration.isShowTraceLogsEnabled();
		// Update data reader configurations
		configuration.updateDataReaderConfigurationTO(this.dataReaderConfigurationTO, false);
		// The update is done in place, so registerBkgDatasource sees the change through isModified
		// on an equal datasource.
		configuration.updateDataReaderConfigurationTO(this.forwardingConfigurationTO, true);
		// Update the datasources
		DatasourceTO dsTO = configuration.getDatasourceTO();
		if (DEBUG) {
			Log.d(TASK_LOG, "Selected datasource " + dsTO);
		}
		// Input first, then forwarding; each call may stop the service, so a running session ends
		// when either datasource changes.
		this.registerBkgDatasource(dsTO, false);
		dsTO = configuration.getForwardingTO();
		if (DEBUG) {
			Log.d(TASK_LOG, "Selected forwarding " + dsTO);
		}
		this.registerBkgDatasource(dsTO, true);
	}

	/**
	 * The chooser uses this code, so its result is handled like a return from settings.
	 */
	@Override
	public int getDatasourceRequestCode() {
		return MENU_SETTINGS;
	}
	
	public DataLogPagerAdapter getDataLogPagerAdapter() {
		return datalogPagerAdapter;
	}

	/*
	 * Select google spreadsheet callbacks
	 */
	
	@Override
	public String AccountName() {
		// doStartBkgService starts the auth task only when forwardingTO is a GoogleSpreadsheetTO,
		// so the cast holds on that path.
		return ((GoogleSpreadsheetTO)forwardingTO).getUser();
	}

	@Override
	public String AuthScope() {
		// Space-separated OAuth2 scopes for Drive and the spreadsheet feeds.
		return "oauth2:https://www.googleapis.com/auth/drive https://spreadsheets.google.com/feeds";
	}

	@Override
	public void onAccountChanged(String newAccountName) {
		// Does nothing
	}

	/**
	 * Shows the auth error in an alert after the superclass has handled it.
	 */
	@Override
	public void onAuthError(String message) {
		super.onAuthError(message);
		MessageBox.createAlert(this, message).show();
	}

	@Override
	public void onAuthSuccess(String authToken) {
		super.onAuthSuccess(authToken);
		// Works on a copy of the forwarding datasource carrying the new token.
		GoogleSpreadsheetTO to = new GoogleSpreadsheetTO((GoogleSpreadsheetTO)forwardingTO);
		to.setAuthToken(authToken);
		// The settings saved here are what onDatasourceSelected reads next.
		configuration.saveDatasourceTO(to.getType(), !to.isForwarding(), to);
		// Re-registers both datasources from the saved settings before starting.
		onDatasourceSelected(null);
		// Called with true so the auth task is not started again.
		doStartBkgService(true);
	}
}
