package com.zalnoza.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalnoza.ApiCallback;
import com.zalnoza.ApiMethod;
import com.zalnoza.Auth;
import com.zalnoza.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/** Parent of the app's screens: the session, the account API, the loading alert. */
public class BaseActivity extends AppCompatActivity {

    protected Auth auth;
    private AlertDialog loadingAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = new Auth(this);
    }

    /**
     * Calls the account API off the main thread. GET sends the params in the query, POST sends the
     * body, or the params when there is none. The answer comes on the main thread: response for a
     * success, error otherwise (a network failure too); when error returns false its message shows.
     */
    public void apiRequest(final ApiMethod method, final String path, final Map<String, String> params,
                           final String body, final ApiCallback callback) {
        new Thread(() -> {
            JSONObject json;
            boolean success;
            try {
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getValue() != null) {
                        query.append(query.length() == 0 ? "" : "&").append(param.getKey()).append('=')
                                .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(getString(R.string.api_url) + path
                        + (method == ApiMethod.GET ? "?" + query : "")).openConnection();
                connection.setRequestMethod(method.name());
                if (method == ApiMethod.POST) {
                    connection.setDoOutput(true);
                    connection.getOutputStream().write((body != null ? body : query.toString()).getBytes("UTF-8"));
                }
                success = connection.getResponseCode() < 400;
                InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
                json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } catch (Exception e) {
                success = false;
                json = new JSONObject(Collections.singletonMap("message", e.toString()));
            }
            final JSONObject answer = json;
            final boolean ok = success;
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    if (ok) {
                        callback.response(answer);
                    } else if (!callback.error(answer)) {
                        Toast.makeText(this, answer.optString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e("com.zalnoza.app", "apiRequest " + path, e);
                }
            });
        }).start();
    }

    /** A refused session signs out and opens sign-in; true when the error was taken care of. */
    public boolean checkApiResponseError(JSONObject response) {
        if ("invalid_session".equals(response.optString("error"))) {
            auth.logout();
            startActivity(SigninActivity.class, true);
            return true;
        }
        return false;
    }

    public void showLoadingAlert() {
        if (loadingAlert == null) {
            loadingAlert = new AlertDialog.Builder(this).setMessage(R.string.loading).setCancelable(false).create();
        }
        loadingAlert.show();
    }

    public void hideLoadingAlert() {
        if (loadingAlert != null) {
            loadingAlert.dismiss();
        }
    }

    public void startActivity(Class<?> activity) {
        startActivity(activity, false);
    }

    /** newTask: the activity starts a new task and the old one is cleared. */
    public void startActivity(Class<?> activity, boolean newTask) {
        Intent intent = new Intent(this, activity);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
    }
}
