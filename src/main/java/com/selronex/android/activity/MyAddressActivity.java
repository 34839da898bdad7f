/*
 * Hosts a stack of fragments in one container, starting with MyAddressDetailsFragment in "add"
 * mode. fragmentStack mirrors what has been added: the top entry is the visible fragment, and back
 * presses pop and remove it until one is left. After recreation the stack is rebuilt from the
 * fragment manager, with every fragment hidden except the last. A background lookup sets dial_code
 * from the country code that a remote JSON service returns.
 */
package com.selronex.android.activity;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selronex.android.CountryToPhonePrefix;
import com.selronex.android.JSONFunctions1;
import com.selronex.android.PhotoFragment;
import com.selronex.android.R;
import com.selronex.android.Utils;

import java.util.Stack;

import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONObject;

public class MyAddressActivity extends FragmentActivity {

    private FragmentManager fragmentManager;
    /**
     * Push order matches add order; every method that adds or removes fragments updates this stack
     * in the same step.
     */
    public Stack<Fragment> fragmentStack;
    public double lat = 0.0, lng = 0.0;
    private String source = "main";
    /**
     * Stays empty until the country lookup finishes, and stays empty if there is no connection or
     * the lookup fails.
     */
    public String dial_code = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        if(getIntent().getStringExtra("source") != null) {
            source = getIntent().getStringExtra("source");
        }

        fragmentManager = getSupportFragmentManager();
        // On first creation the details fragment is the only stack entry, so back leaves the
        // activity.
        if (savedInstanceState == null) {
            fragmentStack = new Stack<Fragment>();
            MyAddressDetailsFragment fragment = new MyAddressDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("action", "add");
            fragment.setArguments(bundle);
            fragmentStack.push(fragment);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragmentParentViewGroup, fragment)
                    .commit();
        } else {
            fragmentStack = new Stack<Fragment>();
            try {

                // Fragments are taken in the order getFragments returns them, each hidden in its
                // own transaction, and only the last one is shown again.
                for (Fragment f : getSupportFragmentManager().getFragments())
                {
                    if (f != null)
                    {
                        fragmentStack.add(f);
                        getSupportFragmentManager().beginTransaction().hide(f).commit();
                    }
                }
                if(fragmentStack.size() > 0) {
                    getSupportFragmentManager().beginTransaction().show(fragmentStack.lastElement()).commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (Utils.checkInternetConnection(this)) {
            new GETCOUNTRYJSON().execute();
        }
    }

    public void openDetailsFragment() {
        // Everything is cleared first, so the new details fragment becomes the only entry and back
        // leaves the activity.
        removeAllFramgents(false);
        MyAddressDetailsFragment fragment = new MyAddressDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("action", "add");
        fragment.setArguments(bundle);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragmentParentViewGroup, fragment)
                .commit();
        fragmentStack.push(fragment);
    }

    public void addFragment(Fragment fragment, boolean remove_all) {
        if (remove_all) {
            removeFragments();
        }
        // The stack must not be empty here, because lastElement throws on an empty Stack. The
        // current top is hidden so that only the new fragment is visible.
        getSupportFragmentManager()
                .beginTransaction()
                .hide(fragmentStack.lastElement())
                .add(R.id.fragmentParentViewGroup, fragment)
                .commit();
        fragmentStack.push(fragment);
    }

    /**
     * Removes from the manager every stacked fragment that is not a MyAddressDetailsFragment and
     * trims the stack to its first entry. For example, [details, A, B] leaves [details], with A
     * and B removed.
     */
    private void removeFragments() {
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentStack) {
            if (fragment != null && !fragment.getClass().getName().equals(MyAddressDetailsFragment.class.getName())) {
                ft.remove(fragment);
            }
        }
        // Nothing is committed when the stack is empty, and the transaction is then dropped.
        if(fragmentStack.size() > 0) {
            Fragment firstFragment = fragmentStack.get(0);
            fragmentStack.removeAllElements();
            fragmentStack.add(firstFragment);
            ft.commit();
        }
    }

    /**
     * Removes every stacked fragment and empties the stack; allowStateLoss picks
     * commitAllowingStateLoss over commit.
     */
    private void removeAllFramgents(Boolean allowStateLoss) {
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentStack) {
            if (fragment != null) {
                ft.remove(fragment);
            }
        }
        fragmentStack.removeAllElements();
        if (allowStateLoss) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // With [details, A], A is popped and removed and details is shown in one transaction. With
        // a single entry the default back handling runs and finishes the activity.
        if (fragmentStack.size() > 1) {

            final FragmentTransaction ft = fragmentManager.beginTransaction();

            ft.remove(fragmentStack.pop());
            ft.show(fragmentStack.lastElement());
            ft.commit();
        } else {
            super.onBackPressed();
        }
    }

    // Looks up the country from the device's IP to preset the phone dial code
    private class GETCOUNTRYJSON extends AsyncTask<Void, Void, Void> {

        /**
         * Written on the background thread and read in onPostExecute; it stays null when the
         * response is empty or the request fails.
         */
        private String countryCode;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(Void... params) {
            try {
                new BasicResponseHandler();
                JSONObject jArray = JSONFunctions1.getJSONfromURL(PhotoFragment.COUNTRY_LOOKUP, "");
                // countryCode is read only when the response object has at least one key.
                if (jArray.length() > 0) {
                    countryCode = jArray.getString("countryCode");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void paramVoid) {
            try {
                // Runs on the main thread after the request; any exception is printed and leaves
                // dial_code at its previous value.
                dial_code = CountryToPhonePrefix.prefixFor(countryCode);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
