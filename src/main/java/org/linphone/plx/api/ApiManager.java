/*
 * Sends the device-configuration HTTP requests asynchronously with OkHttp and reports each outcome
 * to an ApiCallback. Each ApiType maps to a path appended to a base URL; buildRequest picks the
 * method, headers and body for that type, and execute enqueues the call, so callbacks run on
 * OkHttp's background threads rather than the caller's. The public helpers fill in the base URL:
 * the configured device address for the first two calls and a caller-supplied host for the last.
 */
package org.linphone.plx.api;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.came.videoentry.R;

import com.google.gson.Gson;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.linphone.VideoEntryApp;
import org.linphone.plx.configuration.model.ApiType;
import org.linphone.plx.configuration.model.PlxWifiObject;

public class ApiManager{

    /**
     * Path suffixes per ApiType; a type missing here would produce a URL ending in the text null.
     */
    private static final Map<ApiType, String> endpoints = new HashMap<>();

    static {
        // Paths carry no leading slash because every base URL used here ends with one.
        endpoints.put(ApiType.GET_DEVICE_CONFIG,"session/startdeviceconf");
        endpoints.put(ApiType.POST_WIFI_DATA, "wifi");
        endpoints.put(ApiType.POST_END_DEVICE_CONFIG, "session/enddeviceconf");
    }


    /**
     * token becomes a Bearer Authorization header for the two calls that need it; data is read
     * only for POST_WIFI_DATA, so null is allowed for the other types.
     */
    private static Request buildRequest(ApiType type, Pair<Integer,String> data, String baseUrl, String token){
        Request.Builder requestBuilder = new Request.Builder().url(baseUrl +endpoints.get(type));
        switch (type){
            case GET_DEVICE_CONFIG:
                requestBuilder.get();
                break;
            case POST_WIFI_DATA:
                // Gson writes the names from PlxWifiObject's annotations, so id 3 and password p
                // give {"wifiId":3,"wifiPwd":"p"}.
                String json = new Gson().toJson(new PlxWifiObject(data.first, data.second));
                RequestBody requestBody = RequestBody.create(MediaType.get("application/json"),json);
                requestBuilder.header("Accept", "application/json");
                requestBuilder.header("Authorization", "Bearer " + token);
                requestBuilder.header("Content-Type", "application/json");
                requestBuilder.post(requestBody);
                break;
            // Sent as a GET whose only extra header is Authorization.
            case POST_END_DEVICE_CONFIG:
                requestBuilder.header("Authorization", "Bearer " + token);
                requestBuilder.get();
                break;
        }
        return requestBuilder.build();
    }

    public static void execute(ApiType type,
                                Pair<Integer,String> data,
                                ApiCallback callback,
                                String baseUrl,
                                String sessionId){

        // sessionId is what ends up as the Bearer token.
        Request request = buildRequest(type,data,baseUrl,sessionId);
        // A new client is built for every call, with a logging interceptor at BASIC level that
        // logs the request and response lines.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(
                new okhttp3.logging.HttpLoggingInterceptor().setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.BASIC)).build();
        client.newCall(request).enqueue(new Callback() {

            @Override public void onFailure(okhttp3.Call call, IOException e) {
                Log.d("API-MANAGER",call.request().url().toString());
                Log.d("API-MANAGER", e.getMessage());
                // Network failures and cancellations reach the callback as onError, with the
                // exception only logged.
                callback.onError();
            }

            @Override public void onResponse(okhttp3.Call call, Response response) throws IOException {

                Log.d("API-MANAGER",call.request().url() + " Responded with code "+ response.code() );

                // try-with-resources closes the body on every path, including the early error.
                try (ResponseBody responseBody = response.body()) {
                    // For a non-2xx code onError is called before the exception is thrown, so the
                    // callback hears of the failure whatever happens to the exception afterwards.
                    if (!response.isSuccessful()) {
                        callback.onError();
                        throw new IOException("Unexpected code " + response);
                    }

                    Headers headers = response.headers();
                    for (int i = 0, size = headers.size(); i < size; i++) {
                        System.out.println(headers.name(i) + ": " + headers.value(i));
                    }

                    // With a null body neither callback method runs.
                    if(responseBody != null){
                        callback.onSuccess(responseBody.string());
                    }
                }
            }
        });
    }




    // The device's address on its own Wi-Fi; the setting pref_plx_device_url points it elsewhere.
    private static String deviceUrl() {
        Context context = VideoEntryApp.getAppContext();
        // Falls back to a fixed default address when the preference is unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_plx_device_url), "http://192.168.0.1/");
    }

    public static void getDeviceConfig(ApiCallback cb){
        // The start call needs no token or body, so both are passed as null.
        execute(ApiType.GET_DEVICE_CONFIG,null,cb,deviceUrl(),null);
    }

    public static void postWifiData(int wifiId, String wifiPwd,String token, ApiCallback cb){

        execute(ApiType.POST_WIFI_DATA, Pair.create(wifiId,wifiPwd), cb,deviceUrl(),token);

    }

    public static void postEndDeviceConfig(String deviceAddress, String token, ApiCallback cb) {

        String deviceHost = "http://" + deviceAddress + "/";
        execute(ApiType.POST_END_DEVICE_CONFIG,null, cb, deviceHost, token);

    }


}
