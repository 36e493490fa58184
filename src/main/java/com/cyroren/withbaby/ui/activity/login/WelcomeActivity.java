/*
 * Entry screen of setup. It resumes an unfinished initial configuration at its saved step, or lets
 * the user create an account, open LoginActivity or open a help page in the browser. Account
 * creation checks three fields, runs the create-account task and, on success, logs in with the
 * same stored credentials. Both tasks report to doAfterWSExecution, which uses callbackState to
 * tell them apart. A successful login stores the terms step and opens TermsOfUseActivity, so a
 * later launch of this screen goes straight there through checkConfig.
 */
package com.cyroren.withbaby.ui.activity.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.activity.ActionBarActivity;
import com.cyroren.withbaby.ui.activity.BaseFragmentActivity;
import com.cyroren.withbaby.ui.activity.TermsOfUseActivity;
import com.cyroren.withbaby.ui.activity.bluetooth.BTDiscoveryActivity;
import com.cyroren.withbaby.ui.activity.bluetooth.BaseBTActivity;
import com.cyroren.withbaby.ui.activity.settings.baby_profile.BabyProfileActivity;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton.Keys.InitialConfiguration;
import com.cyroren.withbaby.webservice.async.CreateAccountAsyncTask;
import com.cyroren.withbaby.webservice.async.LoginAsyncTask;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.WSResult;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;

public class WelcomeActivity extends BaseFragmentActivity implements View.OnClickListener,
								  CallbackAfterExecutionListener<WSResult>{
	
	public static final String TAG = "WelcomeActivity";

	// Components
	private Button mCreateNewAcctountBtn;

	// 0 = idle, 1 = waiting for login, 4 = waiting for account creation
	private int callbackState = NOT_WAITING;

	/**
	 * Kept in fields because the login that follows account creation runs later in the callback,
	 * after the form was read.
	 */
	private String accountEmail;
	private String accountPassword;

	@Override 
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_welcome);
		setUpControls(savedInstance);
		
		// Runs after the controls are set up, so this screen is fully built even when it
		// immediately starts another screen on top of itself.
		checkConfig();
	}

	private void checkConfig() {
		
		// Once setup is done nothing is redirected and the welcome form stays shown.
		if (!SharedPreferencesSingleton.Keys.InitialConfiguration.isInitialConfigDone()) {
			
			// Read straight from the preference key that startTermsOfUse writes. The welcome step
			// keeps this screen, and the terms, discovery and configured steps each open their own
			// screen above it.
			int configState = SharedPreferencesSingleton.getPropertyAsInt("CONFIGURATION_STEP_KEY");
			Log.i(TAG, "authenticateUser configState "+configState);
			switch (configState) {
			case InitialConfiguration.CONFIGURATION_STEP_WELCOME:
				// show welcome screen!
				break;
			case InitialConfiguration.CONFIGURATION_STEP_TERMS:
				// Login Done next show:
				startTermsOfUse();
				break;
			case InitialConfiguration.CONFIGURATION_STEP_DISCOVERY:
				startDeviceDiscovery();
				break;
			case InitialConfiguration.CONFIGURATION_STEP_CONFIGURED:
				startBabyProfile();
				break;
			default:
				// Any other stored value stops the activity with a RuntimeException that names the
				// value.
				throw new RuntimeException("Unknown Config state in Welcome Screen "+configState);
			}
			
		}		
	}


	private void startDeviceDiscovery() {
		Intent lBTDiscoveryScreenIntent = new Intent(this, BTDiscoveryActivity.class);
		lBTDiscoveryScreenIntent.putExtra("TITLE", getText(R.string.SETTINGS_SBM));
		// The initial discovery mode is passed through to BTDiscoveryActivity as its operation mode.
		lBTDiscoveryScreenIntent.putExtra("operationMode", BaseBTActivity.OPERATION_MODE_INITIAL_DISCOVERY);
		startActivity(lBTDiscoveryScreenIntent);
	}

	private void startBabyProfile() {

		Intent i = new Intent(this, BabyProfileActivity.class);
		i.putExtra("CREATION_OF_ACCOUNT", true);
		startActivity(i);
	}

	/**
	 * All three buttons share this activity as their listener; onClick tells them apart by view
	 * id.
	 */
	private void setUpControls(Bundle savedInstanceState) {
		mCreateNewAcctountBtn = (Button)findViewById(R.id.WelcomeCreateNewAccountBtn);
		mCreateNewAcctountBtn.setOnClickListener(this);
		Button lLogInBtn = (Button)findViewById(R.id.WelcomeLogInAccountBtn);
		lLogInBtn.setOnClickListener(this);

		// Find Out More button
		Button lFindOutMore = (Button)findViewById(R.id.FindOutMoreBtn);
		lFindOutMore.setOnClickListener(this);

		getSupportActionBar().setTitle(R.string.WELCOME_TO);
	}


	// Called at the start of the visible lifetime.
	@Override
	protected void onResume() {
		super.onResume();
		disableCustomProgressBar();
	}


	// Called to save UI state changes at the
	// end of the active lifecycle.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState); 
	}


	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
		case R.id.WelcomeCreateNewAccountBtn:
			createAccount();
			break;
		case R.id.WelcomeLogInAccountBtn:
			startLoginActivity();
			break;
			
		case R.id.FindOutMoreBtn:
			// The address comes from a string resource and opens in whatever app handles
			// ACTION_VIEW for it.
			String url = getResources().getString(R.string.HELP_PAGE_FIND_OUT_MORE_URI);
			launchBrowser(url);
			break;
		default:
			break;
		}
	}


	private void startLoginActivity() {
		
		// start Login Activity instead!
		startActivity(new Intent(this, LoginActivity.class));
	}


	private void launchBrowser(String url) {
		// load Help Page
		
		Log.i(TAG, "launchBrowser "+url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(url));
		startActivityForResult(browserIntent, 0);
		
	}


	// ===============================================
	//			Create Account conditions
	// ===============================================


	private void createAccount()
	{
		// check inputs are valid and proceed to Accounts Creation;
		EditText lEMail = ((EditText)findViewById(R.id.WelcomeNewAccountEMail));
		EditText lPassword = ((EditText)findViewById(R.id.WelcomeNewAccountPassword));
		EditText lPasswordConfirm = ((EditText)findViewById(R.id.WelcomeNewAccountPasswordConfirm));

		accountEmail = lEMail.getText().toString();
		accountPassword = lPassword.getText().toString();
		String accountPassordConfirm = lPasswordConfirm.getText().toString();

		// The checks run in order: email, then an empty password or confirmation, then a mismatch.
		// The first failure shows one alert and sends nothing. For example, "abc" against "abd"
		// passes the emptiness checks and fails on equals, which is case-sensitive.
		if(AppUtils.isNullOrEmpty(accountEmail))
		{
			AppUtils.showAlertDialog(this, (String) getText(R.string.INCOMPLETE_FORM), (String) getText(R.string.NO_AVAILABLE_MAIL));
		}
		else if( (AppUtils.isNullOrEmpty(accountPassword)) || (AppUtils.isNullOrEmpty(accountPassordConfirm))  )
		{
			AppUtils.showAlertDialog(this, (String) getText(R.string.INCOMPLETE_FORM), (String) getText(R.string.PASSWORD_EMPTY));
		}
		else if(!accountPassword.equals(accountPassordConfirm))
		{
			AppUtils.showAlertDialog(this, (String) getText(R.string.INCOMPLETE_FORM), (String) getText(R.string.PASSWORD_DIFFERENT));
		}
		else
		{
			runCreateAccountTask();
		}
	}

	/**
	 * Reached only after every form check passes, and uses the email and password fields that
	 * createAccount just set.
	 */
	private void runCreateAccountTask() {
		CreateAccountAsyncTask createAccountTask = new CreateAccountAsyncTask(this);
		createAccountTask.execute(accountEmail, accountPassword);
		markWaitingForWs();
		callbackState = WAITING_FOR_CREATE_ACCOUNT;
	}
	
	
	/**
	 * Only the create-account button is disabled; the login and find-out-more buttons stay usable
	 * while a task runs.
	 */
	private void markWaitingForWs() {
		showProgressBar();
		disableButton();
	}


	private void disableButton() {
		mCreateNewAcctountBtn.setEnabled(false);
	}

	private void enableButton() {
		mCreateNewAcctountBtn.setEnabled(true);
	}

	@Override
	public void doAfterWSExecution(WSResponseContainer<WSResult> result) {
		// A true return means the reply was reported as an error; going idle re-enables the button
		// so the form can be sent again.
		if(AppUtils.showErrorPopupOnWsResult(this, result, true))
		{
			markNotWaiting();
		}
		else
		{
			switch (callbackState) {

			case WAITING_FOR_CREATE_ACCOUNT:
				// Logs in with the credentials just used for creation. The button stays disabled,
				// and the state moves on so the next reply is handled as the login reply.
				LoginAsyncTask loginTask = new LoginAsyncTask(this);
				loginTask.execute(accountEmail, accountPassword);

				// still waiting
				showProgressBar();
				callbackState = WAITING_FOR_LOGIN_WS;
				
				break;
			case WAITING_FOR_LOGIN_WS:
				// The UI is restored before leaving for the terms screen, so coming back finds the
				// form usable.
				markNotWaiting();
				startTermsOfUse();
				
				break;

			default:
				break;
			}
		}
	}


	private void startTermsOfUse() {

		startActivity(new Intent(this, TermsOfUseActivity.class));
		
		// This stored step is what checkConfig reads on the next launch to reopen
		// TermsOfUseActivity before the terms are finished.
		SharedPreferencesSingleton.savePropertyAsInt("CONFIGURATION_STEP_KEY", InitialConfiguration.CONFIGURATION_STEP_TERMS);
	}


	private void startMainActivity() {
		startActivity(new Intent(this, ActionBarActivity.class));
	}

	// ===============================================
	//				Open/Leave App
	// ===============================================


	// Called before the activity is destroyed.
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");

		super.onDestroy();
	}
	
	/**
	 * Resetting the state means a reply that arrives later falls into the default case and is
	 * ignored.
	 */
	private void markNotWaiting() {
		hideProgressBar();
		enableButton();
		callbackState = NOT_WAITING;
	}
}
