/*
 * Supports the update flow with stateless static helpers: storage and network checks,
 * build-property reads, version arithmetic and server access. getBaseUrl builds a per-product,
 * customer and locale URL. getNextVersion fetches that URL's "info" list and picks the first entry
 * newer than the running version. getVersionInfoFromServer then fetches that version's info JSON,
 * which parseVersionInfo copies into an UpdateInfo and caches in a private file.
 * getVersionInfoFromLocal later re-reads that cache. Versions are compared as integer counts of
 * major*1000 plus a scaled minor.
 */
package com.nortavo.updater.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;

import com.nortavo.updater.UpdateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * Does the device have storage available to RW. Requires the
	 * WRITE_EXTERNAL_STORAGE permission.
	 * 
	 * @return whether the device has storage to read and write.
	 */
	public static boolean hasStorage() {
		// Write access is required here, so getAvailableStorage, which calls this overload, only
		// reports space on a volume that passed the file-creation probe.
		return hasStorage(true);
	}

	/**
	 * Does the device have storage available to read.
	 * 
	 * @param requireWriteAccess
	 *            specifies whether write access is required.
	 * @return whether the device has storage to read and optionally write.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		String state = Environment.getExternalStorageState();
		Log.v("storage state is " + state);
		// Despite its name, this flag is the overall result: it is also set for plain read
		// availability when write access is not required.
		boolean writeSupported = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (requireWriteAccess) {
				boolean writable = checkFsWritable();
				Log.v("storage writable is " + writable);
				writeSupported = writable;
			} else {
				writeSupported = true;
			}
		} else if (!requireWriteAccess
				&& Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// A read-only mount counts only when the caller asked for no write access; with
			// requireWriteAccess true it stays false.
			writeSupported = true;
		}
		return writeSupported;
	}

	/**
	 * Returns the amount of storage available on the external storage device.
	 * 
	 * @return the amount of available storage in bytes. A negative return value
	 *         indicates an error.
	 */
	private static long getAvailableStorage() {
		try {
			if (hasStorage()) {
				String storageDirectory = Environment
						.getExternalStorageDirectory().toString();
				StatFs stat = new StatFs(storageDirectory);
				// The cast to long happens before multiplying so large volumes do not overflow
				// int. For example, 1,000,000 blocks of 4096 bytes is 4,096,000,000, which is
				// above Integer.MAX_VALUE.
				return ((long) stat.getAvailableBlocks() * stat
						.getBlockSize());
			} else {
				return -1L;
			}
		} catch (Exception e) {
			// Any exception from the storage query is folded into the same -1 error value as
			// missing storage.
			return -1;
		}
	}

	public static final int STORAGE_STATUS_NONE = 0;
	public static final int STORAGE_STATUS_OK = 1;
	public static final int STORAGE_STATUS_LOW = 2;

	/**
	 * Returns whether the storage is low
	 * 
	 * @param low_threshold
	 *            If the remaining available storage is below this figure then
	 *            consider the available storage low
	 * 
	 * @return {@link #STORAGE_STATUS_NONE} meams no storage available. {@link #STORAGE_STATUS_LOW} means
	 *         available storage below the low_threshold.
	 *         {@link #STORAGE_STATUS_OK} 
	 */
	public static int getStorageStatus(long low_threshold) {
		
		long remaining = getAvailableStorage();

		// -1 is the only negative value getAvailableStorage returns, so this single check covers
		// every error path.
		if (remaining == -1L)
			return STORAGE_STATUS_NONE;

		// With a 100 MB threshold, 50 MB free gives LOW, while free space exactly equal to the
		// threshold gives OK.
		return (remaining < low_threshold) ? STORAGE_STATUS_LOW : STORAGE_STATUS_OK;
	}

	/**
	 * Checks that the fs is writable. Requires the WRITE_EXTERNAL_STORAGE
	 * permission.
	 * 
	 * @return true if we're allowed to write to the fs
	 */
	private static boolean checkFsWritable() {
		// Create a temporary file to see whether a volume is really writeable.
		// It's important not to put it in the root directory which may have a
		// limit on the number of files.
		String directoryName = Environment.getExternalStorageDirectory()
				.toString() + "/DCIM";
		File directory = new File(directoryName);
		if (!directory.isDirectory()) {
			// A missing DCIM directory that cannot be created makes the volume count as not
			// writable.
			if (!directory.mkdirs()) {
				return false;
			}
		}
		File f = new File(directoryName, ".probe");
		try {
			// Remove stale file if any
			if (f.exists()) {
				// A leftover probe is removed first so createNewFile does not return false merely
				// because the file already exists.
				f.delete();
			}
			if (!f.createNewFile()) {
				return false;
			}
			// The probe is deleted again on success, so the check leaves nothing behind on the
			// volume.
			f.delete();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

    public static final String MD5 = "md5";
    public static final String PUBLIC_DATE = "publicDate";
    public static final String FILE_SIZE = "fileSize";
    public static final String CHANGE_LOG = "changeLog";
    public static final String FIRMWARE_VERSION = "firmwareVersion";
    public static final String VERSION = "version";
    public static final String FILE_URL = "fileUrl";
    private static final String UPDATER_MACHINE_URL = "https://update-server.example/update/";
    
    public static String getProductName() {
        // Lower-cased because it becomes a path segment of the update URL.
        return SystemProperties.get("ro.product.name").toLowerCase();
    }

    public static String getHwVersion() {
        return SystemProperties.get("ro.product.board").toLowerCase();
    }
    
    public static String getLocale() {
		// Falls back to "zh" when the locale property is not set.
		return SystemProperties.get("ro.product.locale.language", "zh").toLowerCase();
    }
    
    public static String getCustomer() {
    	// The customer is fixed as "test" and becomes a path segment of the base URL.
    	return "test";
    }
    
    public static String getSystemVersion() {
        String ret = null;
        // The version is taken from the first space-separated token, split on hyphens, and needs
        // at least three pieces; the second piece is used. For example, "abc-v2.5-xyz build" gives
        // pieces abc, v2.5 and xyz, and then "2.5". Fewer than three pieces, or an empty property,
        // yields null.
        String ver = SystemProperties.get("ro.nortavo.version");
        if (ver == null || ver.length() == 0)
        	return null;
        String[] list = ver.split(" ");
        if (list.length > 0) {
        	list = list[0].split("-");
        	if (list.length > 2) {
        		String match = list[1].toLowerCase();
        		// A second piece spelling dailybuild in any case is kept as a word instead of
        		// being stripped to digits; the check below then maps it to "1.0".
        		ret = match.equals("dailybuild") ? match : GetNums(match);
        	}	
        }
        if (ret != null && ret.equals("dailybuild"))
        	ret = "1.0";
        return ret;
    }

    /**
     * Keeps only digits and dots, in order. For example, "v2.5b" becomes "2.5", and input with
     * neither character yields an empty string.
     */
    public static String GetNums(String s) {
    	String ret = "";
    	for(int i = 0; i < s.length(); i++)  {
    	if((s.charAt(i) <= '9' && s.charAt(i) >= '0') || (s.charAt(i) == '.'))  {
    	 ret += s.substring(i, i + 1);
    	}
    	}
    	return ret;
    }

    public static String getBaseUrl() {
        String ret = null;
        String productName = getProductName();
        String customer = getCustomer();
        String locale = getLocale();
        if (productName != null && customer != null && locale != null)
        	ret = SystemProperties.get("ro.nortavo.update_url", UPDATER_MACHINE_URL) + productName + "/" + customer + "/" + locale + "/";
        else {
        	Log.e("productName:" + productName);
        	Log.e("customer:" + customer);
        	Log.e("locale:" + locale);
        }
        return ret;
    }
    
    public static int getVersionCount(String ver) {
    	if (ver == null)
    		return -1;
    	// The dot is escaped because split takes a regular expression, where a bare "." matches
    	// any character.
    	String[] list = ver.split("\\.");
    	// both a major and a minor part are needed
    	if (list.length < 2)
    		return -1;
    	// Parts after the minor are ignored, so "2.5.1" counts as 2 and 5; non-numeric parts such
    	// as "5b" make parseInt throw NumberFormatException.
    	int major = Integer.parseInt(list[0]);
    	int minor = Integer.parseInt(list[1]);
    	// A single-digit minor is scaled by 10, so "2.5" and "2.50" both count 2050 while "2.15"
    	// counts 2015, which ranks 2.5 above 2.15.
    	if (minor < 10)
    		minor *= 10;
    	return major * 1000 + minor;
    }

    public static int compareVersion(String from, String to) {
    	int fromCount = getVersionCount(from);
    	int toCount = getVersionCount(to);
    	// A negative result means from is older than to. A null or malformed version counts as -1,
    	// so it ranks below every valid one.
    	return (fromCount - toCount);
    }
    
    private static String getUpdateInfoFilename(Context context) {
    	// The cache lives in the app's private files directory under a dot-prefixed name.
    	return context.getFilesDir().toString() + "/.UpdateInfo";
    }
    
    private static boolean writeUpdateInfo(Context context, String msg) {
    	String fileName = getUpdateInfoFilename(context);
    	File f = new File(fileName);
		try {
			if (f.exists()) {
				// Any existing cache is replaced entirely instead of being appended to.
				f.delete();
			}
			f.createNewFile();
			FileOutputStream fStream = new FileOutputStream(f);
			try {
				// UTF-8 matches the encoding readUpdateInfo decodes with.
				fStream.write(msg.getBytes("utf-8"));
				fStream.flush();
			} finally {
				fStream.close();
			}
		} catch (IOException ex) {
			Log.e("writeUpdateInfo()" + ex);
			return false;
		}
		return true;
    }
    
    public static String getFileMD5(String filePath) {

        File updateZipFile = new File(filePath);
        MessageDigest md;
		try {
			if (updateZipFile.exists()) {
				// The whole file is streamed through the digest in 1 KB chunks, so memory use does
				// not grow with file size.
				md = java.security.MessageDigest.getInstance("MD5");
				FileInputStream is = new FileInputStream(updateZipFile);
				int read;
				byte[] buffer = new byte[1024];
				try {
					while ((read = is.read(buffer)) != -1) {
						md.update(buffer, 0, read);
					}
				} finally {
					is.close();
				}
				// Signum 1 keeps the digest positive. toString(16) drops leading zeros, so the
				// loop pads back to 32 hex digits; a digest starting with byte 0x0a prints
				// starting with "a" and gets one "0" restored.
				BigInteger bi = new BigInteger(1, md.digest());
				String md5 = bi.toString(16);
				while (md5.length() < 32) {
					md5 = "0" + md5;
				}
				return md5;
			}
		} catch (NoSuchAlgorithmException ex) {
			Log.e("getFileMD5()" + ex);
		} catch (IOException ex) {
			Log.e("getFileMD5()" + ex);
		}

		// Reached when the file does not exist or hashing failed.
		return null;
    }
    
    private static String readUpdateInfo(Context context) {
    	String fileName = getUpdateInfoFilename(context);
    	File f = new File(fileName);
		try {
			if (f.exists()) {
				InputStreamReader fStream = new InputStreamReader(new FileInputStream(f), "utf-8");
				StringBuffer sb = new StringBuffer();
				int ch;
				while ((ch = fStream.read()) != -1) {
					sb.append((char)ch);
				}
				fStream.close();
				return sb.toString();
			}
		} catch (IOException ex) {
			Log.e("writeUpdateInfo()" + ex);
		}
		return null;
    }
    
    public static void deleteUpdateInfo(Context context) {
    	String fileName = getUpdateInfoFilename(context);
    	File f = new File(fileName);
    	if (f.exists()) {
    		f.delete();
    	}
    }
    
    public static boolean getVersionInfoFromLocal(Context context, UpdateInfo info) {
    	String str = readUpdateInfo(context);
    	// With no readable cache file the call returns false and leaves info untouched.
    	if (str == null)
    		return false;
    	return parseVersionInfo(context, info, str);
    }
    
    public static boolean getVersionInfoFromServer(Context context, UpdateInfo info, String version) {
    	// Builds base + version + "/info", for example base + "2.6/info". An IOException is logged
    	// and leaves str null, as does a non-200 response, so parsing then returns false.
    	String url = getBaseUrl() + version + "/" + "info";
    	String str = null;
		try {
			str = readContent(url);
		} catch (IOException ex) {
			Log.e("writeUpdateInfo()" + ex);
		}
    	return parseVersionInfo(context, info, str);
    }
    
    private static boolean parseVersionInfo(Context context, UpdateInfo info, String str) {
    	if (str == null)
    		return false;
        try {
			JSONObject obj = new JSONObject(str);

			// Each field is copied only when present, so absent keys leave any earlier value in
			// info unchanged.
			if (obj.has(FILE_SIZE)) {
				info.fileSize = obj.getString(FILE_SIZE);
			}
			if (obj.has(FILE_URL)) {
				info.fileUrl = obj.getString(FILE_URL);
			}
			if (obj.has(CHANGE_LOG)) {
				info.changeLog = obj.getString(CHANGE_LOG);
			}
			if (obj.has(PUBLIC_DATE)) {
				info.publicDate = obj.getString(PUBLIC_DATE);
			}
			if (obj.has(MD5)) {
				info.md5 = obj.getString(MD5);
			}
			if (obj.has(VERSION)) {
				info.newVersion = obj.getString(VERSION);
			}
			if (obj.has(FIRMWARE_VERSION)) {
				info.firmwareVersion = obj.getString(FIRMWARE_VERSION);
			}
			// The raw text is cached only after it parsed as JSON. A failed write is ignored and
			// the call still reports success. The local path rewrites the same cache contents it
			// just read.
			writeUpdateInfo(context, str);
			return true;
        } catch (JSONException e) {
            Log.w("Error", e);
            return false;
        }
    }
    
    public static String getNextVersion() throws JSONException, IOException {
    	// A null current version counts -1 in compareVersion, so any valid server entry is treated
    	// as newer.
    	String curVer = Utils.getSystemVersion();
    	try {
        	String url = Utils.getBaseUrl() + "info";
			String str = readContent(url);
			if (str == null)
				return null;
			// The list endpoint must return a JSON array; any other text throws JSONException,
			// which is logged and rethrown to the caller.
			JSONArray result = new JSONArray(str);
			if (result == null)
				return null;
			for (int i = 0; i < result.length(); i++) {
				JSONObject obj = result.getJSONObject(i);
				if (obj.has(VERSION)) {
					String newVer = obj.getString(VERSION);
					// Returns the first entry in server order that is newer, not necessarily the
					// newest. Entries without a version are skipped. With current "2.5" (2050) and
					// the list 2.3, 2.6, 3.0, the result is "2.6".
					if (Utils.compareVersion(curVer, newVer) < 0)  {
						return newVer;
					}
				}
			}
		} catch (JSONException e) {
			Log.w("Error", e);
			throw e;
		} catch (IOException e) {
			throw e;
		}
		// null means no listed version is newer than the running one.
		return null;
    }

    public static String readContent(String url) throws IOException {
        try {
			String ret = null;
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			HttpResponse response = httpClient.execute(request);

			// A non-200 status is not treated as an error: the body is never read and the method
			// returns null.
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream is = response.getEntity().getContent();

				byte[] data = new byte[1024];
				int current = 0;
				ByteArrayBuffer buf = new ByteArrayBuffer(1024);
				// The body is collected in 1 KB reads and decoded as UTF-8 only at the end, so
				// multi-byte characters split across reads are not corrupted.
				while ((current = is.read(data)) != -1) {
					buf.append(data, 0, current);
				}
				ret = new String(buf.toByteArray(), "utf-8");
			}
			// Each call creates its own client, so its connection manager is shut down before
			// returning.
			httpClient.getConnectionManager().shutdown();
			return ret;
		} catch (IOException e) {
			throw e;
		}
    }

    public static boolean isWifiNetworkAvailable(Context context) {
    	ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            Log.w("couldn't get connectivity manager");
        } else {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getType() == ConnectivityManager.TYPE_WIFI) {
                        // Only Wi-Fi entries already in CONNECTED state count; a connecting Wi-Fi
                        // network returns false.
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
    	ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            Log.w("couldn't get connectivity manager");
        } else {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    // Any network type in CONNECTED state is enough, unlike the Wi-Fi-only check
                    // above.
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public static void setLastUpdateTime(Context context, long value) {
        SharedPreferences sharedPrefs = Preferences.get(context);
        // Save the sync time.
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putLong(Preferences.PREF_LAST_SYNC_TIME, value);
        // commit writes synchronously; its boolean result is ignored.
        prefsEditor.commit();
    }

}
