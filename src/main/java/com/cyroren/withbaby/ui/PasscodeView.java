/*
 * Declares the passcode screen's contract: set or clear digits by position, and report erase,
 * digit and cancel input to one listener.
 */
package com.cyroren.withbaby.ui;

public interface PasscodeView {

    public void setDigit(int i, int number);

    public void clearDigit(int i);

    public void clearAllDigits();

    public void setListner(PasscodeListner listener);

    public interface PasscodeListner {
        public void onErace();

        public void onDigit(int number);

        public void onCancel();
    }

}
