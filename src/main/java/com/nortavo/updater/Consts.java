/*
 * Shared constants for the updater: where downloads are saved, broadcast actions, the MIME type
 * tagging its downloads, the interval between checks and an intent extra key.
 */
package com.nortavo.updater;

public class Consts {
	public static final String DOWNLOAD_DIR = "/download/";
	public static final String ACTION_UPDATES_AVAILABLE = "com.nortavo.updater.UPDATES_AVAILABLE";
	public static final String ACTION_UPDATER_SERVICE = "com.nortavo.updater.NortavoUpdaterService";
	public static final String UPDATER_MIME_TYPE = "application/nortavo";
	public static final long UPDATE_PERIOD_TIME = 30L * 24 * 60 * 60 * 1000; // 30 days
	public static final String UPDATE_ZIP_URL = "update_zip_url";
}
