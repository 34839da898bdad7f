package com.selronex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selronex.android.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;
import stubserver.StubServer;

/** Helpers of the posting tests (reviews, photos, the business lists). */
public final class PostRun {

    private PostRun() {
    }

    /** The row of the list (the business list's results by default) that shows the text, once it has come. */
    public static View row(Activity activity, String text) {
        return row((AdapterView<?>) activity.findViewById(R.id.listview_result), text);
    }

    public static View row(AdapterView<?> list, String text) {
        View[] found = new View[1];
        AppRun.until("a row with " + text, () -> {
            Adapter adapter = list.getAdapter();
            if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View v = adapter.getView(i, null, (ViewGroup) list);
                if (texts(v).contains(text)) {
                    found[0] = v;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** All the text under the view, shown or not. */
    public static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    /** Types the text at the cursor, a key at a time, as a user does. */
    public static void type(EditText box, String text) {
        for (char c : text.toCharArray()) box.getText().insert(box.getSelectionStart(), String.valueOf(c));
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static View fragmentView(FragmentActivity activity, Class<? extends Fragment> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f)) return f.getView();
        fail("no " + cls.getSimpleName());
        return null;
    }

    /** The next started activity of that class (those started before it are passed over). */
    public static Intent started(Class<? extends Activity> cls) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        fail("not started: " + cls.getSimpleName());
        return null;
    }

    public static Store.Post reviewOf(Store.Member m, String compId) {
        Store s = StubServer.store();
        synchronized (s) {
            for (Store.Post p : s.posts.values())
                if (p.memberId.equals(m.id) && p.compId.equals(compId) && !p.review.isEmpty()) return p;
        }
        return null;
    }

    public static Store.Post photoOf(Store.Member m, String caption) {
        Store s = StubServer.store();
        synchronized (s) {
            for (Store.Post p : s.posts.values())
                if (p.memberId.equals(m.id) && p.caption.equals(caption) && !p.image.isEmpty()) return p;
        }
        return null;
    }

    /** Starts the launcher as AppRun.startMain does, keeping its controller (for the intents a singleTask activity gets). */
    public static ActivityController<MainActivity> startMain() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        AppRun.settle();
        return main;
    }

    /** Picks an item of the list dialog shown last. */
    public static void pickItem(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppRun.settle();
    }

    /** A picture file as the camera or another app leaves it: a small JPEG of a colour gradient. */
    public static File writeJpeg(String path, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++) bitmap.setPixel(x, y, Color.rgb(x * 255 / width, y * 255 / height, 128));
        File file = new File(path);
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
        private final List<Object[]> rows = new ArrayList<>();

        public static DevicePhotos install() {
            return Robolectric.setupContentProvider(DevicePhotos.class, MediaStore.AUTHORITY);
        }

        /** Adds a picture and returns its content Uri. */
        public Uri add(String folder, String name) throws Exception {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
            File file = writeJpeg(new File(dir, name).getPath(), 80, 60);
            long id = rows.size() + 1;
            rows.add(0, new Object[]{id, folder.hashCode(), folder, file.getPath(), System.currentTimeMillis() + id, "image/jpeg"});
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        public String pathOf(String name) {
            for (Object[] row : rows) if (((String) row[3]).endsWith("/" + name)) return (String) row[3];
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> columns = Arrays.asList("_id", "bucket_id", "bucket_display_name", "_data", "datetaken", "mime_type");
            MatrixCursor out = new MatrixCursor(projection);
            for (Object[] row : rows) {
                String id = String.valueOf(row[0]);
                if (!uri.getLastPathSegment().equals("media") && !uri.getLastPathSegment().equals(id)) continue;
                if (selection != null && !String.valueOf(row[columns.indexOf(selection.replaceAll("\\s*=.*", ""))]).equals(args[0])) continue;
                Object[] values = new Object[projection.length];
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
