/*
 * Bundles a list of device associations with a list of baby profiles into one response payload;
 * both lists are kept by reference, and neither is checked for null or matched against the other.
 */
package com.cyroren.withbaby.webservice.entity;

import com.cyroren.withbaby.webservice.response.WSResponseData;

import java.util.List;

public class AssociationsData implements WSResponseData {

	private final List<Association> associations;

	private final List<BabyProfile> babyProfiles;

	public AssociationsData(List<Association> associations, List<BabyProfile> babyProfiles) {
		this.associations = associations;
		this.babyProfiles = babyProfiles;
	}

	public List<Association> getAssociations() {
		return this.associations;
	}

	public List<BabyProfile> getBabyProfiles() {
		return this.babyProfiles;
	}

}
