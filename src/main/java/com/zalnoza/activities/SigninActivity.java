/*
 * The sign-in screen: a click posts the typed email and password to auth/signin, then stores the
 * returned session and opens the map as a new task.
 */
package com.zalnoza.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalnoza.ApiCallback;
import com.zalnoza.ApiMethod;
import com.zalnoza.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SigninActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zalnoza_signin);
    }

    public void onSigninClicked(View view) {
        Map<String, String> request = new HashMap<>();
        request.put("email", ((EditText) findViewById(R.id.email)).getText().toString());
        request.put("password", ((EditText) findViewById(R.id.password)).getText().toString());

        // No body is given, so the POST sends the params form-encoded, as the query string.
        apiRequest(ApiMethod.POST, "auth/signin", request, null, new ApiCallback() {
            @Override
            public void response(JSONObject response) throws Exception {
                // getString throws when the answer has no session; apiRequest then only logs the
                // exception, and the map does not open.
                auth.setSession(response.getString("session"));
                startActivity(MapActivity.class, true);
            }

            @Override
            public boolean error(JSONObject response) {
                // Returning false lets apiRequest show the server's message as a toast, for
                // example on a wrong password.
                return false;
            }
        });
    }
}
