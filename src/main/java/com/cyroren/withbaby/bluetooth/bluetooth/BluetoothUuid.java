package com.cyroren.withbaby.bluetooth.bluetooth;

import java.util.UUID;

/**
 * Service UUIDs of the monitor's Bluetooth transports: serial port (default) and iAP.
 */
public enum BluetoothUuid {
	defaultUuid("00001101-0000-1000-8000-00805F9B34FB"),
	iapUuid("00000000-deca-fade-deca-deafdecacafe");

	private final UUID uuid;

	private BluetoothUuid(String uuid) {
		// UUID.fromString throws IllegalArgumentException on a malformed string, which would make
		// the enum itself fail to load.
		this.uuid = UUID.fromString(uuid);
	}

	public UUID getUuid() {
		return uuid;
	}
}
