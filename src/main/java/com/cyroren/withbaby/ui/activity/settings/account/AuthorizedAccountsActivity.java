package com.cyroren.withbaby.ui.activity.settings.account;

import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.activity.BaseFragmentActivity;
import com.cyroren.withbaby.ui.adapter.EditableListAdapter;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.webservice.async.DeleteAssociationAsyncTask;
import com.cyroren.withbaby.webservice.async.ListAccountsAsyncTask;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.AccountAssociation;
import com.cyroren.withbaby.webservice.entity.AccountAssociationData;
import com.cyroren.withbaby.webservice.entity.DeviceAssociationInfo;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the accounts that share the currently selected baby monitor; each one can be removed,
 * which deletes its association, and the list is then loaded again.
 */
public class AuthorizedAccountsActivity extends BaseFragmentActivity implements
		CallbackAfterExecutionListener<AccountAssociationData>, EditableListAdapter.OnBMItemDeletedListener {

	/** Accounts in the order of the list rows; a deleted row is taken out at once. */
	private List<AccountAssociation> mAccounts = new ArrayList<AccountAssociation>();

	/** State used while waiting for the callback of the webservice. */
	private int callbackState = NOT_WAITING;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_list_view);
		disableCustomProgressBar();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.SETTINGS_SHARED_ACCOUNTS);

		listAccounts();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/** Loads the accounts associated with the selected device. */
	private void listAccounts() {
		// The state is set right after the request starts; the result comes back through
		// doAfterWSExecution.
		new ListAccountsAsyncTask(this).execute();
		showProgressBar();
		callbackState = WAITING_FOR_LIST_ACCOUNT_ASSOCIATIONS_WS;
	}

	/** The adapter has already removed the row; the association behind it is deleted here. */
	@Override
	public void onBMItemDeleted(int aItemPosition) {
		// Removing at the adapter's position keeps mAccounts in step with the rows. The position
		// must be within the list.
		AccountAssociation account = mAccounts.remove(aItemPosition);
		new DeleteAssociationAsyncTask(this).execute(new DeviceAssociationInfo(account.getAssociationId()));
		showProgressBar();
		callbackState = WAITING_FOR_DELETE_ACCOUNT_ASSOCIATION_WS;
	}

	private void showAccounts(AccountAssociationData data) {
		// This is a new list, so the removals in onBMItemDeleted do not touch the entity's own
		// list.
		mAccounts = new ArrayList<AccountAssociation>(data.getAccountAssociations());
		List<String> emails = new ArrayList<String>(mAccounts.size());
		for (AccountAssociation account : mAccounts) {
			emails.add(account.getEmail());
		}
		EditableListAdapter adapter = new EditableListAdapter(this, R.layout.editable_list_item, emails);
		// Rows cannot be selected here; deleting is the only action offered.
		adapter.setSelectable(false);
		adapter.setEditable(true);
		adapter.setOnBMItemDeletedListener(this);
		((ListView) findViewById(R.id.GenericActivityListView)).setAdapter(adapter);
	}

	/**
	 * Only the list state reads the entity: delete and login results carry other entity types.
	 */
	@Override
	public void doAfterWSExecution(WSResponseContainer<AccountAssociationData> result) {
		if (AppUtils.showErrorPopupOnWsResult(this, result)) {
			// The login's result comes back to this same method, under WAITING_FOR_LOGIN_WS.
			if (AppUtils.retryLoginOnWsResult(this, result)) {
				callbackState = WAITING_FOR_LOGIN_WS;
				showProgressBar();
			} else if (callbackState == WAITING_FOR_DELETE_ACCOUNT_ASSOCIATION_WS) {
				// The row was removed before the request: reload to show what the server holds.
				listAccounts();
			} else {
				markNotWaiting();
			}
		} else {
			// There is no default case: a result that arrives while NOT_WAITING is ignored.
			switch (callbackState) {
				// After a re-login the interrupted request is not sent again. Reloading the list
				// shows what the server holds, including an account whose delete was never sent.
				case WAITING_FOR_LOGIN_WS :
				case WAITING_FOR_DELETE_ACCOUNT_ASSOCIATION_WS :
					listAccounts();
					break;
				case WAITING_FOR_LIST_ACCOUNT_ASSOCIATIONS_WS :
					showAccounts(result.getEntity());
					markNotWaiting();
					break;
			}
		}
	}

	/**
	 * Ends a request; later results then match no case of the switch.
	 */
	private void markNotWaiting() {
		hideProgressBar();
		callbackState = NOT_WAITING;
	}
}
