/*
 * Signs a user in from an email and password form, then fetches the account's device associations
 * by chaining two web-service tasks that both report back through doAfterWSExecution. onClick
 * checks the fields, starts the login task and records in callbackState which reply is expected
 * next. The callback switches on that state: it starts the associations task, then routes by the
 * stored association count. Whenever AppUtils.showErrorPopupOnWsResult flags a reply, the chain
 * ends and the idle UI is restored.
 */
package com.cyroren.withbaby.ui.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.activity.ActionBarActivity;
import com.cyroren.withbaby.ui.activity.BaseFragmentActivity;
import com.cyroren.withbaby.ui.activity.TermsOfUseActivity;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton.Keys.InitialConfiguration;
import com.cyroren.withbaby.webservice.async.BMInfoAssociationsAsyncTask;
import com.cyroren.withbaby.webservice.async.LoginAsyncTask;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.SessionInfo;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;

public class LoginActivity extends BaseFragmentActivity implements View.OnClickListener
, CallbackAfterExecutionListener<SessionInfo>{

	public static final String TAG = "LoginActivity";
	/**
	 * Shown by onClick when a field is blank; the email is checked first, so each click shows at
	 * most one of these messages.
	 */
	private static final String MISSING_ACCOUNT_EMAIL = "Account email is empty. Please complete the field.";
	private static final String MISSING_ACCOUNT_PASSWORD = "Account password is empty. Please complete the field.";
	// 0 = idle, 1 = waiting for login, 2 = waiting for device associations
	private int callbackState;

	// Component
	private Button mValidateButton;



	@Override 
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_login);
		getSupportActionBar().setTitle(R.string.ACCOUNT);
		setUpControls(savedInstance);
	}


	/**
	 * Only the validate button gets a listener; the text fields are read fresh in onClick on each
	 * press.
	 */
	private void setUpControls(Bundle savedInstanceState) {
		mValidateButton = (Button)findViewById(R.id.LogInValidateButton);
		mValidateButton.setOnClickListener(this);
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
		// get login and password values
		String lAccountEmail = ((EditText)findViewById(R.id.LogInEMail)).getText().toString();
		Log.d("info", "email: "+lAccountEmail);
		
		String lAccountPassword = ((EditText)findViewById(R.id.LogInPassword)).getText().toString();
		
		// With both fields empty only the email message appears, and no task is started in either
		// error case.
		if(AppUtils.isNullOrEmpty(lAccountEmail)){
			AppUtils.showErrorDialog(this, MISSING_ACCOUNT_EMAIL);
		}else if(AppUtils.isNullOrEmpty(lAccountPassword)){
			AppUtils.showErrorDialog(this, MISSING_ACCOUNT_PASSWORD);
		}
		else{
			LoginAsyncTask loginTask = new LoginAsyncTask(this);
			loginTask.execute(lAccountEmail, lAccountPassword);

			// The button stays disabled until markNotWaiting, so a second click cannot start a
			// parallel login that would overwrite callbackState.
			markWaitingForWs();
			callbackState = WAITING_FOR_LOGIN_WS;
		}
	}

	private void markWaitingForWs() {
		disableButton();
		showProgressBar();
	}

	private void disableButton() {
		mValidateButton.setEnabled(false);
	}
	
	private void enableButton() {
		mValidateButton.setEnabled(true);
	}

	/**
	 * Both the login reply and the associations reply arrive here with the same result type, so
	 * callbackState, not the result, tells them apart.
	 */
	@Override
	public void doAfterWSExecution(WSResponseContainer<SessionInfo> result) {
		// A true return means the reply was reported as an error; resetting to idle re-enables the
		// button so the user can try again.
		if(AppUtils.showErrorPopupOnWsResult(this, result, true))
		{
			markNotWaiting();
		}
		else
		{
			switch (callbackState) {
			
			case WAITING_FOR_LOGIN_WS:
				// The button is still disabled from onClick, so only the progress bar is shown
				// again while the second reply is awaited.
				BMInfoAssociationsAsyncTask associationsAsyncTask = new BMInfoAssociationsAsyncTask(this);
				associationsAsyncTask.execute();

				showProgressBar();
				callbackState = WAITING_FOR_ASSOCIATION_WS;
				
				break;

			case WAITING_FOR_ASSOCIATION_WS:
				// The count comes from shared preferences, not from result.
				int nrAssociations = SharedPreferencesSingleton.Keys.ACCOUNT_INFO_ASSOCIATION.getNrOfAssociations();
				
				// One or more associations finishes setup: with 2, an alert naming 2 and
				// ActionBarActivity is shown, the finished step is saved and result code 100 is
				// set. With 0, the terms step is saved and TermsOfUseActivity opens.
				if (nrAssociations >= 1) {
					AppUtils.showNrOfDeviceAssociationsAlert(this, nrAssociations, ActionBarActivity.class);
					InitialConfiguration.saveStep(InitialConfiguration.CONFIGURATION_STEP_FINISHED);
					setResult(100);
					markNotWaiting();
				} else {
					InitialConfiguration.saveStep(InitialConfiguration.CONFIGURATION_STEP_TERMS);
					startActivity(new Intent(this, TermsOfUseActivity.class));
					markNotWaiting();
				}
				break;
				
			// A reply arriving while idle is ignored and the UI is left as it is.
			default:
				break;
			}
		}
		
	}
	
	// Called before the activity is destroyed.
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");

		super.onDestroy();
	}
	
	/**
	 * Every exit path of the chain ends here, so neither the disabled button nor the progress bar
	 * is left in waiting mode.
	 */
	private void markNotWaiting() {
		hideProgressBar();
		enableButton();
		callbackState = NOT_WAITING;
	}
}
