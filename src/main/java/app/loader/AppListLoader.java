/*
 * Fetches a JSON app list over HTTP with Volley and hands the result back to the calling context.
 * loadApps builds the URL, sends a GET through a new request queue, caches the raw response,
 * copies two links into AppConfig and passes the parsed "data" array to the context, which is cast
 * to AppListCallback. Any failure along the way reports null instead of a list, and the exit flag
 * comes back unchanged so the caller can tell which load finished.
 */
package app.loader;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import android.content.Context;
import android.util.Log;

import app.config.AppConfig;
import app.info.RemoteApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppListLoader {

    /**
     * Set from the context right before each report; it carries nothing between loads.
     */
    AppListCallback callback;

    public interface AppListCallback{
        void onAppsLoaded(ArrayList<RemoteApp> applications, boolean exit);
    }

    /**
     * Maps each array element to a RemoteApp by the keys application_name, application_link and
     * icon_link. If any element lacks a key or is not an object, the whole result is null rather
     * than a partial list: with three entries where the second has no icon_link, the caller gets
     * null. An empty array gives an empty list.
     */
    public ArrayList<RemoteApp> parseApps(JSONArray json){
        ArrayList<RemoteApp> apps = new ArrayList<>();
        try{
            for (int i = 0; i<json.length(); i++){
                RemoteApp app = new RemoteApp();
                app.setName(json.getJSONObject(i).getString("application_name"));
                app.setLink(json.getJSONObject(i).getString("application_link"));
                app.setIconLink(json.getJSONObject(i).getString("icon_link"));
                apps.add(app);
            }
        }catch (Exception e){
            return null;
        }
        return  apps;
    }

    public void loadApps(Context context, String entryPoint, boolean exit){
        try {
            final RequestQueue requestQueue = Volley.newRequestQueue(context);
            // Plain concatenation, so any separators must already be in the config values or in
            // entryPoint.
            String url = AppConfig.baseUrl + entryPoint + AppConfig.endpoint;
            final Context thisContext = context;
            final boolean isExit = exit;


            JsonObjectRequest objectRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET,
                    url,
                    new JSONObject(), new com.android.volley.Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // One request per queue: its threads stop once the answer is in.
                    requestQueue.stop();
                    try {
                        String name="splash_json";
                        Log.e("reponse v splash", response.toString());
                        if(response != null){
                            // The raw response is cached under "exit_json" for exit loads and
                            // "splash_json" otherwise, before any field is read, so a response
                            // missing the keys below is still saved.
                            if(isExit){
                                name = "exit_json";
                                AppConfig.save(thisContext, name, response.toString());
                            }else {
                                AppConfig.save(thisContext, name, response.toString());
                            }
                            //get privacy link and ac link
                            AppConfig.privacyLink = response.getString("privacy_link");
                            AppConfig.acLink = response.getString("ac_link");

                            // getJSONArray throws when "data" is absent, so that case reaches the
                            // catch and reports null, as does a missing privacy_link or ac_link
                            // above.
                            JSONArray applications = response.getJSONArray("data");
                            if(applications != null){
                                callback = (AppListCallback)thisContext;
                                callback.onAppsLoaded(parseApps(applications), isExit);
                            }
                        }else{
                            callback = (AppListCallback)thisContext;
                            callback.onAppsLoaded(null,isExit);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback = (AppListCallback)thisContext;
                        callback.onAppsLoaded(null, isExit);
                    }
                }
            },new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    requestQueue.stop();
                    Log.e("Error", "Error: " + error.getMessage());
                    callback = (AppListCallback)thisContext;
                    callback.onAppsLoaded(null, isExit);
                }
            });

            // The request runs asynchronously; the listeners report later, and Volley delivers
            // them on the main thread.
            requestQueue.add(objectRequest);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures while setting up the request are reported as null at once, before loadApps
            // returns.
            callback = (AppListCallback)context;
            callback.onAppsLoaded(null,exit);
        }
    }
}
