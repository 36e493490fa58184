/*
 * Shows a four-field passcode dialog. When a passcode is enabled in preferences, it checks the
 * entered digits against the stored passcode. Otherwise it asks for a new passcode twice and saves
 * it. Each digit has its own EditText, and one shared TextWatcher, driven by the current, previous
 * and next position indices, moves focus forward when a field overflows and back when a field is
 * emptied. Overflowing into the fourth field calls check(), which reports to the OnPasscodeListner
 * and either dismisses the dialog or clears the fields through reenterPasscode().
 */
package com.cyroren.withbaby.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.utils.SharedPreferencesSingleton;

import java.util.Arrays;

public class PasscodeLockFragment extends SherlockDialogFragment {
    public interface OnPasscodeListner {
		/**
		 * Indicates that after the passcode is entered - the result is correct.
		 * 
		 * @param isChecked
		 *            A boolean indicating whether is passed or not the check.
		 */
		void onPasscodeChecked(boolean isChecked);
		void onPasscodeInstalled(boolean isInstalled);
		void onPasscodeNotInstalled();
	}

    final static public String TAG = "com.cyroren.withbaby.ui.fragment.PasscodeLockFragment";
	private static final int[] passcodeDigitViewResArray = { R.id.passcodeDigit1, R.id.passcodeDigit2,
		R.id.passcodeDigit3, R.id.passcodeDigit4 };
	private static final int MODE_INSTALL = 0;
	private static final int MODE_CHECK = 1;
	private static final int LAST_FOCUSABLE_INDEX = 3;
	/**
	 * Only the first field is focusable when the views are created; the watcher hands focus on
	 * from there.
	 */
	private static final boolean[] focusableDigitViewArray = { true, false, false, false };
	private boolean mIsPasscodeEnabled;
	private TextView mTopMsg;
	private TextView mBottomMsg;
	private EditText[] mDigitViews;
	private int[] mDigitsEntered;
	private int[] mDigitsPass;
	private OnPasscodeListner mListner;
	private int mNextDigitPositon;
	private int mCurrentDigitPositon;
	private int mPreviousDigitPositon;
	private boolean mRepeatPasscode;
	private boolean mChangeText;
	private int[] mPrevoiousDigitsEntered;
	/**
	 * One flag per field position, read at the current position. When set, the next watcher
	 * callback there is consumed and the flag cleared, so text this class sets itself is not
	 * treated as typing.
	 */
	boolean[] mIgnoreThisTextChange;
	/**
	 * Length of the current field just before a change, used to tell a deletion from one character
	 * to none.
	 */
	private int[] beforeTextChangedSize;
	/**
	 * Set when a deletion reaches field 0, so further deletions there do nothing until a field
	 * overflows again.
	 */
	private boolean mAllDigitsCleared;

	/**
	 * Returning false leaves the back key unconsumed, so it still gets its default handling after
	 * the listener hears of the failed check.
	 */
	View.OnKeyListener onBackHadler = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
			// The key comes down and up; the failed check is reported once, on the way up.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				if (mListner != null) {
					mListner.onPasscodeChecked(false);
				}
			}
			return false;
		}
	};

	TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			beforeTextChangedSize[mCurrentDigitPositon] = s.length();
		}

		public void afterTextChanged(Editable s) {
			if (mIgnoreThisTextChange[mCurrentDigitPositon]) {
				mIgnoreThisTextChange[mCurrentDigitPositon] = false;
			}
			else {
				// A second character typed into the current field spills into the next one. For
				// example, field 0 holding "5" becomes "58"; field 0 is then set to "5", field 1
				// to "8", focus moves to field 1, and all three indices shift forward by one.
				// Overflowing into field 3 completes the passcode and runs check().
				if (s.length() == 2) {
					mAllDigitsCleared = false;
					mIgnoreThisTextChange[mCurrentDigitPositon] = true;
					// digits swap case:
					// digit:mCurrentDigitPositon + "8"
					// we change:
					// digit:mNextDigitPositon + "8"
					final int oldNextDigitPositon = mNextDigitPositon;
					final int oldCurrentDigitPositon = mCurrentDigitPositon;

					mPreviousDigitPositon = mCurrentDigitPositon;
					mCurrentDigitPositon = mNextDigitPositon;
					mNextDigitPositon++;

					// Flagged because the two setText calls below fire this watcher again while
					// the current position already points at the new field.
					mIgnoreThisTextChange[oldNextDigitPositon] = true;
					mDigitViews[oldCurrentDigitPositon].setFocusableInTouchMode(false);
					mDigitViews[oldCurrentDigitPositon].setFocusable(false);
					mDigitViews[oldNextDigitPositon].setFocusable(true);
					mDigitViews[oldNextDigitPositon].setFocusableInTouchMode(true);
					mDigitViews[oldNextDigitPositon].requestFocus();

					mDigitViews[oldCurrentDigitPositon].setText(Character.toString(s.charAt(0)));
					mDigitViews[oldNextDigitPositon].setText(Character.toString(s.charAt(1)));
					mDigitViews[oldNextDigitPositon].setSelection(mDigitViews[oldNextDigitPositon].getText().length());
					if (oldNextDigitPositon == LAST_FOCUSABLE_INDEX) {
						check();
					}
				}

				// A field going from one character to none moves focus back. From field 2
				// (previous 1), the current position becomes 1 and previous becomes 0. At field 0,
				// previous stays 0 and mAllDigitsCleared is set instead.
				if (s.length() == 0 && beforeTextChangedSize[mCurrentDigitPositon] == 1
						&& !mAllDigitsCleared) {

					final int oldPreviousDigitPositon = mPreviousDigitPositon;
					final int oldCurrentDigitPositon = mCurrentDigitPositon;

					mNextDigitPositon = mCurrentDigitPositon;
					mCurrentDigitPositon = mPreviousDigitPositon;
					if (mPreviousDigitPositon > 0) {
						mPreviousDigitPositon--;
					}
					else {
						// If you are on character edit text field 0 and press - clear and change position -> to field 0
						mAllDigitsCleared = true;
					}

					for (int i = 0; i < mIgnoreThisTextChange.length; i++) {
						mIgnoreThisTextChange[i] = false;
					}
					EditText etCurrent = mDigitViews[oldCurrentDigitPositon];
					etCurrent.setFocusableInTouchMode(false);
					etCurrent.setFocusable(false);

					EditText etPrevious = mDigitViews[oldPreviousDigitPositon];
					int pos = etPrevious.getText().length();
					etPrevious.setSelection(pos);
					etPrevious.setFocusable(true);
					etPrevious.setFocusableInTouchMode(true);
					etPrevious.requestFocus();
				}
			}
		}
	};

	/**
	 * Consumes every long click, so the field's own long-press handling does not run.
	 */
	View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			return true;
		}
	};

	private void fillEnteredDigits() {
		for (int i = 0; i < 4; i++) {
			mDigitsEntered[i] = getIntegerDigitVal(i);
		}
	}

	/**
	 * Expects the field to hold one decimal digit; Integer.parseInt throws NumberFormatException
	 * on empty or non-numeric text.
	 */
	private int getIntegerDigitVal(int digitIndex) {
		return Integer.parseInt(mDigitViews[digitIndex].getText().toString());
	}

	/**
	 * In install mode, the first entry only stores a copy and asks for confirmation, and
	 * mRepeatPasscode flips to false. Later entries are compared with that copy; a match saves it,
	 * reports onPasscodeInstalled(true) and dismisses. On a mismatch, the latest entry replaces
	 * the copy, so the entries 1234, 5678, 5678 save 5678. mChangeText alternates the prompt
	 * between confirm and choose.
	 */
	private void check() {
		fillEnteredDigits();

		if (mIsPasscodeEnabled) {
			if (Arrays.equals(mDigitsPass, mDigitsEntered)) {
				if (mListner != null) {
					mListner.onPasscodeChecked(true);
				}

				// After setEnabled(false), a correct passcode also clears the stored one, which
				// turns the lock off.
				if (!mEnabled) {
					disablePasscode();
				}

				dismiss();
			}
			else {
				mTopMsg.setText(R.string.PASS_WRONG_PASSCODES_TRY_AGAIN);
				reenterPasscode();
			}
		}
		else { // installing mode
			if (!mRepeatPasscode) {
			if (Arrays.equals(mPrevoiousDigitsEntered, mDigitsEntered)) // are
																		// two
																		// entered
																		// passcodes
																		// the
																		// same
			{
				SharedPreferencesSingleton.Keys.PasslockModule.savePasslock(mDigitsEntered);
				// saving passcode to shared
				// preferences
					if (mListner != null) {
						mListner.onPasscodeInstalled(true);
					}
					dismiss();
			}
			else {
				if (mChangeText) {
					mTopMsg.setText(R.string.PASS_CONFIRM_YOUR_PASSCODE);
					mChangeText = false;
				}
				else {
					mTopMsg.setText(R.string.PASS_PASSCODES_DON_T_MATCH_CHOOSE_A_PASSCODE);
					mChangeText = true;
				}

					System.arraycopy(mDigitsEntered, 0, mPrevoiousDigitsEntered, 0, mDigitsEntered.length);
			reenterPasscode();
			}
			}
			else {
				if (mChangeText) {
					mTopMsg.setText(R.string.PASS_CONFIRM_YOUR_PASSCODE);
				mChangeText = false;
			}
			else {
					mTopMsg.setText(R.string.PASS_CODE_CHOOSE);
				mChangeText = true;
			}

				/*
				 * we must have new array in PrevoiousDigitsEntered! instead of
				 * sending pointer
				 * 
				 * the first entered passcode has to be remembered for the
				 * comparison with the second one, so it is copied into a new
				 * array instead of keeping a reference
				 */
				mPrevoiousDigitsEntered = new int[4];
				System.arraycopy(mDigitsEntered, 0, mPrevoiousDigitsEntered, 0, mDigitsEntered.length);
				mRepeatPasscode = false;
				reenterPasscode();
			}

		}
	}

	protected void reenterPasscode() {
		for (int i = 0; i < mDigitViews.length; i++) {
			// Clearing fields fires the watcher, which reads the flag at the current position, so
			// each field is made current and flagged to ignore that change; flags are reset
			// afterwards.
			mCurrentDigitPositon = i;
			mIgnoreThisTextChange[i] = true;
			mDigitViews[i].setText("");
		}
		for (int i = 0; i < mIgnoreThisTextChange.length; i++) {
			mIgnoreThisTextChange[i] = false;
		}
		// Resets the indices to their onCreate values, so the next digit lands in field 0.
		mCurrentDigitPositon = 0;
		mPreviousDigitPositon = mCurrentDigitPositon;
		mNextDigitPositon = 1;
		mDigitViews[mCurrentDigitPositon].setFocusableInTouchMode(true);
		mDigitViews[mCurrentDigitPositon].requestFocus();
		mDigitViews[LAST_FOCUSABLE_INDEX].setFocusableInTouchMode(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDigitsEntered = new int[4];
		mDigitsPass = new int[4];
		mDigitViews = new EditText[4];
		mIgnoreThisTextChange = new boolean[4];
		beforeTextChangedSize = new int[4];
		mCurrentDigitPositon = 0;
		mPreviousDigitPositon = 0;
		mNextDigitPositon = 1;
		// Fixes the mode for this instance: true checks against the stored passcode, false
		// installs a new one.
		mIsPasscodeEnabled = SharedPreferencesSingleton.Keys.PasslockModule.isPasscodeEnabled();
		// True means the next full entry in install mode is the first choice, not its
		// confirmation.
		mRepeatPasscode = true;
		mChangeText = true;

		SharedPreferencesSingleton.Keys.PasslockModule.loadPasslockToArray(mDigitsPass);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_passcode_lock, container);
		mTopMsg = (TextView) v.findViewById(R.id.passlockTopMsg);
		mBottomMsg = (TextView) v.findViewById(R.id.passlockBottomMsg);

		if (mIsPasscodeEnabled) {
			mTopMsg.setText(R.string.PASS_TYPE_YOUR_PASSCODE);
			mBottomMsg.setText(R.string.PASS_ACCES_TO_WITHBABY_IS_PROTECTED);
		}
		else {
			mTopMsg.setText(R.string.PASS_CODE_CHOOSE);
		}

		int i = 0;
		for (int id : passcodeDigitViewResArray) {
			mDigitViews[i] = (EditText) v.findViewById(id);
			EditText edit = mDigitViews[i];
			edit.setFocusable(focusableDigitViewArray[i]);
			edit.setOnLongClickListener(onLongClickListener);
			edit.addTextChangedListener(textWatcher);
			edit.setOnKeyListener(onBackHadler);
			i++;
		}

		return v;
	}

	private boolean mEnabled = true;

	void disablePasscode() {
		SharedPreferencesSingleton.Keys.PasslockModule.resetPasslock();
	}
	
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
	
	/**
	 * Reads the preference directly, so it reflects the stored state rather than any instance's
	 * mEnabled.
	 */
	public static boolean isEnabled() {
		return SharedPreferencesSingleton.Keys.PasslockModule.isPasscodeEnabled();
	}

	public void setOnPasscodeListner(OnPasscodeListner listner) {
		mListner = listner;
	}
}
