/*
 * Shows a scrollable list of posts (photo and review rows) handed over through the DataResult
 * singleton, titles the action bar from the "source" extra, and pages in further posts from a
 * server endpoint chosen by the "action" entry in params. The list rows live in arraylist, which
 * every adapter instance wraps; reaching the end of the list calls getData, which sends params
 * plus the current offset through VolleyController, parses each JSON result into a string map,
 * appends the rows, rebuilds the adapter and restores the scroll position. flag_loading,
 * all_loaded, offset and lposition are shared between onCreate, the scroll listener and the
 * request callbacks. On recreation the rows, params and offset come back from the saved Bundle,
 * and in finish the offset and first visible row are reported back through the PostInterface taken
 * from DataResult.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selronex.android.activity.MainActivity;
import com.selronex.android.activity.MixFragmentListViewAdapter;
import com.selronex.android.activity.PostInterface;
import com.selronex.android.camera.MultiplePostPhotoActivity;
import com.selronex.android.volley.VolleyCallback;
import com.selronex.android.volley.VolleyController;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tangxiaolv.telegramgallery.GalleryActivity;
import com.tangxiaolv.telegramgallery.GalleryConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleListViewActivity extends Activity {

    // Declare Variables
    private ListView listview;
    /**
     * Replaced by a fresh instance after each loaded page and on restore, always over the current
     * arraylist.
     */
    private MixFragmentListViewAdapter adapter;
    private ImageView back_to_home;
    //for single list item implementation
    private Map<String, String> params;
    private boolean restoreActivity = false;
    /**
     * True while a getData request is outstanding; set by each caller before the call and cleared
     * in both onSuccess and onError.
     */
    private boolean flag_loading = false;
    /**
     * Becomes true once a page returns fewer than 10 rows; from then on scrolling requests nothing
     * more, and nothing in this class resets it.
     */
    private boolean all_loaded = false;
    /**
     * Loading indicator for the next page; hidden when the last page has arrived.
     */
    private LinearLayout progress_container_load_more;
    private RelativeLayout listFooterView;
    /**
     * Paging cursor sent to the server; grows by 10 after each successful page (0, 10, 20 …) and
     * can start from the "offset" extra or from saved state.
     */
    private int offset = 0;
    private String source = "";
    /**
     * Row to jump to once the next page arrives; -1 means no pending jump.
     */
    private int lposition = -1;
    /**
     * Receives the final offset and scroll position in finish; stays null when DataResult holds no
     * interface.
     */
    private PostInterface inter;
    /**
     * Each row is a map of string fields keyed as built in onSuccess, shared by reference with the
     * adapter.
     */
    private ArrayList<HashMap<String, String>> arraylist;
    /**
     * Request code for the gallery picker, matched in onActivityResult.
     */
    static final int ACTIVITY_POST= 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_list_view);

        // Starts empty so later put and save calls have a map even when DataResult supplies no
        // parameters.
        params = new HashMap<>();

        // On a first launch the rows and request parameters come from DataResult; on recreation
        // arraylist is left unassigned here and filled by onRestoreInstanceState, which the
        // platform calls after onCreate.
        if (savedInstanceState == null) {
            //for single list item implementation
            arraylist = new ArrayList<>();
            if (DataResult.getInstance().getData() != null) {
                arraylist = DataResult.getInstance().getData();
            }
            if (DataResult.getInstance().getParameters() != null) {
                params = DataResult.getInstance().getParameters();
            }
        }

        ImageView action_bar_button_back = (ImageView) findViewById(R.id.action_bar_button_back);
        ImageView nav_logo = (ImageView) findViewById(R.id.nav_logo);
        nav_logo.setVisibility(View.GONE);

        TextView action_bar_textview_title = (TextView) findViewById(R.id.action_bar_textview_title);


        // A starting offset lets the first fetch continue after the rows already handed over.
        if (getIntent().hasExtra("offset")) {
            offset = getIntent().getIntExtra("offset", 0);
        }

        // Kept in lposition so a request_post fetch can jump to this row after its page arrives.
        if (getIntent().hasExtra("position")) {
            lposition = getIntent().getIntExtra("position", -1);
        }
        // On recreation the saved parameters, offset and place come back here, before the
        // request_post fetch below sends them.
        if (savedInstanceState != null && savedInstanceState.getSerializable("params") != null) {
            params = (Map<String, String>) savedInstanceState.getSerializable("params");
            offset = savedInstanceState.getInt("offset", offset);
            // Cleared so the restored scroll position is not overridden by the intent's position
            // when the next page arrives.
            lposition = -1;
        }
        if(DataResult.getInstance().getInterface() != null) {
            inter = DataResult.getInstance().getInterface();
        }


        // Behaves like the system back button, which ends in finish and so reports the offset
        // back.
        action_bar_button_back.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                onBackPressed();
            }
        });

        back_to_home = (ImageView) findViewById(R.id.nav_check_in_button);
        back_to_home.setVisibility(View.VISIBLE);
        back_to_home.setImageResource(R.drawable.nav_home);
        // Returns to MainActivity with the "update_home" action; FLAG_ACTIVITY_CLEAR_TOP removes
        // activities stacked above an existing MainActivity instance.
        back_to_home.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                Intent intent = new Intent(SingleListViewActivity.this, MainActivity.class);
                intent.putExtra("action","update_home");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });


        if (getIntent().hasExtra("source")) {
            source = getIntent().getStringExtra("source");
        }
        // An unmatched source leaves the title that the layout defines.
        if (source.equals("RecentPostActivity")) {
            action_bar_textview_title.setText(R.string.explore_recent_posts);
        }else if (source.equals("ExploreUserSinglePost")) {
            String act_title = getIntent().getStringExtra("display_act_title");
            // For Arabic the title is prefixed with U+200F, the right-to-left mark, so the text
            // starts in right-to-left direction.
            if(MainActivity.lang.equals("ar")) {
                action_bar_textview_title.setText("\u200f" + act_title);
            }else {
                action_bar_textview_title.setText(act_title);
            }
        }else if (source.equals("TabLatestActivity")) {
            action_bar_textview_title.setText(R.string.activities);
        }else if (source.equals("PostOfFollowingActivity")) {
            String act_title = getIntent().getStringExtra("display_act_title");
            if(MainActivity.lang.equals("ar")) {
                action_bar_textview_title.setText("\u200f" + act_title);
            }else {
                action_bar_textview_title.setText(act_title);
            }
        }else if (source.equals("NearbyPostActivity")) {
            String act_title = getIntent().getStringExtra("display_act_title");
            if(MainActivity.lang.equals("ar")) {
                action_bar_textview_title.setText("\u200f" + act_title);
            }else {
                action_bar_textview_title.setText(act_title);
            }
        }else if (source.equals("MainActivity")) {
            action_bar_textview_title.setText(R.string.following_post);
        }else if (source.equals("UserProfileActivity")) {
            String fname = getIntent().getStringExtra("fname");
            // Default title, replaced by a "title" extra and then by the photos or reviews title
            // below.
            action_bar_textview_title.setText(getResources().getString(R.string.post_of,fname));

            if (getIntent().hasExtra("title")) {
                action_bar_textview_title.setText(getIntent().getStringExtra("title"));
            }

            if (getIntent().hasExtra("member_id")) {
                String mmid = getIntent().getStringExtra("member_id");
                // Only on the viewer's own profile: show the new-post button and hide the home
                // button.
                if(MainActivity.member_id.equals(mmid)){
                    Button post_menu_button_special = (Button) findViewById(R.id.action_button);
                    post_menu_button_special.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.nav_new, 0, 0);
                    post_menu_button_special.setVisibility(View.VISIBLE);
                    post_menu_button_special.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Does nothing while the list is empty.
                            if(arraylist.size() > 0){
                                // An empty review in the first row treats the list as photos and
                                // opens the gallery picker; otherwise it opens the company picker
                                // to add a review.
                                if(arraylist.get(0).get("review").equals("")){
                                    //limited to 10 photos
                                    GalleryConfig galleryConfig = new GalleryConfig.Build()
                                            .limitPickPhoto(10)
                                            .singlePhoto(false)
                                            .hintOfPick("Max 10 photos")
                                            .filterMimeTypes(new String[]{"image/*"})
                                            .build();
                                    GalleryActivity.openActivity(SingleListViewActivity.this, ACTIVITY_POST, galleryConfig);

                                }else{
                                    Intent intent = new Intent(SingleListViewActivity.this, AddPhotoCompanyListActivity.class);
                                    intent.putExtra("source","add_review_menu_button");
                                    intent.putExtra("source_type","add_review");
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                    back_to_home.setVisibility(View.GONE);
                }
            }

            // The first row decides the title: an empty review gives "photos by", anything else
            // "reviews by"; any exception, such as a row without "review", keeps the title set
            // earlier.
            try{

                if(arraylist.size() > 0){
                    if(arraylist.get(0).get("review").equals("")){
                        action_bar_textview_title.setText(getResources().getString(R.string.photos_by, fname));
                    }else{
                        action_bar_textview_title.setText(getResources().getString(R.string.reviews_by, fname));
                    }
                }
            }catch (Exception e){}

        }else if (source.equals("CompanyActivity")) {
            String coName = getIntent().getStringExtra("coName");

            if (getIntent().hasExtra("title")) {
                action_bar_textview_title.setText(getIntent().getStringExtra("title"));
            }else{
                // The "%s" in post_for is replaced as plain text rather than through string
                // formatting.
                action_bar_textview_title.setText(getResources().getString(R.string.post_for).replace("%s",coName));
            }

            back_to_home.setVisibility(View.GONE);
        }else if (source.equals("HashtagsActivity")) {
            String hashtag = getIntent().getStringExtra("hashtag");
            action_bar_textview_title.setText(hashtag);
        }

        //for single list item implementation
        listview = (ListView) findViewById(R.id.listview);


        // Inflated without a parent and added before setAdapter is called, which older ListView
        // versions require for footers.
        listFooterView = (RelativeLayout)getLayoutInflater().inflate(R.layout.base_list_item_loading_footer, null);
        listview.addFooterView(listFooterView);

        progress_container_load_more = (LinearLayout) findViewById(R.id.progress_container_load_more);
        // Visible from the start; hidden only once a short page arrives.
        progress_container_load_more.setVisibility(View.VISIBLE);



        // Pass the results into the adapter
        if (savedInstanceState == null) {
            adapter = new MixFragmentListViewAdapter(SingleListViewActivity.this, arraylist,this,listview,source);
            listview.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if(arraylist.size() > 0){
                // Jumps to the intent's row (0 when absent) and clears lposition so the first
                // fetched page does not jump again.
                listview.setSelection(getIntent().getIntExtra("position", 0));
                lposition = -1;
            }
        }

        //load the next page once the end of the list is reached
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // True once the last item is on screen, e.g. 20 items, 5 visible, first visible 15
                // gives 15 <= 15; the count includes the footer, and a zero total skips an empty
                // layout.
                if ((totalItemCount - visibleItemCount) <= firstVisibleItem && totalItemCount != 0) {

                    // flag_loading keeps one request in flight and is cleared in onSuccess and onError. An
                    // empty list never pages from here.
                    if (Utils.checkInternetConnection(SingleListViewActivity.this) && arraylist.size() > 0) {
                        if (!flag_loading) {
                            if (!all_loaded) {
                                flag_loading = true;
                                getData();
                            }
                        }
                    }

                }


            }
        });

        // request_post fetches a page at once; setting flag_loading first keeps the scroll
        // listener from sending a second request meanwhile.
        if (getIntent().hasExtra("request_post")) {
            if (Utils.checkInternetConnection(this)) {
                flag_loading = true;
                System.out.println("request_post getData");
                getData();
            }
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 returns an edited row and its index, which replace the row in place; any
        // exception, such as null data, is swallowed.
        try{
            if(requestCode == 1) {
                if(resultCode == Activity.RESULT_OK) {

                    @SuppressWarnings("unchecked")
                    HashMap<String,String> resultp = (HashMap<String,String>)data.getSerializableExtra("resultp");
                    int position = data.getIntExtra("position",-1);
                    if(position != -1){
                        arraylist.set(position, resultp);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }catch (Exception e){}


        // Gallery result: the chosen paths are copied into an ArrayList for the intent extra and
        // handed to MultiplePostPhotoActivity with empty company fields, then the image loader's
        // memory cache is cleared.
        if(requestCode==ACTIVITY_POST){
            try{
                if(data!=null){
                    if (data.hasExtra("PHOTOS")){

                        List<String> photoPaths = (List<String>) data.getSerializableExtra("PHOTOS");
                        ArrayList<String> pathPhoto = new ArrayList<>();

                        for (String path : photoPaths) {
                            pathPhoto.add(path);
                        }

                        Intent intent = new Intent(this, MultiplePostPhotoActivity.class);
                        intent.putExtra("photos",pathPhoto);
                        intent.putExtra("comp_id","");
                        intent.putExtra("uniqid","");
                        intent.putExtra("coName","");
                        intent.putExtra("location","");
                        intent.putExtra("source","gallery");
                        intent.putExtra("current",0);
                        startActivity(intent);
                        ImageLoader.getInstance().clearMemoryCache();

                    }

                }}catch(Exception e){}

        }
    }

    //for single list item implementation
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putSerializable("arraylist", arraylist);
        // params is typed as Map, so it is copied into a HashMap to get a Serializable value for
        // the Bundle.
        savedInstanceState.putSerializable("params", new HashMap<>(params));
        savedInstanceState.putInt("offset", offset);
        // Read back by onRestoreInstanceState to restore the scroll position.
        int currentPosition = listview.getFirstVisiblePosition();
        savedInstanceState.putInt("position", currentPosition);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try{

            // Rebuilds the adapter over the saved rows and restores the first visible row; any
            // failure is swallowed, leaving the list without an adapter.
            arraylist = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable("arraylist");

            // Pass the results into the adapter
            adapter = new MixFragmentListViewAdapter(this, arraylist, this,listview,source);
            listview.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            listview.setSelection(savedInstanceState.getInt("position"));
        }catch(Exception e){}
        restoreActivity = true;
    }
    @Override
    public void finish(){
        try{
            // If inter is null the exception is ignored and the activity still finishes.
            inter.setOffsetPosition(offset,listview.getFirstVisiblePosition());
        }catch (Exception e){

        }


        super.finish();
    }
    /**
     * Picks the endpoint from params "action", defaulting to get_info.php, and sends the current
     * offset; params must hold "action", and callers set flag_loading before calling.
     */
    private void getData() {

        String url = PhotoFragment.ENDPOINT_APP + "get_info.php";

        if(params.get("action").equals("getCompanyProfile")){
            url = PhotoFragment.ENDPOINT_APP + "get_company_photos_reviews.php";
        }else if(params.get("action").equals("getMix")){
            url = PhotoFragment.ENDPOINT_APP + "scrolling_posted_photos_reviews.php";
        }else if(params.get("action").equals("getHashtagsPost")){
            url = PhotoFragment.ENDPOINT_APP + "show_hashtag_posts.php";
        }else if(params.get("action").equals("getRecent")){
            url = PhotoFragment.ENDPOINT_APP + "get_feed_recent_tab.php";
        }else if(params.get("action").equals("getUserProfile")){
            url = PhotoFragment.ENDPOINT_APP + "get_user_posted_photos.php";
        }else if(params.get("action").equals("getUserProfileReview")){
            url = PhotoFragment.ENDPOINT_APP + "get_user_posted_reviews.php";
        }else if(params.get("action").equals("getSinglePost")){
            url = PhotoFragment.ENDPOINT_APP + "get_single_post.php";
        }

        // Written into the shared params map on every call, so the saved params also carry the
        // latest cursor.
        params.put(PhotoFragment.OFFSET, String.valueOf(offset));

        VolleyController.getInstance(this).makeRequest(url, params, "scroll_post_listview", null, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                ArrayList<HashMap<String, String>> arraylist_new = new ArrayList<>();
                // Keys read under a has() check are optional; every other field is read
                // unconditionally.
                JSONArray jArray = result.getJSONArray("result");
                if (jArray.length() > 0) {
                    for (int i = 0; i < jArray.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        JSONObject jObject = jArray.getJSONObject(i);
                        map.put("revid", jObject.getString("revid"));
                        map.put("comp_id", jObject.getString("comp_id"));
                        // The JSON field "comp_uniqID" is stored under the row key "uniqid".
                        map.put("uniqid", jObject.getString("comp_uniqID"));
                        map.put("coName", jObject.getString("coName"));
                        map.put("comp_image", jObject.getString("comp_image"));
                        map.put("member_id", jObject.getString("member_id"));
                        map.put("member_uniqid", jObject.getString("member_uniqid"));
                        map.put("username", jObject.getString("username"));
                        if(jObject.has("fname")) {
                            map.put("fname", jObject.getString("fname"));
                        }
                        if(jObject.has("display_name")) {
                            map.put("display_name", jObject.getString("display_name"));
                        }
                        map.put("avatar", jObject.getString("avatar"));
                        map.put("is_liked", jObject.getString("is_liked"));
                        map.put("vote_numbers", jObject.getString("vote_numbers"));
                        map.put("is_flaged", jObject.getString("is_flaged"));
                        map.put("caption", jObject.getString("caption"));
                        map.put("duration", jObject.getString("duration"));
                        map.put("image", jObject.getString("image"));
                        map.put("image_large", jObject.getString("image_large"));
                        map.put("image_xlarge", jObject.getString("image_xlarge"));
                        map.put("image_width", jObject.getString("image_width"));
                        map.put("image_height", jObject.getString("image_height"));
                        map.put("image_aspect_ratio", jObject.getString("image_aspect_ratio"));
                        map.put("review", jObject.getString("review"));
                        map.put("rating", jObject.getString("rating"));
                        map.put("comments_count", jObject.getString("comments_count"));
                        map.put("comments", jObject.getString("comments"));
                        map.put("likers", jObject.getString("likers"));
                        if(jObject.has("me_following")) {
                            map.put("me_following", jObject.getString("me_following"));
                        }
                        map.put("date", jObject.getString("date"));
                        map.put("share_link", jObject.getString("share_link"));
                        if(jObject.has("approved")) {
                            map.put("approved", jObject.getString("approved"));
                        }
                        if(jObject.has("unapproved_message")) {
                            map.put("unapproved_message", jObject.getString("unapproved_message"));
                        }
                        map.put("private", jObject.getString("private"));
                        map.put("private_friends", jObject.getString("private_friends"));
                        map.put("can_view", jObject.getString("can_view"));
                        map.put("score_color", jObject.getString("score_color"));
                        map.put("score_level", jObject.getString("score_level"));
                        map.put("score_level_title", jObject.getString("score_level_title"));
                        map.put("location", jObject.getString("location"));
                        map.put("views", jObject.getString("views"));

                        if(jObject.has("show_crown")) {
                            // top_info_text is read only when show_crown is present.
                            map.put("show_crown", jObject.getString("show_crown"));
                            map.put("top_info_text", jObject.getString("top_info_text"));
                        }
                        if(jObject.has("rating_text")){
                            map.put("rating_text", jObject.getString("rating_text"));
                        }

                        arraylist_new.add(map);


                    }


                }

                // Cleared before the rows are merged so the next scroll can request again.
                flag_loading = false;

                //for single list item implementation
                try {
                    arraylist.addAll(arraylist_new);
                    // Remember the scroll position so it survives the adapter reset
                    int lastVisibleItem = listview.getFirstVisiblePosition();
                    View v = listview.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop() - listview.getPaddingTop());
                    // Fewer than 10 rows marks the last page, e.g. 7 rows hide the indicator and
                    // set all_loaded; exactly 10 keeps paging.
                    if (arraylist_new.size() < 10) {
                        progress_container_load_more.setVisibility(View.GONE);
                        all_loaded = true;
                    } else {
                        if (!all_loaded) {
                            progress_container_load_more.setVisibility(View.VISIBLE);
                        }
                    }
                    // Pass the results into the adapter
                    adapter = new MixFragmentListViewAdapter(SingleListViewActivity.this, arraylist, SingleListViewActivity.this, listview, source);
                    listview.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    listview.setSelectionFromTop(lastVisibleItem, top);


                    // A pending jump from the "position" extra takes precedence over the restored
                    // scroll position, and only once.
                    if (lposition != -1) {
                        listview.setSelection(lposition);
                        lposition = -1;
                    }

                    // Advances by 10 whatever the number of rows returned.
                    offset = offset + 10;
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(String result) throws Exception {
                flag_loading = false;
                // Only "no_network" shows a toast; other errors only clear the loading flag.
                if (result.equals("no_network")) {

                    Toast.makeText(SingleListViewActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        });




    }
}
