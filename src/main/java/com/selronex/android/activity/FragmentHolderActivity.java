/*
 * Hosts one fragment chosen by the "type" extra, giving it the member_id, username and fname
 * extras as arguments. Followers, following and friends all use UserFollowerFragment and differ
 * only in the "chosen" argument. The same type value later routes activity results: for "reviews"
 * they are forwarded to any UserReviewFragment, and for "photos" a returned PHOTOS list is sent on
 * to MultiplePostPhotoActivity. The "type" extra must be present, since a null value throws at the
 * first equals call; a value matching no branch leaves the container empty.
 */
package com.selronex.android.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selronex.android.FriendsCheckInsFragment;
import com.selronex.android.R;
import com.selronex.android.camera.MultiplePostPhotoActivity;

import java.util.ArrayList;
import java.util.List;

public class FragmentHolderActivity extends FragmentActivity {
    /**
     * The four fields are copied from the launching intent in onCreate; type is read again in
     * onActivityResult to route results.
     */
    private String member_id = "";
    private String username = "";
    private String type = "";
    private String fname = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        member_id = getIntent().getStringExtra("member_id");
        username = getIntent().getStringExtra("username");
        fname = getIntent().getStringExtra("fname");
        type = getIntent().getStringExtra("type");
        // Each branch builds a new fragment, fills its argument bundle and replaces whatever is in
        // fragmentParentViewGroup.
        if (type.equals("photos")) {
            Fragment myfragment = new UserPhotoFragment();
            Bundle fg_bundle = new Bundle();
            fg_bundle.putString("member_id", member_id);
            fg_bundle.putString("username", username);
            fg_bundle.putString("fname", fname);
            myfragment.setArguments(fg_bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentParentViewGroup, myfragment).commit();

        } else if (type.equals("reviews")) {
            Fragment myfragment = new UserReviewFragment();
            Bundle fg_bundle = new Bundle();
            fg_bundle.putString("member_id", member_id);
            fg_bundle.putString("username", username);
            fg_bundle.putString("fname", fname);
            myfragment.setArguments(fg_bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentParentViewGroup, myfragment).commit();

        } else if (type.equals("followers")) {
            // The followers, following and friends branches share this fragment class and pass
            // position 0; the fragment tells them apart only by "chosen".
            Fragment myfragment = new UserFollowerFragment();
            Bundle fg_bundle = new Bundle();
            fg_bundle.putInt("position", 0);

            fg_bundle.putString("member_id", member_id);
            fg_bundle.putString("username", username);
            fg_bundle.putString("fname", fname);
            fg_bundle.putString("chosen", "followers");
            myfragment.setArguments(fg_bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentParentViewGroup, myfragment).commit();

        } else if (type.equals("following")) {
            Fragment myfragment = new UserFollowerFragment();
            Bundle fg_bundle = new Bundle();
            fg_bundle.putInt("position", 0);

            fg_bundle.putString("member_id", member_id);
            fg_bundle.putString("username", username);
            fg_bundle.putString("fname", fname);
            fg_bundle.putString("chosen", "following");
            myfragment.setArguments(fg_bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentParentViewGroup, myfragment).commit();

        } else if (type.equals("friends")) {
            Fragment myfragment = new UserFollowerFragment();
            Bundle fg_bundle = new Bundle();
            fg_bundle.putInt("position", 0);

            fg_bundle.putString("member_id", member_id);
            fg_bundle.putString("username", username);
            fg_bundle.putString("fname", fname);
            fg_bundle.putString("chosen", "friends");
            myfragment.setArguments(fg_bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentParentViewGroup, myfragment).commit();

        } else if (type.equals("mycheckins")) {
            // The check-in branches pass position 0 and no "chosen" value.
            Fragment myfragment = new UserCheckInFragment();
            Bundle fg_bundle = new Bundle();
            fg_bundle.putInt("position", 0);
            fg_bundle.putString("member_id", member_id);
            fg_bundle.putString("username", username);
            fg_bundle.putString("fname", fname);
            myfragment.setArguments(fg_bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentParentViewGroup, myfragment).commit();

        } else if (type.equals("friendcheckins")) {
            Fragment myfragment = new FriendsCheckInsFragment();
            Bundle fg_bundle = new Bundle();
            fg_bundle.putInt("position", 0);

            fg_bundle.putString("member_id", member_id);
            fg_bundle.putString("username", username);
            fg_bundle.putString("fname", fname);
            myfragment.setArguments(fg_bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentParentViewGroup, myfragment).commit();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, so the fragment manager can deliver the result before the type-based
        // routing below.
        super.onActivityResult(requestCode, resultCode, data);
        if (type.equals("reviews")) {

            // Every fragment that is a UserReviewFragment receives the result; other fragments are
            // skipped.
            List<Fragment> al = getSupportFragmentManager().getFragments();

            for (Fragment frag : al) {
                if (frag instanceof UserReviewFragment) {
                    UserReviewFragment df = (UserReviewFragment) frag;
                    df.onActivityResult(requestCode, resultCode, data);
                }
            }

        } else if (type.equals("photos")) {
            // For photos, only request code 9 with a non-null intent carrying "PHOTOS" is handled;
            // anything else is ignored.
            if (requestCode == 9) {

                if (data != null) {
                    if (data.hasExtra("PHOTOS")) {
                        // The serializable PHOTOS list is copied into a new ArrayList and passed
                        // on as "photos"; for example, three picked paths give a three-item list.
                        List<String> STRINGS = (List<String>) data.getSerializableExtra("PHOTOS");
                        ArrayList<String> selected = new ArrayList<>();
                        for (String cc : STRINGS) {
                            selected.add(cc);
                        }
                        Intent intent = new Intent(FragmentHolderActivity.this, MultiplePostPhotoActivity.class);
                        intent.putExtra("photos", selected);
                        // No company is attached here: company fields and location are empty,
                        // "source" is "gallery" and "current" starts at 0.
                        intent.putExtra("comp_id", "");
                        intent.putExtra("uniqid", "");
                        intent.putExtra("coName", "");
                        intent.putExtra("location", "");
                        intent.putExtra("source", "gallery");
                        intent.putExtra("current", 0);
                        startActivity(intent);
                    }
                }
            }
        }

    }
}
