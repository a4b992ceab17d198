package com.jalrabex.android.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalrabex.android.R;
import com.jalrabex.android.core.BABTService;
import com.jalrabex.android.core.BABTServiceConnection;
import com.jalrabex.android.core.JalraBexApp;
import com.jalrabex.android.core.DownloadFile;
import com.jalrabex.android.device.DeviceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class HomeScreenActivity extends BABTServiceActivity {
	/**
	 * DIALOG_EULA_ID also serves as the request code of the EULA activity, and
	 * SETTINGS_ACTIVITY_ID and CHECK_TTS_INSTALLATION_ID are request codes that onActivityResult
	 * tells apart; DIALOG_ENABLE_BLUETOOTH_ID is the only id onCreateDialog builds.
	 */
	static final int DIALOG_EULA_ID = 0;
	static final int DIALOG_ENABLE_BLUETOOTH_ID = 1;
	static final int SETTINGS_ACTIVITY_ID = 2;
	/**
	 * These three are read as result codes inside the SETTINGS_ACTIVITY_ID branch of
	 * onActivityResult, not as request codes, so REQUEST_CHANGE_DEVICE_TYPE sharing the value 3
	 * with CHECK_TTS_INSTALLATION_ID is never compared against the same variable.
	 */
	protected static final int REQUEST_MANAGE_DEVICES = 1;
	protected static final int REQUEST_SCAN_DEVICES = 2;
	protected static final int REQUEST_CHANGE_DEVICE_TYPE = 3;
	protected static final int CHECK_TTS_INSTALLATION_ID = 3;
	private static final boolean CHECK_FOR_TTS_INSTALLATION = true;

	private static final boolean SHOW_STARTUP_REGISTRATION_DIALOG = true;
	
	/**
	 * Static, so it is shared by every instance of this activity in the process;
	 * checkForTTSInitialization and checkForTTS set it to true and nothing here resets it, so the
	 * text-to-speech check starts at most once while the process lives, even when the activity is
	 * recreated.
	 */
	private static boolean isTTSCheckStarted = false;
	
	/**
	 * Non-null only between onResume and onPause, where it is created and registered and then
	 * unregistered and dropped.
	 */
	private BluetoothActionReceiver btActionRxr = null;
	
    private View homeScreen;
    private ImageView headerLogoImage;
    private ToggleButton enableBluetoothButton;

    // Screen specific elements
    
    private ViewGroup welcomeIndicators;
    private WelcomeGuideScroller welcomeScroller;
    private Handler handler;
    
    private Gallery guideStepsGallery;
    private ImageView scanningStaticImage;
    private ImageView scanningSweepImage;
    private ImageView currentDeviceOffImage;
    private ViewGroup discoveredDevicesIndicators;
    private Gallery discoveredDevicesGallery;
    private JalraBexDeviceViewAdapter deviceViewAdapter;
    private Button vConnectScanPanelScanButton;
    private Button vNoDevicesFoundPanelScanButton;
    private ImageView connectingOverlayImage;
    private ImageView connectingDeviceImage;
    private TextView connectingDeviceNameText;
    private ImageView connectedDeviceImage;
    private TextView connectedDeviceNameText;
    private ViewGroup scannedDeviceIndicators;
    private TextView discoveredDevicesText;
    private ListView deviceTypeList;
    
    // Panel specific elements
    private View welcomePanel;
    private View scanningPanel;
    private View discoveredDevicesPanel;
    private View noDevicesFoundPanel;
    private View connectingPanel;
    private View connectedPanel;
    private View connectScanPanel;
    private View stopScanPanel;
    private View optionsPanel;
    private View deviceTypePanel;
    
    // Options bar options filed
    private ImageButton vSettingsButton;
    private ImageButton vVoiceControlsButton;
    private ImageButton vHelpButton;
    private ImageButton vMoreButton;
    
    /**
     * Screen state values stored in currentScreenState and previousScreenState; each display
     * method sets its own value, and onBackPressed switches on the previous one.
     */
    private final static int BA_WELCOME_SCREEN = 0;
    private final static int BA_SCANNING_SCREEN = 1;
    private final static int BA_FOUND_DEVICES_SCREEN = 2;
    private final static int BA_CONNECTING_SCREEN = 3;
    private final static int BA_CONNECTED_SCREEN = 4;    
    private final static int BA_NO_DEVICE_SCREEN = 5;    
    private final static int BA_DEVICE_TYPE = 6;    
    
    /**
     * The back target; the welcome, connected and no-device display methods do not store the
     * scanning or connecting states here, so back never lands on those transient screens from
     * them.
     */
    private int previousScreenState = BA_WELCOME_SCREEN;
    private int currentScreenState = BA_WELCOME_SCREEN;

    /**
     * Read by BluetoothActionReceiver, which acts on no broadcast while this is false.
     */
    private boolean isResumed = false;
    /**
     * Set at the end of onDestroy; delayed connect results and service callbacks check it so they
     * do not touch views that have been released.
     */
    private boolean wasDestroyed = false;

    /**
     * Taken from the sweep image the first time the scanning screen is shown and reused;
     * scanningPanelCleanUp stops it and drops it.
     */
    private AnimationDrawable scanningAnimation;
    /**
     * The device the screens refer to; null means none is chosen, and the receiver then adopts the
     * first device found during discovery.
     */
    private BluetoothDevice currentDevice = null;

    /**
     * scanRequest and connectRequest.requested record what the user asked for while the
     * enable-Bluetooth dialog is open; answering Yes turns them into scanPending and
     * connectPending, which the STATE_ON broadcast consumes.
     */
    private boolean scanRequest = false;
    private boolean scanPending = false;
    private boolean connectPending = false;
    
    /**
     * Found devices per device type string; insertIntoDeviceTable adds without duplicates, and
     * onCreateBABTActivity restores it from the saved instance state under the key "deviceTable".
     */
    private HashMap<String, ArrayList<BluetoothDevice>> deviceTable;

    /**
     * An alias of one list inside deviceTable, chosen by setDeviceList for the selected device
     * type, so clearing or adding to deviceList changes that table entry too.
     */
    private ArrayList<BluetoothDevice> deviceList; 

    // Guide Steps View Support Fields
    private int[] guideStepsLayouts;
    private int guideStepViewW;
    private int guideStepViewH;
    /**
     * Set from deviceList.size() after discovery events and reset to 0 when a scan starts; drives
     * the scanning indicators and the choice of no-device message.
     */
    private int numDevicesFound = 0;

    // Device View Support Fields
    private int deviceViewW;
    private int deviceViewH;
    /**
     * Shared by both galleries; each set-up method recomputes it before using it.
     */
    private int gallerySpacing;
    
    private LayoutInflater inflator;
    // Connect request held while Bluetooth is being turned on
    private ConnectRequest connectRequest;

    /**
     * Filled by onConnectButtonClick when the user taps connect while Bluetooth is off; the device
     * and button are replayed through connectDevice once STATE_ON arrives with connectPending set.
     */
    private class ConnectRequest {
	boolean requested = false;
	BluetoothDevice device = null;
	Button button = null;
    }
    
    /**
     * A connect or disconnect counts as in progress while its thread is alive; see isConnecting
     * and isDisconnecting.
     */
    private Thread connectThread = null;
    private Thread disconnectThread = null;
    /**
     * Set by deviceDisconnect and cleared only by onServiceActionCompleted on a connect or
     * disconnect event, so isDisconnecting stays true after the disconnect thread ends until the
     * service reports back.
     */
    private BluetoothDevice disconnectingDevice = null;

    // View Gallery Hint and Forcing Fields
    protected boolean flagTouchStepsGallery = false;
    /**
     * Set to false in onPause when the welcome panel exists; onResume reposts the auto-scroller
     * only while it is false and flagTouchStepsGallery is false.
     */
    private boolean flagScrollWelcome = true;
    /**
     * True only below Honeycomb; on newer systems the connect button opens the system Bluetooth
     * settings instead of connecting here.
     */
    private boolean showConnectButton = true;
    
    /**
     * Turns Bluetooth broadcasts into screen changes; registered with getAllBTActionsFilter, so
     * every action it receives comes from that filter.
     */
    private class BluetoothActionReceiver extends BroadcastReceiver {        
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            Log.d(LOG_TAG, "********************************************* Received action: " + action);
            
            // Broadcasts that arrive while the activity is not resumed are dropped without any
            // state change.
            if (isResumed) {
        	if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        	    // Adapter states map to the toggle: OFF and ON set its checked state and re-enable
        	    // it, since turnOnBluetooth and turnOffBluetooth disabled it; the TURNING states
        	    // only show a toast.
        	    int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
        	    
        	    switch (state) {
        	    case BluetoothAdapter.STATE_OFF:
        		enableBluetoothButton.setChecked(false);
                        enableBluetoothButton.setEnabled(true);
		        break;
		        
        	    case BluetoothAdapter.STATE_TURNING_OFF:
        		Toast.makeText(context, R.string.bluetooth_turning_off, Toast.LENGTH_LONG).show();
        		break;
        		
        	    case BluetoothAdapter.STATE_ON:
        		enableBluetoothButton.setChecked(true);
        		enableBluetoothButton.setEnabled(true);
        		
        		// The else-if chain means a pending scan wins; if a connect was also pending it
        		// stays set and is replayed on a later STATE_ON.
        		if (scanPending) {
        		    scanPending = false;
        		    
        		    if (!isDiscovering()) {
            		        startDiscovery();
        		    }        		    
        		} else if (connectPending) {
        		    connectPending = false;
        		    connectDevice(connectRequest.device, connectRequest.button);
        		} else if (currentDevice == null) {
        		    displayWelcomeGuideUI();
        		}
        		break;
        		
        	    case BluetoothAdapter.STATE_TURNING_ON:
        		Toast.makeText(context, R.string.bluetooth_turning_on, Toast.LENGTH_LONG).show();
        		break;
        	    }
        	} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
        	    // Discovery may start from this screen or elsewhere; the scanning screen is shown
        	    // in either case.
        	    displayScanningStopScanUI();        		
        	} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
        	    // Bonded devices are merged in before counting, so a scan that finds nothing still
        	    // shows the found-devices screen when a matching device is already paired.
        	    addPairedDevices();
        	    numDevicesFound = deviceList.size();
        	    
        	    if (numDevicesFound == 0) {
        		displayNoDeviceFoundOptionsUI();
        	    } else {
        		displayDeviceFoundConnectScanUI(null, false);
        	    }
        	} else {
        	    // Any other action is read as carrying a device in EXTRA_DEVICE. A device is
        	    // recorded only while discovery is running and only if app.isPossibleJalraBexDevice
        	    // accepts it.
        	    BluetoothDevice device =
        		extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
        
        	    if (device != null) {
        		if (app.isPossibleJalraBexDevice(device)) {
	   	           if (isDiscovering()) {
	   	              insertIntoDeviceTable(app.getDeviceType(device), device);
	   	              
	   	              // The first accepted device becomes currentDevice only if none was chosen;
	   	              // startDiscovery clears it, so during a fresh scan this is the first device
	   	              // found.
	   	              if (currentDevice == null) {
	   	        	  currentDevice = getFirstDevice(); 	        
	   	              }
	   	                  
	   	              numDevicesFound = deviceList.size();
		   	      // The adapter and scanning screen are refreshed so the found counter and one lit
		   	      // dot per device follow each new device.
		   	      deviceViewAdapter.notifyDataSetChanged();
		   	      displayScanningStopScanUI();
		           }
        		}
        	    }
        	} 
            }
        }
    };
    
    /**
     * A fresh receiver is made on each registration; onResume calls this and onPause unregisters
     * it, both only when the EULA is accepted and Bluetooth is supported.
     */
    private void registerBluetoothActionReceiver() {
 	btActionRxr = new BluetoothActionReceiver();
        registerReceiver(btActionRxr, getAllBTActionsFilter());
     }

     /**
      * Must pair with an earlier registerBluetoothActionReceiver, since it unregisters the
      * instance that call stored.
      */
     private void unregisterBluetoothActionReceiver() {
        unregisterReceiver(btActionRxr);
        btActionRxr = null;
     }
     
     /**
      * Returns true as soon as one bonded device passes app.isCurrentTypeJalraBexDevice, and false
      * when Bluetooth is unsupported or no bonded device passes; showInitScreen uses it to choose
      * between the welcome guide and the device screens.
      */
     private boolean deviceHistoryExists() {
	if (isBluetoothSupported()) {
	    Iterator<BluetoothDevice> iter = btAdapter.getBondedDevices()
						      .iterator();

		while (iter.hasNext()) {
			BluetoothDevice device = iter.next();

			if (app.isCurrentTypeJalraBexDevice(device)) {
			    return true;
			}
		}	
	}
	
	return false;
    }
    
    /**
     * Adds each bonded device that app.isPossibleJalraBexDevice accepts to deviceTable under its
     * type; insertIntoDeviceTable skips ones already present, so repeated calls add no duplicates.
     */
    private void addPairedDevices() {
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        
        for (BluetoothDevice device : pairedDevices) {
            if (app.isPossibleJalraBexDevice(device)) {
                insertIntoDeviceTable(app.getDeviceType(device), device);
                
                // The panel set-up creates deviceViewAdapter, so it must run before
                // notifyDataSetChanged on the first device.
                if (discoveredDevicesPanel == null) {
                    discoveredDevicesPanelSetUp();
                }
                deviceViewAdapter.notifyDataSetChanged();
            }
        }
    }
    
    // Welcome Panel Support Methods
    private void updateWelcomeIndicators(ViewGroup indicators) {
        int nIndicators = indicators.getChildCount();
        int currentIndex = guideStepsGallery.getSelectedItemPosition();
        ImageView indicator;
        
        if (currentIndex == -1) {
            currentIndex = 0;
        }
        
        for (int i = 0; i < nIndicators; i++) {
            indicator = (ImageView)indicators.getChildAt(i);

            if (i == currentIndex) {
                indicator.setImageResource(R.drawable.notification_indicator_on);
            } else {
                indicator.setImageResource(R.drawable.notification_indicator_off);
            }  
        }        
    }

    /**
     * Appends new dots until the count reaches desiredIndicators, then removes surplus ones from
     * the front. Example: five dots and a desired count of 2 remove views 0 to 2 and keep the last
     * two; a desired count of 0 removes them all.
     */
    private void refitIndicators(ViewGroup indicators, int desiredIndicators) {
        int nIndicators = indicators.getChildCount();
        
        while (nIndicators < desiredIndicators) {
            View indicator = newIndicator();
            indicators.addView(indicator);
            nIndicators = indicators.getChildCount();
        }
        
        if (desiredIndicators < nIndicators) {
            indicators.removeViews(0, nIndicators - desiredIndicators);
        }
    }

    /**
     * Same as updateWelcomeIndicators but for the device gallery; with an empty deviceList
     * currentIndex stays -1, so every dot is shown off.
     */
    private void updateIndicators(ViewGroup indicators) {
        int nIndicators = indicators.getChildCount();
        int currentIndex = -1;
        ImageView indicator;
        
        if (!deviceList.isEmpty()) {
            currentIndex = discoveredDevicesGallery.getSelectedItemPosition();
        
            if (currentIndex == -1) {
               currentIndex = 0;
            }
        }
        
        for (int i = 0; i < nIndicators; i++) {
            indicator = (ImageView)indicators.getChildAt(i);

            if (i == currentIndex) {
        	indicator.setImageResource(R.drawable.indicator_on);
            } else {
        	indicator.setImageResource(R.drawable.indicator_off);
            }  
        }        
    }
    
    /**
     * The image is left unset here; the update methods set the on or off drawable afterwards.
     */
    private View newIndicator() {
        ImageView iv = new ImageView(getBaseContext());
        
        int pix = JalraBexApp.dipToPixels(getBaseContext(), 2);
        iv.setPadding(pix, pix, pix, pix);
        
        return iv;
    }
    
    /**
     * Auto-advances the guide gallery every TIMEDELAY milliseconds by reposting itself on handler;
     * clearing running stops the chain at its next run, since run then neither moves the gallery
     * nor reposts.
     */
    private class WelcomeGuideScroller implements Runnable {
	private static final long TIMEDELAY = 3 * 1000;
	/**
	 * Volatile so a stop() call is seen by the next run without extra locking.
	 */
	private volatile boolean running = true;

	public void run() {
	    if (running) {
    		int position = guideStepsGallery.getSelectedItemPosition();
    		
    		position++;
    		// Wraps past the last page. Example: with four pages, position 3 becomes 4 and is
    		// reset to 0.
    		if (position == guideStepsGallery.getCount()) {
    		    position = 0;
    		}
    		guideStepsGallery.setSelection(position, true);
    		handler.postDelayed(this, TIMEDELAY);
	    }
	}
	
	public void stop() {
	    running = false;
	}
    }
    
    // Dialog Support Methods
    private Dialog createTurnOnBluetoothConfirmDialog() {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
	builder.setIcon(android.R.drawable.ic_dialog_info).
		setTitle(R.string.dialog_bluetooth_permission_request_title_text).
		setMessage(R.string.dialog_bluetooth_permission_request_message_text).
		setCancelable(false).
		setPositiveButton(R.string.dialog_yes_text,
				  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			    // When both a scan and a connect were requested, turnOnBluetooth is called twice;
			    // the receiver replays them in order of priority.
			    if (scanRequest) {
				scanRequest = false;
				scanPending = true;
				
				turnOnBluetooth();
			    }
			    
			    if (connectRequest.requested) {
				connectRequest.requested = false;
				connectPending = true;
				
				turnOnBluetooth();
			    }
			}			
		}).
		setNegativeButton(R.string.dialog_no_text,
			          new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			    if (scanRequest) {
				scanRequest = false;
			    }
			    
			    if (connectRequest.requested) {				
				connectRequest.requested = false;
			    }
			    
			    dialog.cancel();
			}			
		});
	
	return builder.create();										    	    
    }
    
    // Welcome Panel Setup
    private void welcomePanelSetUp() {
        ViewStub stub = (ViewStub)findViewById(R.id.vgWelcomePanelStub);
	DisplayMetrics dm;
	Animation fade;
	int galleryPaddingW;

	welcomePanel = stub.inflate();
	
	JalraBexApp.createGradientText(resources, (ViewGroup)welcomePanel, R.id.vWelcome, R.string.jalrabex_welcome_text);
	JalraBexApp.createGradientText(resources, (ViewGroup)welcomePanel, R.id.vPrompt, R.string.jalrabex_guide_prompt_text);
	
        welcomeIndicators = (ViewGroup)welcomePanel.findViewById(R.id.vWelcomeIndicators); 
	guideStepsGallery = (Gallery)welcomePanel.findViewById(R.id.vgGuideStepsGallery);

	welcomeScroller = new WelcomeGuideScroller();
	dm = getResources().getDisplayMetrics();
        gallerySpacing = JalraBexApp.dipToPixels(this, 20);
        galleryPaddingW = JalraBexApp.dipToPixels(this, 65);
        fade = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

        fade.setDuration(1000);        
        guideStepsGallery.setSpacing(gallerySpacing);
        guideStepsGallery.setCallbackDuringFling(true);
        guideStepsGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
        			              int position, long id) {
        	updateWelcomeIndicators(welcomeIndicators);
            }

    			public void onNothingSelected(AdapterView<?> parent) {
    			}            
            });        
        
        // Any touch cancels the pending auto-scroll; returning false leaves the touch for the
        // gallery's own scrolling. Auto-scroll starts again on the next displayWelcomeGuideUI or
        // onResume.
        guideStepsGallery.setOnTouchListener(new OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				handler.removeCallbacks(welcomeScroller);
				
				return false;
			}
		});
        
        guideStepViewW = dm.widthPixels - galleryPaddingW;
        guideStepViewH = JalraBexApp.dipToPixels(this, 150);

        guideStepsGallery.setAdapter(new GuideStepsAdapter());
	guideStepsGallery.startAnimation(fade);
    }
    
    /**
     * Callbacks are removed before stop() so no queued run reposts the scroller; the adapter and
     * listeners are detached before the references are dropped.
     */
    private void welcomePanelCleanUp() {
       if (welcomePanel != null) {
          handler.removeCallbacks(welcomeScroller);
          welcomeScroller.stop();
	  welcomeScroller = null;
	  guideStepsGallery.setAdapter(null);
	  guideStepsGallery.setOnTouchListener(null);
	  guideStepsGallery.setOnItemSelectedListener(null);
	  guideStepsGallery = null;
          welcomeIndicators = null;
          welcomePanel = null;
       }
    }
    
    // Scanning Panel Setup
    private void scanningPanelSetUp() {
        ViewStub stub = (ViewStub)findViewById(R.id.vgScanningPanelStub);

	scanningPanel = stub.inflate();
	scanningStaticImage = (ImageView)scanningPanel.findViewById(R.id.vScanningStaticImage);
	scanningSweepImage = (ImageView)scanningPanel.findViewById(R.id.vScanningImage);
	JalraBexApp.createGradientText(resources, (ViewGroup)scanningPanel, R.id.vScanningText, app.getSupportedDevice().getBluetoothDiscoveringMessage());
        discoveredDevicesText = (TextView)scanningPanel.findViewById(R.id.vDevicesFoundText);
        scannedDeviceIndicators = (ViewGroup)scanningPanel.findViewById(R.id.vScanningFoundDeviceIndicators);
    }
    
    /**
     * Stops the radar animation and clears its callback, then sets the image views to resource 0
     * to release their drawables.
     */
    private void scanningPanelCleanUp() {
       if (scanningPanel != null) {
          if (scanningAnimation != null) {
	    scanningAnimation.stop();
	    scanningAnimation.setCallback(null);
            scanningAnimation = null;  	  
          }
          scannedDeviceIndicators.removeAllViews();
          scannedDeviceIndicators = null;
          discoveredDevicesText = null;
          scanningSweepImage.setImageResource(0);
          scanningSweepImage = null;
	  scanningStaticImage.setImageResource(0);
          scanningStaticImage = null;
          scanningPanel = null;
       }
    }
    
    // Discovered Devices Panel Setup
    private void discoveredDevicesPanelSetUp() {
        ViewStub stub = (ViewStub)findViewById(R.id.vgDiscoveredDevicesPanelStub);
        
        discoveredDevicesPanel = stub.inflate();
        discoveredDevicesGallery = (Gallery)discoveredDevicesPanel.findViewById(R.id.vgDiscoveredDevicesGallery);
	
	DisplayMetrics dm = getResources().getDisplayMetrics();
        gallerySpacing = JalraBexApp.dipToPixels(this, 20);
        int galleryPaddingW = JalraBexApp.dipToPixels(this, 80);
        Animation fade = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

        fade.setDuration(1000);        
        discoveredDevicesGallery.setSpacing(gallerySpacing);
        discoveredDevicesGallery.setCallbackDuringFling(true);
        discoveredDevicesGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
        	                               int position, long id) {
        	updateIndicators(discoveredDevicesIndicators);

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
	});
        
        deviceViewW = dm.widthPixels - galleryPaddingW;
        deviceViewH = JalraBexApp.dipToPixels(this, 300);
        deviceViewAdapter =  new JalraBexDeviceViewAdapter();
	    
        discoveredDevicesGallery.setAdapter(deviceViewAdapter);
	discoveredDevicesGallery.startAnimation(fade);
    }
    
    /**
     * The gallery exposes only the selected child through getSelectedView, so each position is
     * selected in turn to reach its view and release its background and device image.
     */
    private void discoveredDevicesPanelCleanUp() {
       if (discoveredDevicesPanel != null) {
          // Release the drawables of each device view before dropping the gallery
          ViewGroup deviceView;
          int deviceViewCount = discoveredDevicesGallery.getCount();
          
          if (deviceViewCount > 0) {
              for (int i = 0; i < deviceViewCount; i++) {
                 discoveredDevicesGallery.setSelection(i);
                 deviceView = (ViewGroup)discoveredDevicesGallery.getSelectedView();
  
                 if (deviceView != null) {
                    deviceView.setBackgroundResource(0);
                    ImageView deviceImage = (ImageView)deviceView.findViewById(R.id.vJalraBexDeviceViewImage);
                                    
                    if (deviceImage != null) {
                	deviceImage.setImageResource(0);
                    }
                 }               
              }
          }
          
          discoveredDevicesGallery.setAdapter(null);
          discoveredDevicesGallery.setOnItemSelectedListener(null);
          discoveredDevicesGallery = null;
          discoveredDevicesPanel = null;
       }
    }
    
    // No Devices Found Panel Setup
    private void noDevicesFoundPanelSetUp() {
	ViewStub stub = (ViewStub)findViewById(R.id.vgNoDeviceFoundPanelStub);

	noDevicesFoundPanel = stub.inflate();
	JalraBexApp.createGradientText(resources, (ViewGroup)noDevicesFoundPanel, R.id.vNoDeviceFoundText, R.string.no_device_found_text);	
        vNoDevicesFoundPanelScanButton = (Button)noDevicesFoundPanel.findViewById(R.id.vScanButton);
    }
    
    private void noDeviceFoundPanelCleanUp() {
       if (noDevicesFoundPanel != null) {
          vNoDevicesFoundPanelScanButton = null;
          noDevicesFoundPanel = null;
       }
    }
    
    // Connecting Panel Setup
    private void connectingPanelSetUp() {
	ViewStub stub = (ViewStub)findViewById(R.id.vgConnectingPanelStub);

	connectingPanel = stub.inflate();
	connectingDeviceImage = (ImageView)connectingPanel.findViewById(R.id.vJalraBexConnectingDeviceImage);
        connectingDeviceNameText = (TextView)connectingPanel.findViewById(R.id.vJalraBexConnectingDeviceNameText);
        connectingOverlayImage = (ImageView)connectingPanel.findViewById(R.id.vJalraBexConnectingBoxOverlayImage);
    }

    private void connectingPanelCleanUp() {
       if (connectingPanel != null) {
	  connectingOverlayImage.setImageResource(0);
          connectingOverlayImage = null;
          connectingDeviceNameText = null;
          connectingDeviceImage.setImageResource(0);
          connectingDeviceImage = null;
          connectingPanel = null;
       }
    }
    
    // Connected Panel Setup
    private void connectedPanelSetUp() {
	ViewStub stub = (ViewStub)findViewById(R.id.vgConnectedPanelStub);

	connectedPanel = stub.inflate();
	connectedDeviceImage = (ImageView)connectedPanel.findViewById(R.id.vJalraBexConnectedDeviceImage);
        connectedDeviceNameText = (TextView)connectedPanel.findViewById(R.id.vJalraBexConnectedDeviceNameText);
    }
    
    private void connectedPanelCleanUp() {
       if (connectedPanel != null) {
          connectedDeviceNameText = null;
          connectedDeviceImage.setImageResource(0);
          connectedDeviceImage = null;
          connectedPanel = null;
       }
    }
    
    // Options Panel Setup
    private void optionsPanelSetUp() {
	optionsPanel = findViewById(R.id.vgOptionsPanel);
	
	vSettingsButton = (ImageButton)optionsPanel.findViewById(R.id.vSettingsButton);
	vSettingsButton.setImageResource(R.drawable.btn_options_settings);
	vVoiceControlsButton = (ImageButton)optionsPanel.findViewById(R.id.vVoiceControlsButton);
	String deviceType = app.getSupportedDevice().getDeviceName().toLowerCase();
	if (deviceType.equalsIgnoreCase("ribbon") || deviceType.equalsIgnoreCase("endure"))
		vVoiceControlsButton.setImageResource(R.drawable.btn_options_controls);
	else
		vVoiceControlsButton.setImageResource(R.drawable.btn_options_voice_controls);
	vHelpButton = (ImageButton)optionsPanel.findViewById(R.id.vHelpButton);
	vHelpButton.setImageResource(R.drawable.btn_options_help);
	vMoreButton = (ImageButton)optionsPanel.findViewById(R.id.vMoreButton);
	vMoreButton.setImageResource(R.drawable.btn_options_more);
    }

    private void optionsPanelCleanUp() {
       if (optionsPanel != null) {
           vSettingsButton.setImageResource(0);
           vSettingsButton = null;
           vVoiceControlsButton.setImageResource(0);
           vVoiceControlsButton = null;
           vHelpButton.setImageResource(0);
           vHelpButton = null;
           vMoreButton.setImageResource(0);
           vMoreButton = null;
           optionsPanel = null;
       }
    }

    /**
     * Rows show the viewable names, but a click reads the product name at the same position, so
     * both DeviceFactory arrays must list types in the same order. A click stores the chosen type
     * in the preferences, makes it the supported device, refreshes the device-specific views and
     * then shows the start screen.
     */
    private void deviceTypePanelSetUp() {
        ViewStub stub = (ViewStub)findViewById(R.id.vgDeviceTypePanelStub);
        deviceTypePanel = stub.inflate();
        JalraBexApp.createGradientText(resources, (ViewGroup)deviceTypePanel, R.id.vJalraBexDeviceTypeTitleText, 
		                   R.string.device_type_title_text);
        
        deviceTypeList = (ListView)deviceTypePanel.findViewById(R.id.vJalraBexDeviceTypeList);
        deviceTypeList.setDividerHeight(0);
        
        // Fill the list
        final String[] deviceViewableTypes = DeviceFactory.getDeviceViewableNames(app.getApplicationContext());
        final String[] deviceProductTypes = DeviceFactory.getDeviceProductNames(app.getApplicationContext());
        
        deviceTypeList.setAdapter(new DeviceTypeChooserAdapter(this, deviceViewableTypes, DeviceFactory.getDeviceImages(app.getApplicationContext())));  
        deviceTypeList.setOnItemClickListener(new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	String deviceType = deviceProductTypes[position];
        	JalraBexApp app = (JalraBexApp) getApplication();
			app.setSupportedDevice(
					DeviceFactory.createDevice(app.getApplicationContext(), deviceType));
			prefs.setDeiviceTypeSpecified(deviceType);
			setDeviceSpecific();
			showInitScreen();
			
        	}
        });
    }
    
    /**
     * Drops the list reference; deviceTypePanel itself stays set.
     */
    private void deviceTypePanelCleanUp() {
        if (deviceTypePanel != null) {
            deviceTypeList = null;
        }
    }    
    // Stop Scan Panel Set Up Methods    
    private void stopScanPanelSetUp() {
	stopScanPanel = findViewById(R.id.vgStopScanPanel);
    }
    
    // Connect-Scan Panel Set Up
    private void connectScanPanelSetUp() {
	connectScanPanel = findViewById(R.id.vgConnectScanPanel);
        vConnectScanPanelScanButton = (Button)connectScanPanel.findViewById(R.id.vScanAgainButton);
    }
    
    // Main Screen Set Up Methods
    private void displayWelcomeGuideUI() {
	// Scanning and connecting are transient, so they are not kept as the back target.
	if (currentScreenState != BA_WELCOME_SCREEN) {
	   if ((currentScreenState != BA_SCANNING_SCREEN) &&
	       (currentScreenState != BA_CONNECTING_SCREEN)) {
	       previousScreenState = currentScreenState;
	   }
	   
	   currentScreenState = BA_WELCOME_SCREEN;
	}

	// The Bluetooth toggle is disabled on the scanning, connecting and chooser screens and
	// re-enabled here.
	enableBluetoothButton.setEnabled(true);
	
	if (deviceTypePanel != null) {
		deviceTypePanel.setVisibility(View.GONE);
	}
	
        if (scanningPanel != null) {
           scanningPanel.setVisibility(View.GONE);

           if (scanningAnimation != null) {
	      scanningAnimation.stop();
           }
           
           scanningStaticImage.setImageResource(0);
        }
        
        discoveredDevicesIndicators.setVisibility(View.INVISIBLE);
        
        if (discoveredDevicesPanel != null) {
            discoveredDevicesPanel.setVisibility(View.GONE);
        }
        
        if (noDevicesFoundPanel != null) {
            noDevicesFoundPanel.setVisibility(View.GONE);
        }
        
        currentDeviceOffImage.setImageResource(app.getSupportedDevice().getProductImageHomeDisconnected());
	currentDeviceOffImage.setVisibility(View.VISIBLE);

        if (connectingPanel != null) {
           connectingPanel.setVisibility(View.GONE);
           connectingDeviceImage.setImageResource(0);
           connectingOverlayImage.setImageResource(0);
        }
        
        if (connectedPanel != null) {
            connectedPanel.setVisibility(View.GONE);
            connectedDeviceImage.setImageResource(0);
         }
        
        if (stopScanPanel != null) {
            stopScanPanel.setVisibility(View.GONE);
        }
        
        if (connectScanPanel != null) {
            connectScanPanel.setVisibility(View.GONE);
        }
        
        if (welcomePanel == null) {
            welcomePanelSetUp();
        }
        
        welcomePanel.setVisibility(View.VISIBLE);        
        updateWelcomeIndicators(welcomeIndicators);
        // Removing first keeps a single scroller chain queued, so repeated visits to this screen
        // do not speed up the auto-scroll.
        handler.removeCallbacks(welcomeScroller);
        handler.postDelayed(welcomeScroller, WelcomeGuideScroller.TIMEDELAY);        
        
        if (optionsPanel == null) {
            optionsPanelSetUp();
        }
        
        optionsPanel.setVisibility(View.VISIBLE);	
    }

    /**
     * While the options bar is visible, back goes to the base class. Otherwise back is ignored
     * while connecting; on the scanning screen it stops discovery; on other screens it redraws the
     * screen named by previousScreenState.
     */
    @Override
    public void onBackPressed() {
	if (optionsPanel.getVisibility() != View.VISIBLE) {
	    if (currentScreenState != BA_CONNECTING_SCREEN) {
		if (currentScreenState == BA_SCANNING_SCREEN) {
		    if (isDiscovering()) {
			// A true result means the overridden cancelDiscovery already merged paired devices and
			// switched screens; on false the same steps are taken here.
			if (!cancelDiscovery()) {		
	   	   	   numDevicesFound = deviceList.size();
			   addPairedDevices();
	
			   if (deviceList.isEmpty()) {
			        displayNoDeviceFoundOptionsUI();
			   } else {
				currentDevice = getFirstDevice();
				displayDeviceFoundConnectScanUI(currentDevice, false);
			   }
			}
		    }
		} else {
		    switch (previousScreenState) {
		        case BA_WELCOME_SCREEN:
		    	   displayWelcomeGuideUI();
		    	   break;
		    	   
		        case BA_FOUND_DEVICES_SCREEN:
		    	   // Falls through, so the found-devices screen is replaced at once by the
		    	   // connected or no-device screen and back never ends on the found-devices screen
		    	   // from here.
		    	   displayDeviceFoundConnectScanUI(null, false);
		      // Note to show fall through to BA_CONNECTED_SCREEN display
		        case BA_CONNECTED_SCREEN:
      			   if (isJalraBexConnected()) {
      				displayDeviceConnectedUI();
      			   } else {
      				displayNoDeviceFoundOptionsUI();
      			   }
      			   break;
      			     				
      			case BA_NO_DEVICE_SCREEN:
      			   displayNoDeviceFoundOptionsUI();
      			   break;
      			   
      			// Previous states of scanning, connecting or the device-type chooser hand back to
      			// the base class.
      			default:
      			   super.onBackPressed();
      			   break;
		    }
		}
	    }
	} else {
	    super.onBackPressed();
	}
    }
    
    /**
     * With devices found, shows one lit dot per device, e.g. three devices give three lit dots.
     * With none, one dot is kept but made INVISIBLE so the row still takes its space. The label
     * then shows the text, a space and the count.
     */
    private void updateScanningScreen() {
    	if (numDevicesFound != 0) {
    	    refitIndicators(scannedDeviceIndicators, numDevicesFound);
    	    
    	    int nIndicators = scannedDeviceIndicators.getChildCount();
    	    ImageView indicator;
    	    
    	    for (int i = 0; i < nIndicators; i++) {
    		indicator = (ImageView)scannedDeviceIndicators.getChildAt(i);
    		indicator.setImageResource(R.drawable.indicator_on);
    	    }    

    	    scannedDeviceIndicators.setVisibility(View.VISIBLE);
    	} else {
    	    refitIndicators(scannedDeviceIndicators, 1);
    	    ImageView indicator = (ImageView)scannedDeviceIndicators.getChildAt(0);
    	    indicator.setImageResource(R.drawable.indicator_on);
    	    scannedDeviceIndicators.setVisibility(View.INVISIBLE);
    	}
    	    	    	
    	String devicesFoundString = getResources().getString(R.string.devices_found_text) + " " + String.valueOf(numDevicesFound);
    	discoveredDevicesText.setText(JalraBexApp.createGradientText(devicesFoundString));
    }
    	
    private void displayScanningStopScanUI() {
	// Unlike the welcome, connected and no-device screens, any current state, including
	// connecting, is stored as the back target here.
	if (currentScreenState != BA_SCANNING_SCREEN) {
	   previousScreenState = currentScreenState;
	   currentScreenState = BA_SCANNING_SCREEN;
	}
	
	// The Bluetooth toggle is disabled during a scan so the adapter is not switched while
	// discovering.
	enableBluetoothButton.setEnabled(false);
	
	if (deviceTypePanel != null) {
		deviceTypePanel.setVisibility(View.GONE);
	}
        
	if (welcomePanel != null) {
	   welcomePanel.setVisibility(View.GONE);
	}
	
        discoveredDevicesIndicators.setVisibility(View.GONE);

        if (discoveredDevicesPanel != null) {
           discoveredDevicesPanel.setVisibility(View.GONE);
        }

        if (noDevicesFoundPanel != null) {
            noDevicesFoundPanel.setVisibility(View.GONE);
         }
        
	currentDeviceOffImage.setVisibility(View.GONE);
	currentDeviceOffImage.setImageResource(0);
        
        if (connectingPanel != null) {
           connectingPanel.setVisibility(View.GONE);
           connectingDeviceImage.setImageResource(0);
           connectingOverlayImage.setImageResource(0);
        }
        
        if (connectedPanel != null) {
            connectedPanel.setVisibility(View.GONE);
            connectedDeviceImage.setImageResource(0);
         }

        if (optionsPanel != null) {
            optionsPanel.setVisibility(View.GONE);
        }
        
        if (connectScanPanel != null) {
            connectScanPanel.setVisibility(View.GONE);
        }
        
        if (scanningPanel == null) {
            scanningPanelSetUp();
        }
        
        scanningPanel.setVisibility(View.VISIBLE);        

        // The animated drawable is created once and reused; the display methods stop it when
        // leaving this screen and this restarts it.
        if (scanningAnimation == null) {
	   scanningSweepImage.setImageResource(R.anim.scanning_radar_animated);
           scanningAnimation = (AnimationDrawable)scanningSweepImage.getDrawable();
       }
       
       scanningStaticImage.setImageResource(app.getSupportedDevice().getConnectingRadarImage());
       scanningAnimation.start();
       updateScanningScreen();
       
       if (stopScanPanel == null) {
           stopScanPanelSetUp();
       }
       
       stopScanPanel.setVisibility(View.VISIBLE);    
    }

    // Options Panel Callbacks
    public void optionsSettingsClicked(View v) {
	Intent i = new Intent(this, SettingsActivity.class);
	startActivityForResult(i, SETTINGS_ACTIVITY_ID);
    }
    
    /**
     * Opens the help card for the section at the index the supported device reports as its
     * voice-control position.
     */
    public void optionsVoiceControlClicked(View v) {
		Intent i = new Intent(this, HelpCardActivity.class);
		int voiceControlPosition = app.getSupportedDevice().getVoiceControlPosition();
		i.putExtra(HelpCardActivity.EXTRA_HELP_SECTION, app.getSupportedDevice().getSections().get(voiceControlPosition));
		startActivity(i);
    }
    
    public void optionsHelpClicked(View v) {
    	Intent i = new Intent(this, HelpChooserActivity.class);
    	startActivity(i);
    }
    
    public void optionsMoreClicked(View v) {
    	Intent i = new Intent(this, MoreActivity.class);
    	startActivity(i);
    }       
    
    /**
     * Hides every other panel including the options bar and disables the Bluetooth toggle until a
     * type is picked; back from here goes to previousScreenState.
     */
    private void displayDeviceTypeChooser() {
    	if (currentScreenState != BA_DEVICE_TYPE) {
    	   previousScreenState = currentScreenState;
    	   currentScreenState = BA_DEVICE_TYPE;
    	}

    	if (welcomePanel != null) {
    	   welcomePanel.setVisibility(View.GONE);
    	}
    	
        if (scanningPanel != null) {
           scanningPanel.setVisibility(View.GONE);

           if (scanningAnimation != null) {
 	      scanningAnimation.stop();
           }
           
           scanningStaticImage.setImageResource(0);
        }
        
        discoveredDevicesIndicators.setVisibility(View.INVISIBLE);
        
        if (discoveredDevicesPanel != null) {
            discoveredDevicesPanel.setVisibility(View.GONE);
        }
        
        if (noDevicesFoundPanel != null) {
            noDevicesFoundPanel.setVisibility(View.GONE);
        }
        
        currentDeviceOffImage.setVisibility(View.GONE);
        currentDeviceOffImage.setImageResource(0);
        
        if (connectingPanel != null) {
 	    connectingPanel.setVisibility(View.GONE);
            connectingDeviceImage.setImageResource(0);
            connectingOverlayImage.setImageResource(0);
        }
        
        if (stopScanPanel != null) {
            stopScanPanel.setVisibility(View.GONE);
        }
        
        if (connectScanPanel != null) {
            connectScanPanel.setVisibility(View.GONE);
        }

        if (connectedPanel != null) {
            connectedPanel.setVisibility(View.GONE);
            connectedDeviceImage.setImageResource(0);
         }

        if (optionsPanel != null) {
            optionsPanel.setVisibility(View.GONE);
        }
        
        enableBluetoothButton.setEnabled(false);
        
        if (deviceTypePanel == null) {
        	deviceTypePanelSetUp();
        }
        
        deviceTypePanel.setVisibility(View.VISIBLE);        
    }

    /**
     * showOptionsPanel decides whether the options bar stays visible. The back target chosen here
     * is never this screen itself.
     */
    private void displayDeviceFoundConnectScanUI(BluetoothDevice unconnectedDevice, boolean showOptionsPanel) {
	if (currentScreenState != BA_FOUND_DEVICES_SCREEN) {
	   // Arriving from scanning or connecting, back should return to a stable screen: connected if
	   // a device is connected now, otherwise no-device.
	   if ((currentScreenState == BA_SCANNING_SCREEN) || (currentScreenState == BA_CONNECTING_SCREEN)) {
	      if (isJalraBexConnected()) {
	         previousScreenState = BA_CONNECTED_SCREEN;
	      } else {
	         previousScreenState = BA_NO_DEVICE_SCREEN;
	      }
	   } else {
	      // Otherwise the current screen becomes the back target, unless the back target already
	      // is this screen, in which case the same connected or no-device choice replaces it.
	      if (previousScreenState != BA_FOUND_DEVICES_SCREEN) {
	         previousScreenState = currentScreenState;
	      } else {
	         if (isJalraBexConnected()) {
	            previousScreenState = BA_CONNECTED_SCREEN;
	         } else {
	            previousScreenState = BA_NO_DEVICE_SCREEN;
	         }
	      }
	   }
	
	   currentScreenState = BA_FOUND_DEVICES_SCREEN;
	}
	
    enableBluetoothButton.setEnabled(true);
    
    if (deviceTypePanel != null) {
		deviceTypePanel.setVisibility(View.GONE);
	}
	
	if (welcomePanel != null) {
	    welcomePanel.setVisibility(View.GONE);
	}
     
        if (scanningPanel != null) {
            scanningPanel.setVisibility(View.GONE);
            
            if (scanningAnimation != null) {
               scanningAnimation.stop();
            }
            
            scanningStaticImage.setImageResource(0);
         }
        
        if (noDevicesFoundPanel != null) {
            noDevicesFoundPanel.setVisibility(View.GONE);
        }
        
        currentDeviceOffImage.setVisibility(View.GONE);
        currentDeviceOffImage.setImageResource(0);
        
        if (connectingPanel != null) {
           connectingPanel.setVisibility(View.GONE);
           connectingDeviceImage.setImageResource(0);
           connectingOverlayImage.setImageResource(0);
        }
        
        if (connectedPanel != null) {
            connectedPanel.setVisibility(View.GONE);
            connectedDeviceImage.setImageResource(0);
         }

        if (optionsPanel != null) {
            optionsPanel.setVisibility(showOptionsPanel ? View.VISIBLE: View.GONE);
        }
        
        if (stopScanPanel != null) {
            stopScanPanel.setVisibility(View.GONE);
        }
        
        if (discoveredDevicesPanel == null) {
            discoveredDevicesPanelSetUp();
        }
        
        discoveredDevicesPanel.setVisibility(View.VISIBLE);
        // The gallery is refreshed first so its count is current when the dots are refitted to it.
        updateDiscoveredDevicesGallery();
      
        refitIndicators(discoveredDevicesIndicators,
                        discoveredDevicesGallery.getCount());
        updateIndicators(discoveredDevicesIndicators);
        discoveredDevicesIndicators.setVisibility(View.VISIBLE);
        
        if (connectScanPanel == null) {
            connectScanPanelSetUp();
        }
        
        connectScanPanel.setVisibility(View.VISIBLE);   
    }
    
    /**
     * The options bar is made INVISIBLE rather than GONE, so it keeps its space and onBackPressed,
     * seeing it not visible, ignores back while connecting. A null device name leaves the name
     * text as it was.
     */
    private void displayDeviceConnectingUI(BluetoothDevice deviceToConnect) {
	if (currentScreenState != BA_CONNECTING_SCREEN) {
	   previousScreenState = currentScreenState;
	   currentScreenState = BA_CONNECTING_SCREEN;
	}
	
	enableBluetoothButton.setEnabled(false);
        
	if (deviceTypePanel != null) {
		deviceTypePanel.setVisibility(View.GONE);
	}
	
	if (welcomePanel != null) {
	   welcomePanel.setVisibility(View.GONE);
   	}
     
        if (scanningPanel != null) {
           scanningPanel.setVisibility(View.GONE);
           
           if (scanningAnimation != null) {
              scanningAnimation.stop();
           }
           
           scanningStaticImage.setImageResource(0);
        }
        
        discoveredDevicesIndicators.setVisibility(View.INVISIBLE);
        
        if (discoveredDevicesPanel != null) {
           discoveredDevicesPanel.setVisibility(View.GONE);
        }
     
        if (noDevicesFoundPanel != null) {
           noDevicesFoundPanel.setVisibility(View.GONE);
        }
        
        currentDeviceOffImage.setVisibility(View.GONE);
        currentDeviceOffImage.setImageResource(0);
        
        if (connectedPanel != null) {
           connectedPanel.setVisibility(View.GONE);
           connectedDeviceImage.setImageResource(0);
        }

        if (optionsPanel != null) {
            optionsPanel.setVisibility(View.INVISIBLE);
        }
        
        if (stopScanPanel != null) {
            stopScanPanel.setVisibility(View.GONE);
        }
        
        if (connectScanPanel != null) {
           connectScanPanel.setVisibility(View.GONE);
        }
        
        if (connectingPanel == null) {
           connectingPanelSetUp();
        }

        connectingDeviceImage.setImageResource(app.getSupportedDevice().getProductImageHomeDisconnected());
        String name = deviceToConnect.getName();
        
        if (name != null) {
           connectingDeviceNameText.setText(JalraBexApp.createGradientText(name));
        }
         
        // Shows the first overlay frame of the connecting box.
        connectingOverlayImage.setImageResource(R.drawable.connecting_box_overlay_01);        
        connectingPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The name text is set only when currentDevice is known; otherwise the panel keeps its earlier
     * text.
     */
    private void displayDeviceConnectedUI() {
	if (currentScreenState != BA_CONNECTED_SCREEN) {
	   if ((currentScreenState != BA_SCANNING_SCREEN) &&
	       (currentScreenState != BA_CONNECTING_SCREEN)) {
	       previousScreenState = currentScreenState;
	   }
	   
	   currentScreenState = BA_CONNECTED_SCREEN;
	}

	enableBluetoothButton.setEnabled(true);
	
	if (deviceTypePanel != null) {
		deviceTypePanel.setVisibility(View.GONE);
	}
	
	if (welcomePanel != null) {
	   welcomePanel.setVisibility(View.GONE);
	}
	
        if (scanningPanel != null) {
           scanningPanel.setVisibility(View.GONE);

           if (scanningAnimation != null) {
              scanningAnimation.stop();
           }
           
           scanningStaticImage.setImageResource(0);
        }
        
        discoveredDevicesIndicators.setVisibility(View.INVISIBLE);
        
        if (discoveredDevicesPanel != null) {
            discoveredDevicesPanel.setVisibility(View.GONE);
        }
        
        if (noDevicesFoundPanel != null) {
            noDevicesFoundPanel.setVisibility(View.GONE);
        }
        
        currentDeviceOffImage.setVisibility(View.GONE);
        currentDeviceOffImage.setImageResource(0);
        
        if (connectingPanel != null) {
           connectingPanel.setVisibility(View.GONE);
           connectingDeviceImage.setImageResource(0);
           connectingOverlayImage.setImageResource(0);
        }
        
        if (stopScanPanel != null) {
            stopScanPanel.setVisibility(View.GONE);
        }
        
        if (connectScanPanel != null) {
           connectScanPanel.setVisibility(View.GONE);
        }
        
        if (connectedPanel == null) {
            connectedPanelSetUp();
        }

        connectedDeviceImage.setImageResource(app.getSupportedDevice().getProductImageHomeConnected());
        
        if (currentDevice != null) {
           connectedDeviceNameText.setText(JalraBexApp.createGradientText(currentDevice.getName()));
        }
        
        connectedPanel.setVisibility(View.VISIBLE);
        
        if (optionsPanel == null) {
            optionsPanelSetUp();
        }
        
        optionsPanel.setVisibility(View.VISIBLE);	
    }

    /**
     * Shows the no-device panel with one of three messages, chosen from the device list, the
     * connection and the found count.
     */
    private void displayNoDeviceFoundOptionsUI() {
	if (currentScreenState != BA_NO_DEVICE_SCREEN) {
	   if ((currentScreenState != BA_SCANNING_SCREEN) &&
               (currentScreenState != BA_CONNECTING_SCREEN)) {
	       previousScreenState = currentScreenState;
	   }
	   
	   currentScreenState = BA_NO_DEVICE_SCREEN;
	}

	enableBluetoothButton.setEnabled(true);
	
	if (deviceTypePanel != null) {
		deviceTypePanel.setVisibility(View.GONE);
	}
	
	if (welcomePanel != null) {
	   welcomePanel.setVisibility(View.GONE);
	}
	
        if (scanningPanel != null) {
           scanningPanel.setVisibility(View.GONE);

           if (scanningAnimation != null) {
              scanningAnimation.stop();
           }
           
           scanningStaticImage.setImageResource(0);
        }
        
        discoveredDevicesIndicators.setVisibility(View.INVISIBLE);
        
        if (discoveredDevicesPanel != null) {
            discoveredDevicesPanel.setVisibility(View.GONE);
        }
   	  
        if (connectingPanel != null) {
           connectingPanel.setVisibility(View.GONE);
           connectingDeviceImage.setImageResource(0);
           connectingOverlayImage.setImageResource(0);
        }
        
        if (connectedPanel != null) {
          connectedPanel.setVisibility(View.GONE);
          connectedDeviceImage.setImageResource(0);
        }
        
        if (stopScanPanel != null) {
	   stopScanPanel.setVisibility(View.GONE);
        }
        
        if (connectScanPanel != null) {
           connectScanPanel.setVisibility(View.GONE);
        }
        
        if (noDevicesFoundPanel == null) {
           noDevicesFoundPanelSetUp();
        }
        
        noDevicesFoundPanel.setVisibility(View.VISIBLE);            

	// Example: two paired devices of this type, none connected and numDevicesFound 2 give the
	// no-active-devices message; a connected device or a count of 0 give the no-new-devices
	// message.
	if (deviceList.isEmpty()) {
	     JalraBexApp.createGradientText(resources, (ViewGroup)noDevicesFoundPanel, R.id.vNoDeviceFoundText, R.string.no_device_found_text);
	} else if (!isJalraBexConnected() && (numDevicesFound != 0)) {
	     JalraBexApp.createGradientText(resources, (ViewGroup)noDevicesFoundPanel, R.id.vNoDeviceFoundText, R.string.no_active_devices_found_text);            
        } else {
            JalraBexApp.createGradientText(resources, (ViewGroup)noDevicesFoundPanel, R.id.vNoDeviceFoundText, R.string.no_new_devices_found_text);         
	}
	
        currentDeviceOffImage.setImageResource(app.getSupportedDevice().getProductImageHomeDisconnected());
        currentDeviceOffImage.setVisibility(View.VISIBLE);
        
        if (optionsPanel == null) {
            optionsPanelSetUp();
        }
       
        optionsPanel.setVisibility(View.VISIBLE);	
    }
    
    // Device, Bluetooth and Screen Switching Support Methods
    private void turnOnBluetooth() {
        enableBluetoothButton.setEnabled(false);
        
        if (!btAdapter.enable()) {
            Toast.makeText(getApplicationContext(), R.string.bluetooth_problem_enable, Toast.LENGTH_SHORT).show();
        }	
    }
    
    private void turnOffBluetooth() {
        enableBluetoothButton.setEnabled(false);

        if (!btAdapter.disable()) {
            Toast.makeText(getApplicationContext(), R.string.bluetooth_problem_disable, Toast.LENGTH_SHORT).show();
        }	
    }

    /**
     * A connect is refused while another is in progress; otherwise the connecting screen is shown
     * before the worker thread starts.
     */
    private void connectDevice(BluetoothDevice selectedDevice, Button button) {
	if (isConnecting()) {
	    Log.e(LOG_TAG, "Already connecting");
	} else {
	    displayDeviceConnectingUI(selectedDevice);
	    deviceConnect(selectedDevice, button);
	}
    }
    
    @Override
    protected void onActivityResult(int requestCode,
				    int resultCode,
				    Intent data) {
	// Result codes from SettingsActivity: REQUEST_MANAGE_DEVICES redraws the found-devices or
	// no-device screen, REQUEST_SCAN_DEVICES starts a scan, and REQUEST_CHANGE_DEVICE_TYPE opens the
	// type chooser. Any other code does nothing.
	if (requestCode == SETTINGS_ACTIVITY_ID) {
	    switch (resultCode) {
	        case REQUEST_MANAGE_DEVICES:
		    if (!deviceList.isEmpty()) {
			displayDeviceFoundConnectScanUI(null, false);
		    } else {
			displayNoDeviceFoundOptionsUI();
		    }
	
		    break;
    		case REQUEST_SCAN_DEVICES:
	            onScanButtonClick(null);
	            break;		
    		case REQUEST_CHANGE_DEVICE_TYPE:
    			displayDeviceTypeChooser();
    	}	    
	    
    } else if (requestCode == DIALOG_EULA_ID) {
    	// Only RESULT_ACCEPTED and RESULT_DECLINED are acted on. Accepted binds the service and
    	// continues startup only if the EULA is recorded as accepted; declined closes the activity.
    	switch (resultCode) {
    	case JalraBexEulaActivity.RESULT_ACCEPTED:
			if (prefs.isEulaAccepted()) {
				// The service is bound once; a second accepted result does not bind again.
				if (serviceProxy == null) {
					serviceProxy = new BABTServiceConnection(this, this);
					serviceProxy.bind(true);
				}
			// Runs only after the EULA is accepted, before the startup registration dialog.
			int count=0;
				ActivityManager actvityManager=(ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> procInfos = actvityManager.getRunningAppProcesses();
			// Counts running processes whose name is longer than 11 characters and starts,
			// ignoring case, with "com.jalrabex". For example, "com.jalrabex.android" counts. More
			// than one such process shows a warning.
			for(int i = 0;i < procInfos.size(); i++)
			{
				//get only jalrabex process
				if(procInfos.get(i).processName.length()>11)
				if(procInfos.get(i).processName.substring(0,12).compareToIgnoreCase("com.jalrabex")==0)
				{
					count++;
				}
			}
			if(count>1){
				Toast.makeText(this, R.string.eula_problem, Toast.LENGTH_LONG).show();
		    }
    	    // Shown after the EULA is accepted here, or at start-up in onCreateBABTActivity when
    	    // it was accepted before.
    	    CommonList.showStartupRegistrationDialog(this);
			}
			break;
		
		case JalraBexEulaActivity.RESULT_DECLINED:
			finish();
    	}
    } else if (requestCode == CHECK_TTS_INSTALLATION_ID) {
    	// onResultCheckTTSInstallation checks the request code again and handles the result of
    	// checkForTTS.
    	onResultCheckTTSInstallation(requestCode, resultCode, data);
    }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }        
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {               
	// The one menu item closes the app, so onOptionsItemSelected treats any selection as exit.
	menu.add("Exit").setIcon(R.drawable.btn_close);
	
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stops BABTService before finishing, so the background service ends along with the
        // screen.
        Intent svc = new Intent(this, BABTService.class);
        this.stopService(svc);
        finish();
        return true;
    }
    
    /**
     * Narrows the base-class check to a connected device of the currently selected type; every
     * screen choice here goes through this version.
     */
    @Override
    public boolean isJalraBexConnected() {
	return super.isJalraBexConnected() &&
		app.isCurrentTypeJalraBexDevice(getConnectedJalraBexDevice());
    }
    
    /**
     * Without a paired device of the current type the welcome guide shows. With one, a connected
     * device shows the connected screen, and otherwise the first listed device is chosen and the
     * no-device screen shows; the toggle follows the adapter state in all cases.
     */
    private void showInitScreen() {
		if (deviceHistoryExists()) {
			addPairedDevices();
			numDevicesFound = deviceList.size();
			
			if (isBluetoothEnabled()) {
				enableBluetoothButton.setChecked(true);
				
				if (isJalraBexConnected()) {
					currentDevice = getConnectedJalraBexDevice(); 
					displayDeviceConnectedUI();
				} else {
					currentDevice = getFirstDevice();
					displayNoDeviceFoundOptionsUI();
				}
			} else {
				enableBluetoothButton.setChecked(false);
				currentDevice = getFirstDevice();
				displayNoDeviceFoundOptionsUI();
			}
		} else {
			if (isBluetoothEnabled()) {
				enableBluetoothButton.setChecked(true);
			} else {
				enableBluetoothButton.setChecked(false);
			}
			
			displayWelcomeGuideUI();
		}
    }
    
    /**
     * Requires the scanning, connecting, connected and options panels that onCreateBABTActivity
     * sets up; it refreshes their device-specific images and text and then switches deviceList to
     * the new type.
     */
    private void setDeviceSpecific() {
    	guideStepsLayouts = app.getSupportedDevice().getGuideStepsLayout();
	currentDeviceOffImage.setImageResource(app.getSupportedDevice().getProductImageHomeDisconnected());
	scanningStaticImage.setImageResource(app.getSupportedDevice().getConnectingRadarImage());
    connectingDeviceImage.setImageResource(app.getSupportedDevice().getProductImageHomeDisconnected());
    connectedDeviceImage.setImageResource(app.getSupportedDevice().getProductImageHomeConnected());
	JalraBexApp.createGradientText(resources, (ViewGroup)scanningPanel, R.id.vScanningText, app.getSupportedDevice().getBluetoothDiscoveringMessage());
	String deviceType = app.getSupportedDevice().getDeviceName().toLowerCase();
	if (deviceType.equalsIgnoreCase("ribbon") || deviceType.equalsIgnoreCase("endure"))
		vVoiceControlsButton.setImageResource(R.drawable.btn_options_controls);
	else
		vVoiceControlsButton.setImageResource(R.drawable.btn_options_voice_controls);
    setDeviceList();
	
	// A stopped scroller never runs again, so a new one is made; the adapter is rebuilt because
	// guideStepsLayouts changed. The new scroller is posted by the next displayWelcomeGuideUI or
	// onResume.
	if (welcomePanel != null) {
		handler.removeCallbacks(welcomeScroller);
		welcomeScroller.stop();
		welcomeScroller = null;
		welcomeScroller = new WelcomeGuideScroller();
		guideStepsGallery.setAdapter(new GuideStepsAdapter());
				
		Animation fade = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade.setDuration(1000);
		guideStepsGallery.startAnimation(fade);
	}
    }

    /**
     * Gets or creates the list for the supported device's lower-cased name, so deviceList is never
     * null after this runs.
     */
    private void setDeviceList() {
        String deviceType = app.getSupportedDevice().getDeviceName().toLowerCase();
        
        if (!deviceTable.containsKey(deviceType)) {
            deviceTable.put(deviceType, new ArrayList<BluetoothDevice>());
        }
        
        deviceList = deviceTable.get(deviceType);        
    }
    
    /**
     * Duplicates are skipped with contains, which uses BluetoothDevice.equals and so compares
     * hardware addresses.
     */
    private void insertIntoDeviceTable(String deviceType, BluetoothDevice device) {
        if (!deviceTable.containsKey(deviceType)) {
            deviceTable.put(deviceType, new ArrayList<BluetoothDevice>());
        }
        
        ArrayList<BluetoothDevice> devices = deviceTable.get(deviceType);

        if (!devices.contains(device)) {
           devices.add(device);
        }
    }
    
    @Override
    protected void onCreateBABTActivity(Bundle savedInstanceState) {
        // make sure we run after sleep
        BABTService.setRunAfterSleepValue(true);
        // The EULA activity result arrives in onActivityResult under DIALOG_EULA_ID; the
        // registration dialog is shown here only when the EULA was accepted before.
        if(!prefs.isEulaAccepted()) {
       	 Intent i = new Intent(this, JalraBexEulaActivity.class);
       	 startActivityForResult(i, DIALOG_EULA_ID);
        }
        
        
        if(prefs.isEulaAccepted()) {
        CommonList.showStartupRegistrationDialog(this);
        } 
        checkForTTSInitialization();
        // On Honeycomb and later the connect button opens the system Bluetooth settings instead.
        showConnectButton = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
        String deviceType = prefs.getDeviceTypeSpecified();
        if (deviceType != null && !deviceType.isEmpty()) {
        	app.setSupportedDevice(
        			DeviceFactory.createDevice(app.getApplicationContext(), deviceType));
        }
        setContentView(R.layout.home_screen);
        
	// deviceTable must exist before setDeviceList, which reads and fills it.
	if (savedInstanceState != null) {
	    deviceTable = (HashMap<String, ArrayList<BluetoothDevice>>)(savedInstanceState.getSerializable("deviceTable"));
	} else {
	   deviceTable = new HashMap<String, ArrayList<BluetoothDevice>>();     
	}
        
	setDeviceList();	
	connectRequest = new ConnectRequest();
	handler = new Handler();
	inflator = getLayoutInflater();       
        homeScreen = findViewById(R.id.vgHomeScreenLayout);
        homeScreen.setBackgroundResource(R.drawable.bg_01);
        headerLogoImage = (ImageView)findViewById(R.id.vJalraBexLogoImage);
        headerLogoImage.setImageResource(R.drawable.connecting_logo_jalrabex_01);
        enableBluetoothButton = (ToggleButton)findViewById(R.id.vEnableBluetoothToggleButton);
        enableBluetoothButton.setBackgroundResource(R.drawable.btn_enable_bluetooth_switch);
        currentDeviceOffImage = (ImageView)findViewById(R.id.vJalraBexDeviceImage);
        discoveredDevicesIndicators = (ViewGroup)findViewById(R.id.vDiscoveredDevicesIndicators);
        // Starts the device dots with one entry so updateIndicators has a view to set.
        refitIndicators(discoveredDevicesIndicators, 1);
        guideStepsLayouts = app.getSupportedDevice().getGuideStepsLayout();
        scanningPanelSetUp();
        scanningStaticImage.setImageResource(app.getSupportedDevice().getConnectingRadarImage());
		scanningSweepImage.setImageResource(R.anim.scanning_radar_animated);
		DownloadFile downloadFile = new DownloadFile();
		downloadFile.execute(app.getApplicationContext().getString(R.string.contact_us_url));
        // All the panels that setDeviceSpecific and the display methods touch without null checks
        // are set up here before the first screen is chosen.
        discoveredDevicesPanelSetUp();
        optionsPanelSetUp();
        stopScanPanelSetUp();
        connectScanPanelSetUp();
        connectingPanelSetUp();
        connectedPanelSetUp();
        updateIndicators(discoveredDevicesIndicators);
        // Without a stored device type the chooser comes first; its click handler then calls
        // showInitScreen.
        if (deviceType != null && !deviceType.isEmpty()) {
        	showInitScreen();
        } else {
        	displayDeviceTypeChooser();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Without a Bluetooth adapter onCreate stopped early and set up nothing to release.
        if (homeScreen == null) {
            return;
        }
        // Each cleanup releases drawables and drops references; deviceTable and deviceList are
        // cleared and any connection attempt is cancelled.
        homeScreen.setBackgroundResource(0);
        homeScreen = null;
 	headerLogoImage.setImageResource(0);
 	headerLogoImage = null;
        enableBluetoothButton.setBackgroundResource(0);
        enableBluetoothButton = null;
        welcomePanelCleanUp();
        scanningPanelCleanUp();
        discoveredDevicesPanelCleanUp();
        noDeviceFoundPanelCleanUp();
        connectingPanelCleanUp();
        connectedPanelCleanUp();
        currentDeviceOffImage.setImageResource(0);
        currentDeviceOffImage = null;
        optionsPanelCleanUp();
        deviceTypePanelCleanUp();
        deviceTable.clear();
        deviceList.clear();
        btFacade.cancelConnection();
        inflator = null;
        // Set last so delayed runnables and service callbacks that arrive after this do nothing.
        wasDestroyed = true;
    }    
    
    @Override
    protected Dialog onCreateDialog(int id) {
	// Any id other than DIALOG_ENABLE_BLUETOOTH_ID yields null.
	Dialog dialog = null;
	
	switch (id) {
	    case DIALOG_ENABLE_BLUETOOTH_ID:
	       dialog = createTurnOnBluetoothConfirmDialog();
	       break;
	}
	
	return dialog;	
    }
    
    @Override
    protected void onPause() {
	super.onPause();

	// Matches onResume, which registers the receiver under the same two conditions, so the
	// unregister call always has a receiver.
	if (prefs.isEulaAccepted()) {
		if (isBluetoothSupported()) {
			unregisterBluetoothActionReceiver();
		}
		
		if (welcomePanel != null) {
			handler.removeCallbacks(welcomeScroller);
			flagScrollWelcome = false;
		}
		
		// A scan running when the activity pauses is stopped, and the found-devices or no-device
		// screen is drawn for the return.
		if (currentScreenState == BA_SCANNING_SCREEN) {
			if (isDiscovering()) {
				if (!cancelDiscovery()) {		
					numDevicesFound = deviceList.size();
					addPairedDevices();
		
					if (deviceList.isEmpty()) {
						displayNoDeviceFoundOptionsUI();
					} else {
						currentDevice = getFirstDevice();
						displayDeviceFoundConnectScanUI(currentDevice, false);
					}
				}
			}
		} 
	 }
		   
	   isResumed = false;
    }
    
    @Override
    protected void onResume() {
	super.onResume();

	if (prefs.isEulaAccepted()) {
		if (isBluetoothSupported()) {
			registerBluetoothActionReceiver();
		}

		// The scroller is posted again only after onPause removed it, which is when
		// flagScrollWelcome became false.
		if (welcomePanel != null && !flagTouchStepsGallery && !flagScrollWelcome) {
			handler.postDelayed(welcomeScroller, WelcomeGuideScroller.TIMEDELAY);
		}		
	 }
		   
	   isResumed = true;   
    }
    
    /**
     * onCreateBABTActivity reads back only deviceTable; the discovery flag and screen states are
     * written under their keys alongside it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("isDiscovering", isDiscovering());
        outState.putSerializable("deviceTable", deviceTable);
        outState.putInt("currentScreenState", currentScreenState);
        outState.putInt("previousScreenState", previousScreenState);	
    }
    
    /**
     * Item and id are both the step's layout resource id. Each position has its own view type and
     * getView always inflates a new view, so no page reuses another's view.
     */
    private class GuideStepsAdapter extends BaseAdapter {
	public int getCount() {
	   return guideStepsLayouts.length;
	}

	public Object getItem(int position) {
	   return guideStepsLayouts[position];
	}

	public long getItemId(int position) {
	   return guideStepsLayouts[position];
	}
		
	@Override
	public int getViewTypeCount() {
	   return guideStepsLayouts.length;
	}
		
	@Override
	public int getItemViewType(int position) {
	   return position;
	}

	public View getView(int position, 
       			    View convertView, 
	                    ViewGroup parent) {
	   View currentStepView = inflator.inflate((Integer)getItem(position), null);
	   
	   Gallery.LayoutParams lp = new Gallery.LayoutParams(guideStepViewW, guideStepViewH);			
	   currentStepView.setLayoutParams(lp);
		
	   return currentStepView;
	}			
    }

    // View Adapter Used For Managing Device Views
    private class JalraBexDeviceViewAdapter extends BaseAdapter {
        public int getCount() {
           return deviceList.size();
        }

        public Object getItem(int position) {
           return deviceList.get(position);
        }

        public long getItemId(int position) {
           return position;
        }
	
	@Override
	public int getViewTypeCount() {
	   return deviceList.size();
	}
	
	@Override
	public int getItemViewType(int position) {
	   return position;
	}
	
        public View getView(int position,
                            View convertView,
                            ViewGroup parent) {
	   String name;
	   View deviceView;
           ImageView deviceImage;
           TextView deviceName;
	   TextView distinguishDevicesText;
	   TextView goToSettingsText;
           Button deviceConnectButton;
	   BluetoothDevice device = deviceList.get(position);
	           
           name = device.getName();
           deviceView = inflator.inflate(R.layout.jalrabex_device_view, null);
           deviceImage = (ImageView)deviceView.findViewById(R.id.vJalraBexDeviceViewImage);
           deviceName = (TextView)deviceView.findViewById(R.id.vJalraBexDeviceViewNameText);
	   distinguishDevicesText = (TextView)deviceView.findViewById(R.id.vDistinguishDevicesText);
	   goToSettingsText = (TextView)deviceView.findViewById(R.id.vGoToSettingsText);        
           deviceConnectButton = (Button)deviceView.findViewById(R.id.vJalraBexDeviceViewConnectButton);
	   deviceView.setBackgroundResource(R.drawable.bg_blue_notification);
	   
	   BluetoothDevice connectedDevice = getConnectedJalraBexDevice();
	   String distinguishDeviceString;
           
	   // The connected device offers Disconnect, enabled unless a disconnect is in flight. Other
	   // devices offer Connect, enabled only when nothing is connected and no connect or
	   // disconnect is in progress.
	   if (device.equals(connectedDevice)) {
	       deviceImage.setImageResource(app.getSupportedDevice().getProductImageManageConnected());
	       deviceConnectButton.setText(R.string.disconnect_button_text);
	       distinguishDeviceString = getResources().getString(R.string.connected_device);
	       deviceConnectButton.setEnabled(disconnectingDevice == null); 
           } else {
               deviceImage.setImageResource(app.getSupportedDevice().getProductImageManageDisconnected());
	       distinguishDeviceString = getResources().getString(R.string.btstatus_bond_bonded);
               deviceConnectButton.setText(R.string.connect_button_text);

               if (connectedDevice == null) {
            	   deviceConnectButton.setEnabled(!isConnecting() && !isDisconnecting());
               } else {
            	   deviceConnectButton.setEnabled(false);            	   
               }
           }
	   
	   goToSettingsText.setVisibility(View.GONE);
           
	   // A device that is not bonded is labelled as new, overriding the connected or bonded label.
	   if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
	       distinguishDeviceString = getResources().getString(R.string.new_device);
	   }
	   
	   if (name != null) {
	      deviceName.setText(JalraBexApp.createGradientText(name));
	   }
	   
	   distinguishDevicesText.setText(JalraBexApp.createGradientText(distinguishDeviceString));
	   
	   Gallery.LayoutParams lp = new Gallery.LayoutParams(deviceViewW,
	                                                      deviceViewH);
	
	   deviceView.setLayoutParams(lp);
	
	   // Tag the view with its device so it can be matched later
	   deviceView.setTag(device);	
	
	   return deviceView;
        }
    }
    
    /**
     * True while the connect thread is alive or btFacade reports a connection attempt.
     */
    public boolean isConnecting() {
   	return ((connectThread != null) && connectThread.isAlive()) ||
   		btFacade.isConnecting();   		
    }

    /**
     * Stays true after the disconnect thread ends until onServiceActionCompleted clears
     * disconnectingDevice.
     */
    public boolean isDisconnecting() {
    	return ((disconnectThread != null) && disconnectThread.isAlive()) ||
    			disconnectingDevice != null;
    }
    
    /**
     * The worker first refreshes the gallery on the UI thread so the buttons reflect the attempt,
     * then blocks in btFacade.connect off the UI thread. The result is handled 250 ms later on
     * handler's thread, showing the connected screen or, after a failure toast, the found-devices
     * screen.
     */
    public void deviceConnect(final BluetoothDevice device, final Button button) {
   	if (!isConnecting()) {
    	  connectThread = new Thread() {
	   	  public void run() {
	   		  runOnUiThread(new Runnable() {
	   			  public void run() {
	   		  	    updateDiscoveredDevicesGallery();
	  			}});
	   		  
	   		  btFacade.connect(device);
		  
	   		  // Read right after connect returns and captured by the delayed runnable, so the
	   		  // later toast reflects this attempt.
	   		  boolean failed = btFacade.didConnectFail();
			  										 	  
	   		  handler.postDelayed(new Runnable() {
	   		  	    public void run() {
	   		   		  if (!wasDestroyed) {
	   		   			updateDiscoveredDevicesGallery();

	    		  		  if (isJalraBexConnected()) {
	 		  			     currentDevice = device; 
	 		  			     displayDeviceConnectedUI();
	   		  		      } else {
			   		   		  if (failed) {
            					      Toast.makeText(getBaseContext(), R.string.problem_connect, Toast.LENGTH_LONG).show();						    
			   			      }
			   		   		  
	   		   			      displayDeviceFoundConnectScanUI(device, false);
			  	      	      }
	   		   		  }
	   		   		}
	   		  }, 250);
	   	  
	   	    // The thread was made without a Runnable, so Thread.run does nothing more here.
	   	    super.run();
	      }
  	    };
  	    
   	  connectThread.start();
     }
  }
    
    /**
     * disconnectingDevice is set before the gallery refresh so every Connect and Disconnect button
     * is disabled during the disconnect; the service's disconnect event clears it.
     */
    public void deviceDisconnect(final BluetoothDevice device, Button button) {
   	if (!isDisconnecting()) {
   		disconnectingDevice = device;
   		updateDiscoveredDevicesGallery();
   		button.setEnabled(false);
   		disconnectThread = new Thread() {
	   		  public void run() {
	   			  btFacade.disconnect(device);
	   			  super.run();
	   		  }
   		};
		  
   		disconnectThread.start();
     }
    }
    
    /**
     * On Honeycomb and later the tap only opens the system Bluetooth settings. Otherwise, with
     * Bluetooth off the request is saved and the enable dialog shown; with Bluetooth on and
     * nothing in progress, the gallery's selected device is disconnected when one is connected or
     * connected otherwise.
     */
    public void onConnectButtonClick(View v) {
   	if (!showConnectButton) {
   		startActivityForResult(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS), 0);
   		updateDiscoveredDevicesGallery();
   		return;
   	}
   	
   	BluetoothDevice selectedDevice = (BluetoothDevice)discoveredDevicesGallery.getSelectedItem();
        
   	if (!isBluetoothEnabled()) {
   	   connectRequest.requested = true;
   	   connectRequest.device = selectedDevice;
   	   connectRequest.button = (Button)v;

   	   showDialog(DIALOG_ENABLE_BLUETOOTH_ID);
   	} else {
   	  if (!isConnecting() && !isDisconnecting()) {
   	     if (isJalraBexConnected()) {
   	        if (!isDisconnecting()) {
   	  	   deviceDisconnect(selectedDevice, (Button)v);
   	        }	    	  
   	     } else if (!isConnecting()) {
   	           connectDevice(selectedDevice, (Button)v);
   	     }
   	  } else {
   		Log.e(LOG_TAG, "Already connecting");
          }
   	}
    } 

    public void updateDiscoveredDevicesGallery() {
   	// Buttons are enabled only when no connect or disconnect is in progress.
   	boolean shouldEnable = !isConnecting() && !isDisconnecting();
   	boolean somethingConnected = false;
   	BluetoothDevice connectedDevice = getConnectedJalraBexDevice();
   	
   	if (connectedDevice != null) {
   	   somethingConnected = true;
   	}

   	if (deviceViewAdapter != null) {
   	   deviceViewAdapter.notifyDataSetChanged();
   	}   	
   	
   	if (discoveredDevicesGallery != null) {	
   	   // Set the connect button state accordingly
   	   int n = discoveredDevicesGallery.getChildCount();
   	   View v;
   	   BluetoothDevice thisDevice;
       
   	   for (int i = 0; i < n; i++) {
   		v = discoveredDevicesGallery.getChildAt(i);
      	   	// Each device view carries its BluetoothDevice as its tag, set in
      	   	// JalraBexDeviceViewAdapter.getView().
      	   	thisDevice = (BluetoothDevice)v.getTag();
      	   	Button deviceConnectButton = (Button)v.findViewById(R.id.vJalraBexDeviceViewConnectButton);
      	   	// This is a reference comparison, so the button is enabled only when the tag is the
      	   	// same object that getConnectedJalraBexDevice() returned.
      	   	deviceConnectButton.setEnabled(connectedDevice == thisDevice && shouldEnable);
   	    }
      	
    	// Selects the connected device's page so the gallery centres on it.
    	if (connectedDevice != null) {
      	   // Select the "connected" device in the gallery
    	   int deviceViewCount = discoveredDevicesGallery.getCount();
      	
    	   if (deviceViewCount > 0) {
    		for (int i = 0; i < deviceViewCount; i++) {
    		   BluetoothDevice device = (BluetoothDevice)discoveredDevicesGallery.getItemAtPosition(i);

    		   if (device.equals(connectedDevice)) {
                      discoveredDevicesGallery.setSelection(i);
                      break;
                    }
    		}
    	   }
    	}
   	}

    	if (vConnectScanPanelScanButton != null) {
   	   // Scanning again is allowed only with nothing connected and nothing in progress.
   	   vConnectScanPanelScanButton.setEnabled(!somethingConnected && shouldEnable);
    	}
    }
    
    /**
     * Also called from onActivityResult with a null view for REQUEST_SCAN_DEVICES. With Bluetooth
     * off the scan is deferred through the enable dialog and STATE_ON.
     */
    public void onScanButtonClick(View v) {
	if (!isBluetoothEnabled()) {
	   scanRequest = true;
	   
	   showDialog(DIALOG_ENABLE_BLUETOOTH_ID);
	} else {
	  if (!isDiscovering()) {
	     startDiscovery();
	  }
	} 
    }
        
    /**
     * Same steps as the back button during a scan.
     */
    public void onStopScanButtonClick(View v) {
	if (isDiscovering()) {
	   if (!cancelDiscovery()) {
	      numDevicesFound = deviceList.size();
		  addPairedDevices();

	      if (deviceList.isEmpty()) {
	          displayNoDeviceFoundOptionsUI();
	      } else {
		  currentDevice = getFirstDevice();
		  displayDeviceFoundConnectScanUI(currentDevice, false);
	      }
	   }
	}
    }
    
    /**
     * Decides by the adapter's state, not the toggle's checked state; the broadcasts then set the
     * toggle.
     */
    public void onEnableBluetoothToggleButtonClick(View v) {
	if (isBluetoothEnabled()) {
	   turnOffBluetooth();
	} else {
	  turnOnBluetooth();
	}
    }
    
    /**
     * When the base cancel succeeds, bonded devices are merged in and the found-devices or
     * no-device screen is drawn; callers handle a false result themselves.
     */
    @Override
    public boolean cancelDiscovery() {
	boolean result = false;
	
	if (super.cancelDiscovery()) {
	   numDevicesFound = deviceList.size();
	   addPairedDevices();

           if (deviceList.isEmpty()) {
               displayNoDeviceFoundOptionsUI();
           } else {
	       currentDevice = getFirstDevice();
	       displayDeviceFoundConnectScanUI(currentDevice, false);
           }
	   
	   result = true;
	}

	return result;
    }
    
    @Override
    public boolean startDiscovery() {
	boolean result = false;
	
	// On success only the current type's list is cleared; other types in deviceTable keep their
	// devices.
	if (super.startDiscovery()) {
	   currentDevice = null;
	   deviceList.clear();

	   if (discoveredDevicesPanel == null) {
	       discoveredDevicesPanelSetUp();
	   }
	   
	   deviceViewAdapter.notifyDataSetChanged();
	   numDevicesFound = 0;

           if (scanningPanel == null) {
        	scanningPanelSetUp();
           }
           
           // This text is replaced at once by updateScanningScreen, called from
           // displayScanningStopScanUI, which adds a space before the count.
           String devicesFoundString = getResources().getString(R.string.devices_found_text) + String.valueOf(numDevicesFound);
           discoveredDevicesText.setText(JalraBexApp.createGradientText(devicesFoundString));
           displayScanningStopScanUI();
	   result = true;
	}
	
	return result;
    }
    
    /**
     * Null when the list is empty, which the receiver and showInitScreen pass on as currentDevice.
     */
    public BluetoothDevice getFirstDevice() {
	return (deviceList.size() > 0)? deviceList.get(0): null;
    }
    
    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        
	// Covers a device that was already connected when the service bound: shows it as connected and
	// runs a non-forced firmware check.
	if (!wasDestroyed) {
	   if (isJalraBexConnected()) {
	       currentDevice = getConnectedJalraBexDevice();
	       
	       if (discoveredDevicesPanel == null) {
	           discoveredDevicesPanelSetUp();
	       }
	   
	       deviceViewAdapter.notifyDataSetChanged();
	       displayDeviceConnectedUI();
	       performFirmwareCheck(false);
	   }
	}
    }
    
    @Override
    public void onServiceActionCompleted(String action, int id) {
        super.onServiceActionCompleted(action, id);
        
	if (!wasDestroyed) {
   	   // On connect, any disconnect marker is cleared and the device is recorded under its own
   	   // type before the connected screen and a non-forced firmware check.
   	   if (action.equals(ACTION_SVC_DEVICE_CONNECTED) && isJalraBexConnected()) {
   	      disconnectingDevice = null;
   	      currentDevice = getConnectedJalraBexDevice();
           insertIntoDeviceTable(app.getDeviceType(currentDevice), currentDevice);
   	      
           if (discoveredDevicesPanel == null) {
   	         discoveredDevicesPanelSetUp();
           }
   	      
           deviceViewAdapter.notifyDataSetChanged();
   	      displayDeviceConnectedUI();
	      performFirmwareCheck(false);
   	   } else if (action.equals(ACTION_SVC_DEVICE_DISCONNECTED)) {
   	      disconnectingDevice = null;

   	      if (deviceViewAdapter != null) {
   	         deviceViewAdapter.notifyDataSetChanged();
   	      }
   	      
   	      updateDiscoveredDevicesGallery();

   	      if ((currentDevice == null) && !deviceList.isEmpty()) {
   	         currentDevice = getFirstDevice();
   	      }

   	      if (currentDevice == null) {
   	         displayWelcomeGuideUI();
   	     } else {
   	       if (discoveredDevicesPanel == null) {
   		          discoveredDevicesPanelSetUp();
   	       }

   	       deviceViewAdapter.notifyDataSetChanged();

   	       if (currentScreenState == BA_FOUND_DEVICES_SCREEN) {
   	          displayDeviceFoundConnectScanUI(currentDevice, false);
   	        }  else {
   	          displayNoDeviceFoundOptionsUI();
   	        }
   	    }
   	  }
    	}
    	}
    
    /**
     * Disables the More button while it runs. onPostExecute shows a toast when a newer version is
     * reported, when a forced check came too soon after the last one, or when a forced check found
     * nothing new.
     */
    private class CheckFirmwareUpdate extends AsyncTask<Boolean, Void, Boolean> {
    	private boolean forceCheck = false;
    	private boolean recentCheck = false;
    	private String addressOfJalraBexConnected;
    	/**
    	 * Five minutes and seven days in milliseconds: 5 × 60 × 1000 and 7 × 24 × 3600 × 1000.
    	 */
    	private static final long FIVE_MINS_MILLIS = 300000;
    	private static final long ONE_WEEK_MILLIS = 604800000;
    	
    	@Override
    	protected void onPreExecute() {
    		vMoreButton.setEnabled(false);
    	}
    	
    	@Override    		
    	protected void onPostExecute(Boolean result) {
    		vMoreButton.setEnabled(true);
    		if (result) {
    			Toast t = Toast.makeText(HomeScreenActivity.this, R.string.notif_firmware_title, Toast.LENGTH_LONG);
    			t.show();
    		} else {
    			if (recentCheck) {
	    			Toast t = Toast.makeText(HomeScreenActivity.this, R.string.notif_firmware_recent_check, Toast.LENGTH_LONG);
	    			t.show();
    			} else if (forceCheck) {
    				Toast t = Toast.makeText(HomeScreenActivity.this, R.string.notif_firmware_not_available, Toast.LENGTH_LONG);
	    			t.show();
    			}
    		}    			
    	}

    	@Override
    	protected Boolean doInBackground(Boolean... forceCheck) {  			
    		boolean newVersionAvail = false;
    		
    		try {
	    		// Runs only with a device connected; the last-check time is stored per device
	    		// address.
	    		if (isJalraBexConnected()) {
	    			addressOfJalraBexConnected = getConnectedJalraBexDevice().getAddress();
	    			this.forceCheck = forceCheck[0];
	    			long time = System.currentTimeMillis();
	    			long diff = time - prefs.getLastTimeVersionCheck(addressOfJalraBexConnected);
	    			
	    			// Example: a forced check two minutes after the last one gives diff 120000,
	    			// below 300000, so recentCheck is set and no check runs.
	    			if (this.forceCheck && 
	    				(diff < FIVE_MINS_MILLIS)) {
	    				recentCheck = true;    				
	    			}
	    				
	        		// A forced check needs five minutes since the last one and an automatic check
	        		// needs a week; the time is stored only when a check runs.
	        		if (this.forceCheck ? (diff >= FIVE_MINS_MILLIS) : 
	        			                  (diff >= ONE_WEEK_MILLIS)) {
	        				String firmwareVersion = app.getSupportedDevice().getFirmwareVersion();
	        				newVersionAvail = checkNewFirmware(firmwareVersion);
	        				prefs.setLastTimeVersionCheck(time, addressOfJalraBexConnected);
	        		}
	    		}	    		
    		} catch (Exception ex) {
    			Log.e(LOG_TAG, ex.getMessage(), ex);
    		}
    		
    		return newVersionAvail;
    	}  			

    	/**
    	 * Parses the supported device's firmware version string; a parse failure means no update.
    	 * A version equal to the stored one with the skip flag set is also no update.
    	 */
    	private boolean checkNewFirmware(String firmwareVersion) {
    		float latestFirmwareVersion;
    		
    		try {
    			latestFirmwareVersion = Float.valueOf(firmwareVersion.trim());
    		} catch (Exception ex) {
    			Log.e(LOG_TAG, ex.getMessage(), ex);
    			return false;
    		}
			
			// Split the version into its integer major part and fractional minor part
			int majorLatestVersion = (int)latestFirmwareVersion;
			float minorLatestVersion = latestFirmwareVersion -
					                   majorLatestVersion;
			
			if ((latestFirmwareVersion == prefs.getFirmwareVersion(addressOfJalraBexConnected)) && 
				(prefs.toSkipFirmwareUpgrade(addressOfJalraBexConnected)))
				return false;

			// Only a higher version replaces the stored one.
			if (latestFirmwareVersion > prefs.getFirmwareVersion(addressOfJalraBexConnected)) {
				prefs.setFirmwareVersionFromXML(latestFirmwareVersion, addressOfJalraBexConnected);
			}
			
			BluetoothDevice connectedDevice = getConnectedJalraBexDevice();
			String name = connectedDevice.getName();
			
			int majorPresentVersion = 0;
			float minorPresentVersion = 0;
			
			// The present version is read from the device name: the text after the last capital V,
			// up to the first space. Example: "Unit V2.3 L" gives "2.3", so major 2 and minor
			// about 0.3; a name without a number leaves both at 0.
			if (name != null) {
				int startSplit = name.lastIndexOf("V");
				name = name.substring(startSplit + 1).trim();
				
				int spaceIndex = name.indexOf(' ');
				if (spaceIndex > 0) {
					name = name.substring(0, spaceIndex);
				}
				
				try {
					float tempVersion = Float.valueOf(name);
					majorPresentVersion = (int)tempVersion;
					minorPresentVersion = tempVersion - majorPresentVersion;
				} catch (NumberFormatException nfe) {
				   System.out.println("NumberFormatException: " + nfe.getMessage());
				}
				
				// Reports an update when the major part is higher, or equal with a higher fractional
				// part. Example: latest 2.4 against "V2.3" gives 2 > 2 false and 0.4 > 0.3 true.
				return (majorLatestVersion > majorPresentVersion) ||
						(majorLatestVersion == majorPresentVersion && minorLatestVersion > minorPresentVersion);
			}
			
			// A device without a name reports no update.
			return false;
		}
    }

    private void performFirmwareCheck(boolean forceCheck) {
    	new CheckFirmwareUpdate().execute(forceCheck);
    }
    
    /**
     * Rows show names[position] with images[position], so imageIds must be at least as long as
     * names. Rows are recycled through the view holder kept in the row tag.
     */
    private class DeviceTypeChooserAdapter extends ArrayAdapter<String>{
        private final Activity context;
        private final String[] names;
        private final int[] images;
     
        public DeviceTypeChooserAdapter(Activity context, String[] names, int[] imageIds) {
            super(context, R.layout.jalrabex_device_type_item , names);
            this.context = context;
            this.names = names;
            this.images = imageIds;
        }
 
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
    		View rowView = convertView;
    		DeviceTypeViewHolder holder = null;
    		if(rowView == null){
    			rowView=context.getLayoutInflater().inflate(R.layout.jalrabex_device_type_item, null, true);
    			holder = new DeviceTypeViewHolder();
    			holder.deviceName = (TextView) rowView.findViewById(R.id.deviceTypeName);
    			holder.deviceImage = (ImageView) rowView.findViewById(R.id.deviceTypeImage);
    			holder.deviceSeparator = (ImageView) rowView.findViewById(R.id.deviceTypeSeparator);
    			rowView.setTag(holder);
    		}
    		else {
    			holder = (DeviceTypeViewHolder) rowView.getTag();
    		}
    		holder.deviceName.setText(JalraBexApp.createGradientText(names[position]));
    		holder.deviceImage.setImageResource(images[position]);

    		return rowView;
    	}
	}
    
    private static class DeviceTypeViewHolder{
		public TextView deviceName;
		public ImageView deviceImage;
		public ImageView deviceSeparator;
	}
    
    /**
     * Starts a TextToSpeech engine with itself as listener; onInit handles only the first callback
     * and then shuts the engine down. A null context reports failure at once.
     */
    private class TTSTestInit implements OnInitListener {
    	// Only the first onInit callback is handled
    	private int mCounter = 0;
		private TextToSpeech mTts = null;
		public TTSTestInit(Context ctx_) {
			if (ctx_ != null) {
				mTts = new TextToSpeech(ctx_, this);    			
			} else {
				onFailedInit();
			}    	
		}
	    
		protected void onSuccessfulInit() {
			logMsgD("TTSTestInit::onSuccessfulInit");
		}
		
		protected void onFailedInit() {
	    	logMsgD("TTSTestInit::onFailedInit");
	    	showDialog_CheckForTTS("Text-to-speech requires", 
	    			               "Text-to-speech engine is not active. Make sure TTS language pack is installed and your default TTS is selected.");
	}
	
	    @Override
		public void onInit(int status_) {
			// Later onInit calls are ignored once the counter is 1.
			if(mCounter == 0) {
				mCounter++;
				
				switch (status_) {
					case TextToSpeech.SUCCESS:
						// A successful init passes only when the engine's default language is also
						// available; otherwise the failure dialog shows.
						if (checkForDefaultTTSLocale()) {
							onSuccessfulInit();
						} else {
							onFailedInit();
						}
						
						break;
						
					default:
						onFailedInit();
						break;
				}
				if (mTts != null) {
					mTts.shutdown();
					mTts = null;
				}	
			}
	    }
	    
	    /**
	     * Returns true only when the engine reports a non-empty language and isLanguageAvailable
	     * rates it as language, country or variant available; an exception from either call counts
	     * as not available.
	     */
	    protected boolean checkForDefaultTTSLocale() {
	    	boolean res = false;
	    	logMsgD("::checkForDefaultTTSLocale start check");
			if (mTts != null) {
				Locale locale = null;
				
	    		try {
	    			locale = mTts.getLanguage();	    			
	        	} catch (Exception e_) {
	        		logMsgD("::checkForDefaultTTSLocale: getLanguage EXCEPTION " + e_.getLocalizedMessage());
	        	}
				if (locale != null && locale.getLanguage()!=null && !locale.getLanguage().equals("")) {
					logMsgD("::checkForDefaultTTSLocale: - current TTS  language/locale: " + locale.getDisplayName());
					logMsgD("::checkForDefaultTTSLocale: - current TTS ISO3 language: " + locale.getISO3Language());
					logMsgD("::checkForDefaultTTSLocale: - current TTS ISO3 country: " + locale.getISO3Country());
					logMsgD("::checkForDefaultTTSLocale: - current TTS language: " + locale.getLanguage());
					logMsgD("::checkForDefaultTTSLocale: - current TTS country: " + locale.getCountry());
					
					int lang_check_result = TextToSpeech.LANG_NOT_SUPPORTED;
					
					try {
						lang_check_result = mTts.isLanguageAvailable(locale);
					} catch (Exception e_) {
						logMsgD("::checkForDefaultTTSLocale: isLanguageAvailable EXCEPTION " + e_.getLocalizedMessage());
					}
										
					if (lang_check_result == TextToSpeech.LANG_AVAILABLE ||
						lang_check_result == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
						lang_check_result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
						
						res = true;
					}
				}
			}
	    	
	    	return res;
	    }
	    
	    /**
	     * Probes each locale the JVM knows; available ones are returned and LANG_MISSING_DATA ones
	     * are gathered in a separate local list. Returns null when no engine exists, and logs the
	     * time spent.
	     */
	    protected ArrayList<Locale> checkForAvailableLocales() {
	    	ArrayList<Locale> available = null;
	    	
	    	if (mTts != null) {
	    		long startTime = android.os.SystemClock.elapsedRealtime();
	    		Locale[] locales = Locale.getAvailableLocales();
	    		ArrayList<Locale> unavailable = new ArrayList<Locale>();
	    		available = new ArrayList<Locale>();
	    		
	    		if (locales != null) {
	    			for (int ii=0; ii<locales.length; ii++) {
	    				Locale locale = locales[ii];
	    				
	    				if (locale != null) {
			    			logMsgD("-- locale: " + locale.getDisplayName());
			    			
			    			int lang_check_result = TextToSpeech.LANG_NOT_SUPPORTED;
			    			
			    			try {
			    				lang_check_result = mTts.isLanguageAvailable(locale);
			    			} catch (Exception e) {
			    				logMsgD("-- locale: isLanguageAvailable EXCEPTION");
			    			}
			    			
			    			switch (lang_check_result) {
			    				case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
			    				case TextToSpeech.LANG_COUNTRY_AVAILABLE:
			    				case TextToSpeech.LANG_AVAILABLE:
			    					available.add(locale);
			    					break;
			    					
			    				case TextToSpeech.LANG_MISSING_DATA:
			    					unavailable.add(locale);
			    					break;
			    			}
	    				}
	    			}
	    		}
	     		
	     		long workTime = android.os.SystemClock.elapsedRealtime() - startTime;
	     		logMsgD("###WTIME = " + workTime);
	    	}
	    	
	    	return available;
	    }
    }
    
    /**
     * Runs only while the preference allows it and no check has started in this process; any
     * exception is logged and the check is skipped.
     */
    protected void checkForTTSInitialization() {
    	try {
    		if (prefs.isCheckForTTSInstallationEnabled() && isTTSCheckStarted == false) {
    			logMsgD("::checkForTTSInitialization start check");
    			isTTSCheckStarted = true;
    			new TTSTestInit(this);
    		} else {
    			logMsgD("::checkForTTSInitialization check disabled");	
    		}
    	} catch (Exception e_) {
    		logMsgD("::checkForTTSInitialization: Error - Exception " + e_.getLocalizedMessage());
		}
    }
    
	/**
	 * An alternative to checkForTTSInitialization that asks the TTS engine through
	 * ACTION_CHECK_TTS_DATA; the flag is set only after the launch succeeds, so a failed launch
	 * leaves it false.
	 */
	protected void checkForTTS() {
    	try {
    		if (prefs.isCheckForTTSInstallationEnabled() && isTTSCheckStarted == false) {
    			logMsgD("::checkForTTS start check");

    			Intent checkTTSIntent = new Intent();
    			checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
    			startActivityForResult(checkTTSIntent, CHECK_TTS_INSTALLATION_ID);
    			isTTSCheckStarted = true;
    		} else {
    			logMsgD("::checkForTTS check disabled");	
    		}
    	} catch (Resources.NotFoundException e) {
    		logMsgD("::checkForTTS: Error -  NotFoundException");
		} catch (Exception e) {
			logMsgD("::checkForTTS: Error -  Exception");
		}
    }
    
    /**
     * Starts the engine's install-data activity; a launch failure is only logged.
     */
    protected void startInstallMissingTTSData() {
    	logMsgD("::startInstallMissingTTSData");
    	try {
	    	Intent installTTSPacksIntent = new Intent();
	    	installTTSPacksIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	    	startActivity(installTTSPacksIntent);
	    } catch (Resources.NotFoundException e) {
			logMsgD("::startInstallMissingTTSData: Error -  NotFoundException");
		} catch (Exception e) {
			logMsgD("::startInstallMissingTTSData: Error -  Exception");
		}
    }
    
    /**
     * Every result other than CHECK_VOICE_DATA_PASS shows the dialog: known failure codes leave
     * is_tts_ok false, and unknown codes set ret to false.
     */
    protected void onResultCheckTTSInstallation(int requestCode_, int resultCode_, Intent data_) {
    	if (requestCode_ == CHECK_TTS_INSTALLATION_ID) {
    		logMsgD("::onResultCheckTTSInstallation");
    		
    		boolean ret = true;    		
    		boolean is_tts_ok = false;
    		
    		switch (resultCode_) {
	    		case TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA:
	    			logMsgD("onResultCheckTTSInstallation: Error: Erroneous data when checking the installation status of TTS");
	    			break;
	    			
	    		case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA:
	    			logMsgD("onResultCheckTTSInstallation: Error: Missing resources when checking the installation status of TTS");
	    			break;
	    			
	    		case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_VOLUME:
	    			logMsgD("onResultCheckTTSInstallation: Error: Missing storage volume when checking the installation status of TTS");
	    			break;
	    			
	    		case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS:
	    			is_tts_ok = true;
	    			logMsgD("onResultCheckTTSInstallation: Successful checking the installation status of the TTS");
	    			break;
	    			
	    		default:
	    			ret = false;
	    			logMsgD("onResultCheckTTSInstallation: Error: Failure when checking the installation status of TTS. " +
	    					 "May be TTS hasn't been installed on your system");
	    			break;
    		}
    		
    		if ((ret == false) || (is_tts_ok == false)) {
    			showDialog_CheckForTTS("Text-to-speech requires", "Text-to-speech engine is not active. Make sure TTS language pack is installed and your default TTS is selected.");
    		}
    	}
    }
    
    /**
     * Ticking the box writes the preference at once, inverted, so a ticked box turns off future
     * checks however the dialog is closed.
     */
    protected void showDialog_CheckForTTS(String title_, String msg_) {
    	logMsgD("::showDialog_CheckForTTS");

    	CheckBox checkBox = new CheckBox(this);
		checkBox.setChecked(false);
		checkBox.setTextColor(Color.GRAY);
		checkBox.setText("Do not check TTS again");
		checkBox.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v_) {
				boolean is_checked = ((CheckBox)v_).isChecked();
				prefs.setCheckForTTSInstallationEnabled(!is_checked);
			}
		});
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(checkBox);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(linearLayout);
		alertDialogBuilder.setTitle(title_);
		alertDialogBuilder.setMessage(msg_);
		
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog_, int arg_) {
				dialog_.dismiss();
			}
		});

		alertDialogBuilder.show();
    }
       
}
