/*
 * Reads text and JSON from assets and files, and checks that a directory can be written. Asset
 * reads go through readAssetFile, with readAppAsset choosing the Context. File reads go through
 * readFileText, whose text readJsonFile parses. Read failures are not thrown: asset reads give an
 * empty string and file or JSON reads give null, while ensureWritableDir signals problems with
 * exceptions.
 */
package com.syvonix.lib.game.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import com.syvonix.lib.game.core.GameRuntime;

public class FileUtil {

    public static String readAssetFile(Context context, String path) {

        StringBuilder text = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        String line;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(assetManager.open(path))
            )) {
            while ((line = br.readLine()) != null) {
                // Lines are joined with no separator, so an asset holding a, newline, b reads as
                // ab.
                text.append(line);
            }
        } catch (IOException e) {
            // On a read error any partial text is discarded, so the result is the empty string.
            text.delete(0, text.length());
        }

        // Also strips leading and trailing whitespace.
        return text.toString().trim();
    }

    /**
     * Prefers the runtime's app context and falls back to GameContext. With neither it returns ""
     * and never touches the assets.
     */
    public static String readAppAsset(String path) {
        Context context = GameRuntime.getAppContext();
        if (context == null) {
            context = com.syvonix.lib.game.gamedata.GameContext.getContext();
        }
        if (context == null) {
            return "";
        }
        return readAssetFile(context, path);
    }

    public static void ensureWritableDir(File aDir)
        throws FileNotFoundException, IllegalAccessException {

        // mkdirs also creates missing parents; if creation fails, it throws
        // IllegalAccessException.
        if (!aDir.exists() && !aDir.mkdirs()) {
            throw new IllegalAccessException("make dir failed " + aDir.getPath());
        }

        // A path that exists as a regular file ends here with FileNotFoundException.
        if (!aDir.exists() || !aDir.isDirectory()) {
            throw new FileNotFoundException(aDir.getPath());
        }

        // A probe file named _checkPermission is created inside the directory if absent and left
        // there. The read and write checks below test that file rather than the directory.
        File tmp = new File(aDir, "_checkPermission");
        if (!tmp.exists()) {
            try {
                tmp.createNewFile();
            } catch (IOException e) {
                throw new IllegalAccessException("no permission to create file " + aDir.getPath());
            }
        }

        //检查读,写权限
        if (!tmp.canRead()) {
            throw new IllegalAccessException("no permission to read " + aDir.getPath());
        }

        if (!tmp.canWrite()) {
            throw new IllegalAccessException("no permission to write " + aDir.getPath());
        }
    }

    private static String readFileText(File aFile) {

        if (aFile.exists()) {
            FileInputStream ips = null;
            try {
                ips = new FileInputStream(aFile);
                // The buffer is sized from available() and filled by a single read.
                byte[] buffer = new byte[ips.available()];
                // An empty file gives a zero-length buffer, and read then returns 0, not -1, so
                // the result is an empty string.
                if (ips.read(buffer) == -1) {
                    return null;
                }
                return new String(buffer, StandardCharsets.UTF_8);
            } catch (IOException e) {
                Log.e("rt_file_util", e.toString());
            } finally {
                if (ips != null) {
                    try {
                        ips.close();
                    } catch (IOException e) {
                        Log.e("rt_file_util", e.toString());
                    }
                }
            }

            return null;
        }
        return null;
    }

    public static JSONObject readJsonFile(String path) {
        return readJsonFile(new File(path));
    }

    public static JSONObject readJsonFile(File aFile) {

        String text = readFileText(aFile);

        // Both null and empty text yield null, so an empty file ends with no JSONObject.
        if (text != null && !TextUtils.isEmpty(text)) {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                Log.e("rt_file_util", e.toString());
            } catch (OutOfMemoryError e) {
                System.gc();
                Log.e("rt_file_util", e.getMessage());
            }
        }

        return null;
    }

}
