/*
 * Connects a PasscodeView to this presenter by installing a listener on it, so digit presses reach
 * processDigit.
 */
package com.cyroren.withbaby.ui;

public class PasscodePresenter {
    PasscodeView mView;

    public PasscodePresenter(PasscodeView inView) {
        bind(inView);
    }

    /**
     * Calling bind again replaces mView and installs a fresh listener on the new view.
     */
    public void bind(PasscodeView inView) {
        mView = inView;
        mView.setListner(new PasscodeView.PasscodeListner() {

            @Override
            public void onErace() {
            }

            @Override
            public void onDigit(int number) {
                processDigit(number);

            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void processDigit(int number) {
    }

}
