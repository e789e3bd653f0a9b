/*
 * A navigation entity that lists the songs bundled in the app's assets. getEntityItems reads
 * music.json as a JSON array, builds one BundledMusic per object, and sorts the list. It then
 * links each song to its neighbours so playback can step to the previous or next one. A null
 * context or any read or parse error gives an empty list, never null. The songs are shown by
 * BundledMusicNavigationListFragment using toggle rows, and the list can be filtered but not
 * refreshed.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.application.fragments.navigation.BundledMusicNavigationListFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.BundledMusic;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundledMusicEntity extends NavigationEntity<BundledMusic> {

    private static final long serialVersionUID = 3452018825802442875L;

    public BundledMusicEntity() {
    }

    public BundledMusicEntity(NavigationEntity<? extends NavigationEntityItem> mNextEntity) {
        super(mNextEntity);
    }

    @Override
    public List<BundledMusic> getEntityItems(Context context, Bundle args) {
        List<BundledMusic> musics;

        try {
            musics = new ArrayList<>();

            if (context != null) {
                InputStream is = context.getAssets().open("music.json");
                // The whole asset is read into one buffer sized from available() and decoded as
                // UTF-8 before parsing.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                String json = new String(buffer, "UTF-8");
                JSONArray jarray = new JSONArray(json);

                BundledMusic bundledMusic;
                JSONObject jobj;
                // Non-object array entries come back null from optJSONObject and are skipped;
                // missing keys fall back to 0, empty strings or false. The JSON keys "author" and
                // "wikipedia" fill mArtist and mWikiUrl.
                for (int i = 0; i < jarray.length(); i++) {
                    jobj = jarray.optJSONObject(i);
                    if (jobj != null) {
                        bundledMusic = new BundledMusic();
                        bundledMusic.mId = jobj.optLong("id", 0);
                        bundledMusic.mTitle = jobj.optString("title", "");
                        bundledMusic.mArtist = jobj.optString("author", "");
                        bundledMusic.mImageUrl = jobj.optString("image", "");
                        bundledMusic.mFileName = jobj.optString("filename", "");
                        bundledMusic.mWikiUrl = jobj.optString("wikipedia", "");
                        bundledMusic.mFreeVersion = jobj.optBoolean("free", false);
                        musics.add(bundledMusic);
                    }
                }

                // Sorting uses BundledMusic's natural ordering and runs before linking, so the
                // previous/next chain follows the displayed order.
                Collections.sort(musics);

                // For sorted songs A, B, C this sets A.next=B, B.prev=A, B.next=C, C.prev=B; the
                // first song gets no previous and the last no next here.
                BundledMusic prev = null, next;
                for (BundledMusic music :
                        musics) {
                    next = music;

                    if (prev != null) {
                        prev.setNextPlayable(next);
                        next.setPreviousPlayable(prev);
                    }

                    prev = next;
                }
            }
        } catch (IOException | JSONException e) {
            // Any songs parsed before the failure are discarded, so callers get either the full
            // list or an empty one.
            e.printStackTrace();
            musics = new ArrayList<>();
        }

        return musics;
    }

    @Override
    public String getTitle(Context context) {
        // The format argument is an empty string, so the header carries no extra detail.
        return (context != null) ? context.getString(R.string.TRANS_HEADER_TITLE_OFFLINE_SONGS, "") : "";
    }

    @Override
    public Fragment getFragment() {
        return BundledMusicNavigationListFragment.newInstance(this);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_toggle;
    }

    @Override
    public boolean isFilterable() {
        return true;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }
}
