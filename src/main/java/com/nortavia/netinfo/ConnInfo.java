/*
 * Declares queries for network type, status, device info, location, environment path, and user
 * setup.
 */
package com.nortavia.netinfo;

public interface ConnInfo {
	int getNetworkType();

	int getNetworkStatus();

	String getDevInfo();

	String getLocation();

	String getEnvPath();

	boolean initUsr(final String sid);
}
