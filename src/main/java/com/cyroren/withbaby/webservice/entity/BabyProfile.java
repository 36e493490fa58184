/*
 * Describes a baby by first name, gender and birth date, plus an optional photo path that can be
 * set after construction. Each constructor leads back to the first one: JSON is read as a first
 * name, an integer gender code and a birth date in seconds, the seconds become a Date through
 * AppUtils, and the code becomes a GenderEnum.
 */
package com.cyroren.withbaby.webservice.entity;

import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.webservice.response.WSResponseData;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BabyProfile implements WSResponseData {

	private final String firstname;
	/**
	 * Null when the gender code matched no GenderEnum value, because valueById returns null in
	 * that case.
	 */
	private final GenderEnum gender;
	private final Date birthdate;
	private String photoPath;

    public BabyProfile(String firstname, GenderEnum gender, Date birthdate) {
		this.firstname = firstname;
		this.gender = gender;
		this.birthdate = birthdate;
    }

    public BabyProfile(String firstname, GenderEnum gender, Date birthdate, String photoPath) {
        this (firstname, gender, birthdate);
        this.photoPath = photoPath;
    }

    public BabyProfile(String firstname, int genderCode, Date birthdate) {
	    this(firstname, GenderEnum.valueById(genderCode), birthdate);
    }

	public BabyProfile(String firstname, int genderCode, long birthdateSeconds) {
		this(firstname, genderCode, AppUtils.getDateFromSeconds(birthdateSeconds));
    }

    public BabyProfile(JSONObject jsonBabyProfile) throws JSONException {
	    this(jsonBabyProfile.getString("firstname"), jsonBabyProfile.getInt("gender"), jsonBabyProfile.getLong("birthdate"));
    }

	public GenderEnum getGender() {
        return this.gender;
    }

    public int getGenderId() {
        // Throws NullPointerException when gender is null, as happens after an unknown gender
        // code.
        return gender.getId();
    }

	public String getFirstname() {
        return this.firstname;
    }

	public Date getBirthdate() {
        return this.birthdate;
    }

    public long getBirthdateSeconds() {
        // Converts the stored Date back to seconds through AppUtils, the reverse of the
        // seconds-based constructor.
        return AppUtils.getSecondsFromDate(this.birthdate);
    }

    public String getPhotoPath() {
        return this.photoPath;
    }

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
}
