/*
 * Shows a company's photo posts in a paged list that puts three photos in each row. It loads the
 * first page when the view is built, loads the next page when the user scrolls to the end, and
 * reloads from the start on a swipe refresh. onCreateView, OnScroll and onRefresh all start loads
 * through getData. They share the flags flag_loading, is_refreshing and all_loaded, the paging
 * offset and request_seq. These decide whether a response replaces or extends arraylist, keep only
 * the latest call's response, and stop paging once an empty page arrives. The camera and gallery
 * choices started from the header return through onActivityResult to the crop and posting screens.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronex.android.LoginActivity;
import com.selronex.android.PhotoFragment;
import com.selronex.android.PostReviewActivity;
import com.selronex.android.R;
import com.selronex.android.Utils;
import com.selronex.android.camera.CropActivity;
import com.selronex.android.camera.MultiplePostPhotoActivity;
import com.selronex.android.gallery.GalleryActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so the SwipeRefreshLayout set up in onCreateView calls onRefresh on
 * this fragment directly.
 */
public class CompanyPhotoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private ListView listview;
    /**
     * The flat list of photo maps shared with the grid adapter; getData appends to it, or clears
     * it first when a refresh is in progress.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private CompanyGridViewAdapter gridAdapter;
    private PostInterface mInterface;
    private RelativeLayout listFooterView;
    private LinearLayout progress_container_load_more, post_review_btn, post_photo_btn;
    /**
     * True while a getData request is pending; OnScroll checks it so repeated scroll callbacks
     * near the end do not start a second page load.
     */
    private boolean flag_loading = false;
    /**
     * Set once a page comes back with no items and cleared only by onRefresh, so after that
     * OnScroll stops asking for more pages.
     */
    private boolean all_loaded = false;
    /**
     * Sent as the OFFSET parameter. It starts at 0, goes back to 0 on refresh and grows by 10
     * after each response, giving 0, 10, 20. setOffsetPosition in mInterface can also overwrite
     * it.
     */
    private int offset = 0; // photos offset
    /**
     * When true, the next response that is still current clears arraylist before appending, so a
     * refresh replaces the list instead of extending it.
     */
    private boolean is_refreshing = false;
    private FragmentActivity act;
    private SwipeRefreshLayout swipeView;
    private String uniqID = "";
    private String comp_id = "";
    private String coName = "";
    private LinearLayout empty_post;
    private TextView empty_state_view_title;
    /**
     * Where the camera writes the captured image; it is kept in the saved state so
     * onActivityResult can still find the file after the fragment is recreated.
     */
    private Uri fileUri;
    /**
     * Request code passed to startActivityForResult for the camera and matched again in
     * onActivityResult.
     */
    private int CAMERA_PIC_REQUEST = 9;
    private int MEDIA_TYPE_IMAGE = 1;
    /**
     * Incremented for every getData call so that only the latest response is applied.
     */
    private int request_seq = 0;

    /**
     * Restores the pending camera file URI, the only value this fragment saves across recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("fileUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }

    /**
     * Expects arguments with comp_id, uniqid and coName, as CompanyPostActivity supplies; comp_id
     * falls back to "0" and the others to empty strings when a key is missing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_simple_listview, null);
        act = getActivity();

        comp_id = getArguments().getString("comp_id", "0");
        uniqID = getArguments().getString("uniqid", "");
        coName = getArguments().getString("coName", "");

        ImageView back = rootView.findViewById(R.id.action_bar_button_back);
        ImageView nav_logo = rootView.findViewById(R.id.nav_logo);

        nav_logo.setVisibility(View.GONE);
        TextView title_tv = rootView.findViewById(R.id.action_bar_textview_title);
        // The string resource is expected to hold a literal %s, which is swapped for the company
        // name by plain text replacement, not by String.format.
        String title = getResources().getString(R.string.all_photos_of).replace("%s", coName);
        title_tv.setText(title);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves back handling to the host activity; in CompanyPostActivity that pops the
                // fragment stack or finishes the activity.
                act.onBackPressed();
            }
        });

        swipeView = rootView.findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);

        arraylist = new ArrayList<>();

        // Get ListView
        listview = rootView.findViewById(R.id.listview_top);

        listview.setBackgroundColor(getResources().getColor(R.color.grid_bg));

        // Listfooter View
        listFooterView = (RelativeLayout) inflater.inflate(R.layout.base_list_item_loading_footer, null, false);

        // Progress Bar
        progress_container_load_more = listFooterView.findViewById(R.id.progress_container_load_more);
        // One footer holds both the load-more spinner and the empty-state view, so getData toggles
        // both through this footer.
        listview.addFooterView(listFooterView);

        // CompanyGridViewAdapter holds the flat photo list and MultiItemRowListAdapter groups it
        // into rows of 3 for the ListView; getData rebuilds this pair after each successful load.
        gridAdapter = new CompanyGridViewAdapter(act, arraylist, act, offset, null, mInterface);
        MultiItemRowListAdapter adapter = new MultiItemRowListAdapter(act, gridAdapter, 3, 0);


        listview.setAdapter(adapter);
        gridAdapter.notifyDataSetChanged();

        // The spinner stays visible until a page comes back empty, which is the only place it is
        // hidden.
        progress_container_load_more.setVisibility(View.VISIBLE);

        View listPostsTabHeader = inflater.inflate(R.layout.activity_company_posts_tab,
                listview, false);
        listview.addHeaderView(listPostsTabHeader);

        post_review_btn = listPostsTabHeader.findViewById(R.id.post_review_btn);
        // Both header buttons start hidden, although their click listeners are still attached
        // below.
        post_review_btn.setVisibility(View.GONE);

        post_photo_btn = listPostsTabHeader.findViewById(R.id.post_photo_btn);
        post_photo_btn.setVisibility(View.GONE);

        post_photo_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are sent to LoginActivity instead of picking a photo source.
                if (Utils.isGuest()) {
                    Intent intent = new Intent(act, LoginActivity.class);
                    startActivity(intent);
                    return;
                }

                showAddPhotoOption();
            }
        });

        post_review_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isGuest()) {
                    Intent intent = new Intent(act, LoginActivity.class);
                    startActivity(intent);
                    return;
                }

                Intent intent = new Intent(act, PostReviewActivity.class);
                intent.putExtra("comp_id", comp_id);
                intent.putExtra("uniqid", uniqID);
                intent.putExtra("coName", coName);
                intent.putExtra("action", "add_review");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        });

        // The empty-state view lives inside the list footer, so it appears under the header once
        // the list has no rows.
        empty_post = listFooterView.findViewById(R.id.layout_listview_empty);
        empty_state_view_title = empty_post.findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(getResources().getString(R.string.no_photos_yet));
        ImageView empty_state_image = empty_post.findViewById(R.id.empty_state_view_image);
        empty_state_image.setImageResource(R.drawable.loadmore_icon_post);

        // Lets an adapter move the paging offset and scroll the list to an item. Adapters built in
        // getData receive this instance.
        mInterface = new PostInterface() {
            @Override
            public void setOffsetPosition(int offset1, int position) {
                offset = offset1; // set the offset

                try {
                    gridAdapter.setOffset(offset);
                } catch (Exception e) {
                    //yet layout is not ready but initialized by default offset
                }

                try {
                    // Getting current scolled item position
                    View listViewItem = listview.getChildAt(0);
                    // Distance in pixels of the first visible child from the list's top padding,
                    // or 0 when no child is laid out, so the jump below keeps the same vertical
                    // offset.
                    int top = (listViewItem == null) ? 0 : listViewItem.getTop() - listview.getPaddingTop();

                    // Notify the offset changed
                    gridAdapter.notifyDataSetChanged();

                    // Integer division by the 3 posts a row before scrolling, e.g. position 7 becomes 2.
                    position = position / 3;
                    // Setting item by ref position to the top of screen
                    listview.setSelectionFromTop(position, top);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The first page is requested only when a connection is available; otherwise nothing is
        // pending and flag_loading stays false, so a later refresh or scroll can start the load.
        if (Utils.checkInternetConnection(getActivity())) {
            flag_loading = true;
            getData();

        } else {
            Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }


        return rootView;

    }

    /**
     * The two sources are added in a fixed order, so index 0 runs the camera branch and index 1
     * the gallery branch; reordering the add calls swaps what each entry does.
     */
    private void showAddPhotoOption() {


        AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyDialogTheme);
        final ArrayAdapter<String> pictureSourcesAdapter = new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1);

        pictureSourcesAdapter.add(getResources().getString(R.string.use_camera));
        pictureSourcesAdapter.add(getResources().getString(R.string.choose_photo_from_gallery));
        builder.setCancelable(true);
        builder.setAdapter(pictureSourcesAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {

                    try {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // fileUri is set before launching so onActivityResult knows where the
                        // camera wrote the image.
                        fileUri = CompanyActivity.getOutputMediaFileUri(MEDIA_TYPE_IMAGE, act); // create a file to save the image
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name

                        // start the image capture Intent
                        startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
                    } catch (ActivityNotFoundException e) {
                        // Shown when no activity can handle the capture intent; any other failure
                        // while preparing the file or launching gets the same message.
                        Toast.makeText(act, getResources().getString(R.string.unable_to_open_camera), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(act, getResources().getString(R.string.unable_to_open_camera), Toast.LENGTH_SHORT).show();
                    }

                } else if (which == 1) {
                    // The gallery is started without a result, so that flow continues inside
                    // GalleryActivity and does not return here.
                    Intent intent = new Intent(act, GalleryActivity.class);
                    intent.putExtra("comp_id", comp_id);
                    intent.putExtra("uniqid", uniqID);
                    startActivity(intent);
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();


    }

    /**
     * Dispatches on the request code. A camera capture goes on to CropActivity with the saved file
     * path, and a successful result from the cropper library opens MultiplePostPhotoActivity with
     * the single cropped path.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {

        if (requestCode == 2) {

            if (resultCode == Activity.RESULT_OK) {


            }
        } else if (requestCode == CAMERA_PIC_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                // Registers the captured file with the media gallery before cropping; this relies
                // on fileUri having survived recreation through onSaveInstanceState.
                CompanyActivity.galleryAddPic(fileUri, act);

                Intent intent = new Intent(act, CropActivity.class);
                intent.putExtra("path", fileUri.getPath());
                intent.putExtra("comp_id", comp_id);
                intent.putExtra("uniqid", uniqID);
                intent.putExtra("source", "gallery");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }

        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before the result code is checked, so both the success and
            // the error branch can use it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                Intent intent = new Intent(act, MultiplePostPhotoActivity.class);
                // The single path is wrapped in a one-element ArrayList, which putExtra stores as
                // a Serializable extra.
                intent.putExtra("photos", new ArrayList<String>(Collections.singletonList(resultUri.getPath())));
                intent.putExtra("comp_id", comp_id);
                intent.putExtra("uniqid", uniqID);
                intent.putExtra("coName", coName);
                intent.putExtra("location", "");
                startActivity(intent);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();

            }
        }
    }

    /**
     * The scroll listener is attached only once the view exists, after onCreateView has built the
     * list and started the first load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listview.setOnScrollListener(new OnScroll());

    }

    /**
     * Resets paging so the next response replaces the list: offset goes back to 0, all_loaded is
     * cleared, and is_refreshing makes onSuccess clear arraylist. If a scroll load is still
     * pending, its later response is dropped because getData raises request_seq.
     */
    @Override
    public void onRefresh() {

        if (Utils.checkInternetConnection(act)) {
            progress_container_load_more.setVisibility(View.VISIBLE);
            // Reset Postcount back to 0
            offset = 0;
            is_refreshing = true;
            flag_loading = true;
            all_loaded = false;
            // Showing refresh animation before making http call
            swipeView.setRefreshing(true);

            getData();

        } else {
            Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the company ids, the member id and the current offset to the photos endpoint under the
     * tag company_photos. Each call takes a new sequence number, and both callbacks return early
     * unless theirs is still the latest. A scroll load overtaken by a refresh therefore changes no
     * state, and flag_loading stays set until the latest call answers.
     */
    private void getData() {
        final Map<String, String> params;
        String url = PhotoFragment.ENDPOINT_APP + "get_company_photos_reviews.php";

        params = new HashMap<>();
        params.put(PhotoFragment.ACTION, "getCompanyProfile");
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put(PhotoFragment.OFFSET, String.valueOf(offset));
        params.put("post_type", "photo");
        params.put("cd", comp_id);
        params.put("cu", uniqID);
        final int seq = ++request_seq;
        VolleyController.getInstance(act).makeRequest(url, params, "company_photos", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                if (seq != request_seq) {
                    return;
                }

                // Each JSON item becomes a map of string fields. getString throws JSONException
                // when a listed key is absent, which leaves onSuccess before anything is appended.
                ArrayList<HashMap<String, String>> list = new ArrayList<>();
                final JSONArray jsonArray = result.getJSONArray("result");

                // On refresh the old items are dropped here, before the new page is parsed.
                if (is_refreshing) {
                    arraylist.clear();
                }

                if (jsonArray.length() > 0) {

                    for (int i = 0; i < jsonArray.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        final JSONObject post = jsonArray.getJSONObject(i);
                        map.put("revid", post.getString("revid"));
                        // comp_id and uniqid come from this fragment, not from the item, so every
                        // row carries the company being viewed.
                        map.put("comp_id", comp_id);
                        map.put("uniqid", uniqID);
                        map.put("coName", post.getString("coName"));
                        map.put("comp_image", post.getString("comp_image"));

                        map.put("member_id", post.getString("member_id"));
                        map.put("member_uniqid", post.getString("member_uniqid"));
                        map.put("username", post.getString("username"));
                        map.put("display_name", post.getString("display_name"));
                        map.put("noRev", post.getString("noRev"));
                        map.put("noPhoto", post.getString("noPhoto"));
                        map.put("avatar", post.getString("avatar"));
                        map.put("image", post.getString("image"));
                        map.put("image_large", post.getString("image_large"));
                        map.put("image_xlarge", post.getString("image_xlarge"));
                        map.put("image_width", post.getString("image_width"));
                        map.put("image_height", post.getString("image_height"));
                        map.put("image_aspect_ratio", post.getString("image_aspect_ratio"));
                        map.put("caption", post.getString("caption"));
                        map.put("duration", post.getString("duration"));
                        map.put("review", post.getString("review"));
                        map.put("rating", post.getString("rating"));
                        map.put("is_liked", post.getString("is_liked"));
                        map.put("vote_numbers", post.getString("vote_numbers"));
                        map.put("is_flaged", post.getString("is_flaged"));
                        map.put("comments_count", post.getString("comments_count"));
                        map.put("comments", post.getString("comments"));
                        map.put("likers", post.getString("likers"));
                        map.put("date", post.getString("date"));
                        map.put("share_link", post.getString("share_link"));
                        map.put("private", post.getString("private"));
                        map.put("private_friends", post.getString("private_friends"));
                        map.put("can_view", post.getString("can_view"));
                        map.put("me_following", post.getString("me_following"));
                        map.put("score_color", post.getString("score_color"));
                        map.put("score_level", post.getString("score_level"));
                        map.put("score_level_title", post.getString("score_level_title"));
                        map.put("location", post.getString("location"));
                        map.put("views", post.getString("views"));

                        // rating_text is the only optional field; the other keys must be present
                        // in every item.
                        if (post.has("rating_text"))
                            map.put("rating_text", post.getString("rating_text"));
                        list.add(map);

                    }
                }
                try {
                    arraylist.addAll(list);
                    // An empty page is the only end-of-data signal: it hides the spinner and sets
                    // all_loaded, which stops OnScroll from asking for more.
                    if (jsonArray.length() < 1) {
                        progress_container_load_more.setVisibility(View.GONE);
                        all_loaded = true;
                    }
                    // Getting current scolled item position
                    int position = listview.getFirstVisiblePosition();
                    View listViewItem = listview.getChildAt(0);
                    int top = (listViewItem == null) ? 0 : listViewItem.getTop() - listview.getPaddingTop();

                    // Advances by a fixed 10 whatever the item count, so a page of 7 items still
                    // moves the offset from 10 to 20.
                    offset += 10;

                    // The new adapter gets the request params and mInterface, which the one built
                    // in onCreateView did not have.
                    gridAdapter = new CompanyGridViewAdapter(act, arraylist, act, offset, params, mInterface);
                    MultiItemRowListAdapter adapter = new MultiItemRowListAdapter(act, gridAdapter, 3, 0);

                    listview.setAdapter(adapter);

                    // Notify the dataset changes
                    gridAdapter.notifyDataSetChanged();

                    // Maintain item offest position in ListView
                    listview.setSelectionFromTop(position, top);

                    // The empty state and a white background are used only when the list holds no
                    // items after this response; otherwise the grid background is restored.
                    if (arraylist.size() == 0 && gridAdapter.isEmpty()) {
                        empty_post.setVisibility(View.VISIBLE);
                        listview.setBackgroundColor(getResources().getColor(R.color.white));
                    } else {
                        empty_post.setVisibility(View.GONE);
                        listview.setBackgroundColor(getResources().getColor(R.color.grid_bg));
                    }

                    // Set loading flag to false
                    flag_loading = false;
                    is_refreshing = false;
                    // Loading complete.
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Closing the refreshing animation
                swipeView.setRefreshing(false);

            }

            // Handles only the latest call's error. It clears flag_loading so scrolling can retry
            // and stops the swipe animation, and it shows a toast only for the no_network error
            // string.
            @Override
            public void onError(String error) throws Exception {
                if (seq != request_seq) {
                    return;
                }
                flag_loading = false;
                swipeView.setRefreshing(false);
                if (error.equals("no_network")) {
                    Toast.makeText(act, R.string.no_network, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Loads the next page once the last row is visible, when totalItemCount - visibleItemCount <=
     * firstVisibleItem: with 20 rows, 8 visible and the first at 12, 12 <= 12 triggers a load. The
     * header and footer count toward totalItemCount.
     */
    public class OnScroll implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Check if the last view is visible
            if (totalItemCount - visibleItemCount <= firstVisibleItem
                    && totalItemCount != 0) {
                // Check if there is more posts to be loaded or
                // a service call is already in progress
                if (Utils.checkInternetConnection(act) && !is_refreshing && !flag_loading && !all_loaded) {

                    // Set flag to true so the next service is not called
                    is_refreshing = false;
                    // Set before getData so the scroll callbacks that keep arriving during the
                    // request fail the check above.
                    flag_loading = true;


                    getData();
                }
            }

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }


    }


}
