/*
 * Collects up to ten photos for one multi-photo post, keeps a compressed private copy of each, and
 * then queues one multipart upload per photo. Each photo is a map of string values in arraylist,
 * keyed by "path", "image_name", "caption" and the post settings. Its image_name is the file name
 * in the app files directory where CropAsync writes the compressed copy and where a cropped
 * version is read from. Company and friend choices come back through local broadcasts, which
 * update the shared fields and any attached submit fragment. startUploading renames each stored
 * file to a timestamped name, queues it, and then returns to MainActivity and finishes.
 */
package com.selronex.android.camera;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selronex.android.AddPhotoCompanyListActivity;
import com.selronex.android.FriendsListViewActivity;
import com.selronex.android.ImageUtils;
import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.Utils;
import com.selronex.android.activity.MainActivity;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.tangxiaolv.telegramgallery.GalleryActivity;
import com.tangxiaolv.telegramgallery.GalleryConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.gotev.uploadservice.Logger;
import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadStatusDelegate;

/**
 * The four UploadStatusDelegate callbacks below only log or do nothing, so no screen state depends
 * on how an upload ends.
 */
public class MultiplePostPhotoActivity extends FragmentActivity implements
        UploadStatusDelegate {

    /**
     * Results from onActivityResult whose request code is not 9 are passed to this manager.
     */
    public CallbackManager callbackmanager ;
    /**
     * Filled in onCreate from the "userIDS" preferences, defaulting to "" when nothing is stored,
     * and sent with every upload request.
     */
    private String member_id;
    /**
     * Starts from the launch intent extra and may be null; the company broadcasts overwrite it and
     * clearBiz empties it. postPhotos refuses to upload while it is null or "".
     */
    private String comp_id ;
    /**
     * Becomes "" rather than null when a company broadcast has no "uniqid" extra.
     */
    private String comp_uniqID ;
    private String coName = "" ;
    private String location = "";
    private String imagePath;
    private String key = "";
    /**
     * Every photo in startUploading is sent to this single URL, built from
     * PhotoFragment.ENDPOINT_APP.
     */
    private String upLoadServerUrl = PhotoFragment.ENDPOINT_APP+"photo_review_action.php";
    /**
     * Holds one map per photo, with every value stored as a string, flags included
     * ("true"/"false"). The list order is the position scheme used by cropItem, removeItem,
     * updateItem and nextPhoto.
     */
    public ArrayList<HashMap<String, String>> arraylist ;
    public ArrayList<String> photos;
    /**
     * Set by cropItem and read by cropBroadcast, so a crop result is applied to the entry that was
     * last opened for cropping.
     */
    private int crop_position = 0;
    /**
     * Only ever grows, so gallery picks get distinct file names across repeated picks.
     */
    private int picked_photos = 0;
    /**
     * Holds the friend IDs chosen in the friends list; it starts empty, which openSelectFriends
     * sends as "all_friends".
     */
    public List<String> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised before the layout is set and before CallbackManager is
        // created.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_fragment_container);
        callbackmanager = CallbackManager.Factory.create();
        // Clearing the memory cache keeps the loader from showing old bitmaps under reused names
        // such as myImage0.jpg.
        ImageLoader.getInstance().clearMemoryCache();

        arraylist = new ArrayList<>();
        if(getIntent().hasExtra("photos")){
            photos= (ArrayList<String>) getIntent().getSerializableExtra("photos");
            for (int i = 0; i < photos.size(); i++) {
                // Names follow the order of the extra list; for example the third path gets
                // "myImage2.jpg".
                String image_name = "myImage"+ i + ".jpg";
                HashMap<String,String> hashMap = new HashMap<>();
                hashMap.put("path",photos.get(i));
                hashMap.put("image_name", image_name);
                hashMap.put("share_on_facebook","false");
                hashMap.put("caption", "");
                hashMap.put("post_type","normal");
                hashMap.put("all_friends","false");
                hashMap.put("post_friends","");
                hashMap.put("cropped","false");
                arraylist.add(hashMap);
                // The cache entry for this name is dropped before CropAsync rewrites the file, so
                // the image loader cannot show an earlier image stored under the same name.
                removeCacheImage(image_name);
                String[] strs = new String[2];
                strs[0] = photos.get(i);
                strs[1] = image_name;
                // The compressed copy is written in the background, so the list fragment created
                // below may appear before the file exists.
                new CropAsync().execute(strs);
            }
        }
        // The first photo is shown without a back stack entry, so pressing back on it reaches the
        // discard dialog in onBackPressed.
        if(arraylist.size()>0) {
            MultiplePostPhotoListFragment multiplePostPhotoListFragment = new MultiplePostPhotoListFragment();
            Bundle bundleToPass = new Bundle();
            bundleToPass.putString("path", arraylist.get(0).get("path"));
            bundleToPass.putString("image_name", arraylist.get(0).get("image_name"));
            bundleToPass.putString("share_on_facebook", arraylist.get(0).get("share_on_facebook"));
            bundleToPass.putString("caption", arraylist.get(0).get("caption"));
            bundleToPass.putString("post_type", arraylist.get(0).get("post_type"));
            bundleToPass.putString("all_friends", arraylist.get(0).get("all_friends"));
            bundleToPass.putString("post_friends", arraylist.get(0).get("post_friends"));
            bundleToPass.putInt("position",0);
            multiplePostPhotoListFragment.setArguments(bundleToPass);

            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentParentViewGroup, multiplePostPhotoListFragment).commit();
        }

        SharedPreferences settings = getSharedPreferences("userIDS", Context.MODE_PRIVATE);
        member_id = settings.getString("member_id", "");
        key = settings.getString("k", "");

        // These extras are null when the caller did not supply them; only comp_id is checked
        // later, in postPhotos.
        comp_id=getIntent().getStringExtra("comp_id");
        comp_uniqID=getIntent().getStringExtra("uniqid");
        coName = getIntent().getStringExtra("coName");
        location = getIntent().getStringExtra("location");

        // All four receivers are registered here and unregistered in onDestroy. Because they are
        // local, only senders in this process reach them.
        LocalBroadcastManager.getInstance(this).registerReceiver(cropBroadcast, new IntentFilter("cropBroadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(companySelectedBroadcast, new IntentFilter("companySelectedBroadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(companyAddedBroadcast, new IntentFilter("companyAddedBroadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(friendsSelectedBroadcast, new IntentFilter("friendsSelectedBroadcast"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cropBroadcast);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(companySelectedBroadcast);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(companyAddedBroadcast);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(friendsSelectedBroadcast);
    }

    private BroadcastReceiver cropBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Marking the entry as cropped makes the next cropItem open the copy in app storage
            // instead of the original path. Dropping the cache lets the rewritten file show.
            arraylist.get(crop_position).put("cropped","true");
            removeCacheImage(arraylist.get(crop_position).get("image_name"));
        }
    };

    private BroadcastReceiver companySelectedBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing "uniqid" or "location" extras become "", while coName takes whatever the
            // extra holds, null included.
            comp_id = intent.getStringExtra("comp_id");

            if(intent.hasExtra("uniqid")) {
                comp_uniqID = intent.getStringExtra("uniqid");
            }else{
                comp_uniqID = "";
            }

            coName=intent.getStringExtra("coName");

            if(intent.hasExtra("location")) {
                location = intent.getStringExtra("location");
            }else{
                location = "";
            }

            // The new name and location are pushed into every attached submit fragment, so a
            // screen that is already open shows them without being rebuilt.
            List<Fragment> fragments = MultiplePostPhotoActivity.this.getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof MultiplePostPhotoSubmitFragment) {
                    ((MultiplePostPhotoSubmitFragment) fragment).setCompany(coName,location);
                }
            }
        }
    };

    private BroadcastReceiver companyAddedBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This handles the extras exactly as companySelectedBroadcast does, for a company that
            // was newly added rather than picked.
            comp_id = intent.getStringExtra("comp_id");

            if(intent.hasExtra("uniqid")) {
                comp_uniqID = intent.getStringExtra("uniqid");
            }else{
                comp_uniqID = "";
            }

            coName=intent.getStringExtra("coName");

            if(intent.hasExtra("location")) {
                location = intent.getStringExtra("location");
            }else{
                location = "";
            }

            List<Fragment> fragments = MultiplePostPhotoActivity.this.getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof MultiplePostPhotoSubmitFragment) {
                    ((MultiplePostPhotoSubmitFragment) fragment).setCompany(coName,location);
                }
            }
        }
    };

    private BroadcastReceiver friendsSelectedBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // If the extra is not a List the cast throws, the exception is swallowed, and
                // users keeps its earlier value.
                users = (List<String>) intent.getSerializableExtra("users");
            }catch(Exception ex){

            }
        }
    };

    public void openSelectFriends(){
        Intent intent = new Intent(MultiplePostPhotoActivity.this, FriendsListViewActivity.class);
        intent.putExtra("action", "photo");
        intent.putExtra("revid", "");
        intent.putExtra("comp_id", comp_id );
        intent.putExtra("uniqID",comp_uniqID);
        // Intent extras are keyed by name, so this "add" replaces the "photo" value that was put
        // under "action" above.
        intent.putExtra("action","add");
        intent.putExtra("type","review");
        ArrayList<String> selectedUsersID = new ArrayList<>();
        for(String user:users){
            selectedUsersID.add(user);
        }
        // An empty selection is sent as the single marker "all_friends".
        if(selectedUsersID.size()==0){
            selectedUsersID.add("all_friends");
        }
        intent.putExtra("users", selectedUsersID);
        startActivity(intent);


    }

    public void cropItem(int p){
        crop_position = p;
        HashMap<String, String> photo = arraylist.get(p);
        Intent intent = new Intent(MultiplePostPhotoActivity.this, CropActivity.class);
        // Before a crop, the original picked path is edited. After a crop, the copy in the files
        // directory is edited again, so crops build on each other.
        if(arraylist.get(p).get("cropped").equals("true")){
            intent.putExtra("path", getFilesDir().getAbsolutePath() + "/" +  photo.get("image_name"));
        }else{
            intent.putExtra("path", photo.get("path"));
        }
        intent.putExtra("source","post_photo");
        intent.putExtra("image_name",photo.get("image_name"));
        startActivity(intent);
    }

    public void removeItem(int p){
        // The stored copy is deleted before the entry is removed; every later entry then moves
        // down one position.
        deleteFile(new File(getFilesDir().getAbsolutePath() + "/" + arraylist.get(p).get("image_name")));
        arraylist.remove(p);
    }

    /**
     * Only the five editable settings are copied, so "path", "image_name" and "cropped" keep their
     * values.
     */
    public void updateItem(int p,HashMap<String,String> item){
        arraylist.get(p).put("share_on_facebook", item.get("share_on_facebook"));
        arraylist.get(p).put("caption", item.get("caption"));
        arraylist.get(p).put("post_type", item.get("post_type"));
        arraylist.get(p).put("all_friends", item.get("all_friends"));
        arraylist.get(p).put("post_friends", item.get("post_friends"));
    }

    public void addMorePhotos(){
        // The picker is limited to the free slots out of ten; for example, with 7 photos it allows
        // 3 more picks.
        int remaining_photos = 10 - arraylist.size();
        if(remaining_photos==0){
            Toast.makeText(MultiplePostPhotoActivity.this,"Max 10 photos",Toast.LENGTH_LONG).show();
        }else {
            GalleryConfig config = new GalleryConfig.Build()
                    .limitPickPhoto(remaining_photos)
                    .singlePhoto(false)
                    .hintOfPick("Max 10 photos")
                    .filterMimeTypes(new String[]{"image/*"})
                    .build();

            // Request code 9 is the value that onActivityResult matches to read the picked photos.
            GalleryActivity.openActivity(this, 9, config);
        }
    }

    public void openSubmitFragment(){
        if(arraylist.size()==0){
            Toast.makeText(MultiplePostPhotoActivity.this,getResources().getString(R.string.select_a_photo),Toast.LENGTH_LONG).show();
        }else{
            MultiplePostPhotoSubmitFragment multiplePostPhotoSubmitFragment = new MultiplePostPhotoSubmitFragment();
            // The submit screen is added to the back stack, so back returns to the photo list.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentParentViewGroup, multiplePostPhotoSubmitFragment).addToBackStack(null).commit();
        }
    }

    /**
     * Uploads start only when there is at least one photo and a non-empty comp_id; otherwise a
     * toast names what is missing.
     */
    public void postPhotos(){
        if(arraylist.size()==0){
            Toast.makeText(MultiplePostPhotoActivity.this,getResources().getString(R.string.select_a_photo),Toast.LENGTH_LONG).show();
        }else if(comp_id == null || comp_id.equals("")){
            Toast.makeText(MultiplePostPhotoActivity.this,getResources().getString(R.string.select_the_business),Toast.LENGTH_LONG).show();
        }else{
            startUploading();
        }
    }

    /**
     * A position past the last photo starts the upload directly, without the company check in
     * postPhotos. For example, with 3 photos, p = 3 uploads, while p = 2 shows the last photo.
     */
    public void nextPhoto(int p){
        if(p >= arraylist.size()) {
            startUploading();
        }else{
            MultiplePostPhotoListFragment multiplePostPhotoListFragment = new MultiplePostPhotoListFragment();
            Bundle bundleToPass = new Bundle();
            bundleToPass.putString("path", arraylist.get(p).get("path"));
            bundleToPass.putString("image_name", arraylist.get(p).get("image_name"));
            bundleToPass.putString("share_on_facebook", arraylist.get(p).get("share_on_facebook"));
            bundleToPass.putString("caption", arraylist.get(p).get("caption"));
            bundleToPass.putString("post_type", arraylist.get(p).get("post_type"));
            bundleToPass.putString("all_friends", arraylist.get(p).get("all_friends"));
            bundleToPass.putString("post_friends",arraylist.get(p).get("post_friends"));
            bundleToPass.putInt("position",p);
            multiplePostPhotoListFragment.setArguments(bundleToPass);

            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentParentViewGroup, multiplePostPhotoListFragment).addToBackStack(null).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // A fragment on the back stack is popped first. At the root, a confirmation is shown only
        // if photos exist, and with none the activity just finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if(getSupportFragmentManager().getBackStackEntryCount() == 0 && arraylist.size()>0){
            AlertDialog.Builder builder = new AlertDialog.Builder(MultiplePostPhotoActivity.this,R.style.MyDialogTheme);
            builder.setTitle(R.string.multiple_photo_alert_discard_title);
            builder.setMessage(R.string.multiple_photo_alert_discard_message).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.discard).toUpperCase(Locale.ENGLISH), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    }).setNegativeButton(getResources().getString(R.string.keep).toUpperCase(Locale.ENGLISH), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode==9) {
            if(intent!=null) {
                if (intent.hasExtra("PHOTOS")) {
                    // Picked photos are added after the existing entries, each with the same
                    // default settings as in onCreate.
                    List<String> paths = (List<String>) intent.getSerializableExtra("PHOTOS");
                    for(int i = 0; i< paths.size(); i++){
                        // Picked photos are numbered by a count that only grows, so a name is
                        // never given twice, even after removals; they use the "myImage_" prefix
                        // where onCreate uses "myImage".
                        String image_name = "myImage_"+ (picked_photos++) + ".jpg";
                        HashMap<String,String> hashMap = new HashMap<>();
                        hashMap.put("path",paths.get(i));
                        hashMap.put("image_name",image_name);
                        hashMap.put("share_on_facebook","false");
                        hashMap.put("caption","");
                        hashMap.put("post_type","normal");
                        hashMap.put("all_friends","false");
                        hashMap.put("post_friends", "");
                        hashMap.put("cropped","false");
                        removeCacheImage(image_name);
                        String[] strs = new String[2];
                        strs[0] = paths.get(i);
                        strs[1] = image_name;
                        new CropAsync().execute(strs);
                        arraylist.add(hashMap);

                    }
                }
            }
        } else {
            callbackmanager.onActivityResult(requestCode, resultCode, intent);
        }
    }


    /**
     * params[0] is the source path and params[1] is the file name in private storage. The result
     * string is never used.
     */
    class CropAsync extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // ImageUtils is called with the value 1080, and its bitmap is written as the stored
            // copy under the given name.
            Bitmap croppedBitmap = ImageUtils.getInstant().getCompressedBitmap(params[0],1080);
            createImageFromBitmap(croppedBitmap,params[1]);
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            // Nothing is refreshed when the copy is ready; views only learn of the file when they
            // load it.
            super.onPostExecute(result);
        }

    }

    public void startUploading() {
        boolean networkAvailable = Utils.checkInternetConnection(this);
        if (networkAvailable == true) {
            boolean all_queued = true;
            // Each photo becomes its own upload request, in list order.
            for(int m =0;m<arraylist.size();m++) {
                try {
                    HashMap<String, String> photo = arraylist.get(m);
                    // Names are the current milliseconds plus the position, so for the third photo
                    // at time t the name is t + "_2.jpg". Photos in the same loop stay distinct
                    // because the position differs.
                    String my_timestamp = System.currentTimeMillis() + "_" + m + ".jpg";
                    File filepw = new File(getFilesDir().getAbsolutePath() + "/" + photo.get("image_name"));
                    File fileppw = new File(getFilesDir().getAbsolutePath() + "/" + my_timestamp);

                    // The result of renameTo is not checked; the request below names the new path
                    // whether or not the rename succeeded.
                    filepw.renameTo(fileppw);

                    // Because setAutoDeleteFilesAfterSuccessfulUpload is set, the renamed file is
                    // removed once its upload succeeds. setMaxRetries allows up to 3 retries.
                    MultipartUploadRequest request = new MultipartUploadRequest(this, upLoadServerUrl)
                            .addHeader("X-Auth-Secret","YOUR_AUTH_SECRET")
                            .addFileToUpload(getFilesDir().getAbsolutePath() + "/" + my_timestamp, "uploaded_file")
                            .addParameter("caption", photo.get("caption"))
                            .addParameter(PhotoFragment.MYMEMBERID, member_id)
                            .addParameter("cd", comp_id)
                            .addParameter("cu", comp_uniqID)
                            .addParameter("post_type",photo.get("post_type"))
                            .addParameter("all_friends", photo.get("all_friends"))
                            .addParameter("post_friends",photo.get("post_friends"))
                            .addParameter("share_on_facebook",photo.get("share_on_facebook"))
                            .addParameter(PhotoFragment.ACTION, "add_photo")
                            .setAutoDeleteFilesAfterSuccessfulUpload(true)
                            .setUsesFixedLengthStreamingMode(true)
                            .addParameter("k", key)
                            .setMaxRetries(3);

                    // From Android O on, the "Upload" channel is created again for each photo.
                    // Android keeps a single channel per ID, so the repeats do not add channels.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        String channelID = "Upload";
                        NotificationChannel channel = new NotificationChannel(channelID,"Upload service",NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(channel);

                        UploadNotificationConfig uploadNotificationConfig = new UploadNotificationConfig();
                        uploadNotificationConfig.setNotificationChannelId(channelID);

                        request.setNotificationConfig(uploadNotificationConfig);
                    }else{
                        // Below O, the custom notification from getNotificationConfig is set only
                        // from KITKAT_WATCH up; older versions keep the library defaults.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                            request.setNotificationConfig(getNotificationConfig("File Upload"));
                        }
                    }


                    request.setUtf8Charset();
                    request.startUpload();

                } catch (IllegalArgumentException exc) {
                    exc.printStackTrace();
                    all_queued = false;
                } catch (MalformedURLException exc) {
                    exc.printStackTrace();
                    all_queued = false;
                } catch (FileNotFoundException exc) {
                    exc.printStackTrace();
                    all_queued = false;
                }
            }
            // A photo that could not be queued is told, not passed off as posted.
            if (!all_queued) {
                Toast.makeText(getBaseContext(), R.string.could_not_complete_your_request, Toast.LENGTH_LONG).show();
            }
            // MainActivity opens on its "activity" tab, whether or not every photo was queued.
            Intent intent = new Intent(MultiplePostPhotoActivity.this,MainActivity.class);
            intent.putExtra("change_tab","activity");
            intent.putExtra("activity_tab","all");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try{
                // When the static shareFromGallery flag is set, MainActivity starts in a fresh
                // task, and the flag is reset after this activity finishes.
                if(MainActivity.shareFromGallery){
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }catch (Exception ex){

            }

            startActivity(intent);
            finish();
            MainActivity.shareFromGallery = false;
        } else {
            Toast.makeText(getBaseContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
        // This logs lines such as "ID: abc (42%) at 12.50 Kbit/s", with the rate formatted to two
        // decimals.
        Log.i("PostPhotoActivity", String.format(Locale.getDefault(),
                "ID: %1$s (%2$d%%) at %3$.2f Kbit/s",
                uploadInfo.getUploadId(),
                uploadInfo.getProgressPercent(),
                uploadInfo.getUploadRate()));
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
        // Errors are only printed; the user sees what the upload notification shows.
        exception.printStackTrace();
    }

    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {

    }

    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo) {

    }

    /**
     * Builds the notification used below Android O, with the same title, icon and click action for
     * every upload state.
     */
    private UploadNotificationConfig getNotificationConfig(String title) {
        final UploadNotificationConfig config = new UploadNotificationConfig();

        Intent clickIntent = new Intent(this, MainActivity.class);
        // Request code 1 with FLAG_UPDATE_CURRENT means every call reuses the same pending intent
        // and updates its extras.
        final PendingIntent clickPendingIntent = PendingIntent.getActivity(this, 1, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        config.setIconForAllStatuses(R.drawable.ic_upload);

        config
                .setTitleForAllStatuses(title)
                .setRingToneEnabled(true)
                .setClickIntentForAllStatuses(clickPendingIntent)
                .setClearOnActionForAllStatuses(true);

        // The progress message is left empty, so the bar shows without text.
        config.getProgress().message = "";
        config.getCompleted().message = getString(R.string.upload_success);
        config.getError().message = getString(R.string.upload_error);

        config.setClearOnActionForAllStatuses(true);
        return config;
    }

    /**
     * Writes the bitmap as JPEG at quality 100 into private storage, replacing any file of the
     * same name. It returns the name, or null if anything fails, including a null bitmap.
     */
    private String createImageFromBitmap(Bitmap bitmap, String fileNameOverwrite) {
        String fileName = fileNameOverwrite;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            try (FileOutputStream fo = openFileOutput(fileNameOverwrite, Context.MODE_PRIVATE)) {
                fo.write(bytes.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileName = null;
        }
        return fileName;
    }

    /**
     * This private overload takes a File, unlike Context.deleteFile(String). It returns true only
     * when the delete succeeded and logs the outcome either way.
     */
    private boolean deleteFile(File file) {
        boolean deletedAll = false;
        try {
            deletedAll = file.delete();
            if (!deletedAll) {
                Logger.error("MUTLIPLE POST ACTIVITY","Unable to delete: " + file.getAbsolutePath());
            } else {
                Logger.info("MUTLIPLE POST ACTIVITY","Successfully deleted: " + file.getAbsolutePath());
            }
        } catch (Exception exc) {
            Logger.error("MUTLIPLE POST ACTIVITY","Error while deleting: " + file.getAbsolutePath() + " Check if you granted: android.permission.WRITE_EXTERNAL_STORAGE", exc);
        }

        return deletedAll;
    }

    // Drops the stored image from the image loader's caches so a rewritten file is reloaded.
    private void removeCacheImage(String image_name){

        try{
            boolean in_memory_cache = !MemoryCacheUtils.findCacheKeysForImageUri("file://" + getFilesDir().getAbsolutePath() + "/" + image_name, ImageLoader.getInstance().getMemoryCache()).isEmpty();
            boolean in_disc_cache = false;
            if(!in_memory_cache){
                File file = DiskCacheUtils.findInCache("file://" + getFilesDir().getAbsolutePath() + "/" + image_name, ImageLoader.getInstance().getDiscCache());
                if(file!=null){
                    in_disc_cache = file.exists();
                }
            }
            if(in_memory_cache || in_disc_cache){
                MemoryCacheUtils.removeFromCache("file://" + getFilesDir().getAbsolutePath() + "/" + image_name, ImageLoader.getInstance().getMemoryCache());
                DiskCacheUtils.removeFromCache("file://" + getFilesDir().getAbsolutePath() + "/" + image_name, ImageLoader.getInstance().getDiscCache());
            }
        }catch (Exception e){

        }
    }


    /**
     * These getters expose the current company fields, which may still be null when the launch
     * intent did not supply them and no broadcast has arrived.
     */
    public String getCompID() {
        return comp_id;
    }

    public String getCompUID() {
        return comp_uniqID;
    }

    public String getcoName() {
        return coName;
    }

    public String getArea() {
        return location;
    }

    /**
     * The count follows arraylist, so it drops after removeItem and grows after gallery picks.
     */
    public int getTotalPhotos() {
        return arraylist.size();
    }

    /**
     * Applies one set of post settings to every photo at once. Captions and file fields are left
     * alone.
     */
    public void updatePhotosAnony(String type,String allFriends,String postFriends,String postFacebook){
        for (int i =0;i<arraylist.size();i++){
            arraylist.get(i).put("share_on_facebook",postFacebook);
            arraylist.get(i).put("post_type",type);
            arraylist.get(i).put("all_friends",allFriends);
            arraylist.get(i).put("post_friends",postFriends);
        }
    }

    /**
     * No result is requested from this screen, so the company fields here change only through the
     * broadcasts registered in onCreate.
     */
    public void selectBiz(){
        Intent intent = new Intent(MultiplePostPhotoActivity.this, AddPhotoCompanyListActivity.class);
        intent.putExtra("source","post_photo_activity");
        intent.putExtra("source_type","post_photo");
        startActivity(intent);
    }

    /**
     * location is not cleared, so getArea keeps its last value until a company broadcast replaces
     * it.
     */
    public void clearBiz(){
        this.comp_id="";
        this.comp_uniqID="";
        this.coName="";
    }
}
