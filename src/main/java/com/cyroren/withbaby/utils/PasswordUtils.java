package com.cyroren.withbaby.utils;

/**
 * Hashes for the root session, which account creation opens before the user has an account.
 */
public class PasswordUtils {

	private static final String ROOT_SESSION_LOGIN = "rootsession@mail.example";
	// The app's root-session password; a setting, so that a test server can be given the same one.
	private static final String ROOT_SESSION_PASSWORD = System.getProperty("withbaby.rootsession.password", "ROOT_SESSION_PASSWORD_PLACEHOLDER");

	/**
	 * Signs the once token with the fixed root-session login and password, so every call produces
	 * a hash for the same account.
	 */
	public static String md5RootSession(String onceToken) {
		return WebServiceUtils.computeAuthByHashAndLoginInfo(onceToken, ROOT_SESSION_LOGIN, ROOT_SESSION_PASSWORD, false);
	}
}
