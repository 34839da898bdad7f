/*
 * Hosts a stack of fragments in one container, starting with a CompanyPhotoFragment built from the
 * comp_id, uniqid and coName intent extras. fragmentStack mirrors what was added to the container.
 * addFragment hides the top fragment and pushes a new one, and onBackPressed removes the top and
 * shows the one below. Back finishes the activity only when one fragment remains. After recreation
 * the stack is rebuilt from the fragments the FragmentManager restored into the container.
 */
package com.selronex.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selronex.android.R;

import java.util.Stack;

public class CompanyPostActivity extends FragmentActivity {

    private FragmentManager fragmentManager;
    /**
     * Element 0 is the root fragment; removeFragments keeps it and onBackPressed never pops it.
     */
    public Stack<Fragment> fragmentStack;
    public double lat = 0.0, lng = 0.0;
    private String source = "main";
    public String dial_code = "";
    private String menu_id = "";
    private String comp_id = "";
    private String uniqID = "";
    private String coName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // source keeps its default "main" unless the intent supplies one.
        if (getIntent().getStringExtra("source") != null)
            source = getIntent().getStringExtra("source");

        fragmentManager = getSupportFragmentManager();

        // Without a comp_id extra, the root fragment gets empty strings for all three arguments.
        if (getIntent().hasExtra("comp_id")) {

            comp_id = getIntent().getStringExtra("comp_id");
            uniqID = getIntent().getStringExtra("uniqid");
            coName = getIntent().getStringExtra("coName");
        }

        // The root fragment is created only on a fresh start; on recreation the FragmentManager
        // restores it into the container itself.
        if (savedInstanceState == null) {

            // clear stack
            fragmentStack = new Stack<Fragment>();

            // create the main launch fragment
            CompanyPhotoFragment firstFragment = new CompanyPhotoFragment();
            Bundle bundle = new Bundle();
            bundle.putString("comp_id", comp_id);
            bundle.putString("uniqid", uniqID);
            bundle.putString("coName", coName);
            firstFragment.setArguments(bundle);
            fragmentStack.push(firstFragment);

            // add only if the container is empty, to avoid
            // when on orientation changed.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentParentViewGroup, firstFragment).commit();

        }


        // After recreation the stack is rebuilt from the fragments the FragmentManager restored
        // into the container, so addFragment and back still find them.
        if (fragmentStack == null) {
            fragmentStack = new Stack<Fragment>();
            for (Fragment restored : fragmentManager.getFragments()) {
                if (restored != null && restored.getId() == R.id.fragmentParentViewGroup) {
                    fragmentStack.push(restored);
                }
            }

        }

    }

    /**
     * Needs a non-empty stack, since lastElement throws EmptyStackException otherwise. With
     * remove_last, every fragment above the root is dropped first, so the new one sits directly
     * over the hidden root.
     */
    public void addFragment(Fragment fragment, boolean remove_last) {
        if (remove_last) {
            removeFragments();
        }

        getSupportFragmentManager()
                .beginTransaction().hide(fragmentStack.lastElement())
                .add(R.id.fragmentParentViewGroup, fragment).commit();

        fragmentStack.push(fragment);

    }

    /**
     * Removes every non-root fragment in one transaction, except MyAddressDetailsFragment
     * instances, which stay in the container even though the stack is cut back to the root alone.
     * With an empty stack the transaction is never committed.
     */
    private void removeFragments() {
        FragmentTransaction trans = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentStack) {
            if (fragment != null && fragment != fragmentStack.get(0) && !fragment.getClass().getName().equals(MyAddressDetailsFragment.class.getName())) {
                trans.remove(fragment);
            }
        }

        if (fragmentStack.size() > 0) {
            Fragment f = fragmentStack.get(0);
            fragmentStack.removeAllElements();
            fragmentStack.add(f);
            trans.commit();
        }
    }

    /**
     * allow_state_loss selects commitAllowingStateLoss, which lets the removal run after the
     * activity state has been saved instead of throwing.
     */
    private void removeAllFramgents(Boolean allow_state_loss) {
        FragmentTransaction trans = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentStack) {
            if (fragment != null) {
                trans.remove(fragment);
            }
        }
        fragmentStack.removeAllElements();
        if (allow_state_loss) {
            trans.commitAllowingStateLoss();
        } else {
            trans.commit();
        }
    }

    @Override
    public void onBackPressed() {

        if (fragmentStack.size() > 1) { // more than one fragment: pop the top one instead of closing the activity
            FragmentTransaction ft = fragmentManager.beginTransaction();

            ft.remove(fragmentStack.pop());

            // Shows the fragment that addFragment hid when the popped one was added on top of it.
            ft.show(fragmentStack.lastElement());
            ft.commit();
        } else {

            super.onBackPressed();
        }
    }
}
