/*
 * Operations a bound client calls on the update service; checkUpdate returns one of the integer
 * result codes declared here.
 */
package com.nortavo.updater;

public interface INortavoUpdaterService
{
	public static final int UNKNOWN_ERROR = 0;
	public static final int HAS_UPDATE = 1;
	public static final int NO_UPDATE = 2;
	public static final int NET_ERROR = 3;
	public static final int JSON_ERROR = 4;
	
	int checkUpdate();
	UpdateInfo getUpdateInfo();
	int getStatus();
	void downloadUpdateFiles();
	void cancelDownloading();
	boolean validUpdateFile();
	void upgradeSystem();
}
