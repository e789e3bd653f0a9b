// Stand-in for Google Play services wearable (not served): a map of typed values that serializes to and from bytes (nested maps and assets included).
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds only some of the real DataMap's value types; others such as double, float and arrays are
 * absent here.
 */
public class DataMap {
    private static final byte LONG = 1, INT = 2, STRING = 3, BOOLEAN = 4, ASSET = 5, DATA_MAP = 6, BYTES = 7;

    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public void putLong(String key, long value) {
        mValues.put(key, value);
    }

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        mValues.put(key, value);
    }

    public void putDataMap(String key, DataMap value) {
        mValues.put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        mValues.put(key, value);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Object value = mValues.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public int getInt(String key) {
        Object value = mValues.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public boolean getBoolean(String key) {
        Object value = mValues.get(key);
        return value instanceof Boolean ? (Boolean) value : false;
    }

    public String getString(String key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    public Asset getAsset(String key) {
        Object value = mValues.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }

    public DataMap getDataMap(String key) {
        Object value = mValues.get(key);
        return value instanceof DataMap ? (DataMap) value : null;
    }

    public byte[] getByteArray(String key) {
        Object value = mValues.get(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    public Set<String> keySet() {
        return mValues.keySet();
    }

    /**
     * The bytes use this class's own layout (entry count, then key, type tag and value for each
     * entry), not the real class's encoding, so only this stub's fromByteArray reads them back.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        try {
            return read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to convert data", e);
        }
    }

    private void write(DataOutputStream out) throws IOException {
        out.writeInt(mValues.size());
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            out.writeUTF(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Long) {
                out.writeByte(LONG);
                out.writeLong((Long) value);
            } else if (value instanceof Integer) {
                out.writeByte(INT);
                out.writeInt((Integer) value);
            } else if (value instanceof Boolean) {
                out.writeByte(BOOLEAN);
                out.writeBoolean((Boolean) value);
            } else if (value instanceof DataMap) {
                out.writeByte(DATA_MAP);
                ((DataMap) value).write(out);
            } else if (value instanceof Asset || value instanceof byte[]) {
                byte[] data = value instanceof Asset ? ((Asset) value).mData : (byte[]) value;
                out.writeByte(value instanceof Asset ? ASSET : BYTES);
                out.writeInt(data.length);
                out.write(data);
            } else {
                out.writeByte(STRING);
                out.writeBoolean(value != null);
                if (value != null) writeLongUTF(out, (String) value);
            }
        }
    }

    private static DataMap read(DataInputStream in) throws IOException {
        DataMap map = new DataMap();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readUTF();
            byte type = in.readByte();
            switch (type) {
                case LONG: map.putLong(key, in.readLong()); break;
                case INT: map.putInt(key, in.readInt()); break;
                case BOOLEAN: map.putBoolean(key, in.readBoolean()); break;
                case DATA_MAP: map.putDataMap(key, read(in)); break;
                case ASSET:
                case BYTES:
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    if (type == ASSET) map.putAsset(key, Asset.createFromBytes(data));
                    else map.putByteArray(key, data);
                    break;
                case STRING: map.putString(key, in.readBoolean() ? readLongUTF(in) : null); break;
                default: throw new IOException("Unknown value type " + type);
            }
        }
        return map;
    }

    // writeUTF is limited to 64K bytes, so strings go as a length and UTF-8 bytes.
    private static void writeLongUTF(DataOutputStream out, String value) throws IOException {
        byte[] data = value.getBytes("UTF-8");
        out.writeInt(data.length);
        out.write(data);
    }

    private static String readLongUTF(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new String(data, "UTF-8");
    }
}
