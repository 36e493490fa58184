package com.cyroren.withbaby.ui.activity.settings.baby_profile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.common.BMConstants;
import com.cyroren.withbaby.ui.activity.BaseFragmentActivity;
import com.cyroren.withbaby.ui.activity.ConfigurationDoneActivity;
import com.cyroren.withbaby.ui.common.component.DatePickerDialogFragment;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton.Keys;
import com.cyroren.withbaby.webservice.async.BMInfoAssociationsAsyncTask;
import com.cyroren.withbaby.webservice.async.ComputeRtmpUrlAsyncTask;
import com.cyroren.withbaby.webservice.async.LoadBabyProfileAsyncTask;
import com.cyroren.withbaby.webservice.async.SaveBabyProfileAsyncTask;
import com.cyroren.withbaby.webservice.async.listener.CallbackAfterExecutionListener;
import com.cyroren.withbaby.webservice.entity.BabyProfile;
import com.cyroren.withbaby.webservice.entity.GenderEnum;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;
import com.cyroren.withbaby.webservice.response.WSResponseData;

import java.io.File;
import java.text.ParseException;
import java.util.Date;

/**
 * This activity allows the user to privide the profile of the baby he wants to register.
 */
public class BabyProfileActivity extends BaseFragmentActivity implements View.OnClickListener,
																		RadioGroup.OnCheckedChangeListener,
																		DatePickerDialog.OnDateSetListener,
																		CallbackAfterExecutionListener<WSResponseData> {

	/** Request codes for picking a photo. */
	private static final int ACTION_CAMERA = 100;
	private static final int ACTION_GALLERY = 101;

	/** Media type of a photo file. */
	private static final int MEDIA_TYPE_IMAGE = 1;

	/** Callback states while waiting for a webservice. */
	private static final int RETRY_AFTER_LOGIN = 1;
	private static final int DEVICES_WS = 2;
	private static final int COMPUTE_RTMP = 3;
	private static final int BABY_PROFILE_LOAD_WS = 8;
	private static final int BABY_PROFILE_SAVE_WS = 9;

	private Button mBabyProfileValidate;

	private Uri mBabyPhotoUri;
	private String mBabyPhotoPath;

	/** State used while waiting for the callback of the webservice. */
	private int callbackState = NOT_WAITING;

	/** Whether the listeners still have to be added to the controls. */
	private boolean firstTime = true;

	/** Is the activity started to create an account (view is supposed to be different). */
	private boolean createAccountMode = false;

	/** On clicking positive button for choosing how to pick a photo. */
	private DialogInterface.OnClickListener mPositiveButton = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			// The checked position matches the choices array: 0 is the camera, 1 is the album.
			int lChooseIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
			choosePhotoSource(lChooseIndex);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		if (savedInstance != null) {
			mBabyPhotoUri = savedInstance.getParcelable("mBabyPhotoUri");
		}
		setContentView(R.layout.activity_baby_profile);
		setUpActionBar();
		initView();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing extra reads as false, so the activity stays in settings mode and loads the
			// existing profile.
			boolean creatingAccountMode = extras.getBoolean("CREATION_OF_ACCOUNT");
			if (creatingAccountMode) {
				createAccountMode = true;
				changeToCreationAccountMode();
			}
		}

		disableCustomProgressBar();
		if (!createAccountMode) {
			loadBabyProfile();
		}
	}

	/** Intialize view. */
	private void initView() {
		mBabyProfileValidate = (Button) findViewById(R.id.BabyProfileValidateButton);
	}

	/** Do the necess. tasks for marking that waiting for res. from WS. */
	private void markWaitingForWs() {
		disableButton();
		showProgressBar();
	}
	
	/** Disable the validate button. */
	private void disableButton() {
		mBabyProfileValidate.setEnabled(false);
	}

	/** Enable the validate button. */
	private void enableButton() {
		mBabyProfileValidate.setEnabled(true);
	}

	/** To be called if the activity is started to create an account, so the view is different. */
	private void changeToCreationAccountMode() {
		Button okButton = (Button) findViewById(R.id.BabyProfileValidateButton);
		Button nextButton = (Button) findViewById(R.id.BabyProfileConfigurationNextButton);
		// In account-creation mode the Next button replaces the validate button, so
		// enableButton/disableButton and the listener added in setUpControls act on Next from here
		// on.
		mBabyProfileValidate = nextButton;

		okButton.setVisibility(View.GONE);
		nextButton.setVisibility(View.VISIBLE);

		int deviceId = Keys.ACCOUNT_INFO_ASSOCIATION.getCurrentlySelectedDeviceId();
		// Without a selected device the associations are fetched first; the DEVICES_WS callback
		// then loads the profile because createAccountMode is already true.
		if (AppUtils.isDefault(deviceId)) {
			callBmInfoWs();
		} else {
			loadBabyProfile();
		}
	}

	/**
	 * Start the activity for choosing wheter the user
	 * wants to load an existing album and video, or to get some new association.
	 */
	private void startChooseVideoOrAssociationsScreen() {
		Intent lConfigDoneIntent = new Intent(this, ConfigurationDoneActivity.class);
		startActivity(lConfigDoneIntent);
		// The configuration step is recorded as 4 once the next screen has started.
		SharedPreferencesSingleton.savePropertyAsInt("CONFIGURATION_STEP_KEY", 4);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera's file outlives this activity when the system recreates it while the camera is open.
		outState.putParcelable("mBabyPhotoUri", mBabyPhotoUri);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the intent makes later getIntent calls see the newest extras.
		setIntent(intent);
		super.onNewIntent(intent);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
		if (id == android.R.id.home) {
            finish();
        }
		return super.onOptionsItemSelected(item);
	}

	/** Set up the action bar. */
	private void setUpActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.SETTINGS_BABY_PROFILE);
	}

	/** Put the loaded data into the controls. */
	private void setUpControls() {

		// Set baby first name.
		EditText lBabyFirstName = (EditText) findViewById(R.id.BabyFirstName);
		lBabyFirstName.setText(Keys.DEVICE_BABY_PROFILE_INFO.getCurrentlySelectedFirstname());

		// Set baby birth date.
		TextView lBabyBirthDate = (TextView)findViewById(R.id.BabyBirthdate);
		lBabyBirthDate.setText(getBirthdateStrFromDate(Keys.DEVICE_BABY_PROFILE_INFO.getCurrentlySelectedBirthdate()));

		// Set baby gender.
		RadioGroup lGenderRadioGroup = (RadioGroup) findViewById(R.id.GenderRadioGroup);
		GenderEnum gender = Keys.DEVICE_BABY_PROFILE_INFO.getCurrentlySelectedGender();
		if (gender == GenderEnum.BOY) {
			// Check the male gender radio button
			lGenderRadioGroup.check(R.id.RadioBtnBoy);
		} else if (gender == GenderEnum.GIRL) {
			// Check the female gender radio button
			lGenderRadioGroup.check(R.id.RadioBtnGirl);
		}

		// Set baby photo
		ImageButton lBabyPhotoButton = (ImageButton) findViewById(R.id.BabyImageBtn);
		String lBabyPhotoPath = Keys.DEVICE_BABY_PROFILE_INFO.getCurrentlySelectedPhotoPath();
		if (!AppUtils.isNullOrEmpty(lBabyPhotoPath) && AppUtils.fileExists(lBabyPhotoPath)) {
			setBabyPhoto(lBabyPhotoPath);
		}

		// setUpControls runs after every profile load; the flag keeps listeners from being
		// attached again. The validate field must already point to the Next button in creation
		// mode.
		if (firstTime) {
			addListeners(lBabyBirthDate, lGenderRadioGroup, lBabyPhotoButton, mBabyProfileValidate);
			firstTime = false;
		}
	}

	/** Add listeners to the controls. */
	private void addListeners(TextView lBabyBirthDate, RadioGroup lGenderRadioGroup, ImageButton lBabyPhotoButton, Button lBabyProfileValidate) {
		// Add listeners
		lBabyProfileValidate.setOnClickListener(this);
		lBabyBirthDate.setOnClickListener(this);
		lBabyPhotoButton.setOnClickListener(this);
		lGenderRadioGroup.setOnCheckedChangeListener(this);
	}

	/** Loads the baby profile using LoadBabyProfileAsyncTask. */
	private void loadBabyProfile() {
		LoadBabyProfileAsyncTask bpLoadTask = new LoadBabyProfileAsyncTask(this);
		bpLoadTask.execute();

		showProgressBar();
		callbackState = BABY_PROFILE_LOAD_WS;
	}

	@Override
	public void onClick(View aView) {
		switch (aView.getId()) {
			case R.id.BabyImageBtn:
				CharSequence choices[] = new CharSequence[] { getText(R.string.TAKE_PHOTO),
						getText(R.string.ALBUM) };
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.CHOOSE_PHOTO);
				builder.setSingleChoiceItems(choices, 0, null)
						.setNegativeButton(R.string.CANCEL,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Nothing to do here.
									}
								})
						.setPositiveButton(R.string.OK,
								mPositiveButton);
				AlertDialog alert = builder.create();
				alert.show();
				break;
			case R.id.BabyProfileValidateButton:
			case R.id.BabyProfileConfigurationNextButton:
				saveBabyProfile();
				break;
			case R.id.BabyBirthdate:
				DatePickerDialogFragment lDatePickerFragment = new DatePickerDialogFragment(this);
				lDatePickerFragment.setCurrentDate(Keys.DEVICE_BABY_PROFILE_INFO.getCurrentlySelectedBirthdate());
				// limit date to max now
				Date now = new Date();
				lDatePickerFragment.setMaxDate(now);
				lDatePickerFragment.show(getSupportFragmentManager(), "datePicker");
				break;
		}
	}

	/** Save baby profile using SaveBabyProfileAsyncTask. */
	private void saveBabyProfile() {

		EditText lBabyFirstName = (EditText) findViewById(R.id.BabyFirstName);
		TextView lBabyBirthDate = (TextView)findViewById(R.id.BabyBirthdate);
		RadioGroup lGenderRadioGroup = (RadioGroup) findViewById(R.id.GenderRadioGroup);

		if (lBabyFirstName.getText().length() <= 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.ERROR);
			builder.setMessage(R.string.B_FIRSTNAME);
			builder.setPositiveButton(R.string.OK, null);
			lBabyFirstName.requestFocus();
			AlertDialog alert = builder.create();
			alert.show();
		} else {

			String firstname = lBabyFirstName.getText().toString();
			String birthdateStr = lBabyBirthDate.getText().toString();
			// An empty or unparsable date field leaves birthdate null; the parse error is only
			// logged and the save goes on.
			Date birthdate = null;
			try {
				birthdate = getBirthdateFromStr(birthdateStr);
			} catch (ParseException e) {
				Log.e(BabyProfileActivity.class.getSimpleName(), e.getMessage(), e);
			}
			GenderEnum gender;
			if (lGenderRadioGroup.getCheckedRadioButtonId() == R.id.RadioBtnBoy) {
				gender = GenderEnum.BOY;
			} else if (lGenderRadioGroup.getCheckedRadioButtonId() == R.id.RadioBtnGirl) {
				gender = GenderEnum.GIRL;
			} else {
				// An unchecked gender is asked for, as a missing first name is, so nothing is saved
				// and no request starts.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.ERROR);
				builder.setMessage(R.string.B_GENDER);
				builder.setPositiveButton(R.string.OK, null);
				builder.create().show();
				return;
			}

			Keys.DEVICE_BABY_PROFILE_INFO.saveCurrentlySelectedFirstname(firstname);
			Keys.DEVICE_BABY_PROFILE_INFO.saveCurrentlySelectedBirthdate(birthdate);
			Keys.DEVICE_BABY_PROFILE_INFO.saveCurrentlySelectedGender(gender);

			// An empty photo path keeps the previously stored path instead of clearing it.
			if (!AppUtils.isNullOrEmpty(mBabyPhotoPath)) {
				Keys.DEVICE_BABY_PROFILE_INFO.saveCurrentlySelectedPhotoPath(mBabyPhotoPath);
			}

			try {
				BabyProfile bpFromSp = getPropertiesFromSP();

				// The profile is stored locally before the request, so it stays saved even if the
				// request fails.
				Keys.DEVICE_BABY_PROFILE_INFO.saveBabyProfileAtCurrentIndex(bpFromSp);

				SaveBabyProfileAsyncTask saveBpTask = new SaveBabyProfileAsyncTask(this);
				saveBpTask.execute(bpFromSp);

				// The button stays disabled until the save callback calls markNotWaiting.
				markWaitingForWs();

				callbackState = BABY_PROFILE_SAVE_WS;
			} catch (ParseException pe) {
				Log.e(BabyProfileActivity.class.getSimpleName(), pe.getMessage(), pe);
			}
		}
	}
	
	/* Show the camera/picture explorer depending on the choice. */
	private void choosePhotoSource(int aChoise) {
		switch (aChoise) {
			case 0 :
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The file path is kept in a field, and in the saved state, because the camera
				// result carries no path; onActivityResult reads it back from mBabyPhotoUri.
				mBabyPhotoUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
				// Without a file for the photo (storage unavailable) the camera is not opened.
				if (mBabyPhotoUri == null) {
					break;
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mBabyPhotoUri);
				startActivityForResult(intent, ACTION_CAMERA);
				break;
			case 1 :
				Intent galleryIntent = new Intent();
				galleryIntent.setType("image/*");
				galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(galleryIntent, getText(R.string.ALBUM)), ACTION_GALLERY);
				break;
		}
	}

	/**
	 * After having selected a photo we reduce its size to fit the controls
	 * */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTION_CAMERA :
				// After the picture has been taken by the user
				if (resultCode == RESULT_OK) {
					// use the new photo
					mBabyPhotoPath = mBabyPhotoUri.getPath();

					// Do the resize now
					setBabyPhoto(mBabyPhotoPath);
				}
				break;
			case ACTION_GALLERY :
				// After the photo has been selected in te gallery
				if (resultCode == RESULT_OK) {
					Uri selectedImageUri = data.getData();
					String lFileManagerPhotoPath = selectedImageUri.getPath();

					// The media store path is preferred; otherwise the raw URI path is used for
					// both display and saving.
					mBabyPhotoPath = getPath(selectedImageUri);
					if (mBabyPhotoPath != null) {
						Log.d("info", mBabyPhotoPath);
					} else {
						Log.d("info", "selectedImagePath is null");
					}

					if (lFileManagerPhotoPath != null) {
						Log.d("info", lFileManagerPhotoPath);
					} else {
						Log.d("info", "filemanagerstring is null");
					}

					if (mBabyPhotoPath != null) {
						setBabyPhoto(mBabyPhotoPath);
					} else {
						setBabyPhoto(lFileManagerPhotoPath);
						mBabyPhotoPath = lFileManagerPhotoPath;
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Gets the corresponding path to a file from the given content:// URI
	 * @param uri The content:// URI to find the file path from
	 * @return The absolute file path
	 */
	private String getPath(Uri uri) {
		String path = null;
		String[] projection = { MediaStore.MediaColumns.DATA };
		// The query can return null, an empty cursor or one without the data column, and then the
		// path is null.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndex(projection[0]);
			// Only the first row is read, since a single content URI points to one item.
			if (column_index != -1 && cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
		}
		return path;
	}

	/** Create a file Uri for saving an image or video; null when no file can be made. */
	private static Uri getOutputMediaFileUri(int type) {
		File lMediaFile = getOutputMediaFile(type);
		return (lMediaFile != null) ? Uri.fromFile(lMediaFile) : null;
	}

	/** Create a File for saving an image or video. */
	private static File getOutputMediaFile(int type) {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.
		File lMediaFile = null;

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "MyCameraApp");
		// This location works best if you want the created images to be shared between applications and persist
		// after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				// Returning null here gives no Uri, so no camera is opened.
				return null;
			}
		}

		// Create a media file name
		String timeStamp = BMConstants.BabyProfileConstants.DATE_FORMAT_FOR_MEDIA_FILE.format(new Date());

		// Only MEDIA_TYPE_IMAGE yields a file; any other type returns null.
		if (type == MEDIA_TYPE_IMAGE) {
			// The time stamp in the name keeps each capture from overwriting the previous one,
			// e.g. "IMG_" + stamp + ".jpg" in the pictures directory.
			String filePath = mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg";
			lMediaFile = new File(filePath);
		}
		return lMediaFile;
	}

	/** Set the chosen photo to the button. */
	private void setBabyPhoto(String aPhotoPath) {
		ImageButton lBabyPhotoButton = (ImageButton) findViewById(R.id.BabyImageBtn);

		// Set the size for the resized bitmap
		int lImageWidth = (int) getResources().getDimension(R.dimen.baby_profile_photo_width);
		int lImageHeight = (int) getResources().getDimension(R.dimen.baby_profile_photo_height);
		File lImageFile = new File(aPhotoPath);
		Bitmap lImageBitmap = AppUtils.resizeImageFile(lImageFile, lImageWidth, lImageHeight);

		// Set the image in the ImageView
		lBabyPhotoButton.setImageBitmap(lImageBitmap);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedID) {
		// gender value read when clicked on 'next'. Gender is saved at baby properties entity
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		TextView lBabyBirthDate = (TextView)findViewById(R.id.BabyBirthdate);

		// months are numbered from 0 to 11 in DatePicker.
		// so, to display them correctly it was needed month+1 so now it corresponds the set month and not one "behind" it.
		lBabyBirthDate.setText(day + "/" + (month + 1) + "/" + year);
	}

	/**
	 * Processes the loaded baby profile: saves it to SP and puts it into the controls.
	 */
	private void processBabyProfileResult(WSResponseContainer<WSResponseData> result) {
		BabyProfile babyProfile = (BabyProfile) result.getEntity();
		if (babyProfile != null) {
			savePropertiesToSP(babyProfile);
		}
		// Without a loaded profile the controls show the stored one and still get their listeners,
		// so the profile can be entered and saved.
		setUpControls();
	}

	@Override
	public synchronized void doAfterWSExecution(WSResponseContainer<WSResponseData> result) {
		if (AppUtils.showErrorPopupOnWsResult(this , result)) {
			// The retry path keeps the progress bar shown and the button disabled, since another
			// result is expected after login.
			if (AppUtils.retryLoginOnWsResult(this, result)) {
				callbackState = RETRY_AFTER_LOGIN;
				showProgressBar();
			} else {
				// A failed load readies the controls as an empty one does.
				if (callbackState == BABY_PROFILE_LOAD_WS) {
					processBabyProfileResult(result);
				}
				markNotWaiting();
			}
		} else {
			// callbackState tells which request this result belongs to; each branch either starts
			// the next request and sets a new state, or calls markNotWaiting, which resets it to
			// 0.
			switch (callbackState) {
				// After a successful re-login the flow restarts from the associations request,
				// whichever request had failed; a profile not loaded yet is loaded at its end.
				case RETRY_AFTER_LOGIN :
					callBmInfoWs();
					break;
				case DEVICES_WS :
					if (createAccountMode) {
						// Workflow for creation of new account
						loadBabyProfile();
					} else {
						int nrAssociations = Keys.ACCOUNT_INFO_ASSOCIATION.getNrOfAssociations();
						// Zero associations shows an alert; with associations but no selected
						// device, the activity just stops waiting for input.
						if (nrAssociations >= 1) {
							if (Keys.ACCOUNT_INFO_ASSOCIATION.isDeviceSelected()) {
								ComputeRtmpUrlAsyncTask computeTask = new ComputeRtmpUrlAsyncTask(this);
								computeTask.execute();
								showProgressBar();
								callbackState = COMPUTE_RTMP;
							} else {
								// Nothing to do. Waiting for user input.
								markNotWaiting();
							}
						} else {
							AppUtils.showNoDeviceAssociationsAlert(this);
							markNotWaiting();
						}
					}
					break;
				case COMPUTE_RTMP :
					// A profile load that gave way to the new login is made now.
					if (firstTime) {
						loadBabyProfile();
					} else {
						markNotWaiting();
					}
					break;
				// A null entity leaves the stored profile unchanged.
				case BABY_PROFILE_LOAD_WS : // Load baby profile from WS.
					processBabyProfileResult(result);
					markNotWaiting();
					break;
				case BABY_PROFILE_SAVE_WS :
					// The button is re-enabled before leaving so the screen is usable if the user
					// comes back to it.
					markNotWaiting();
					if (createAccountMode) {
						// Workflow for creation of new account
						startChooseVideoOrAssociationsScreen();
					} else {
						finish();
					}
					break;
			}
		}

	}

	/** Calls the Bm Info Ws. */
	private void callBmInfoWs() {
		BMInfoAssociationsAsyncTask associationsAsyncTask = new BMInfoAssociationsAsyncTask(this);
		associationsAsyncTask.execute();
		showProgressBar();
		callbackState = DEVICES_WS;
	}

	/** Saved loaded baby profile data to SP. */
	private void savePropertiesToSP(BabyProfile babyProfile) {

		Date birthdate = babyProfile.getBirthdate();
		Keys.DEVICE_BABY_PROFILE_INFO.saveCurrentlySelectedBirthdate(birthdate);
		Keys.DEVICE_BABY_PROFILE_INFO.saveCurrentlySelectedFirstname(babyProfile.getFirstname());
		String photoPath = babyProfile.getPhotoPath(); 
		if (!AppUtils.isNullOrEmpty(photoPath)) {
			Keys.DEVICE_BABY_PROFILE_INFO.saveCurrentlySelectedPhotoPath(photoPath);
		}
		Keys.DEVICE_BABY_PROFILE_INFO.saveCurrentlySelectedGender(babyProfile.getGender());
		
	}

	/** Gets, if possible, baby profile from SP. */
	private BabyProfile getPropertiesFromSP() throws ParseException {

		Date birthdate = Keys.DEVICE_BABY_PROFILE_INFO.getCurrentlySelectedBirthdate();
		String firstname = Keys.DEVICE_BABY_PROFILE_INFO.getCurrentlySelectedFirstname();
		GenderEnum gender = Keys.DEVICE_BABY_PROFILE_INFO.getCurrentlySelectedGender();

		BabyProfile babyProfile = new BabyProfile(firstname, gender, birthdate);

		String photoPath = Keys.DEVICE_BABY_PROFILE_INFO.getCurrentlySelectedPhotoPath();
		if (!AppUtils.isNullOrEmpty(photoPath)) {
			babyProfile.setPhotoPath(photoPath);
		}
		return babyProfile;
	}

	/** @return Get string version of birthdate date. */
	private String getBirthdateStrFromDate(Date bdate) {
		// A null date shows as an empty field, and saving that field gives back a null date.
		return	(bdate != null) ?
				BMConstants.DateTimeConstants.BIRTHDATE_FORMAT.format(bdate) :
				"";
	}

	/** @return Get date version of birthdate string. */
	private Date getBirthdateFromStr(String birthdateStr) throws ParseException {
		// A default string yields null instead of a parse error, so an unset date is saved as
		// null.
		return	(AppUtils.isDefault(birthdateStr)) ?
				null :
				BMConstants.DateTimeConstants.BIRTHDATE_FORMAT.parse(birthdateStr);
	}

	/** Mark that the activity is no longer waiting for the response of an WS. */
	private void markNotWaiting() {
		hideProgressBar();
		enableButton();
		// 0 matches none of the states, so a stray callback now does nothing in the switch.
		callbackState = NOT_WAITING;
	}
}
