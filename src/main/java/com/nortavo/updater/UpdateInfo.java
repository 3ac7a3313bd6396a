/*
 * Plain holder of version, file and change-log strings for one update; only this package can
 * construct it.
 */
package com.nortavo.updater;

public class UpdateInfo {
	public String currentVersion;
	public String newVersion;
	public String firmwareVersion;
	public String fileSize;
	public String md5;
	public String publicDate;
	public String changeLog;
	public String fileUrl;

	UpdateInfo() {}
}
