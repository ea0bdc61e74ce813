/*
 * Loads each photo on the calling thread with no cache. Every loadPhoto call queries the provider
 * and decodes the blob again, so each rebind of a row costs one query.
 */
package com.brivelor.phonebook;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.widget.ImageView;

/**
 * Shows a contact's photo, read by its photo id from that data row's Photo.PHOTO blob, or the
 * default image for id 0 or a missing photo.
 */
public class ContactPhotoLoader {
    private final Context mContext;
    private final int mDefaultResourceId;

    public ContactPhotoLoader(Context context, int defaultResourceId) {
        mContext = context;
        mDefaultResourceId = defaultResourceId;
    }

    public void loadPhoto(ImageView view, long photoId) {
        Bitmap photo = null;
        if (photoId != 0) {
            Cursor c = mContext.getContentResolver().query(
                    ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
                    new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
            if (c != null) {
                // A missing row or an empty PHOTO column leaves photo null.
                if (c.moveToFirst() && !c.isNull(0)) {
                    byte[] data = c.getBlob(0);
                    // decodeByteArray returns null for bytes it can't decode, which also falls
                    // back to the default image.
                    photo = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                // Closed on every path once the query has returned a cursor.
                c.close();
            }
        }
        if (photo != null) {
            view.setImageBitmap(photo);
        } else {
            view.setImageResource(mDefaultResourceId);
        }
    }
}
