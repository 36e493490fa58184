/*
 * Wraps a list of AccountAssociation entries as one web service response payload; the list
 * reference is stored and returned as given.
 */
package com.cyroren.withbaby.webservice.entity;

import com.cyroren.withbaby.webservice.response.WSResponseData;

import java.util.List;

public class AccountAssociationData implements WSResponseData {

	private final List<AccountAssociation> associations;

	public AccountAssociationData(List<AccountAssociation> associations) {
		this.associations = associations;
	}

	public List<AccountAssociation> getAccountAssociations() {
		return this.associations;
	}

}
