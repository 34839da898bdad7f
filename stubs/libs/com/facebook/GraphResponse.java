/*
 * Stand-in for the Facebook SDK's GraphResponse: the answer of a stand-in GraphRequest.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;
    private final FacebookException error;

    GraphResponse(JSONObject jsonObject, FacebookException error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    JSONObject getJSONObject() {
        return jsonObject;
    }

    /**
     * Unlike the SDK's FacebookRequestError, getError here returns a FacebookException.
     */
    public FacebookException getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + jsonObject + ", error: "
                + (error == null ? "null" : error.getMessage()) + "}";
    }
}
