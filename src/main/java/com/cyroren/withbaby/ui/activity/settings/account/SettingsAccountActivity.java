package com.cyroren.withbaby.ui.activity.settings.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.activity.BaseFragmentActivity;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton.Keys;
import com.cyroren.withbaby.webservice.async.ChangePasswordAsyncTask;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.WSResult;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;

/**
 * Shows the account's e-mail and changes its password; the new password is typed twice.
 */
public class SettingsAccountActivity extends BaseFragmentActivity implements View.OnClickListener,
		CallbackAfterExecutionListener<WSResult> {

	/** Callback state while waiting for the password change. */
	private static final int WAITING_FOR_CHANGE_PASSWORD_WS = 15;

	/**
	 * Disabled while a request runs, so the change cannot be sent twice.
	 */
	private Button mValidateButton;

	/** The password sent to the server, stored once the server accepted it. */
	private String mNewPassword;

	/** State used while waiting for the callback of the webservice. */
	private int callbackState = NOT_WAITING;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_settings_account);
		disableCustomProgressBar();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.ACCOUNT);

		((TextView) findViewById(R.id.SettingsAccountEMail)).setText(SharedPreferencesSingleton.getPropertyAsString(Keys.LOGIN_USERNAME));
		mValidateButton = (Button) findViewById(R.id.SettingsAccountValidateButton);
		mValidateButton.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/** Same checks as the account creation on the Welcome screen. */
	@Override
	public void onClick(View aView) {
		String password = ((EditText) findViewById(R.id.SettingsAccountNewPassword)).getText().toString();
		String passwordConfirm = ((EditText) findViewById(R.id.SettingsAccountNewPasswordConfirm)).getText().toString();

		// Both fields must be filled before they are compared, since two empty fields would match.
		if (AppUtils.isNullOrEmpty(password) || AppUtils.isNullOrEmpty(passwordConfirm)) {
			AppUtils.showAlertDialog(this, (String) getText(R.string.INCOMPLETE_FORM), (String) getText(R.string.PASSWORD_EMPTY));
		} else if (!password.equals(passwordConfirm)) {
			AppUtils.showAlertDialog(this, (String) getText(R.string.INCOMPLETE_FORM), (String) getText(R.string.PASSWORD_DIFFERENT));
		} else {
			// Kept so the change can be resent after a re-login and stored once the server accepts
			// it.
			mNewPassword = password;
			changePassword();
		}
	}

	private void changePassword() {
		new ChangePasswordAsyncTask(this).execute(mNewPassword);
		mValidateButton.setEnabled(false);
		showProgressBar();
		callbackState = WAITING_FOR_CHANGE_PASSWORD_WS;
	}

	@Override
	public void doAfterWSExecution(WSResponseContainer<WSResult> result) {
		if (AppUtils.showErrorPopupOnWsResult(this, result)) {
			// The re-login uses the stored password, which is still the old one: it is replaced
			// only after the change succeeds.
			if (AppUtils.retryLoginOnWsResult(this, result)) {
				callbackState = WAITING_FOR_LOGIN_WS;
				showProgressBar();
			} else {
				markNotWaiting();
			}
		} else {
			switch (callbackState) {
				case WAITING_FOR_LOGIN_WS :
					// Resends the change with the same mNewPassword once the session has been
					// renewed.
					changePassword();
					break;
				case WAITING_FOR_CHANGE_PASSWORD_WS :
					// Re-enables the button and clears the state before the screen closes.
					markNotWaiting();
					// The start-up log-in reads the password from here; the task does not store it.
					// A refused change (WSResult not a success) took the error branch above.
					SharedPreferencesSingleton.savePropertyAsString(Keys.LOGIN_PASSWORD, mNewPassword);
					Toast.makeText(this, R.string.SETTINGS_PASSWORD_CHANGED, Toast.LENGTH_SHORT).show();
					finish();
					break;
			}
		}
	}

	private void markNotWaiting() {
		hideProgressBar();
		mValidateButton.setEnabled(true);
		callbackState = NOT_WAITING;
	}
}
