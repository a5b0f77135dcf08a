package com.zalnoza;

import org.json.JSONObject;

/** Answer of BaseActivity.apiRequest, delivered on the main thread. */
public interface ApiCallback {
    void response(JSONObject response) throws Exception;

    /** Returns true when the error is taken care of; false shows its message. */
    boolean error(JSONObject response) throws Exception;
}
