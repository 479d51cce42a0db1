/*
 * Serves contacts and cache files to tests as a content provider. Queries on the phone URI return
 * one number only when the first selection argument is "7"; every other query returns a single
 * contact row with id 7. openFile opens a cache-directory file named by the URI's last segment,
 * read-only. getType reports PDF for paths ending in ".pdf" and PNG otherwise, and insert, delete
 * and update change nothing.
 */
package com.xc.payment;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;

/** The contacts (one contact with one phone) and files of the cache folder, as providers serve them. */
public class TestProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // This is a prefix match, so longer phone URIs take this branch too; such a query must
        // carry at least one selection argument, or args[0] throws.
        if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Any other contact id gets an empty cursor with the NUMBER column.
            if ("7".equals(args[0])) phones.addRow(new Object[]{"0912 345-6789"});
            return phones;
        }
        MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
        contacts.addRow(new Object[]{"7", "Ali"});
        return contacts;
    }

    @Override public String getType(Uri uri) { return uri.getPath().endsWith(".pdf") ? "application/pdf" : "image/png"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment is used; a name with no such file makes open throw
        // FileNotFoundException.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
