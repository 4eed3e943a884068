/*
 * Runs the phone-number registration screen: it prefills the number and country code from
 * PhoneNumberExtractor, lets the user pick a verification type, and on confirm builds a request
 * token from a JWT and starts the chosen Verification asynchronously. The VerificationListener
 * drives a three-line checklist for START, INITIATE and FINALIZE, plus a 30-step countdown wheel
 * whose ticks come from a java.util.Timer and are posted back through a Handler. On success the
 * final message appears after one second and NameActivity opens after five. DEBUG and ERROR copy
 * every log line to logcat and to a per-run log file, which onCreate attaches and onDestroy
 * releases.
 */
package com.gartaro.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.gartaro.mobile.custom.ProgressWheel;
import com.prirovel.mobile.verification.AutoSMSVerification;
import com.prirovel.mobile.verification.AutoVoiceVerification;
import com.prirovel.mobile.verification.RequestToken;
import com.prirovel.mobile.verification.SSTVoiceVerification;
import com.prirovel.mobile.verification.Verification;
import com.prirovel.mobile.verification.VerificationListener;
import com.prirovel.mobile.verification.VerificationStage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONException;

/**
 * Lets the user register a phone number through PriroVel Mobile Verification.
 */
public class VerificationActivity extends ActionBarActivity {
	// A pane holder for messages that must be displayed to the user
	//
	private TextView startCTV;
	/**
	 * Together with startCTV, one status line per verification stage; the listener turns them
	 * green on success and red on failure, and resetChecklist sets them back to blue.
	 */
	private TextView initiateCTV;
	private TextView finalizeCTV;
	
	// Progress indicator used during the INITIATE phase.
	private ProgressWheel progressPB;

	/**
	 * Message code for a countdown tick, different from UPDATE_FINALIZE_SUCCESS, though each
	 * Handler only checks its own code.
	 */
	private static final int UPDATE_PROGRESS_WHEEL = 43;
	/**
	 * The first tick comes one second after INITIATE succeeds and then one each second, so with
	 * UPDATE_PROGRESS_COUNT at 30 the wheel reaches zero about 30 seconds later.
	 */
	private static final int UPDATE_PROGRESS_DELAY_MILLISECONDS = 1000;
	private static final int UPDATE_PROGRESS_PERIOD_MILLISECONDS = 1000;
	private static final int UPDATE_PROGRESS_COUNT = 30;

	/**
	 * rescheduleTimer replaces these rather than reusing them, because a cancelled java.util.Timer
	 * cannot take new tasks and a TimerTask can be scheduled only once.
	 */
	private Timer progressUpdateTimer;
	private TimerTask progressUpdateTask;

	/**
	 * Ticks remaining; rescheduleTimer sets it to UPDATE_PROGRESS_COUNT and the tick callback
	 * lowers it by one each time.
	 */
	private int progressCount;

	
	// Holds the verification object that is used for these tests
	//
	private Verification verification;
	
	// The user's phone number to be verified
	private EditText phoneNumberET;
	// The user's country code
	private EditText countryCodeET;
	
	/**
	 * setUIUsable toggles its clickability, so it is blocked from clicks while a verification
	 * runs.
	 */
	private Button confirmButton;
	
	private static final String TAG = VerificationActivity.class.getSimpleName();

	// Marks the FINALIZE stage as complete once the success message arrives
	private Handler uiHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Returning false passes the message on to the Handler's own handleMessage as well;
			// the success case updates the views either way.
			boolean rVal = false;
			
			// The Handler is made in a field initializer, so it binds to the looper of the thread
			// that builds the activity; the Timer task in onSuccess posts here, and these view
			// changes run on that thread.
			if (msg.what == UPDATE_FINALIZE_SUCCESS) {				
				finalizeCTVCheck.setVisibility(View.VISIBLE);
				
				finalizeCTV.setText("Registration complete, app is ready for use.");
			
				finalizeCTV.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
				
			}
	
			return rVal;
		}
		
	});
	
	/**
	 * Check marks beside each status line; resetChecklist hides them, and they are shown one by
	 * one as stages pass.
	 */
	private TextView startCTVCheck;
	private TextView initiateCTVCheck;
	private TextView finalizeCTVCheck;

	/**
	 * Posted by the one-second timer task in onSuccess.
	 */
	private static final int UPDATE_FINALIZE_SUCCESS = 42;
	
	// Default the verification class to AutoVoiceVerification
	//
	private String verType = VER_TYPE_AUTO_VOICE;

	/**
	 * Its selection overwrites verType with the item's text, which onRegisterConfirm matches
	 * against the VER_TYPE constants, ignoring case.
	 */
	private Spinner verTypeSpinner;

	// The prirovel Customer ID
	private static final String CUSTOMER_ID = System.getProperty("prirovel.customer.id", "YOUR_CUSTOMER_ID");
	// The prirovel API key
	private static final String API_KEY = System.getProperty("prirovel.api.key", "YOUR_API_KEY");

	// Valid Verification types
	//
	private static final String VER_TYPE_AUTO_SMS = "AutoSMS";
	private static final String VER_TYPE_AUTO_VOICE = "AutoVoice";
	private static final String VER_TYPE_AUTO_VOICE_SST = "SSTVoice";

	/**
	 * The logger is static, so it outlives each activity instance; onDestroy removes the file
	 * handler that this instance added.
	 */
	private static final Logger LOGGER = Logger.getLogger(TAG);

	/**
	 * Lives in getFilesDir() and is emptied in every onCreate, so it holds only the current run's
	 * log.
	 */
	private File          logFile;
	private java.util.logging.Handler	logFileHandler;


	/**
	 * Logs at INFO to LOGGER, which reaches the log file once onCreate has attached the handler,
	 * and at debug level to logcat.
	 */
	private static void DEBUG(String msg)
	{
		LOGGER.log(Level.INFO, msg);
		Log.d(TAG, msg);
	}
	
	/**
	 * Uses the same two outputs at SEVERE and error level; the stack trace is attached only when
	 * ex is non-null.
	 */
	private static void ERROR(String msg, Exception ex)
	{
		if (ex != null) {
			LOGGER.log(Level.SEVERE, msg, ex);
			Log.e(TAG, msg, ex);
		} else {
			LOGGER.log(Level.SEVERE, msg);
			Log.e(TAG, msg);
		}
	}
	
	// The handles the progressUpdateTimer messages
	private Handler progressUpdateHandler;

	// Make sure our progress time starts in a known state
	private void rescheduleTimer()
	{
		// Stops any countdown still running before the timer fields are replaced.
		if (progressUpdateTimer != null)
			progressUpdateTimer.cancel();
		progressUpdateTimer = new Timer();
		progressCount = UPDATE_PROGRESS_COUNT;
		// Each call makes a new Handler, bound to the calling thread's looper, to receive the
		// ticks, so the wheel is never touched from the Timer thread.
		progressUpdateHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				boolean rVal = false;
				
				if (msg.what == UPDATE_PROGRESS_WHEEL) {
					DEBUG("Handle UPDATE_PROGRESS_WHEEL, set to " + progressCount);
					rVal = true;
					
					// The count is lowered before drawing, so the first tick shows 29, not 30.
					progressCount--;
					
					// Multiplying before dividing keeps integer precision: with 29 left, 360 * 29
					// / 30 = 348 degrees, and at 0 the arc is empty.
					progressPB.setProgress(360 * progressCount/UPDATE_PROGRESS_COUNT);
					progressPB.setText(Integer.toString(progressCount));
					
					// Stops further ticks once the count reaches zero, leaving the wheel at 0.
					if (progressCount <= 0)
						progressUpdateTimer.cancel();
					
				}
		
				return rVal;
			}
			
		});
		
		
		
		// Runs on the Timer's background thread, so it only posts a message and leaves all view
		// work to progressUpdateHandler.
		progressUpdateTask = new TimerTask() {
			@Override
			public void run() {
				DEBUG("ProgressUpdateTask ran");
				Message progressUpdateMsg = progressUpdateHandler.obtainMessage(UPDATE_PROGRESS_WHEEL);
				progressUpdateMsg.sendToTarget();
			}
		};
	}
	
	// Action Bar items are disabled on the registration page
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
	    MenuInflater inflater = getMenuInflater();
	    
	    inflater.inflate(R.menu.main_activity_actions, menu);

	    menu.findItem(R.id.action_search).setEnabled(false);
	    menu.findItem(R.id.action_arrow).setEnabled(false);

	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.register);
		
		// Set the custom logo and title
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.title_icon);

		// Set the title background gradient
		GradientDrawable gradient = 
				new GradientDrawable(
						GradientDrawable.Orientation.LEFT_RIGHT,
						new int[] {0xff51c7d7, 0xff209dbd});
		getSupportActionBar().setBackgroundDrawable(gradient);	
		getSupportActionBar().setTitle("activate");
		
		// Logging setup failures are caught and sent only to logcat, so the screen still opens
		// without a log file; logFileHandler then stays null, which onDestroy checks before
		// closing it.
		try {
            logFile = new File(getFilesDir(), "ts_register.log");

            // (Re)create the log file
           if (!logFile.exists()) {
                   logFile.createNewFile();
                   DEBUG(String.format("Debug file %s doesn't exist, creating it", logFile.getCanonicalFile()));

           } else {
                    DEBUG(String.format("Debug file %s exists, truncating it", logFile.getCanonicalFile()));
                    // Truncating through RandomAccessFile empties the previous run's log before
                    // FileHandler opens the file.
                    RandomAccessFile tmp = new RandomAccessFile(logFile, "rw");
                    tmp.setLength(0);
                    tmp.close();
            }

           // The canonical path is given as the FileHandler pattern; once the handler is added,
           // every DEBUG and ERROR call is also written here with SimpleFormatter.
           logFileHandler = new FileHandler(logFile.getCanonicalPath());
           logFileHandler.setFormatter(new SimpleFormatter());
           LOGGER.addHandler(logFileHandler);
           Log.d(TAG, "File logging goes to " + logFile.getCanonicalPath());
		} catch (IOException ioex) {
			Log.e(TAG, "Can't write java.util.logging", ioex);
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Prevent the user from pulling the soft input keyboard up immediately
		getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Extract the phone number
		PhoneNumberExtractor phoneNumberExtractor = new PhoneNumberExtractor(this);
		
		// This runs on every resume, so the fields are refilled from PhoneNumberExtractor each
		// time the screen comes back to the foreground.
		String phoneNumber = phoneNumberExtractor.getRegionalPhoneNumber();
		String countryCode = phoneNumberExtractor.getCountryCode();
		
		// A blank or missing number switches the prompt to ask for both fields; the edit texts are
		// still filled with whatever was extracted.
		if (phoneNumber != null && !phoneNumber.trim().equals("")) {
			((TextView)findViewById(R.id.ts_register_text_label)).setText("First, let's confirm your number.");
		}
		else {
			((TextView)findViewById(R.id.ts_register_text_label)).setText("First, please enter your country code and phone number.");
		}
		DEBUG("Extracted phone number is " + phoneNumber);
		
		// Grab the progress wheel.
		progressPB = ((ProgressWheel)findViewById(R.id.progressBarTwo));
		
		// Capture the status text views so they can be set later.
		startCTV = (TextView)findViewById(R.id.ts_register_status_init);
		initiateCTV = (TextView)findViewById(R.id.ts_register_status_receive);
		finalizeCTV = (TextView)findViewById(R.id.ts_register_status_final);
		
		startCTVCheck = (TextView)findViewById(R.id.ts_register_status_init_check);
		initiateCTVCheck = (TextView)findViewById(R.id.ts_register_status_receive_check);
		finalizeCTVCheck = (TextView)findViewById(R.id.ts_register_status_final_check);
		
		// Capture the editable text field so we can set it.
		phoneNumberET = ((EditText) findViewById(R.id.ts_register_phone_number_edit_text));
		phoneNumberET.setText(phoneNumber);
		
		countryCodeET = ((EditText)findViewById(R.id.ts_register_country_code_edit_text));
		countryCodeET.setText(countryCode);


		confirmButton = ((Button)findViewById(R.id.ts_register_confirm_button));
		
		// Initialize the timer
		rescheduleTimer();
		
		// Assemble the Verification spinner drop down
		verTypeSpinner = ((Spinner)findViewById(R.id.ts_register_verification_spinner));  

		// Create an ArrayAdapter using the string array and a default spinner layout
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		                this, R.array.verification_type_array, R.layout.spinner_item);

		// Apply the adapter to the spinner
		verTypeSpinner.setAdapter(adapter);
		
		
		// The listener only records the choice; the Verification object is built from it at
		// confirm time.
		verTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		        
		    	// Stores the visible item text, such as "AutoSMS", which must equal a VER_TYPE
		    	// constant (ignoring case) to select that type.
		    	verType = adapter.getItem(position).toString();
		    	
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parentView) {
		    }

		});
	}


	// This is the listener that handles the response from the verification. 
	private VerificationListener listener = new VerificationListener() {
		// Handle successful completion of the verification
		@Override
		public void onSuccess() {
			// Success is shown after one second and NameActivity opens after five; both tasks
			// share one Timer, which the second task cancels.
			TimerTask uiUpdateTask = new TimerTask() {
				@Override
				public void run() {
					// Posts through uiHandler because this task runs on the Timer thread, not the
					// main thread.
					Message msg = uiHandler.obtainMessage(UPDATE_FINALIZE_SUCCESS);
					msg.sendToTarget();
				}
			};
			
			Timer timer = new Timer();
			
			timer.schedule(uiUpdateTask, 1000);
			
			// Start the next activity after a short delay
			//
			TimerTask delayedTask = new TimerTask() {
				@Override
				public void run() {
					DEBUG("Starting CheckIn activity");
					
					// finish() takes this screen off the back stack, so pressing Back in
					// NameActivity does not return to registration.
					finish();
					startActivity(new Intent(getApplicationContext(), NameActivity.class));
					timer.cancel();
				}
			};
			
			timer.schedule(delayedTask, 5000);
		}
		
		// Handle some intermediate states of the verification
		@Override
		public void onStageSuccess(int stageCode) {
			// When INITIATE passes, the first line is marked and the countdown starts from a full
			// wheel.
			if (stageCode == VerificationStage.INITIATE) {
				startCTVCheck.setVisibility(View.VISIBLE);
				startCTV.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
				progressPB.setVisibility(View.VISIBLE);
				progressPB.setProgress(360);
				// 360 / 12 = 30, so the label starts at the same value as UPDATE_PROGRESS_COUNT
				// before the first tick.
				progressPB.setText(String.valueOf(progressPB.getProgress()/12));
		
				// A fresh Timer and task are needed here because the earlier ones may already be
				// cancelled or scheduled.
				rescheduleTimer();
				
				progressUpdateTimer.schedule(progressUpdateTask, UPDATE_PROGRESS_DELAY_MILLISECONDS, UPDATE_PROGRESS_PERIOD_MILLISECONDS);
				
			} else if (stageCode == VerificationStage.FINALIZE) {
				initiateCTVCheck.setVisibility(View.VISIBLE);
				initiateCTV.setTextColor(getResources().getColor(android.R.color.holo_green_dark));

				// FINALIZE success stops the countdown; the final check mark waits for onSuccess.
				progressUpdateTimer.cancel();
			}
		}
		
		// Handle the start of a particular stage of the verification
		@Override
		public void onStageStart(int stageCode) {
			// Stage starts are only logged; the views change only when a stage succeeds or fails.
			if (stageCode == VerificationStage.START) {
				DEBUG("Begin Stage START");
			} else if (stageCode == VerificationStage.INITIATE) {
				DEBUG("Begin Stage INITIATE");
			} else if (stageCode == VerificationStage.FINALIZE) {
				DEBUG("Begin Stage FINALIZE");
			}
			
		}
		
		// Handle failure of a particular stage of the verification
		@Override
		public void onStageFailure(int stageCode) {
			// Reset the UI
			setUIUsable(true);

			// Cancelling the task as well as the timer keeps a pending tick from running;
			// rescheduleTimer builds both again on the next INITIATE success.
			progressUpdateTimer.cancel();
			progressUpdateTask.cancel();
			
			if (stageCode == VerificationStage.START) {
				startCTV.setText("Failed to register, please try again later");
				startCTV.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
			} else if (stageCode == VerificationStage.INITIATE) {
				// An INITIATE failure only turns the line red and keeps its existing text.
				initiateCTV.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
			} else if (stageCode == VerificationStage.FINALIZE) {
				finalizeCTV.setText("Failed to register, please try again later");
				finalizeCTV.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
			}
		}
	};
	
	/**
	 * Checks that both fields are non-empty and shows an error dialog for the first empty one;
	 * otherwise it builds the token and Verification, starts it and locks the inputs.
	 */
	public void onRegisterConfirm(View v) {

		try {
			// Check the validity of the phone number.
			//
			if (countryCodeET.getText().toString().length() < 1)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.Error)
					.setMessage(R.string.err_no_country_code)
					.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
						}});
						builder.show();
			}
			else if (phoneNumberET.getText().toString().length() < 1)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.Error)
					.setMessage(R.string.err_no_phone_number)
					.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
						}});
						builder.show();
			}
			else
			{
		
				// The country code is prefixed with no separator: for example "1" and "2345678"
				// give "12345678", and that string goes to setPhoneNumber.
				String phoneNumber = countryCodeET.getText().toString() + phoneNumberET.getText().toString();

				// Input type 0 stops the soft keyboard from editing the number while the
				// verification runs; setUIUsable(true) restores it.
				phoneNumberET.setInputType(0);
				// The status container is shown now, but the wheel stays hidden until
				// onStageSuccess for INITIATE makes it visible.
				findViewById(R.id.reg_container).setVisibility(View.VISIBLE);
				progressPB.setVisibility(View.INVISIBLE);
				
		
				// Build a new JWT and RequestToken
				//
				JWTRequestToken jwtToken = new JWTRequestToken(CUSTOMER_ID, API_KEY);
				// Any of the checked exceptions caught below can come from building these two
				// tokens.
				RequestToken requestToken = new RequestToken(jwtToken.toJWTString());
				
				// Create the verification based on the selection
				//
				if (verType.equalsIgnoreCase(VER_TYPE_AUTO_SMS)) {
					verification = new AutoSMSVerification(getApplicationContext(), requestToken, listener);
				} else if (verType.equalsIgnoreCase(VER_TYPE_AUTO_VOICE_SST)) {
					verification = new SSTVoiceVerification(getApplicationContext(), requestToken, listener);
					
					// Set the app-specific overlay view
					LayoutInflater inflater = 
					(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// SSTVoice also gets an overlay view, inflated from R.layout.overlay with no
					// parent, which is handed over through the cast below.
					View appViewGroup = inflater.inflate(R.layout.overlay, null);

					SSTVoiceVerification sstVerification = (SSTVoiceVerification) verification;
					sstVerification.setAppViewGroup(appViewGroup);
				}
				else {
					// Any verType matching neither AutoSMS nor SSTVoice, including the default,
					// uses AutoVoiceVerification.
					verification = new AutoVoiceVerification(getApplicationContext(), requestToken, listener);
				}

				verification.setPhoneNumber(phoneNumber);
				// startAsync returns at once; progress arrives later through listener.
				verification.startAsync();
				
				// The inputs are locked and the checklist reset only after startAsync returns
				// without throwing.
				setUIUsable(false);

				// Reset the check lists
				resetChecklist();

			}
			
		} catch (UnsupportedOperationException uoex) {
			// The test device is not supported
			setUIUsable(true);
			// On an unsupported device the inputs are unlocked again, the status container is
			// hidden, and a non-cancelable dialog names the chosen type.
			findViewById(R.id.reg_container).setVisibility(View.INVISIBLE);

			AlertDialog.Builder errBuilder = new AlertDialog.Builder(this);
			errBuilder.setTitle("Unsupported Operation");
			errBuilder.setMessage(
					String.format("This device does not support the %s Verification type without WiFi enabled. Please either choose another Verification type or enable WiFi to proceed.", verType));
			errBuilder.setCancelable(false);
			errBuilder.setNeutralButton(android.R.string.ok,
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			            }
			        });

			errBuilder.show();
		
		
		} catch (JSONException e) {
			// Token errors are logged through ERROR only; the user sees no dialog.
			ERROR("Failed to create RequestToken from JWTRequestToken", e);
		} catch (RequestToken.IllegalTimestampException e) {
			ERROR("Failed to create RequestToken from JWTRequestToken", e);
		} catch (RequestToken.IllegalIDException e) {
			ERROR("Failed to create RequestToken from JWTRequestToken", e);
		} catch (InvalidKeyException e) {
			ERROR("Failed to create RequestToken from JWTRequestToken", e);
		} catch (NoSuchAlgorithmException e) {
			ERROR("Failed to create RequestToken from JWTRequestToken", e);
		} catch (UnsupportedEncodingException e) {
			ERROR("Failed to create RequestToken from JWTRequestToken", e);
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancels any verification in progress and any running countdown when the activity is
		// destroyed.
		if (verification != null)
			verification.cancel();
		
		if (progressUpdateTimer != null)
			progressUpdateTimer.cancel();
		// The handler is taken off the static LOGGER so later instances stop writing to this
		// instance's file, then closed to release the file.
		LOGGER.removeHandler(logFileHandler);
		if (logFileHandler != null)
			logFileHandler.close();

	}
	

	/**
	 * Toggles the button and both fields together: false after a verification starts, true after a
	 * stage failure or on an unsupported device.
	 */
	private void setUIUsable(boolean usable) {
		confirmButton.setClickable(usable);
		
		countryCodeET.setClickable(usable);
		countryCodeET.setEnabled(usable);
		
		phoneNumberET.setClickable(usable);
		phoneNumberET.setEnabled(usable);
		// Confirm cleared the input type; a usable field takes phone numbers again
		if (usable)
			phoneNumberET.setInputType(InputType.TYPE_CLASS_PHONE);
	}
	
	/**
	 * Hides all check marks and sets every status line back to blue before a new attempt; status
	 * texts changed by an earlier failure are kept.
	 */
	private void resetChecklist() {
		startCTVCheck.setVisibility(View.INVISIBLE);
		initiateCTVCheck.setVisibility(View.INVISIBLE);
		finalizeCTVCheck.setVisibility(View.INVISIBLE);
		
		startCTV.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
		initiateCTV.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
		finalizeCTV.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
		

	}
}
