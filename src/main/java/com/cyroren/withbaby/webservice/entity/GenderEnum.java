/*
 * Maps the two genders to the integer codes 0 and 1 used in JSON; valueById scans the cached
 * values and returns null for any other code.
 */
package com.cyroren.withbaby.webservice.entity;

public enum GenderEnum {

	BOY(0),
	GIRL(1);

	private final int id;

	private GenderEnum(int id) {
		this.id = id;
	}

	public final static GenderEnum[] ALL_VALUES = GenderEnum.values();

	public final static GenderEnum valueById(int id) {
		for (final GenderEnum ge : GenderEnum.ALL_VALUES) {
			if (ge.id == id) {
				return ge;
			}
		}
		return null;
	}

	public int getId() {
		return this.id;
	}

}
