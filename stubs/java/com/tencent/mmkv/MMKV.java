// Stand-in for MMKV: the real library needs its native libmmkv.so; this keeps each store as a properties file under <files>/mmkv, re-read when another process has changed it.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;

    public interface LibLoader {
        void loadLibrary(String libName);
    }

    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private final File file;
    private final Properties values = new Properties();
    private long loadedAt = -1;

    private MMKV(File file) {
        this.file = file;
    }

    public static String initialize(Context context) {
        return initialize(context, context.getFilesDir().getAbsolutePath() + "/mmkv", null);
    }

    /** No native library is needed, so the loader is not used. */
    public static String initialize(Context context, String root, LibLoader loader) {
        new File(root).mkdirs();
        rootDir = root;
        return root;
    }

    /**
     * Does nothing in this stub, unlike MMKV, which passes the level on to its native logger.
     */
    public static void setLogLevel(MMKVLogLevel level) {
    }

    public static synchronized MMKV mmkvWithID(String mmapID, int mode) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        File file = new File(rootDir, mmapID);
        MMKV kv = instances.get(file.getPath());
        if (kv == null) {
            kv = new MMKV(file);
            instances.put(file.getPath(), kv);
        }
        return kv;
    }

    // Another process may have written the file since it was read.
    private void reload() {
        long modified = file.lastModified();
        if (modified == loadedAt) return;
        values.clear();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        loadedAt = modified;
    }

    /**
     * Every write saves the whole store to a .tmp file and renames it over the store, unlike MMKV,
     * which appends the change to a memory-mapped file; a null value drops the key.
     */
    private boolean put(String key, String value) {
        synchronized (MMKV.class) {
            reload();
            if (value == null) values.remove(key); else values.setProperty(key, value);
            File tmp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                values.store(out, null);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            boolean done = tmp.renameTo(file);
            loadedAt = file.lastModified();
            return done;
        }
    }

    private String get(String key) {
        synchronized (MMKV.class) {
            reload();
            return values.getProperty(key);
        }
    }

    public boolean encode(String key, boolean value) { return put(key, String.valueOf(value)); }

    public boolean encode(String key, int value) { return put(key, String.valueOf(value)); }

    public boolean encode(String key, long value) { return put(key, String.valueOf(value)); }

    /** A null value removes the key. */
    public boolean encode(String key, String value) { return put(key, value); }

    public boolean decodeBool(String key, boolean defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }

    public int decodeInt(String key, int defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : Integer.parseInt(v);
    }

    public long decodeLong(String key) { return decodeLong(key, 0L); }

    public long decodeLong(String key, long defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : Long.parseLong(v);
    }

    public String decodeString(String key) { return decodeString(key, null); }

    public String decodeString(String key, String defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : v;
    }

    public boolean containsKey(String key) { return get(key) != null; }

    public MMKV remove(String key) {
        put(key, null);
        return this;
    }
}
