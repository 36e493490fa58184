package com.cyroren.withbaby.ui.activity.settings.baby_monitors;

import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.activity.BaseFragmentActivity;
import com.cyroren.withbaby.ui.adapter.EditableListAdapter;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton.Keys;
import com.cyroren.withbaby.webservice.async.DeleteAssociationAsyncTask;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.Association;
import com.cyroren.withbaby.webservice.entity.DeviceAssociationInfo;
import com.cyroren.withbaby.webservice.entity.WSResult;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the account's baby monitors from the stored associations. A tap selects a monitor; in edit
 * mode (action bar button) a monitor can be deleted, which deletes its association.
 */
public class BabyMonitorsListActivity extends BaseFragmentActivity implements CallbackAfterExecutionListener<WSResult>,
		EditableListAdapter.OnBMItemSelectedListener, EditableListAdapter.OnBMItemDeletedListener {

	/**
	 * Menu item id of the Edit/Done button.
	 */
	private static final int MENU_EDIT = 1;

	/** Monitors in the order of the list rows; a deleted row is taken out at once. */
	private List<Association> mAssociations;

	private boolean mEditMode = false;

	/** Association id of the monitor being deleted. */
	private int mDeletedAssociationId;

	/** State used while waiting for the callback of the webservice. */
	private int callbackState = NOT_WAITING;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_list_view);
		disableCustomProgressBar();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		showMonitors();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The title follows mEditMode. After a toggle, supportInvalidateOptionsMenu rebuilds the
		// menu so the title switches.
		menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, mEditMode ? R.string.SETTINGS_EDIT_DONE : R.string.SETTINGS_EDIT)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == MENU_EDIT) {
			mEditMode = !mEditMode;
			showMonitors();
			supportInvalidateOptionsMenu();
		}
		return super.onOptionsItemSelected(item);
	}

	/** Fills the list from the stored associations and marks the selected one. */
	private void showMonitors() {
		// Read again from the stored list each time, so after a delete, a failed delete or a
		// re-login the rows match what is stored.
		mAssociations = Keys.ACCOUNT_INFO_ASSOCIATION.getListOfAssociations();
		List<String> names = new ArrayList<String>(mAssociations.size());
		for (Association association : mAssociations) {
			names.add(association.getDeviceName());
		}
		getSupportActionBar().setTitle(AppUtils.isSingular(mAssociations.size()) ? R.string.MY_SBM : R.string.MY_SBMs);

		EditableListAdapter adapter = new EditableListAdapter(this, R.layout.editable_list_item, names);
		// The selected index is a position in the stored list, which is in the same order as the
		// rows.
		adapter.setSelectedItem(Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedIndex());
		adapter.setEditable(mEditMode);
		adapter.setOnBMItemSelectedListener(this);
		adapter.setOnBMItemDeletedListener(this);
		((ListView) findViewById(R.id.GenericActivityListView)).setAdapter(adapter);
	}

	@Override
	public void onBMItemSelected(int aItemPosition) {
		// Saved as a position in the stored list, not as an association id.
		Keys.ACCOUNT_INFO_ASSOCIATION.saveCurrentlySelectedIndex(aItemPosition);
	}

	/** The adapter has already removed the row; the stored list changes once the server agrees. */
	@Override
	public void onBMItemDeleted(int aItemPosition) {
		// Removed here so later positions stay aligned with the adapter's rows. The id is kept so
		// removeStoredAssociation can find the entry.
		mDeletedAssociationId = mAssociations.remove(aItemPosition).getAssociationId();
		new DeleteAssociationAsyncTask(this).execute(new DeviceAssociationInfo(mDeletedAssociationId));
		showProgressBar();
		callbackState = WAITING_FOR_DELETE_DEVICE_ASSOCIATION_WS;
	}

	/**
	 * Removes the deleted association and its baby profile from the stored lists, which keep the
	 * same order, and selects again: the same monitor, or the first one if it was the deleted one.
	 */
	private void removeStoredAssociation() {
		List<Association> associations = Keys.ACCOUNT_INFO_ASSOCIATION.getListOfAssociations();
		// Matched by id, not by position. If the id is no longer stored, nothing is removed and
		// the selection is left as it is.
		for (int index = 0; index < associations.size(); index++) {
			if (associations.get(index).getAssociationId() == mDeletedAssociationId) {
				int selectedIndex = Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedIndex();
				// Profiles are counted by the association count, so they go first.
				Keys.DEVICE_BABY_PROFILE_INFO.removeAtIndexListOfBabyProfiles(index);
				Keys.ACCOUNT_INFO_ASSOCIATION.removeAtIndexListOfAssociations(index);
				// Example: deleting index 1 while 3 is selected selects 2, the same monitor;
				// deleting index 1 while 1 is selected selects 0.
				if (selectedIndex == index) {
					selectedIndex = 0;
				} else if (selectedIndex > index) {
					selectedIndex--;
				}
				Keys.ACCOUNT_INFO_ASSOCIATION.saveCurrentlySelectedIndex(selectedIndex);
				break;
			}
		}
	}

	@Override
	public void doAfterWSExecution(WSResponseContainer<WSResult> result) {
		if (AppUtils.showErrorPopupOnWsResult(this, result)) {
			// Returns early so the progress bar stays up. The list is redrawn when the login's
			// result arrives, and the delete is not sent again.
			if (AppUtils.retryLoginOnWsResult(this, result)) {
				callbackState = WAITING_FOR_LOGIN_WS;
				showProgressBar();
				return;
			}
		} else if (callbackState == WAITING_FOR_DELETE_DEVICE_ASSOCIATION_WS) {
			// Only a delete the server accepted changes the stored lists.
			removeStoredAssociation();
		}
		// After an error (a refused delete included) or a re-login the stored list is shown again as it is.
		hideProgressBar();
		callbackState = NOT_WAITING;
		showMonitors();
	}
}
