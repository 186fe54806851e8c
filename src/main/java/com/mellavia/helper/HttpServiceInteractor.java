/*
 * Sends JSON requests to the app's server with OkHttp. GET and PUT run asynchronously and report
 * to the caller's Callback, while POST blocks and returns the Response or null. Each request takes
 * the current time in milliseconds as a nonce and passes the URL through b_2.b with it. It then
 * builds headers from string resources, device data, a bearer token read from stored user data,
 * and x-pch-digest and x-pch-hash values derived from that same nonce. Each method computes the
 * nonce once and uses it for both the URL and the headers.
 */
package com.mellavia.helper;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.punchh.storage.PreferenceStore;
import com.punchh.rnpc.app.MainApplication;
import com.punchh.rnpc.d.c;
import com.punchh.rnpc.e.b_2;
import com.mellavia.R;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpServiceInteractor {

    Context context;
    /**
     * Media type given to every request body created in this class.
     */
    public MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public HttpServiceInteractor(Context context) {
        this.context = context;
    }

    public void getJSONObjectRequest(String url, Callback callback) {
        String nonce = String.valueOf(System.currentTimeMillis());
        String URL = b_2.b(url, nonce, MainApplication.getInstance().g());
        String authToken = getAuthToken();
        // Each call builds a fresh client, here with 120-second connect, write and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
        Request request;
        try {
            // new URL throws for a malformed URL, and that exception lands in the catch below.
            request = new Request.Builder().url(URL).get().headers(getRequestHeaders(authToken, nonce, new URL(URL), null)).build();
            // The wrapper only forwards both outcomes to the caller's callback, which therefore
            // runs on OkHttp's dispatcher thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    callback.onResponse(call,response);
                }
            });
        } catch (Exception e) {
            if(!MainApplication.getInstance().isProduction()) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            }
            // Runs the caller's onFailure synchronously on the calling thread with a null call and
            // a null exception, so callbacks should not dereference either.
            callback.onFailure(null, null);
        }

    }

    /**
     * Uses execute(), so it blocks until the response arrives or a 60-second timeout hits, and it
     * cannot run on Android's main thread; it returns null when building or executing the request
     * throws.
     */
    public Response postJSONObjectRequest(String url, JSONObject jsonObject) {
        String nonce = String.valueOf(System.currentTimeMillis());
        String URL = b_2.b(url, nonce, MainApplication.getInstance().g());
        String authToken = getAuthToken();
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        Response response = null;
        Request request;
        try {
            // The same JSON string is sent as the body and passed to getRequestHeaders, where it
            // feeds the digest.
            RequestBody requestBody = RequestBody.create(JSON, jsonObject.toString());
            request = new Request.Builder().url(URL).post(requestBody).headers(getRequestHeaders(authToken, nonce,
                    new URL(URL), jsonObject.toString())).build();
            response = client.newCall(request).execute();
        } catch (Exception e) {
            if(!MainApplication.getInstance().isProduction()) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            }
        }
        return response;
    }

    /**
     * Works like getJSONObjectRequest, but with a JSON body and the PUT method.
     */
    public void putJSONObjectRequest(String url, JSONObject jsonObject, Callback callback) {
        String nonce = String.valueOf(System.currentTimeMillis());
        String URL = b_2.b(url, nonce, MainApplication.getInstance().g());

        String authToken = getAuthToken();
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
        Request request;
        try {
            RequestBody requestBody = RequestBody.create(JSON, jsonObject.toString());
            request = new Request.Builder().url(URL).put(requestBody).headers(getRequestHeaders(authToken, nonce,
                    new URL(URL), jsonObject.toString())).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    callback.onResponse(call,response);

                }
            });
        } catch (Exception e) {
            if(!MainApplication.getInstance().isProduction()) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            }
            callback.onFailure(null, null);
        }
    }

    /**
     * computes the Http request headers.
     *
     * @return the headers built from the header keys and values, or null on failure
     */
    private Headers getRequestHeaders(String token, String nonce, URL url, String json) {
        Headers headers = null;
        try {
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put(context.getString(R.string.API_HEADER_KEY_build), "" + b_2.d(context));
            headerMap.put(context.getString(R.string.API_HEADER_KEY_version), b_2.c(context));
            // The API version header is sent only when the two version strings from resources
            // differ.
            if (!context.getString(R.string.API_HEADER_version).equals(context.getString(R.string.API_HEADER_CHECKER_version))) {
                headerMap.put(context.getString(R.string.API_HEADER_KEY_api_version), context.getString(R.string.API_HEADER_version));
            }

            headerMap.put(context.getString(R.string.API_HEADER_KEY_model), Build.MANUFACTURER + " " + Build.MODEL);
            // The device ID header is added only when that value is non-empty.
            if (!TextUtils.isEmpty(com.punchh.d.a_2.b(context))) {
                headerMap.put(context.getString(R.string.API_HEADER_KEY_device_id), com.punchh.d.a_2.b(context));
            }

            // The Android operating system version for the device.
            headerMap.put(context.getString(R.string.API_HEADER_KEY_os), "Android " + Build.VERSION.RELEASE);
            headerMap.put(context.getString(R.string.API_HEADER_KEY_user_agent), b_2.b(context));
            Locale locale = context.getResources().getConfiguration().locale;
            headerMap.put(context.getString(R.string.API_HEADER_KEY_accept_language), "" + locale);
            // A null or whitespace-only token leaves the Authorization header out.
            if (token != null && token.trim().length() != 0) {
                headerMap.put("Authorization", token);
            }
            headerMap.put("Content-Type", "application/json; utf-8");
            headerMap.put("Accept", "application/json");
            // The path (query excluded), the nonce and g() go through b_2.b; that result, the body
            // (empty for GET) and h() then go through b_2.a to give the digest.
            String nonceHash = b_2.b(url.getPath(), nonce, MainApplication.getInstance().g());
            String body = TextUtils.isEmpty(json) ? "" : json;
            String digest = b_2.a(nonceHash, body, MainApplication.getInstance().h());
            String hash = b_2.a(MainApplication.getInstance().h() + nonce);

            headerMap.put("x-pch-digest", digest);
            headerMap.put("x-pch-hash", hash);

            headers = Headers.of(headerMap);
        } catch (Exception e) {
            // Any exception leaves headers null, and callers pass that null straight to the
            // request builder.
            if(!MainApplication.getInstance().isProduction()) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            }
        }
        return headers;
    }

    /**
     * Reads userData from preferences. If it is empty, or b_2.b(userData) is true, it is parsed as
     * it is; otherwise it first goes through c.b with the Base64-decoded SECURE_RANDOM_ID bytes.
     * Any failure yields null, and the request is then sent without Authorization.
     */
    private String getAuthToken(){
        String token = null;

        String userData = PreferenceStore.getInstance(context).getString("userData");

        if (TextUtils.isEmpty(userData) || b_2.b(userData)) {
            token = getTokenFromUserData(userData);
        } else {
            try {
                String secureKey = PreferenceStore.getInstance(context).getString("SECURE_RANDOM_ID");
                byte[] keyBytes = Base64.decode(secureKey, Base64.DEFAULT);
                c encryptDecryptHelper = new c(context);
                userData = encryptDecryptHelper.b(userData, keyBytes);
                token = getTokenFromUserData(userData);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return token;
    }

    /**
     * Input {"auth_token":{"token":"abc"}} gives "Bearer abc"; null input, invalid JSON or a
     * missing key gives null.
     */
    private String getTokenFromUserData(String userData){
        String token = null;
        try {
            JSONObject userDataObj = new JSONObject(userData);
            token = userDataObj.getJSONObject("auth_token").getString("token");
            token = "Bearer " + token;

        }catch (Exception e){
            token = null;
        }
        return token;
    }
}
