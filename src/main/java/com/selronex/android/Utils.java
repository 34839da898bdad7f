/*
 * Static helpers that several screens call directly: network and keyboard checks, dp and unit
 * conversions, a haversine distance, span-based text styling, list height measuring, and turning a
 * shared image Uri into a readable file path. The only state the class keeps is one Random. The
 * rating and media methods hand straight off to CompanyActivity's static methods. isGuest and
 * setFreshchatConfig read MainActivity's static fields at the moment they are called, so they only
 * reflect what MainActivity has set by then.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.selronex.android.activity.CompanyActivity;
import com.selronex.android.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Checks, conversions and text settings that several screens share.
 */
public class Utils {

    /**
     * Created once for the class and shared by every call to generateRandomNumber.
     */
    private static final Random random = new Random();

    /**
     * Callback used by setTextLink; it takes no arguments, so the caller learns only that the link
     * part was tapped.
     */
    public interface ClickSpanInterface {
        void onClick();
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // An active network that reports itself connected gives true; with no active network the
        // info is null and the result is false.
        return info != null && info.isConnected();
    }

    /**
     * True while nobody is signed in: guests get ids from guestUser(), so the flag, not the ids,
     * tells.
     */
    public static boolean isGuest() {
        return MainActivity.guest;
    }

    public static void hideKeyboard(Activity activity) {
        // The window token comes from the focused view, so when nothing has focus there is no
        // token and the keyboard is left as it is.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int dpToPx(float dp) {
        // Uses the system's display density, not an activity's; for example 16 dp at density 2.75
        // gives 44.0, rounded to 44 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static float getPixels(int unit, float value) {
        // unit is one of TypedValue's COMPLEX_UNIT_ constants; unlike dpToPx the result is not
        // rounded.
        return TypedValue.applyDimension(unit, value, Resources.getSystem().getDisplayMetrics());
    }

    /** The drawable of that name, or 0 when there is none. */
    public static int getDrawableByName(String name, Context context) {
        // The lookup runs in this app's package, so name is the drawable's resource name without
        // folder or extension.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** Great-circle distance in kilometres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        // Haversine formula: a is the square of half the chord between the points, atan2 turns it
        // into the central angle, and 6371 is the mean Earth radius in km. Example: from (0,0) to
        // (0,1), a = sin²(0.5°) ≈ 7.6e-5, the angle is ≈ 0.01745 rad, giving ≈ 111.2 km.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static int getRatingId(String rating) {
        return CompanyActivity.getRatingId(rating);
    }

    public static int getRatingBarId(String rating) {
        return CompanyActivity.getRatingId(rating);
    }

    public static int getRatingSmallId(String rating) {
        return CompanyActivity.getRatingId(rating);
    }

    public static Uri getOutputMediaFileUri(int type, Activity activity) {
        return CompanyActivity.getOutputMediaFileUri(type, activity);
    }

    public static void galleryAddPic(Uri contentUri, Activity activity) {
        CompanyActivity.galleryAddPic(contentUri, activity);
    }

    public static int generateRandomNumber() {
        // The result lies from 0 to Integer.MAX_VALUE - 1 and is never negative.
        return random.nextInt(Integer.MAX_VALUE);
    }

    public static boolean isEmailValid(String email) {
        // Null gives false instead of throwing; matches() needs the whole string to fit Android's
        // e-mail pattern, so surrounding spaces make it fail.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void removeTextViewDrawable(TextView textView) {
        // A zero for each side clears the left, top, right and bottom drawables together.
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /** Sizes a ListView that sits in a ScrollView to the sum of its rows and dividers. */
    public static void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            // Without an adapter the list keeps its current height.
            return;
        }
        // Rows are measured at most as wide as the list, so their text wraps as it will on screen,
        // while their height is left free.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A new row view is built for every item (no convertView), so this costs one getView
            // per item on each call.
            View item = adapter.getView(i, null, listView);
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n - 1 dividers, and Math.max keeps an empty list from getting a negative
        // count. Example: 3 rows of 50 px, 2 px dividers and 8 px padding top and bottom give 150
        // + 4 + 16 = 170 px.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        // Needed so the new height is applied on the next layout pass.
        listView.requestLayout();
    }

    /**
     * Shows text with its link part in colorRes (bold when asked); a tap on that part calls the
     * callback.
     */
    public static void setTextLink(TextView textView, final Activity activity, String text, String link,
                                   final ClickSpanInterface callback, final int colorRes, final boolean bold) {
        SpannableString ss = new SpannableString(text);
        // Only the first occurrence of link is styled; when link is not found, the text is shown
        // plain but still gets the link movement method.
        int start = text.indexOf(link);
        if (start >= 0) {
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    callback.onClick();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(activity.getResources().getColor(colorRes));
                    // ClickableSpan underlines by default; this turns the underline off so only
                    // the colour, and bold when asked, marks the link.
                    ds.setUnderlineText(false);
                    if (bold) {
                        ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    }
                }
            }, start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(ss);
        // Without LinkMovementMethod, taps on the TextView never reach the span's onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Shows fullText with part in the colour resource named colorName. */
    public static void setPartTextColor(TextView textView, Activity activity, String fullText, String part, String colorName) {
        SpannableString ss = new SpannableString(fullText);
        // The colour is looked up by name at run time; an unknown name gives 0, and then no span
        // is applied.
        int colorId = activity.getResources().getIdentifier(colorName, "color", activity.getPackageName());
        // A null part would make indexOf throw, and an empty one would match at 0, so both are
        // mapped to -1 and the text stays plain.
        int start = part == null || part.equals("") ? -1 : fullText.indexOf(part);
        if (colorId != 0 && start >= 0) {
            ss.setSpan(new ForegroundColorSpan(activity.getResources().getColor(colorId)), start, start + part.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(ss);
    }

    /** Hands the signed-in member's name and e-mail to the support chat. */
    public static void setFreshchatConfig(Context context) throws MethodNotAllowedException {
        // Takes the chat SDK's current user and overwrites its name and e-mail with the values
        // MainActivity holds at this moment, so call this only after those fields are set;
        // MethodNotAllowedException is passed on to the caller.
        FreshchatUser user = Freshchat.getInstance(context).getUser();
        user.setFirstName(MainActivity.fname);
        user.setLastName(MainActivity.lname);
        user.setEmail(MainActivity.email);
        Freshchat.getInstance(context).setUser(user);
    }

    /**
     * The file-system path of a shared image: a file Uri's own path, the file the provider names,
     * or else a copy of the content in the cache folder.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // A file Uri already carries its path, so no provider query is needed.
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Asks the provider for the DATA column; a provider that lacks it gives -1 or a null
            // value, and the code then falls through to copying the content.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column >= 0 && cursor.getString(column) != null) {
                    return cursor.getString(column);
                }
            }
        } catch (Exception e) {
            // A failed query is only logged, and the copy below is tried next.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // In the finally block, so the cursor is closed on every path, including the early
                // return above.
                cursor.close();
            }
        }
        try {
            // The timestamp makes every copy a new file in the cache folder; the name always ends
            // in .jpg, whatever the content is.
            File file = new File(context.getCacheDir(), "shared_" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which stops the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getPath();
        } catch (Exception e) {
            // Any failure while opening or copying is logged and yields null, so callers must
            // handle a null path.
            e.printStackTrace();
            return null;
        }
    }
}
