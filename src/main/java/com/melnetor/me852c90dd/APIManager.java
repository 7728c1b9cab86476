package com.melnetor.me852c90dd;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the station's HTTP API.
 */
public class APIManager {

    /**
     * Returns the JSON that the API answers for the named call (e.g. "NowPlaying"), or null on any
     * failure.
     */
    public static JSONObject getDataFromServer(String name) {
        // The URL is the configured API base with the call name appended as is, so the base must
        // end where a name can follow.
        try (InputStream input = new URL(ConfigSingleton.getInstance().getApiUrl() + name).openStream()) {
            // The "\A" delimiter makes Scanner return the whole body as one token. An empty body
            // throws NoSuchElementException, a RuntimeException, so the method returns null.
            return new JSONObject(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
