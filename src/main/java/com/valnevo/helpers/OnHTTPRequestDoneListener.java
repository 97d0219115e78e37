/*
 * Callback pair for HTTPRequest: a parsed JSON reply, or failure.
 */
package com.valnevo.helpers;

import org.json.JSONObject;

public interface OnHTTPRequestDoneListener {
    void onTaskDone(JSONObject result);

    void onError();
}
