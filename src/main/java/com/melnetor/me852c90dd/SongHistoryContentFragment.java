/*
 * Shows recently played songs, requested from APIManager with "History" each time the fragment
 * resumes. A background thread downloads and parses the tracks into Song objects, then swaps them
 * into the songs list on the UI thread. The adapter holds that same list object, so changing it in
 * place and notifying the adapter redraws the ListView.
 */
package com.melnetor.me852c90dd;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    /**
     * Set in onAttach; the worker thread uses it to post the list update to the UI thread.
     */
    Activity activity;
    SongHistoryListAdapter songHistoryListAdapter;
    View v;
    /**
     * Shared with the adapter by reference, so it is only cleared and refilled, never replaced.
     */
    ArrayList<Song> songs = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            activity =(Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.song_history, container, false);
        initListView();
        return v;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Fetching on every resume refreshes the list whenever the fragment comes back into view.
        getHistory();
        super.onResume();
    }

    private void initListView() {
        // создаем адаптер
        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), songs);

        // настраиваем список
        ListView lvMain = v.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        // The network call runs off the main thread; the adapter's list is only changed on the UI
        // thread, right before its notification.
        new Thread() {
            @Override
            public void run() {
                JSONObject json = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();

                // A null response leaves the current list unchanged.
                if (json != null) {
                    try {
                        JSONArray tracks = json.getJSONArray("tracks");
                        // Parsing fills a separate list, so the shared one is never touched from
                        // this thread.
                        final ArrayList<Song> fetched = new ArrayList<>();

                        for (int i = 0; i < tracks.length(); i++) {
                            JSONObject song = tracks.getJSONObject(i);

                            String title;
                            String artist;
                            if (!song.getString("title").contains(" - ")) {
                                title = song.getString("title");
                                artist = "";
                            } else {
                                // Same split as the now-playing poller: "Foo - Bar" gives artist
                                // Foo and title Bar.
                                String[] separated = song.getString("title").split(" - ", -1); // "Artist - Title"
                                title = separated[1];
                                artist = separated[0];
                            }

                            // Artwork URLs are kept only for a live stream. The big image and time
                            // are always empty here, so each row's time text is blank.
                            if (config.getLive()) {
                                fetched.add(new Song(title, artist,
                                        song.getString("artwork_url"), "", ""));
                            } else {

                                fetched.add(new Song(title, artist,
                                        "", "", ""));
                            }
                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        // A JSON error drops the whole batch, since the swap is never posted.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

}
