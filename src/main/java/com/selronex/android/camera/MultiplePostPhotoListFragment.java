/*
 * Shows the host activity's chosen photos as a list; each row has a thumbnail, crop and delete
 * controls, and a caption field that suggests @usernames and #hashtags from the server. Rows read
 * and write the maps in the activity's arraylist by position, so caption edits made here are kept
 * in the activity's data. Typing is debounced through one shared Timer: every keystroke cancels
 * it, and 400 ms after the last edit a word starting with @ or # starts a Volley search. The
 * search result refills the shared autoCompleteArray and puts a new adapter on that caption field.
 * The fragment also acts as an upload status delegate and has helpers for notification setup,
 * bitmap scaling and saving JPEGs to private storage.
 */
package com.selronex.android.camera;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.SpaceTokenizer;
import com.selronex.android.Utils;
import com.selronex.android.activity.MainActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of the upload-service callbacks implemented here, only onProgress and onError do any work.
 */
public class MultiplePostPhotoListFragment extends Fragment implements UploadStatusDelegate {

    private MultiplePostPhotoActivity act;
    private PostAdapter adapter;
    private String upLoadServerUrl = PhotoFragment.ENDPOINT_APP + "photo_review_action.php";

    private TextView action_bar_textview_title;

    private FloatingActionButton add_more_photo;
    /**
     * All rows' suggestion adapters are built on this one list, and each search response clears
     * and refills it, so the latest response is what every caption field sees.
     */
    private ArrayList<String> autoCompleteArray;
    /**
     * Shared by every row: onTextChanged cancels it, afterTextChanged swaps in a new one, and
     * onDestroyView cancels it, so at most the latest scheduled search is still pending.
     */
    private Timer timer = new Timer();
    /**
     * Debounce delay in milliseconds between the last edit and the search request.
     */
    private final long DELAY = 400;
    private ListView listview;
    /**
     * Taken from the "position" argument, 0 when absent.
     */
    private int currentPosition = 0;
    /**
     * File name that createImageFromBitmap writes under the app's files directory.
     */
    private String image_name = "";


    public MultiplePostPhotoListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_post_multiple_photo_list, null);
        // The host must be a MultiplePostPhotoActivity or the cast throws. The adapter and the
        // button handlers call its arraylist, cropItem, removeItem, addMorePhotos and
        // openSubmitFragment.
        this.act = (MultiplePostPhotoActivity) this.getActivity();
        Bundle args = getArguments();
        // Needs an arguments bundle to be set before the view is created; a missing key gives 0.
        currentPosition = args.getInt("position", 0);
        add_more_photo = (FloatingActionButton) view.findViewById(R.id.add_more_photo);
        listview = (ListView) view.findViewById(R.id.listview);
        adapter = new PostAdapter(act);

        listview.setAdapter(adapter);
        autoCompleteArray = new ArrayList<String>();

        ArrayAdapter<String> hashtagAdapter = new ArrayAdapter<String>(act,
                R.layout.row_autocomplete_hashtag,
                R.id.row_hashtag_textview_tag_name,
                autoCompleteArray);

        ImageView nav_logo = (ImageView) view.findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);

        ImageView back_btn = (ImageView) view.findViewById(R.id.action_bar_button_back);
        Button warpBt = (Button) view.findViewById(R.id.action_button_warp);
        warpBt.setVisibility(View.VISIBLE);
        warpBt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Reuses the action bar button as a "Next" button, with its icons cleared and the text
        // upper-cased in the default locale.
        warpBt.setText(getResources().getString(R.string.next).toUpperCase(Locale.getDefault()));

        action_bar_textview_title = (TextView) view.findViewById(R.id.action_bar_textview_title);
        action_bar_textview_title.setText(R.string.title_activity_post_photo);


        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.onBackPressed();
            }
        });

        warpBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before the switch so it does not stay open over the
                // submit screen.
                Utils.hideKeyboard(act);
                act.openSubmitFragment();
            }
        });

        add_more_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.addMorePhotos();
            }
        });

        return view;
    }


    /**
     * Builds rows straight from act.arraylist by index. getItem and getItemId return placeholders,
     * so the position is the only way a row finds its data.
     */
    public class PostAdapter extends BaseAdapter {
        MultiplePostPhotoActivity act;
        LayoutInflater inflater;
        /**
         * Holds the map of the row bound most recently; each getView call reassigns it.
         */
        HashMap<String, String> resultp = new HashMap<String, String>();

        public PostAdapter(MultiplePostPhotoActivity act) {

            this.act = act;

        }

        @Override
        public int getCount() {
            // Follows the activity's list, so after removeItem and notifyDataSetChanged the row
            // count drops by one.
            return act.arraylist.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View itemView;
            // A fresh row is inflated on every call and convertView is not reused, so no listener
            // or TextWatcher from another position is carried over.
            inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.add_photo_item, parent, false);

            resultp = act.arraylist.get(position);
            ImageView photo_image_view = (ImageView) itemView.findViewById(R.id.photo_image_view);
            final AppCompatMultiAutoCompleteTextView et_caption = (AppCompatMultiAutoCompleteTextView) itemView.findViewById(R.id.et_caption);
            LinearLayout edit_photo = (LinearLayout) itemView.findViewById(R.id.edit_photo);
            FrameLayout delete_photo = (FrameLayout) itemView.findViewById(R.id.delete_photo);

            // Positions are stored as view tags so the click handlers read the row index from the
            // view they receive.
            photo_image_view.setTag(position);
            edit_photo.setTag(position);
            photo_image_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int) view.getTag();
                    System.out.println("index " + index);
                    System.out.println("position " + position);
                    act.cropItem(index);
                }
            });
            edit_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int) view.getTag();
                    act.cropItem(index);
                }
            });
            delete_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes by the captured position, then rebuilds all rows so the remaining
                    // rows get their new indices as tags.
                    act.removeItem(position);
                    notifyDataSetChanged();
                }
            });

            // The saved caption is set before the TextWatcher is attached, so filling it in
            // neither writes back nor starts a search.
            et_caption.setText(resultp.get("caption"));

            if (resultp.get("cropped").equals("true")) {
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getContext());
                circularProgressDrawable.setStrokeWidth(5f);
                circularProgressDrawable.setCenterRadius(30f);
                circularProgressDrawable.start();
                Glide.with(getContext())
                        .load(Uri.parse("file://" + act.getFilesDir().getAbsolutePath() + "/" + resultp.get("image_name")))
                        .placeholder(circularProgressDrawable)
                        .into(photo_image_view);
            } else {
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getContext());
                circularProgressDrawable.setStrokeWidth(5f);
                circularProgressDrawable.setCenterRadius(30f);
                circularProgressDrawable.start();
                Glide.with(getContext())
                        .load(Uri.parse("file://" + resultp.get("path")))
                        .placeholder(circularProgressDrawable)
                        .into(photo_image_view);
            }

            ArrayAdapter<String> hashtagAdapter = new ArrayAdapter<String>(act,
                    R.layout.row_autocomplete_hashtag,
                    R.id.row_hashtag_textview_tag_name,
                    autoCompleteArray);

            // A threshold of 1 lets a single typed character of the current token bring up
            // suggestions.
            et_caption.setThreshold(1);
            et_caption.setTokenizer(new SpaceTokenizer());
            et_caption.setAdapter(hashtagAdapter);
            et_caption.setTag(position);
            et_caption.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Every keystroke drops any pending search, so only the word typed last can
                    // reach the server.
                    if (timer != null) {
                        timer.cancel();
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                    System.out.println(position);
                    int index = (int) et_caption.getTag();
                    System.out.println(index);
                    // Stores the trimmed caption in the row's map, so it survives row rebuilds
                    // from onResume or deletions.
                    act.arraylist.get(index).put("caption", s.toString().trim());

                    try {
                        // Word under the cursor decides whether to suggest users or hashtags
                        int position = et_caption.getSelectionStart();
                        // Example: in "nice #sun day" with the cursor at 9, just after "sun",
                        // lastIndexOf(" ", 8) is 4 and indexOf(" ", 5) is 9, so result is "#sun".
                        // With no space before the cursor, startIndex is -1 and the word starts at
                        // 0.
                        int startIndex = s.toString().lastIndexOf(" ", position - 1);
                        int endIndex = s.toString().indexOf(" ", startIndex + 1);
                        final String result = s.toString().substring(startIndex + 1, endIndex == -1 ? s.length() : endIndex);
                        // An empty word, such as the cursor right after a trailing space, makes
                        // charAt(0) throw. The catch below swallows it, so no search is made.
                        char c = result.charAt(0);
                        if (c == '@') {
                            // Every '@' in the word is removed, so "@@ann" searches "ann". A lone
                            // "@" leaves an empty text and schedules nothing.
                            final String text = result.replace("@", "");
                            if (text.length() > 0) {
                                // A cancelled Timer cannot schedule again, so a new one is
                                // created. The task runs on that timer's own thread after DELAY.
                                timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    public void run() {
                                        getAutoCompleteUsernames(text, et_caption);
                                    }
                                }, DELAY);
                            }
                        } else if (c == '#') {
                            final String text = result.replace("#", "");
                            if (text.length() > 0) {
                                timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    public void run() {
                                        getAutoCompleteHashtags(text, et_caption);
                                    }
                                }, DELAY);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
            return itemView;
        }
    }

    class CropAsync extends AsyncTask<Void, String, String> {
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... voids) {

            return "success";
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes rows so any change the activity made to arraylist while this fragment was not
        // resumed is shown.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels any pending search so it does not run once the caption views are gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroyView();
    }

    //search usernames
    private void getAutoCompleteUsernames(String usr, final AppCompatMultiAutoCompleteTextView caption_ed) {
        String searchPeopleUrl = PhotoFragment.ENDPOINT_APP + "search_people.php"; // username search page url for Search user
        // The term is trimmed and inner spaces become %20 before it goes into the request
        // parameters.
        String userName = usr.trim().replaceAll(" ", "%20");

        Map<String, String> params = new HashMap<>();
        params.put(PhotoFragment.ACTION, "searchUser");
        params.put("q", userName); // add search key here
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put("autocomplete", "true");
        VolleyController.getInstance(act).makeRequest(searchPeopleUrl, params, "autocomplete_username", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                ArrayList<String> newArray = new ArrayList<>();
                // A response without a "result" array throws JSONException out of onSuccess, and
                // the suggestions are left unchanged.
                JSONArray obj = response.getJSONArray("result");
                if (obj.length() > 0) {
                    for (int i = 0; i < obj.length(); i++) {
                        // Each "username" gets an "@" prefix so the suggestions match tokens typed
                        // with the sign.
                        String username = "@" + obj.getJSONObject(i).getString("username");
                        newArray.add(username);
                    }
                }
                try {
                    // The shared list is refilled in place, and a new adapter on it is attached to
                    // the field that asked for the search.
                    autoCompleteArray.clear();
                    autoCompleteArray.addAll(newArray);
                    ArrayAdapter<String> searchpeopleAdapter = new ArrayAdapter<String>(act,
                            R.layout.row_autocomplete_hashtag,
                            R.id.row_hashtag_textview_tag_name,
                            autoCompleteArray);
                    caption_ed.setAdapter(searchpeopleAdapter);
                    searchpeopleAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) throws Exception {
                // Only a "no_network" error shows a toast; other errors are ignored.
                if (result.equals("no_network")) {
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //search hashtags
    private void getAutoCompleteHashtags(String caption, final AppCompatMultiAutoCompleteTextView caption_ed) {
        String searchPeopleUrl = PhotoFragment.ENDPOINT_APP + "search_hashtags.php";  // hashtag search page url for Search hashtags
        // Same trimming and %20 encoding as the username search, sent under the HASHTAG key.
        String hashtag = caption.trim().replaceAll(" ", "%20");

        Map<String, String> params = new HashMap<>();
        params.put(PhotoFragment.ACTION, "searchHashtags");
        params.put(PhotoFragment.HASHTAG, hashtag); // add search key here
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put("autocomplete", "true");
        VolleyController.getInstance(act).makeRequest(searchPeopleUrl, params, "autocomplete_hashtags", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                ArrayList<String> newArray = new ArrayList<>();
                JSONArray obj = response.getJSONArray("result");
                if (obj.length() > 0) {
                    for (int i = 0; i < obj.length(); i++) {
                        // Hashtags are added as returned, with no "#" added here, unlike
                        // usernames.
                        String tag = obj.getJSONObject(i).getString("hashtag");
                        newArray.add(tag);
                    }
                }
                try {
                    autoCompleteArray.clear();
                    autoCompleteArray.addAll(newArray);
                    ArrayAdapter<String> searchTagAdapter = new ArrayAdapter<String>(act,
                            R.layout.row_autocomplete_hashtag,
                            R.id.row_hashtag_textview_tag_name,
                            autoCompleteArray);
                    caption_ed.setAdapter(searchTagAdapter);
                    searchTagAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String result) throws Exception {
                if (result.equals("no_network")) {
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Every upload status uses the upload icon and the file name as its title, and a click opens
     * MainActivity. Request code 1 with FLAG_UPDATE_CURRENT means a later call updates the extras
     * of an existing PendingIntent with that code.
     */
    private UploadNotificationConfig getNotificationConfig(String filename) {
        UploadNotificationConfig config = new UploadNotificationConfig();
        Intent mainIntent = new Intent(act, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                act,
                1,
                mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        config.setIconForAllStatuses(R.drawable.ic_upload);
        config.setTitleForAllStatuses(filename)
                .setRingToneEnabled(true)
                .setClickIntentForAllStatuses(pendingIntent)
                .setClearOnActionForAllStatuses(true);
        // Progress shows no message text; the completed and error texts come from string
        // resources.
        config.getProgress().message = "";
        config.getCompleted().message = getString(R.string.upload_success);
        config.getError().message = getString(R.string.upload_error);
        config.setClearOnActionForAllStatuses(true);
        return config;
    }

    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
        // Example: id "u1" at 42 percent and rate 12.345 logs "ID: u1 (42%) at 12.35 Kbit/s". "%%"
        // prints a literal percent sign.
        Log.i("PostPhotoActivity", String.format(Locale.getDefault(),
                "ID: %1$s (%2$d%%) at %3$.2f Kbit/s",
                uploadInfo.getUploadId(),
                uploadInfo.getProgressPercent(),
                uploadInfo.getUploadRate())
        );
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
        // Failures are only printed to the log; the user gets no feedback from here.
        exception.printStackTrace();
    }

    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
    }

    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo) {

    }

    /**
     * Only the width is checked, against a fixed 1080. Smaller bitmaps come back as the same
     * object.
     */
    private Bitmap scaleBitmap(Bitmap bm, int maxWidth, int maxHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        // Limit width to 1080 px, keeping the aspect ratio
        if (width > 1080) {
            // Dividing as floats keeps the ratio: 4000x3000 gives 3000/4000*1080 = 810, so
            // 1080x810. Integer division would give 3000/4000 = 0 and a zero height.
            bm = Bitmap.createScaledBitmap(bm, 1080, (int) ((float) height / width * 1080f), true);
        }
        return bm;
    }

    private String createImageFromBitmap(Bitmap bitmap) {
        // Returns the file name on success and null on any failure, so callers must check for
        // null. The file goes into the app's files directory, where getView loads cropped images
        // by image_name.
        String fileName = image_name;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // JPEG at quality 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            // The whole image is compressed into memory first, then written in one call.
            // The file output is closed when this block ends, even if the write fails.
            try (FileOutputStream fo = act.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                fo.write(bytes.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileName = null;
        }
        return fileName;
    }
}
