/*
 * Serves the cached update.apk to other apps as read-only content, so a file in the private cache
 * directory can be opened by an installer. file() maps the one accepted path to update.apk in the
 * cache directory and fails when the path differs or the file is absent. openFile and query both
 * go through it, while insert, update and delete are refused.
 */
package com.alex.framepro.offline;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException();
        File file = new File(getContext().getCacheDir(), "update.apk");
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode but plain "r" fails, so callers can never open the file for writing.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] arguments, String sort) {
        try {
            File file = file(uri);
            // Clients asking for a display name and size get one row; when the file is absent,
            // query returns null.
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    android.provider.OpenableColumns.DISPLAY_NAME,
                    android.provider.OpenableColumns.SIZE});
            cursor.addRow(new Object[]{"FramePro-update.apk", file.length()});
            return cursor;
        } catch (Exception ignored) { return null; }
    }
    @Override public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] arguments) { throw new UnsupportedOperationException(); }
}
