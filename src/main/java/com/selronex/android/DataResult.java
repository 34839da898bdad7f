package com.selronex.android;

import com.selronex.android.activity.PostInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands lists between screens in the same process. The lists are kept, not copied, so rows the
 * next screen appends show in the screen that handed them over.
 */
public class DataResult {

    private static DataResult instance;

    private ArrayList<HashMap<String, String>> data;
    private Map<String, String> parameters;
    private PostInterface postInterface;
    private ArrayList<HashMap<String, String>> companyData;
    private ArrayList<HashMap<String, String>> companyFilterData;

    public static synchronized DataResult getInstance() {
        if (instance == null) {
            instance = new DataResult();
        }
        return instance;
    }

    /** The posts the single-list screen opens with. */
    public ArrayList<HashMap<String, String>> getData() {
        return data;
    }

    public void setData(ArrayList<HashMap<String, String>> data) {
        this.data = data;
    }

    /** The request that loads further pages of those posts. */
    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /** Told where the single-list screen stopped, when it closes. */
    public PostInterface getInterface() {
        return postInterface;
    }

    public void setInterface(PostInterface postInterface) {
        this.postInterface = postInterface;
    }

    /** The businesses of the last search, for the map. */
    public ArrayList<HashMap<String, String>> getCompanyData() {
        return companyData;
    }

    public void setCompanyData(ArrayList<HashMap<String, String>> companyData) {
        this.companyData = companyData;
    }

    /** The businesses of the add-photo list, for the map. */
    public ArrayList<HashMap<String, String>> getCompanyFilterData() {
        return companyFilterData;
    }

    public void setCompanyFilterData(ArrayList<HashMap<String, String>> companyFilterData) {
        this.companyFilterData = companyFilterData;
    }
}
