/*
 * Identifies a device either by association id or by MAC address. The constructor used fixes which
 * of the two in-use flags is true for the object's lifetime, while the setters can still change
 * either value without touching the flags.
 */
package com.cyroren.withbaby.webservice.entity;

public class DeviceAssociationInfo {

	private int associationId;
	private final boolean inUseAssociationId;
	private String macAddress;
	private final boolean inUseMacAddress;

	public DeviceAssociationInfo(int associationId) {
		this.associationId = associationId;
		this.inUseAssociationId = true;
		this.inUseMacAddress = false;
	}

	/**
	 * The association id keeps its default of zero here.
	 */
	public DeviceAssociationInfo(String macAddress) {
		this.macAddress = macAddress;
		this.inUseMacAddress = true;
		this.inUseAssociationId = false;
	}

	public int getAssociationId() {
		return this.associationId;
	}

	public void setAssociationId(int associationId) {
		this.associationId = associationId;
	}

	public String getMacAddress() {
		return this.macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public boolean isInUseAssociationId() {
		return this.inUseAssociationId;
	}

	public boolean isInUseMacAddress() {
		return this.inUseMacAddress;
	}

}
