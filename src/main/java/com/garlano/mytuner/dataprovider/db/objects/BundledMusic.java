/*
 * Represents a music track shipped with the app rather than streamed, so it has no stream URLs and
 * no Music object. getFileDescriptor looks the track up by name, first among the APK assets under
 * "music/" and then inside the main expansion (.obb) archive. When both sources have the track,
 * the archive entry wins. The chosen descriptor is stored with its start offset and length. The
 * offset and length getters only return what the last getFileDescriptor call stored, so that call
 * must come first. testReachedLimit caps the playback position of tracks not marked free, and
 * compareTo sorts by artist and then by title.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class BundledMusic extends Playable implements Comparable<BundledMusic> {

    private static final long serialVersionUID = -331205634000861360L;

    public long mId;
    public String mTitle;
    public String mArtist;
    public String mImageUrl;
    /**
     * The same name is used as an asset path below "music/" and as an entry name inside the
     * expansion archive.
     */
    public String mFileName;
    public String mWikiUrl;
    /**
     * When false, testReachedLimit stops playback once the position reaches TIME_LIMIT.
     */
    public boolean mFreeVersion;

    /**
     * An asset descriptor can point into a larger file such as the APK or the archive, so a reader
     * must seek to mFileDescriptorOffset and read only mFileDescriptorLength bytes.
     */
    public FileDescriptor mFileDescriptor;
    public long mFileDescriptorOffset;
    public long mFileDescriptorLength;

    private final static long TIME_LIMIT = 30000;

    @Override
    public long getObjectId() {
        return mId;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return mTitle;
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        // A null artist becomes an empty string, so callers never get a null subtitle.
        return mArtist != null ? mArtist : "";
    }

    @Override
    public String getImageURL(boolean forTV) {
        // An empty string, not null, is returned when the track has no image name.
        String api20ImagePath = "";
        if (mImageUrl != null && !mImageUrl.isEmpty()){
            // Drops the extension and lowercases the rest to form a drawable resource path; for
            // example "Cover.PNG" becomes "drawable/cover".
            api20ImagePath = "drawable/" + mImageUrl.substring(0, mImageUrl.lastIndexOf('.')).toLowerCase();
        }
        return api20ImagePath;
    }

    @Override
    public String getImageURL(boolean forTV, int size) {
        return getImageURL(forTV);
    }

    @Override
    public String getSearchString() {
        // Plain concatenation, so a null artist appears as the text "null" in the search string.
        return mTitle + " " + mArtist;
    }

    @Override
    public long getRank() {
        return 0;
    }

    @Override
    public int getSelectedEntityType() {
        return 3;
    }


    @Override
    public List<StreamWrapper> getUrls() {
        // No stream list, because the audio is read through getFileDescriptor instead.
        return null;
    }

    @Override
    public int getPlayerTypeFlags() {
        return PLAYER_SEEKABLE;
    }


    @Override
    public Music getMusic() {
        return null;
    }

    @Override
    public boolean isPausable() {
        return false;
    }

    /**
     * Fills the three descriptor fields by trying the bundled asset first and then the expansion
     * archive.
     */
    private void getFileInfo(Context context, int expansionversion) {

        AssetFileDescriptor afd = null;
        try {
            AssetManager mngr = context.getAssets();
            // With no file name, neither source is tried and the fields keep their earlier values.
            if (mFileName != null && !mFileName.isEmpty())
                afd = mngr.openFd("music/" + mFileName);
        } catch (IOException e) {
            // A missing asset is only logged, and the lookup still goes on to the expansion
            // archive.
            e.printStackTrace();
        }

        ZipResourceFile expansionFile = null;
        try {

            String packageName = context.getApplicationContext().getPackageName();
            Vector<String> ret = new Vector<>();
            final String filesDir = Environment.getExternalStorageState();
            // The archive lives on external storage, so its path is only built while that storage
            // is mounted.
            if (Environment.MEDIA_MOUNTED.equals(filesDir)) {
                File mainFile = Environment.getExternalStorageDirectory();
                File expPath = new File(mainFile.toString() + "/Android/obb/" + packageName);
                // An expansion version of 0 or less skips the archive entirely.
                if (expPath.exists() && expansionversion > 0) {
                    // For example, version 5 and package p give ".../Android/obb/p/main.5.p.obb".
                    String strMainPath = expPath + File.separator + "main." + expansionversion + "." + packageName + ".obb";
                    File main = new File(strMainPath);
                    if (main.isFile()) {
                        ret.add(strMainPath);
                    }
                }
            }
            String[] mainPaths = new String[ret.size()];
            ret.toArray(mainPaths);
            expansionFile = APKExpansionSupport.getResourceZipFile(mainPaths);

            String assetFileName = mFileName;
            // An entry in the expansion file takes precedence over the bundled asset
            if (expansionFile != null && assetFileName != null && !assetFileName.isEmpty()) {
                AssetFileDescriptor descr;
                descr = expansionFile.getAssetFileDescriptor(assetFileName);
                if (descr != null) {
                    // The asset descriptor is closed once the archive entry replaces it, so only
                    // the descriptor that is kept stays open.
                    AssetFileDescriptor previous = afd;
                    afd = descr;
                    if (previous != null)
                        previous.close();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // If neither source gave a descriptor, the three fields are left unchanged from before.
        if (afd != null) {
            mFileDescriptor = afd.getFileDescriptor();
            mFileDescriptorOffset = afd.getStartOffset();
            mFileDescriptorLength = afd.getLength();
        }
    }

    @Override
    public FileDescriptor getFileDescriptor(Context context, int expansionversion) {
        // Redoes the lookup on every call, which refreshes the offset and length that the getters
        // below return.
        getFileInfo(context, expansionversion);
        return mFileDescriptor;
    }

    @Override
    public long getFileDescriptorOffset() {
        return mFileDescriptorOffset;
    }

    @Override
    public long getFileDescriptorLength() {
        return mFileDescriptorLength;
    }

    @Override
    public boolean testReachedLimit(long position) {
        // For example, a position of 30000 returns true for a non-free track; free tracks never
        // hit the limit.
        return !mFreeVersion && position >= TIME_LIMIT;
    }

    @Override
    public int compareTo(BundledMusic bundledMusic) {
        // Sorts by artist and falls back to title when the artists are equal; both fields must be
        // non-null on both objects.
        return mArtist.equals(bundledMusic.mArtist) ? mTitle.compareTo(bundledMusic.mTitle) : mArtist.compareTo(bundledMusic.mArtist);
    }

}
