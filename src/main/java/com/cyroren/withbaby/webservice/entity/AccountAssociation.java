/*
 * Holds one immutable account link: an association id, an account id and an email, either read
 * from a JSON object by key or passed in directly, and exposed through getters as web service
 * response data.
 */
package com.cyroren.withbaby.webservice.entity;

import com.cyroren.withbaby.webservice.response.WSResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAssociation implements WSResponseData {

	private final int associationId;
	private final int accountId;
	private final String email;

	/**
	 * Reads the keys associationid, accountid and email; a missing key or wrong type makes
	 * org.json throw JSONException, so no partial object is built.
	 */
	public AccountAssociation(JSONObject jsonAccount) throws JSONException {
		this.associationId = jsonAccount.getInt("associationid");
		this.accountId = jsonAccount.getInt("accountid");
		this.email = jsonAccount.getString("email");
	}

	public AccountAssociation(int associationId, int accountId, String email) {
		this.associationId = associationId;
		this.accountId = accountId;
		this.email = email;
	}

	public int getAssociationId() {
        return this.associationId;
    }

	public int getAccountId() {
        return this.accountId;
    }

	public String getEmail() {
		return this.email;
	}

}
