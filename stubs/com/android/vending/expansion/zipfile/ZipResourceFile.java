// Stand-in for Google's APK-expansion zip library (com.android.vending.expansion.zipfile.ZipResourceFile): reads a zip file's
// central directory and hands out stored (uncompressed) entries as file descriptor ranges, which a media player can play.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Finds the end record by scanning back from the file's tail, reads the central directory it
 * points to, and for each entry reads the local header to work out where the entry's data begins.
 * Entries are kept by name, so a later patch file's entry replaces an earlier one. Only stored
 * entries give a descriptor; a compressed entry, or a file that can no longer be opened, gives
 * null.
 */
public class ZipResourceFile {

    private static final int END_SIGNATURE = 0x06054b50;
    private static final int ENTRY_SIGNATURE = 0x02014b50;
    private static final int END_LENGTH = 22;
    private static final int LOCAL_HEADER_LENGTH = 30;

    private final HashMap<String, ZipEntryRO> mHashMap = new HashMap<>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    /**
     * The entry's descriptor range, or null if there is no such entry or it is compressed.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        ZipEntryRO entry = mHashMap.get(assetPath);
        return entry == null ? null : entry.getAssetFileDescriptor();
    }

    void addPatchFile(String zipFileName) throws IOException {
        File file = new File(zipFileName);
        try (RandomAccessFile zip = new RandomAccessFile(file, "r")) {
            // The end record is within the last 22 bytes plus the longest comment.
            int tailLength = (int) Math.min(zip.length(), END_LENGTH + 0xffff);
            ByteBuffer tail = read(zip, zip.length() - tailLength, tailLength);
            int end = tailLength - END_LENGTH;
            while (end >= 0 && tail.getInt(end) != END_SIGNATURE) {
                end--;
            }
            if (end < 0) {
                throw new IOException(zipFileName + " is not a zip file");
            }
            int count = tail.getShort(end + 10) & 0xffff;
            ByteBuffer directory = read(zip, tail.getInt(end + 16) & 0xffffffffL, tail.getInt(end + 12));
            int pos = 0;
            for (int i = 0; i < count; i++) {
                if (directory.getInt(pos) != ENTRY_SIGNATURE) {
                    throw new IOException(zipFileName + " has a broken central directory");
                }
                int nameLength = directory.getShort(pos + 28) & 0xffff;
                byte[] name = new byte[nameLength];
                directory.position(pos + 46);
                directory.get(name);
                long localHeader = directory.getInt(pos + 42) & 0xffffffffL;
                ByteBuffer local = read(zip, localHeader, LOCAL_HEADER_LENGTH);
                long dataOffset = localHeader + LOCAL_HEADER_LENGTH + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
                String entryName = new String(name, StandardCharsets.UTF_8);
                mHashMap.put(entryName, new ZipEntryRO(file, directory.getShort(pos + 10) & 0xffff, dataOffset,
                        directory.getInt(pos + 24) & 0xffffffffL));
                pos += 46 + nameLength + (directory.getShort(pos + 30) & 0xffff) + (directory.getShort(pos + 32) & 0xffff);
            }
        }
    }

    private static ByteBuffer read(RandomAccessFile zip, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        zip.seek(offset);
        zip.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static final class ZipEntryRO {
        private final File mFile;
        private final int mMethod;
        private final long mOffset;
        private final long mUncompressedLength;

        ZipEntryRO(File file, int method, long offset, long uncompressedLength) {
            mFile = file;
            mMethod = method;
            mOffset = offset;
            mUncompressedLength = uncompressedLength;
        }

        /**
         * Null for a compressed entry: only stored bytes can be read in place.
         */
        public AssetFileDescriptor getAssetFileDescriptor() {
            if (mMethod != 0) {
                return null;
            }
            try {
                return new AssetFileDescriptor(ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY),
                        mOffset, mUncompressedLength);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
    }
}
