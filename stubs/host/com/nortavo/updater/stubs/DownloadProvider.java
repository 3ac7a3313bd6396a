/*
 * Stand-in for the platform's download provider (authority "downloads", Downloads.Impl). It keeps
 * its rows in SQLite; on insert it really downloads the row's uri to its hint path on a thread of
 * its own, keeping current_bytes, total_bytes and status up to date (192 while running, 200 when
 * done, the HTTP status or 495 on failure), and when done sends DOWNLOAD_COMPLETED to the row's
 * notificationpackage/notificationclass, if it has them. Query, update and delete pass the
 * selection through.
 */
package com.nortavo.updater.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Downloads;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadProvider extends ContentProvider {
    private static final String TABLE = "downloads";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Unlike the platform provider, this stub keeps its rows in an in-memory database, so they
        // are lost when the process ends.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT,"
                + " mimetype TEXT, hint TEXT, _data TEXT, title TEXT, description TEXT,"
                + " visibility INTEGER, notificationclass TEXT, notificationpackage TEXT,"
                + " current_bytes INTEGER DEFAULT 0, total_bytes INTEGER DEFAULT -1,"
                + " status INTEGER DEFAULT 190)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The uri is ignored, so a uri that names one row still reads every row that matches the
        // selection; the platform provider narrows such a uri to that _id.
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(TABLE, null, values);
        new Thread(() -> download(id, values)).start();
        return ContentUris.withAppendedId(Downloads.Impl.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, where the platform provider returns a download type for its
        // own uris.
        return null;
    }

    /** Updates the row; false once the row is gone, which ends its download. */
    private boolean set(long id, String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        return db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) }) > 0;
    }

    private void download(long id, ContentValues row) {
        String hint = row.getAsString("hint");
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(row.getAsString("uri")).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                set(id, "status", connection.getResponseCode());
                return;
            }
            set(id, "total_bytes", connection.getContentLengthLong());
            set(id, "status", 192);
            new File(hint).getParentFile().mkdirs();
            long current = 0;
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(hint)) {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    current += read;
                    if (!set(id, "current_bytes", current)) {
                        return;
                    }
                }
            }
            set(id, "_data", hint);
            set(id, "status", 200);
            if (row.getAsString("notificationclass") != null) {
                Intent done = new Intent("android.intent.action.DOWNLOAD_COMPLETED");
                done.setClassName(row.getAsString("notificationpackage"),
                        row.getAsString("notificationclass"));
                getContext().sendBroadcast(done);
            }
        } catch (IOException e) {
            set(id, "status", 495);
        }
    }
}
