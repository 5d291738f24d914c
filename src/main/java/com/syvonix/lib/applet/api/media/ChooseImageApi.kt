/*
 * Answers the applet's chooseImage by taking one photo with the camera screen and handing back its
 * temp file. invoke hands the callback to ApisManager.waitForResult under REQUEST_TAKE_PHOTO, then
 * launches the camera with that same request code. onActivityResult receives a callback and the
 * result, moves the saved photo within the temp folder and answers with its finfile path and size.
 * tempDir resolves the same folder both times, so the camera saves there and the rename stays
 * inside it.
 */
package com.syvonix.lib.applet.api.media

import android.content.Intent
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.camera.result.PhotoResolver
import com.syvonix.lib.applet.camera.CameraLauncher
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The applet's chooseImage: the photo comes from the device's camera (the camera screen that
 * [CameraLauncher] opens; the runtime has no album picker), [PhotoResolver] describes the file it
 * saved, and the answer is the photo's temp file (finfile://tmp_…, in the applet's temp folder).
 */
class ChooseImageApi(private val host: Host, private val apisManager: ApisManager) : BaseApi(host.activity) {

    override fun apis(): Array<String> = arrayOf(CHOOSE_IMAGE)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val sources = param.optJSONArray("sourceType")
        // A sourceType list without "camera" fails at once, e.g. ["album"], and so does an empty
        // list []; a missing sourceType, or one naming "camera", goes on to the camera.
        if (sources != null && (0 until sources.length()).none { sources.optString(it) == "camera" }) {
            return callback.onFail(apiFail(event, "no album to choose from"))
        }
        // Registration comes before the launch, and its request code must match the one given to
        // startForResult below.
        apisManager.waitForResult(REQUEST_TAKE_PHOTO, this, callback)
        // The camera saves photos only, no video, at most one, named from the pattern
        // camera_%d.jpg, straight into the temp folder.
        CameraLauncher(host.activity).withSaveDirectory(tempDir().absolutePath).withVideoEnabled(false).withMaxCount(1)
            .withFileNamePattern("camera_%d.jpg").startForResult(REQUEST_TAKE_PHOTO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // A null from PhotoResolver, meaning no photo is described, answers fail with "cancel".
        val photo = PhotoResolver.fromIntent(data) ?: return callback.onFail(apiFail(CHOOSE_IMAGE, "cancel"))
        // The photo gets a tmp_ prefix in the same folder, e.g. camera_3.jpg becomes
        // tmp_camera_3.jpg.
        val file = File(tempDir(), "tmp_${photo.name}")
        // renameTo returns false rather than throwing when the move fails, which answers "photo
        // not saved".
        if (!File(photo.path).renameTo(file)) return callback.onFail(apiFail(CHOOSE_IMAGE, "photo not saved"))
        val path = "finfile://${file.name}"
        // tempFilePaths and tempFiles each hold one entry, and size is the byte length of the
        // moved file.
        callback.onSuccess(JSONObject().put("tempFilePaths", JSONArray().put(path))
            .put("tempFiles", JSONArray().put(JSONObject().put("path", path).put("size", file.length()))))
    }

    private fun tempDir() = File(host.appConfig.getFinFileAbsolutePath(host.activity, "finfile://temp"))

    companion object {
        const val CHOOSE_IMAGE = "chooseImage"
        const val REQUEST_TAKE_PHOTO = 0x7e02
    }
}
