/*
 * Stateless helpers for the web service layer. They derive an MD5 authentication key from the
 * login data and a server token, choose the RTMP stream address from device presence data and
 * format it as a URL. They also URL-encode values and wrap error messages or a WebServiceException
 * into typed WSResponseContainer results. Both computeRtmpUrl overloads pull the same seven values
 * from their source and hand them to computeRtmpUrlFromParameters. That method uses
 * detectIpsFromSameNetwork and AppUtils.isDefault to pick between the device's private address and
 * its proxy.
 */
package com.cyroren.withbaby.utils;

import android.util.Log;

import com.cyroren.withbaby.ui.common.Contextable;
import com.cyroren.withbaby.webservice.entity.AccountAssociationData;
import com.cyroren.withbaby.webservice.entity.Association;
import com.cyroren.withbaby.webservice.entity.AssociationsData;
import com.cyroren.withbaby.webservice.entity.BabyProfile;
import com.cyroren.withbaby.webservice.entity.DevicePresenceInfo;
import com.cyroren.withbaby.webservice.entity.HistoryEventsData;
import com.cyroren.withbaby.webservice.entity.RtmpUrlComponents;
import com.cyroren.withbaby.webservice.entity.SessionInfo;
import com.cyroren.withbaby.webservice.entity.WSResult;
import com.cyroren.withbaby.webservice.exception.WebServiceException;
import com.cyroren.withbaby.webservice.response.WSResponseContainer;
import com.cyroren.withbaby.webservice.response.WSResponseData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebServiceUtils {


	/**
	 * The constructor is private so the class cannot be instantiated; every member is static.
	 */
	private WebServiceUtils() {
	}


	/**
	 * The plain-text password is MD5-hashed first, then combined with the mail address and token.
	 */
	public static final String computeAuthByHashAndLoginInfo(String _tokenHash, String _mailAddress, String _userPassword) {
		return computeAuthByHashAndLoginInfo(_tokenHash, _mailAddress, _userPassword, false);
	}

	/**
	 * The password is used as given, so the key matches the plain-text variant only when it is the
	 * same 32-character lowercase hex that md5Hash produces.
	 */
	public static final String computeAuthByHashAndLoginInfoAndMd5Pass(String _tokenHash, String _mailAddress, String _md5UserPassword) {
		return computeAuthByHashAndLoginInfo(_tokenHash, _mailAddress, _md5UserPassword, true);
	}


	/**
	 * @param _tokenHash - holds the token as is received from the web service/server
	 * @param _mailAddress - mail address used for the account name
	 * @param _userPassword - the password that is provided by the user
	 * @param _isUserPasswordMd5Hashed - true if the given password is already MD5 hashed
	 * @return the authentication key (in String format) for the given authentication info i.e. the token and the user login info
	 */
	public static String computeAuthByHashAndLoginInfo(String _tokenHash, String _mailAddress, String _userPassword, boolean _isUserPasswordMd5Hashed) {

		final String processedPassword = (_isUserPasswordMd5Hashed ? _userPassword : md5Hash(_userPassword));

		StringBuilder authSB = new StringBuilder();
		authSB.append(_mailAddress);
		authSB.append(":");
		authSB.append(processedPassword);
		authSB.append(":");
		authSB.append(_tokenHash);

		// The final key is again 32 lowercase hex characters, or null if hashing fails.
		return md5Hash(authSB.toString());
	}

	/**
	 * Returns the digest as lowercase hex, or null when MD5 or UTF-8 is unavailable, since both
	 * exceptions are caught and only printed; a null phrase throws NullPointerException.
	 */
	public final static String md5Hash(final String _phrase) {
		String formedHash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] phraseUtf8Bytes = _phrase.getBytes("UTF-8");
			digest.update(phraseUtf8Bytes, 0, phraseUtf8Bytes.length);
			byte[] hashBytes = digest.digest();

			StringBuffer formedHashBuffer = new StringBuffer();
			String hex = null;
			for (byte singleHashByte : hashBytes) {
				// Masking with 0xFF turns a negative byte such as -1 into 255 ("ff"). A small
				// value such as 0x0A gives the single digit "a", which is padded to "0a" so the 16
				// digest bytes always give 32 characters.
				hex = Integer.toHexString(0xFF & singleHashByte);
				if (hex.length() == 1) {
					formedHashBuffer.append('0');
				}
				formedHashBuffer.append(hex);
			}

			formedHash = formedHashBuffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return formedHash;
	}

	public final static RtmpUrlComponents computeRtmpUrl(JSONObject _connectionInfo) {
		RtmpUrlComponents rtmpUrlComp = null;
		JSONObject clienInfoJson;
		JSONObject deviceInfoJson;

		try {
			// org.json's getters throw JSONException for a missing or mistyped key, such as a
			// non-numeric proxy_port, so any absent field ends in the catch below and the method
			// returns null.
			clienInfoJson = _connectionInfo.getJSONObject("client");
			deviceInfoJson = _connectionInfo.getJSONObject("device");

			if (clienInfoJson != null && deviceInfoJson != null) {
				String clientIP = clienInfoJson.getString("client_ip");
				String kdHash = deviceInfoJson.getString("kd_hash");
				String kpHash = deviceInfoJson.getString("kp_hash");
				deviceInfoJson.getString("kl");
				String proxyIP = deviceInfoJson.getString("proxy_ip");
				int proxyPort = deviceInfoJson.getInt("proxy_port");
				String privateIP = deviceInfoJson.getString("private_ip");
				String probeIP = deviceInfoJson.getString("probe_ip");

				rtmpUrlComp = computeRtmpUrlFromParameters(clientIP, kdHash, kpHash, proxyIP, proxyPort, privateIP, probeIP);
			}
		} catch (JSONException e) {
			Log.e("ws_tag", e.getMessage(), e);
		} catch (Exception e) {
			Log.e("ws_tag", e.getMessage(), e);
		}
		return rtmpUrlComp;
	}

	public final static RtmpUrlComponents computeRtmpUrl(DevicePresenceInfo _devicePresenceInfo) {
		RtmpUrlComponents rtmpUrlComp = null;

		try {
			// A null presence info or a throwing getter is logged and yields null instead of
			// propagating.
			rtmpUrlComp = computeRtmpUrlFromParameters(_devicePresenceInfo.getClientIp(),
					_devicePresenceInfo.getDeviceKdHash(),
					_devicePresenceInfo.getDeviceKpHash(),
					_devicePresenceInfo.getDeviceProxyIp(),
					_devicePresenceInfo.getDeviceProxyPort(),
					_devicePresenceInfo.getDevicePrivateIp(),
					_devicePresenceInfo.getDeviceProbeIp());
		} catch (Exception e) {
			Log.e("ws_tag", e.getMessage(), e);
		}

		return rtmpUrlComp;
	}

	/**
	 * <p>
	 *     Depending on the conditions met, the RTMP url is computed accordingly :
	 * </p>
	 * <ul>
	 *     <li>local url if the proxy info is not available</li>
	 *     <li>local url if the client IP and the device probe IP are the same</li>
	 *     <li>proxy url if none of the above is matched</li>
	 * </ul>
	 *
	 * @return - the computed RTMP url based on the given parameters
	 */
	private final static RtmpUrlComponents computeRtmpUrlFromParameters(final String _clientIp,
	                                                                    final String _deviceKdHash,
	                                                                    final String _deviceKpHash,
	                                                                    final String _deviceProxyIp,
	                                                                    final int _deviceProxyPort,
	                                                                    final String _devicePrivateIp,
	                                                                    final String _deviceProbeIp) {

		// local url on the default RTMP port unless the proxy is available and the IPs differ
		String ip = _devicePrivateIp;
		int port = 1935;
		String hash = _deviceKdHash;

		final boolean isProxyIndicatorNotAvailable = (AppUtils.isDefault(_deviceProxyIp) || AppUtils.isDefault(_deviceProxyPort));
		// A null client or probe IP counts as "not the same", so the proxy is used whenever its
		// info is available.
		final boolean detectedIpsFromSameNetwork = detectIpsFromSameNetwork(_clientIp, _deviceProbeIp);

		// The proxy is chosen only when both proxy values are set and the IPs differ; it swaps all
		// three values, including the kd hash for the kp hash. Example: a client IP equal to the
		// probe IP keeps the private IP, port 1935 and the kd hash, even when a proxy is known.
		if (!isProxyIndicatorNotAvailable && !detectedIpsFromSameNetwork) {
			ip = _deviceProxyIp;
			port = _deviceProxyPort;
			hash = _deviceKpHash;
		}

		return new RtmpUrlComponents(ip, port, hash);
	}


	public static String buildRtmpUrl(final String _ipToUse, final int _portToUse, final String _hashToUse) {

		final StringBuilder urlSb = new StringBuilder();
		urlSb.append("rtmp://");
		urlSb.append(_ipToUse);
		urlSb.append(":");
		urlSb.append(_portToUse);
		urlSb.append("/");
		urlSb.append(_hashToUse);
		urlSb.append("/");
		urlSb.append("mp4:stream.mp4");

		return urlSb.toString();
	}

	/**
	 * Compares the dot-separated parts of both IPs.
	 *
	 * @param _ip1
	 * @param _ip2
	 * @return true if both IPs are non-null and all their parts are equal
	 */
	public static boolean detectIpsFromSameNetwork(final String _ip1, final String _ip2) {

		boolean areSame = false;

		if (_ip1 != null && _ip2 != null) {

			// The dot is escaped because split takes a regex. Trailing empty parts are dropped, so
			// "..." yields zero parts, and the length check then treats it as not matching.
			final String[] ip1Array = _ip1.split("\\.");
			final String[] ip2Array = _ip2.split("\\.");
			areSame = (ip1Array.length == ip2Array.length && ip1Array.length != 0);

			if (areSame) {
				for (int i = 0, len = ip1Array.length; i < len; i++) {
					if (!ip1Array[i].equals(ip2Array[i])) {
						areSame = false;
						break;
					}
				}
			}
		}

		return areSame;
	}

	/**
	 * Encode a string in utf8 url format
	 * @param _value
	 * @return  - returns the string url encoded or the original string if it fails
	 */
	public final static String urlEncodeValue(final String _value) {
		String changedValue = _value;

		try {
			// Uses form encoding, e.g. "a b&c" becomes "a+b%26c".
			changedValue = URLEncoder.encode(_value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("error", e.getMessage(), e);
		}

		return changedValue;
	}


	/**
	 * Each typed pair below only fixes the result type parameter: the String form wraps a message,
	 * and the exception form passes the exception and Contextable on to the container.
	 */
	public final static WSResponseContainer<BabyProfile> getErrorMessageContainerForBabyProfile(String _msg) {
		return getErrorMessageContainer(_msg, BabyProfile.class);
	}

	public final static WSResponseContainer<BabyProfile> getErrorMessageContainerForBabyProfile(WebServiceException _ex, Contextable _contextable) {
		return getErrorMessageContainer(_ex, _contextable, BabyProfile.class);
	}


	public final static WSResponseContainer<AccountAssociationData> getErrorMessageContainerForAccountAssociations(String _msg) {
		return getErrorMessageContainer(_msg, AccountAssociationData.class);
	}

	public final static WSResponseContainer<AccountAssociationData> getErrorMessageContainerForAccountAssociations(WebServiceException _ex, Contextable _contextable) {
		return getErrorMessageContainer(_ex, _contextable, AccountAssociationData.class);
	}

	public final static WSResponseContainer<HistoryEventsData> getErrorMessageContainerForHistory(String _msg) {
		return getErrorMessageContainer(_msg, HistoryEventsData.class);
	}

	public final static WSResponseContainer<HistoryEventsData> getErrorMessageContainerForHistory(WebServiceException _ex, Contextable _contextable) {
		return getErrorMessageContainer(_ex, _contextable, HistoryEventsData.class);
	}

	public final static WSResponseContainer<AssociationsData> getErrorMessageContainerForAssociations(String _msg) {
		return getErrorMessageContainer(_msg, AssociationsData.class);
	}

	public final static WSResponseContainer<AssociationsData> getErrorMessageContainerForAssociations(WebServiceException _ex, Contextable _contextable) {
		return getErrorMessageContainer(_ex, _contextable, AssociationsData.class);
	}

	public final static WSResponseContainer<Association> getErrorMessageContainerForAssociation(String _msg) {
		return getErrorMessageContainer(_msg, Association.class);
	}

	public final static WSResponseContainer<Association> getErrorMessageContainerForAssociation(WebServiceException _ex, Contextable _contextable) {
		return getErrorMessageContainer(_ex, _contextable, Association.class);
	}

	public final static WSResponseContainer<RtmpUrlComponents> getErrorMessageContainerForRtmp(String _msg) {
		return getErrorMessageContainer(_msg, RtmpUrlComponents.class);
	}

	public final static WSResponseContainer<RtmpUrlComponents> getErrorMessageContainerForRtmp(WebServiceException _ex, Contextable _contextable) {
		return getErrorMessageContainer(_ex, _contextable, RtmpUrlComponents.class);
	}

	public final static WSResponseContainer<WSResult> getErrorMessageContainerForGenericResult(String _msg) {
		return getErrorMessageContainer(_msg, WSResult.class);
	}

	public final static WSResponseContainer<WSResult> getErrorMessageContainerForGenericResult(WebServiceException _ex, Contextable _contextable) {
		return getErrorMessageContainer(_ex, _contextable, WSResult.class);
	}

	public final static WSResponseContainer<SessionInfo> getErrorMessageContainerForSession(String _msg) {
		return getErrorMessageContainer(_msg, SessionInfo.class);
	}

	public final static WSResponseContainer<SessionInfo> getErrorMessageContainerForSession(WebServiceException _ex, Contextable _contextable) {
		return getErrorMessageContainer(_ex, _contextable, SessionInfo.class);
	}

	/**
	 * These untyped variants bind the base WSResponseData type.
	 */
	public final static WSResponseContainer<WSResponseData> getErrorMessageContainer(String _msg) {
		return getErrorMessageContainer(_msg, WSResponseData.class);
	}

	public final static WSResponseContainer<WSResponseData> getErrorMessageContainer(WebServiceException _ex, Contextable _contextable) {
		return getErrorMessageContainer(_ex, _contextable, WSResponseData.class);
	}


	/**
	 * The Class argument is not read at runtime; it only lets callers choose T, and the container
	 * is built from the message alone.
	 */
	public final static <T extends WSResponseData> WSResponseContainer<T> getErrorMessageContainer(final String _msg, Class<T> _cls) {
		return new WSResponseContainer<T>(_msg);
	}

	public final static <T extends WSResponseData> WSResponseContainer<T> getErrorMessageContainer(final WebServiceException _ex, Contextable _contextable, Class<T> _cls) {
		// The exception and Contextable go straight to the container constructor, which decides
		// how they become the error content.
		return new WSResponseContainer<T>(_ex, _contextable);
	}

}
