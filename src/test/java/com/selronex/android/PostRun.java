/*
 * Shared helpers for the posting tests. They look up a member's review or photo post in the Store,
 * find a row of the business list by its text, and write a small gradient JPEG. DevicePhotos is a
 * content provider registered under the MediaStore authority. It keeps an in-memory table of added
 * pictures, each backed by a real JPEG under the public Pictures folder, and answers the queries
 * that the picker screens run on that table.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

import stubserver.Store;
import stubserver.StubServer;

/** Helpers of the posting tests (reviews, photos, the business lists). */
public final class PostRun {

    private PostRun() {
    }

    /** The row of the business list's results that shows the text, once it has come. */
    public static View row(Activity list, String text) {
        // Finds the row in the business list's listview_result that shows the given text.
        return AppRun.row((ListView) list.findViewById(R.id.listview_result), text);
    }

    public static Store.Post reviewOf(Store.Member m, String compId) {
        Store s = StubServer.store();
        synchronized (s) {
            // Returns the first matching post in the order of the store's values; a post counts as
            // a review only if its review text is non-empty. It returns null when no post matches.
            for (Store.Post p : s.posts.values())
                if (p.memberId.equals(m.id) && p.compId.equals(compId) && !p.review.isEmpty()) return p;
        }
        return null;
    }

    public static Store.Post photoOf(Store.Member m, String caption) {
        Store s = StubServer.store();
        synchronized (s) {
            // A post counts as a photo only if its image is non-empty; the first match in
            // iteration order wins.
            for (Store.Post p : s.posts.values())
                if (p.memberId.equals(m.id) && p.caption.equals(caption) && !p.image.isEmpty()) return p;
        }
        return null;
    }

    /** A picture file as the camera or another app leaves it: a small JPEG of a colour gradient. */
    public static File writeJpeg(String path, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++) bitmap.setPixel(x, y, Color.rgb(x * 255 / width, y * 255 / height, 128));
        File file = new File(path);
        // The parent folders are created first so the output stream can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The device's pictures as MediaStore lists them (authority "media"): each added one is a JPEG
     * under the given folder of the device's Pictures, with its row (_id, bucket, _data, date).
     */
    public static class DevicePhotos extends ContentProvider {
        /**
         * Rows are stored newest first, because add inserts each one at index 0.
         */
        private final List<Object[]> rows = new ArrayList<>();

        public static DevicePhotos install() {
            return Robolectric.setupContentProvider(DevicePhotos.class, MediaStore.AUTHORITY);
        }

        /** Adds a picture and returns its content Uri. */
        public Uri add(String folder, String name) throws Exception {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
            File file = writeJpeg(new File(dir, name).getPath(), 80, 60);
            // Ids start at 1 and rise with each add, so the first picture is 1 and the second is
            // 2.
            long id = rows.size() + 1;
            // The values follow the columns list in query: _id, bucket_id (the folder's hash),
            // bucket_display_name (the folder), _data (the file path), datetaken (the same value
            // as the id) and mime_type.
            rows.add(0, new Object[]{id, folder.hashCode(), folder, file.getPath(), id, "image/jpeg"});
            // The returned Uri is the images table's content Uri with this row's id appended.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        public String pathOf(String name) {
            // Matches on the path ending in "/" plus the name; returns null when no row matches.
            for (Object[] row : rows) if (((String) row[3]).endsWith("/" + name)) return (String) row[3];
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> columns = Arrays.asList("_id", "bucket_id", "bucket_display_name", "_data", "datetaken", "mime_type");
            MatrixCursor out = new MatrixCursor(projection);
            for (Object[] row : rows) {
                String id = String.valueOf(row[0]);
                // A Uri ending in "media" lists every row; any other last segment keeps only the
                // row whose id equals it.
                if (!uri.getLastPathSegment().equals("media") && !uri.getLastPathSegment().equals(id)) continue;
                // The selection must be of the form "column = ?" with one argument. The column
                // name is everything before the "=", so "bucket_id = ?" with args ["x"] keeps only
                // rows whose bucket_id, as a string, equals "x".
                if (selection != null && !String.valueOf(row[columns.indexOf(selection.replaceAll("\\s*=.*", ""))]).equals(args[0])) continue;
                Object[] values = new Object[projection.length];
                // Projected columns that the table lacks come back as null, and sortOrder is
                // ignored, so rows always arrive newest first.
                for (int i = 0; i < projection.length; i++) values[i] = columns.contains(projection[i]) ? row[columns.indexOf(projection[i])] : null;
                out.addRow(values);
            }
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * The provider only answers reads: insert returns null and delete and update report zero
         * rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
