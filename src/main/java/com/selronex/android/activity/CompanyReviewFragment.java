/*
 * Shows one company's reviews as a paged grid inside a ListView tab, under a height-sized
 * placeholder and a row of post buttons. getData sends the company ids and the current offset to
 * the server, then turns the "result" array into string maps. It appends or replaces rows in
 * arraylist, builds a fresh adapter and restores the scroll position. Pull-to-refresh and the
 * scroll listener both call getData, and the shared flags flag_loading, is_refreshing and
 * all_loaded decide whether a request may start and whether a reply replaces or appends. The post
 * buttons send guests to login; otherwise they open review posting or a camera/gallery choice. A
 * camera result goes on to cropping, and a crop result goes on to photo posting. onCreate must
 * read the arguments before onCreateView builds the views, and the scroll listener is attached
 * only in onActivityCreated, once listview exists.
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
import com.selronex.ui.ScrollTabHolderFragment;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyReviewFragment extends ScrollTabHolderFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument key for this tab's index; mPosition read from it is handed back to the scroll
     * holder on every scroll.
     */
    private static final String ARG_POSITION = "position";
    /**
     * The rows on screen, one string map per review; each adapter built in getData wraps this same
     * list, which is cleared only when a refresh reply arrives.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    private ListView listview;
    private SwipeRefreshLayout swipeView;
    private int mPosition;
    private CompanyGridViewAdapter gridAdapter;
    private RelativeLayout listFooterView;
    private LinearLayout progress_container_load_more;
    private LinearLayout empty_post;
    private TextView empty_state_view_title;
    private LinearLayout post_review_btn;
    private LinearLayout post_photo_btn;
    /**
     * True while a request is in flight; set before every getData call and cleared by its reply,
     * so the scroll listener cannot start a second request meanwhile.
     */
    private boolean flag_loading = false;
    /**
     * Set when a page comes back with no rows, which stops scroll-triggered loads; only onRefresh
     * resets it.
     */
    private boolean all_loaded = false;
    /**
     * Marks a pull-to-refresh request so that its reply replaces arraylist instead of appending to
     * it.
     */
    private boolean is_refreshing = false;
    private PostInterface mInterface;
    private FragmentActivity act;
    /**
     * Paging offset sent with each request; getData adds 10 after each reply it handles, so
     * requests go 0, 10, 20 and so on, and onRefresh returns it to 0.
     */
    private int offset = 0;
    private String uniqID = "";
    private String comp_id = "";
    private String coName = "";
    /**
     * Height of the header drawn over the list; it sizes the placeholder row and moves the refresh
     * spinner below the header.
     */
    private int header_height = 0;
    /**
     * Request code for the camera intent; onActivityResult matches results against it.
     */
    private int CAMERA_PIC_REQUEST = 9;
    private int MEDIA_TYPE_IMAGE = 1;
    /**
     * Target file for the camera picture; it is kept in a field because onActivityResult reads the
     * path from here, not from the returned intent.
     */
    private Uri fileUri;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created; a null bundle would throw here.
        mPosition = getArguments().getInt(ARG_POSITION);
        header_height = getArguments().getInt("header_height", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_listview, null);
        act = getActivity();
        comp_id = getArguments().getString("comp_id", "0");
        uniqID = getArguments().getString("uniqid", "");
        coName = getArguments().getString("coName", "");
        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipe_view);
        swipeView.setOnRefreshListener(this);
        // Sets the spinner's start to header_height pixels and its end 50 pixels lower, so it
        // shows below the overlaid header. For example, a header of 200 gives 200 and 250.
        swipeView.setProgressViewOffset(false, header_height, header_height + 50);
        arraylist = new ArrayList<HashMap<String, String>>();
        listview = (ListView) view.findViewById(R.id.listview);
        listview.setBackgroundColor(getResources().getColor(
                R.color.grid_bg));
        // The footer holds both the load-more spinner and the empty-state view, so both appear
        // after the last row.
        listFooterView = (RelativeLayout) inflater.inflate(
                R.layout.base_list_item_loading_footer, null);
        progress_container_load_more = (LinearLayout) listFooterView
                .findViewById(R.id.progress_container_load_more);
        listview.addFooterView(listFooterView);
        // Starting adapter over the still-empty list; getData replaces it after each reply.
        gridAdapter = new CompanyGridViewAdapter(act, arraylist, act, offset, null, mInterface);

        // The 3 here is the row width that setOffsetPosition divides by when it maps a post
        // position to a list row.
        MultiItemRowListAdapter adapter = new MultiItemRowListAdapter(act, gridAdapter, 3, 0.0F);

        listview.setAdapter(adapter);
        gridAdapter.notifyDataSetChanged();
        // The spinner stays visible until a reply comes back empty.
        progress_container_load_more.setVisibility(View.VISIBLE);
        View placeholderView = inflater.inflate(R.layout.company_listview_header_placeholder, listview, false);
        placeholderView.setBackgroundColor(getResources().getColor(R.color.white));
        // The placeholder is exactly header_height tall, so the first real row starts below the
        // header; it becomes list position 0 and the tab row position 1.
        placeholderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                header_height));
        listview.addHeaderView(placeholderView);
        /** Add the tabs **/
        View v4 = inflater.inflate(R.layout.activity_company_posts_tab, listview, false);
        listview.addHeaderView(v4);

        post_review_btn = v4.findViewById(R.id.post_review_btn);
        post_photo_btn = v4.findViewById(R.id.post_photo_btn);
        // The photo button is hidden, but its listener below is still attached.
        post_photo_btn.setVisibility(View.GONE);
        post_photo_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guests are sent to login; only signed-in users get the photo options.
                if (Utils.isGuest()) {
                    Intent loginIntent = new Intent(act, LoginActivity.class);
                    startActivity(loginIntent);
                } else {
                    showAddPhotoOption();
                }
            }
        });
        post_review_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same guest check as the photo button; signed-in users open PostReviewActivity
                // with this company's ids and the "add_review" action.
                if (Utils.isGuest()) {
                    Intent loginIntent = new Intent(act, LoginActivity.class);
                    startActivity(loginIntent);
                } else {
                    Intent intent = new Intent(act, PostReviewActivity.class);
                    intent.putExtra("comp_id", comp_id);
                    intent.putExtra("uniqid", uniqID);
                    intent.putExtra("coName", coName);
                    intent.putExtra("action", "add_review");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

        // The empty-state views are looked up inside the footer; getData shows them only when no
        // rows are loaded.
        empty_post = (LinearLayout) listFooterView
                .findViewById(R.id.layout_listview_empty);
        empty_state_view_title = (TextView) empty_post
                .findViewById(R.id.empty_state_view_title);
        empty_state_view_title.setText(
                getResources().getString(R.string.no_reviews_yet));
        ImageView empty_state_view_image = (ImageView) empty_post
                .findViewById(R.id.empty_state_view_image);
        empty_state_view_image.setImageResource(R.drawable.loadmore_icon_post);
        // Called back to sync the page offset and keep the scroll position. The supplied position
        // is divided by the 3 posts a row before selecting: 8 selects list position 2, at the first
        // child's current top.
        mInterface = new PostInterface() {
            @Override
            public void setOffsetPosition(int supplied_off, int position) {
                // The offset reported by the adapter becomes the fragment's paging offset, so the
                // next getData continues from it; a failure to pass it back to the adapter is
                // ignored.
                offset = supplied_off;
                try {
                    gridAdapter.setOffset(offset);
                } catch (Exception e) {

                }

                try {

                    // The position to get
                    int idx = position;

                    // Get the scroll position
                    View viewItem = listview.getChildAt(0);
                    // Pixel distance of the first visible child's top from the list padding, or 0
                    // when nothing is laid out yet.
                    int pos = (viewItem == null)
                            ? 0
                            : viewItem.getTop() - listview.getPaddingTop();
                    gridAdapter.notifyDataSetChanged();

                    listview.setSelectionFromTop(idx / 3, pos);

                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        };
        if (Utils.checkInternetConnection(getActivity())) {
            flag_loading = true;
            getData();
        } else {
            Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    /**
     * Builds a two-item chooser dialog; its click handler tells the items apart by index in the
     * order they are added, 0 for camera and 1 for gallery.
     */
    private void showAddPhotoOption() {
        AlertDialog.Builder b = new AlertDialog.Builder(act, R.style.MyDialogTheme);

        final ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1);
        modeAdapter.add("Use Camera");
        modeAdapter.add("Choose Photo From Gallery");

        b.setCancelable(true);

        b.setAdapter(modeAdapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int mString) {

                if (mString == 0) {
                    try {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The output file is created before the camera starts and its URI is
                        // passed as EXTRA_OUTPUT, so the picture is written there.
                        fileUri = CompanyActivity.getOutputMediaFileUri(MEDIA_TYPE_IMAGE,
                                act); // create a file to save the image
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
                        // start the image capture Intent
                        startActivityForResult(intent, CAMERA_PIC_REQUEST);

                    } catch (ActivityNotFoundException anfe) {
                        // No camera app, or any other failure while starting it, shows the same
                        // "unable to open camera" toast.
                        Toast.makeText(act,
                                // error message
                                getResources().getString(
                                        R.string.unable_to_open_camera),

                                // Toast length
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(act,
                                // error message
                                getResources().getString(
                                        R.string.unable_to_open_camera),

                                // Toast length
                                Toast.LENGTH_SHORT).show();
                    }
                } else if (mString == 1) {
                    // The gallery is started without expecting a result; it receives the company
                    // ids directly.
                    Intent intent = new Intent(act, GalleryActivity.class);
                    intent.putExtra("comp_id", comp_id);
                    intent.putExtra("uniqid", uniqID);
                    startActivity(intent);


                }
            }
        });
        final AlertDialog d = b.create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {

        } else if (requestCode == CAMERA_PIC_REQUEST) {
            // Only a successful capture continues: the picture is added to the gallery, then its
            // path is opened in CropActivity. A cancel does nothing.
            if (resultCode == Activity.RESULT_OK) {
                CompanyActivity.galleryAddPic(fileUri, act);

                // open editor
                Intent intent = new Intent(act, CropActivity.class);
                intent.putExtra("path",
                        fileUri.getPath());
                intent.putExtra("comp_id", comp_id);
                intent.putExtra("uniqid", uniqID);
                intent.putExtra("source", "gallery");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Result of the CropImage library's crop screen; on success its single output path is
            // posted as a one-item photo list.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                Intent intent = new Intent(act, MultiplePostPhotoActivity.class);
                // The path is wrapped in an ArrayList so the extra travels as a serializable list
                // of strings.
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The scroll listener is attached here, after onCreateView has created listview.
        listview.setOnScrollListener(new OnScroll());
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // If the header is fully collapsed (scrollHeight 0) and the list is already past the
        // placeholder, the position is left alone. Otherwise the tab row, position 1, is placed
        // scrollHeight pixels from the top; for example, 120 puts it 120 px down.
        if (scrollHeight == 0 && listview.getFirstVisiblePosition() >= 1) {
            return;
        }
        listview.setSelectionFromTop(1, scrollHeight);

    }

    /**
     * Nothing happens here; scroll events reach the holder through OnScroll instead.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount, int i1) {
    }

    public class OnScroll implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Index just past the last visible item; for example, first 5 plus 6 visible is 11,
            // which meets a total of 11 and asks for the next page.
            int loadedItems = firstVisibleItem + visibleItemCount;
            // Load the next page once the end of the list is reached
            if ((loadedItems >= totalItemCount - 0)) {
                if (totalItemCount != 0 && Utils.checkInternetConnection(act)) {

                    // A new page is requested only when no request or refresh is running and the
                    // last page was not empty.
                    if (!is_refreshing && !flag_loading && !all_loaded) {
                        is_refreshing = false;
                        flag_loading = true;
                        getData();

                    }
                }


            }
            // Every scroll is passed to the holder with this tab's index, so the shared header can
            // move with the list.
            if (mScrollTabHolder != null) {
                mScrollTabHolder
                        .onScroll(view, firstVisibleItem, visibleItemCount,
                                totalItemCount, mPosition);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView arg0, int arg1) {

        }

    }

    @Override
    public void onRefresh() {
        if (Utils.checkInternetConnection(act)) {
            progress_container_load_more.setVisibility(View.VISIBLE);

            offset = 0;
            is_refreshing = true;
            flag_loading = true;
            all_loaded = false;
            swipeView.setRefreshing(true);
            getData();
        } else {
            Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Posts the company ids, member id and offset to the reviews endpoint. A reply is parsed,
     * merged and shown; an error resets the loading flags.
     */
    private void getData() {
        String url = PhotoFragment.ENDPOINT_APP;
        url += "get_company_photos_reviews.php";
        final Map<String, String> params = new HashMap<>();
        params.put(PhotoFragment.ACTION, "getCompanyProfile");
        // The member id comes from a static field of MainActivity, not from this fragment's
        // arguments.
        params.put(PhotoFragment.MYMEMBERID, MainActivity.member_id);
        params.put(PhotoFragment.OFFSET, String.valueOf(offset));
        params.put("post_type", "review");
        params.put("cd", comp_id);
        params.put("cu", uniqID);
        VolleyController.getInstance(act).makeRequest(url, params,
                "company_reviews", null, new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject response) throws JSONException {
                        ArrayList<HashMap<String, String>> arrayload = new ArrayList<HashMap<String, String>>();
                        final JSONArray jsonResult = response.getJSONArray("result");

                        try {
                        if (jsonResult.length() > 0) {
                            for (int i = 0; i < jsonResult.length(); i++) {
                                HashMap<String, String> map = new HashMap<>();
                                // Every key read with getString must be present in each item, or a
                                // JSONException goes to the catch below; "rating_text" alone is
                                // optional.
                                JSONObject e = jsonResult.getJSONObject(i);
                                map.put("revid", e.getString("revid"));
                                // comp_id and uniqid come from the fragment, not from the
                                // response.
                                map.put("comp_id", comp_id);
                                map.put("uniqid", uniqID);
                                map.put("coName", e.getString("coName"));
                                map.put("comp_image", e.getString("comp_image"));
                                map.put("member_id", e.getString("member_id"));
                                map.put("member_uniqid", e.getString("member_uniqid"));
                                map.put("username", e.getString("username"));
                                map.put("display_name", e.getString("display_name"));
                                map.put("noRev", e.getString("noRev"));
                                map.put("noPhoto", e.getString("noPhoto"));
                                map.put("avatar", e.getString("avatar"));
                                map.put("image", e.getString("image"));
                                map.put("image_large", e.getString("image_large"));
                                map.put("image_xlarge", e.getString("image_xlarge"));
                                map.put("image_width", e.getString("image_width"));
                                map.put("image_height", e.getString("image_height"));
                                map.put("image_aspect_ratio", e.getString("image_aspect_ratio"));
                                map.put("caption", e.getString("caption"));
                                map.put("duration", e.getString("duration"));
                                map.put("review", e.getString("review"));
                                map.put("rating", e.getString("rating"));
                                map.put("is_liked", e.getString("is_liked"));
                                map.put("vote_numbers", e.getString("vote_numbers"));
                                map.put("is_flaged", e.getString("is_flaged"));
                                map.put("comments_count", e.getString("comments_count"));
                                map.put("comments", e.getString("comments"));
                                map.put("likers", e.getString("likers"));
                                map.put("date", e.getString("date"));
                                map.put("share_link", e.getString("share_link"));
                                map.put("private", e.getString("private"));
                                map.put("private_friends", e.getString("private_friends"));
                                map.put("can_view", e.getString("can_view"));
                                map.put("me_following", e.getString("me_following"));
                                map.put("score_color", e.getString("score_color"));
                                map.put("score_level", e.getString("score_level"));
                                map.put("score_level_title", e.getString("score_level_title"));
                                map.put("location", e.getString("location"));
                                if (e.has("rating_text")) {
                                    map.put("rating_text", e.getString("rating_text"));
                                }

                                arrayload.add(map);
                            }
                        }
                        } catch (JSONException je) {
                            // On a parse failure the flags are reset. During a refresh the offset
                            // becomes the number of rows still kept, for example 20, so the next
                            // page follows them; the exception is then rethrown.
                            flag_loading = false;
                            if (is_refreshing) {
                                is_refreshing = false;
                                offset = arraylist.size();
                            }
                            swipeView.setRefreshing(false);
                            throw je;
                        }
                        try {
                            // A refresh reply replaces the list; any other reply is appended.
                            if (is_refreshing) {
                                arraylist.clear();
                            }
                            arraylist.addAll(arrayload);
                            // An empty page marks the end: the spinner is hidden and all_loaded
                            // stops further scroll loads.
                            if (jsonResult.length() < 1) {
                                progress_container_load_more.setVisibility(View.GONE);
                                all_loaded = true;
                            }
                            // The first visible position and its pixel top are saved before
                            // setAdapter moves the list, then restored by setSelectionFromTop
                            // below.
                            int index = listview.getFirstVisiblePosition();
                            View v = listview.getChildAt(0);
                            int top = (v == null) ? 0 : (v.getTop()
                                    - listview.getPaddingTop());
                            // The offset grows by 10 whatever the number of rows returned; for
                            // example, 0 becomes 10.
                            offset += 10;

                            // A fresh adapter gets the grown offset, this request's params and the
                            // offset callback.
                            gridAdapter = new CompanyGridViewAdapter(act, arraylist, act,
                                    offset, params, mInterface);


                            MultiItemRowListAdapter adapter = new MultiItemRowListAdapter(act, gridAdapter, 3, 0.0F);

                            listview.setAdapter(adapter);
                            gridAdapter.notifyDataSetChanged();

                            listview.setSelectionFromTop(index, top);

                            // The empty state shows only when the merged list has no rows; the
                            // background switches to white to match it.
                            if ((arraylist.size() == 0)
                                    && gridAdapter.isEmpty()) {

                                // No post in db
                                empty_post.setVisibility(View.VISIBLE);
                                listview.setBackgroundColor(getResources().getColor(R.color.white));
                            } else {
                                empty_post.setVisibility(View.GONE);
                                listview.setBackgroundColor(getResources().getColor(
                                        R.color.grid_bg));

                            }
                            // The flags are cleared once the rows are shown, so scroll loads can
                            // start again.
                            flag_loading = false;
                            is_refreshing = false;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        // The refresh spinner stops whether or not the rows were shown.
                        swipeView.setRefreshing(false);
                    }

                    @Override
                    public void onError(String errorMsg) throws Exception {
                        // Errors reset the same state as a parse failure; only "no_network" shows
                        // a toast, and other messages are silent.
                        flag_loading = false;
                        if (is_refreshing) {
                            is_refreshing = false;
                            offset = arraylist.size();
                        }
                        swipeView.setRefreshing(false);
                        if (errorMsg.equals("no_network")) {
                            Toast.makeText(act, R.string.no_network,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
