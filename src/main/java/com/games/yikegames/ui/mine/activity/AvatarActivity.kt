/*
 * Lets the user choose a new avatar image, upload it, and then save the returned URL to the
 * account. Tapping the avatar or the select text checks media permission for the API level, then
 * opens the system image picker. The picked URI is turned into a readable file path, copying the
 * content into a fixed file in app storage when needed. prepareAndUpload shrinks large images, and
 * uploadFile posts the file as multipart form data, keeping the returned url in avatarUrl. Save
 * hands avatarUrl to AccountViewModel, and the result flow collected in initData drives the
 * loading dialog, storage and an avatar-change event, then closes the screen.
 */
package com.games.yikegames.ui.mine.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import app.account.AccountViewModel
import app.binding.AvatarHeaderBaseBinding
import app.network.HeaderInterceptor
import app.session.AppStorage
import app.util.launchInActivity
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ObjectUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.ToastUtils
import com.games.yikegames.BuildConfig
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.jeremyliao.liveeventbus.LiveEventBus
import app.compressor.ImageCompressor
import app.permission.PermissionHelper
import app.permission.PermissionRequest
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONObject
import pub.devrel.easypermissions.AppSettingsDialog
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * Screen that chains picking, uploading to UPLOAD_URL and saving through AccountViewModel, with
 * avatarUrl as the hand-off between upload and save.
 */
class AvatarActivity : BaseActivity<AvatarHeaderBaseBinding>(R.layout.activity_set_avatar),
    PermissionHelper.PermissionCallbacks {
    private lateinit var pickVisualLauncher: ActivityResultLauncher<PickVisualMediaRequest>
    private val viewModel by viewModels<AccountViewModel>()
    /**
     * Remote URL from the latest upload that answered with code 1. It is empty until then and is
     * set back to empty when the upload fails at the network level, and Save refuses to run while
     * it is empty.
     */
    private var avatarUrl = ""
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AvatarActivity::class.java))
        }
    }

    override fun initData() {
        //图片
        val imageUrl = AppStorage.getUserAvatar()
        // With no stored avatar the preview keeps its placeholder; the result collector below is
        // started either way, so a first avatar can be saved too.
        if (ObjectUtils.isNotEmpty(imageUrl)) {
            ImageLoader2.loadPlain(binding.civAvatarImg, imageUrl)
        }

        // Receives every state that uploadAvatar emits: Start shows the loading dialog, and
        // Completion dismisses it.
        launchInActivity {
            viewModel.updateResultFlow.collect {
                when (it) {
                    is StartResponse -> {
                        APP.eventViewModel.showLoading("loading...")
                    }
                    is SuccessResponse -> {
                        ToastUtils.showLong("Save successfully")
                        EventTracker.trackEvent("avatar_upload_success", HashMap())
                        AppStorage.saveUserAvatar(avatarUrl)
                        LiveEventBus.get<String>("event_game_avatar").post(avatarUrl)
                        val bean = AppStorage.getLoginInfo()
                        if (bean != null) {
                            bean.avatar = avatarUrl
                        }
                        finish()
                    }
                    is EmptyResponse -> {
                        EventTracker.trackEvent("avatar_upload_success", HashMap())
                        ToastUtils.showLong("Save successfully")
                        AppStorage.saveUserAvatar(avatarUrl)
                        LiveEventBus.get<String>("event_game_avatar").post(avatarUrl)
                        val bean = AppStorage.getLoginInfo()
                        if (bean != null) {
                            bean.avatar = avatarUrl
                        }
                        finish()
                    }
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $it ")
                        // The loading dialog is dismissed here only when the failure carries
                        // non-null info.
                        it.info?.let { info ->
                            APP.eventViewModel.dismissLoading(info)
                        }
                        val exception = it.exception
                        ToastUtils.showLong("Save failed")
                        EventTracker.trackEvent("avatar_upload_fail", HashMap())
                    }
                    is CompletionResponse -> {
                        APP.eventViewModel.dismissLoading("loading...")
                    }

                    else -> {}
                }


            }
        }
    }

    /**
     * Both avatar views open the same permission-then-pick path, and Save is blocked until an
     * upload has produced avatarUrl.
     */
    override fun initView() {
        BarUtils.addMarginTopEqualStatusBarHeight(binding.viewTitle.titleBar)
        binding.viewTitle.backButton.setOnClickListener { finish() }
        binding.viewTitle.titleText.text = getString(R.string.edit_profile)


        //选择头像
        binding.civAvatarImg.setOnClickListener { checkPermissionAndPick() }
        binding.tvSelectAvatar.setOnClickListener { checkPermissionAndPick() }
        binding.btnSave.setOnClickListener {
            //保存头像
            if (ObjectUtils.isEmpty(avatarUrl)) {
                ToastUtils.showLong("Please select Avatar")
                return@setOnClickListener
            }
            // The view model gets the remote URL from the upload, not the local file, and its
            // results come back through the collector started in initData.
            viewModel.uploadAvatar(avatarUrl)
        }

        //系统提供的
        pickVisualLauncher =
            registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                if (uri != null) {
                    // A non-null URI is first turned into a file path, because both the preview
                    // and the upload work from paths.
                    val picPath = getPathFromUri(this, uri)
                    if (picPath != null) {
                        ImageLoader2.loadFile(binding.civAvatarImg, picPath)
                        prepareAndUpload(picPath)
                    }
                    LogUtils.d("PhotoPicker", "Selected URI: $uri")
                } else {
                    LogUtils.d("PhotoPicker", "No media selected")
                }
            }
    }


    // 相册选图结果
    private val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // A cancelled or failed pick ends here with the preview and avatarUrl unchanged.
        if (it.resultCode != Activity.RESULT_OK) {
            LogUtils.e("报错")
            return@registerForActivityResult
        }

        // Null when the picker returned no data URI. Then the cursor stays null, and both the
        // direct path and the copy fallback below are skipped.
        val MediaUri = it.data?.data

        // The projection asks MediaStore for just the DATA column of the picked row.
        val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
        var picturePath: String? = null
        val cursor = MediaUri?.let { selectedImage ->
            contentResolver.query(
                selectedImage,
                filePathColumn,
                null,
                null,
                null
            )
        }

        // The DATA column holds a file path. When the cursor or the path is null, or the path is
        // unreadable, the code falls back to copying the stream through getPathFromUri.
        val moved = cursor?.moveToFirst() == true
        val columnIndex = cursor?.getColumnIndex(filePathColumn[0])
        // getColumnIndex gives -1 when the column is absent, and the >= 0 check excludes that.
        if (cursor != null && moved && columnIndex != null && columnIndex >= 0) {
            picturePath = cursor.getString(columnIndex)
        }
        // The cursor is closed before the file checks, so it is released whichever branch follows.
        cursor?.close()
        if (picturePath != null && File(picturePath).canRead()) {
            ImageLoader2.loadFile(binding.civAvatarImg, picturePath)
            prepareAndUpload(picturePath)
        } else if (MediaUri != null) {
            val imagePath = getPathFromUri(this, MediaUri)
            if (imagePath != null) {
                ImageLoader2.loadFile(binding.civAvatarImg, imagePath)
                prepareAndUpload(imagePath)
            }
        }
    }


    /**
     * Copies the content behind a URI that has an authority into the app's temp picture file and
     * returns that file's path. It returns null when there is no authority, when no stream is
     * returned, or when a FileNotFoundException or IOException is caught. Each call writes the
     * same file.
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        var path: String? = null
        if (uri.authority != null) {
            try {
                context.contentResolver.openInputStream(uri)?.use { inputStream ->
                    val file = copyStreamToFile(inputStream)
                    path = file?.path
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return path
    }

    /**
     * Copies the stream in 8 KB chunks until read returns -1. With a null stream no file is
     * created and null is returned.
     */
    private fun copyStreamToFile(inputStream: InputStream?): File? {
        var file: File? = null
        if (inputStream != null) {
            val bytes = ByteArray(8 * 1024)
            file = createTempFile()
            FileOutputStream(file).use { outputStream ->
                var bytesRead: Int
                // also stores the byte count before the -1 test, so each write covers exactly the
                // bytes just read; for example, a 20 000-byte image is written as 8192, 8192 and
                // 3616.
                while (inputStream.read(bytes).also { bytesRead = it } != -1) {
                    outputStream.write(bytes, 0, bytesRead)
                }
                outputStream.flush()
            }
        }
        return file
    }

    /**
     * The name is fixed inside the internal files directory, so each copied pick replaces the
     * previous copy.
     */
    private fun createTempFile(): File {
        val directory = File(PathUtils.getInternalAppFilesPath())
        return File(directory, "tempPicture.jpg")
    }

    /**
     * ACTION_PICK on the external image collection. The result arrives in activityResultLauncher,
     * which tries the DATA path first and then the copy.
     */
    private fun pickImage() {
        val intent = Intent()
        intent.action = Intent.ACTION_PICK
        intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        activityResultLauncher.launch(intent)
    }

    /**
     * On Android 14 and up, full and user-selected photo access are requested together, matching
     * hasMediaPermission, which accepts either. Android 13 asks for READ_MEDIA_IMAGES, and older
     * versions ask for READ_EXTERNAL_STORAGE.
     */
    private fun requestStoragePermission() {
        LogUtils.e("requestPermission")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PermissionHelper.requestPermissions(
                PermissionRequest.Builder(
                    this,
                    permissionRequestCode,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                ).setTitle(R.string.ExternalStoragePermTitle)
                    .positiveButton(android.R.string.ok)
                    .negativeButton(android.R.string.cancel)
                    .setTheme(R.style.CustomerDailogStyle)
                    .build()
            )
        } else {
            val permission =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
                else Manifest.permission.READ_EXTERNAL_STORAGE
            PermissionHelper.requestPermissions(
                PermissionRequest.Builder(this, permissionRequestCode, permission)
                    .setTitle(R.string.ExternalStoragePermTitle)
                    .positiveButton(android.R.string.ok)
                    .negativeButton(android.R.string.cancel)
                    .setTheme(R.style.CustomerDailogStyle)
                    .build()
            )
        }

    }

    /**
     * Either opens the picker at once or asks for permission. After a grant, onPermissionsGranted
     * opens the picker.
     */
    private fun checkPermissionAndPick() {
        if (hasMediaPermission()) {
            pickImage()
        } else {
            requestStoragePermission()
        }
    }

    /**
     * On 14 and up, a full or a partial (user-selected) grant each return true. Below that, only
     * the single permission for the API level is checked.
     */
    private fun hasMediaPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val hasFullAccess = PermissionHelper.hasPermissions(this, android.Manifest.permission.READ_MEDIA_IMAGES)
            if (hasFullAccess) return true
            // Android 14+ 用户可能只授予部分照片的访问权限
            return PermissionHelper.hasPermissions(this, android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        } else {
            val permission =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) android.Manifest.permission.READ_MEDIA_IMAGES
                else android.Manifest.permission.READ_EXTERNAL_STORAGE
            return PermissionHelper.hasPermissions(this, permission)
        }
    }
    /**
     * FileUtils.getSize returns a formatted size string, and only sizes shown in MB are parsed,
     * with a decimal comma turned into a point. For example, "0.350MB" becomes 0.35, which is
     * above 0.2, so the file is compressed. "0.150MB" and "850.000KB" are uploaded unchanged.
     */
    private fun prepareAndUpload(picPath: String) {
        val fileSize = FileUtils.getSize(picPath)
        if (fileSize.contains("MB")) {
            val result = fileSize.replace("MB", "").replace(",", ".").toDouble()
            if (result > 0.2) {
                // The compressor is set to a 200 by 200 maximum with JPEG output, and the file it
                // returns is uploaded instead of the original.
                val file = ImageCompressor.Builder(APP.context)
                    .setMaxWidth(200f)
                    .setMaxHeight(200f)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .build()
                    .compressToFile(File(picPath))
                uploadFile(file!!)
            } else {
                uploadFile(File(picPath))
            }
        } else {
            uploadFile(File(picPath))
        }
    }
    /**
     * Builds a new OkHttp client on each call, with one-minute call, connect, read and write
     * timeouts, the header interceptor and a pass-through interceptor. It then posts the file to
     * UPLOAD_URL as the form part named file, and the response is handled on OkHttp's callback
     * thread.
     */
    private fun uploadFile(file: File): String {
        // 显示加载对话框
        showDialog()

        // 配置 OkHttp 客户端
        val client = OkHttpClient().newBuilder()
            .callTimeout(1, TimeUnit.MINUTES)
            .connectTimeout(1, TimeUnit.MINUTES)  // 1 分钟连接超时
            .readTimeout(1, TimeUnit.MINUTES)     // 1 分钟读取超时
            .writeTimeout(1, TimeUnit.MINUTES)    // 1 分钟写入超时
            .addInterceptor(HeaderInterceptor())
            .addInterceptor { chain ->
                proceedChain(chain)
            }
            .connectionPool(ConnectionPool(32, 5, TimeUnit.MINUTES))  // 连接池配置：最大 32 个连接，保持 5 分钟
            .build()

        // 构建上传文件的请求
        val mediaType = "image/*".toMediaTypeOrNull()
        val fileRequestBody = file.asRequestBody(mediaType)
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, fileRequestBody)
            .build()
        val request = Request.Builder()
            .url(BuildConfig.UPLOAD_URL)
            .post(requestBody)
            .build()

        // Written from the callback thread once the response has code 1.
        var str = ""

        // 发起网络请求并处理响应
        FirebasePerfOkHttpClient.enqueue(
            client.newCall(request),
            object : Callback {
                // 请求失败时的处理
                override fun onFailure(call: Call, e: IOException) {
                    // A transport failure clears avatarUrl, so Save cannot send a URL from an
                    // earlier upload after this one failed.
                    runOnUiThread {
                        // 隐藏加载对话框
                        hideDialog()
                        LogUtils.e("网络错误", e.message)
                        e.printStackTrace()
                        avatarUrl = ""
                        showUploadResult(false)
                    }
                }

                // 请求成功时的处理
                override fun onResponse(call: Call, response: Response) {
                    // OkHttp delivers this callback off the main thread. The dialog is hidden on
                    // the UI thread, while parsing stays on the callback thread and the avatarUrl
                    // assignment is posted to the UI thread.
                    runOnUiThread {
                        // 隐藏加载对话框
                        hideDialog()
                    }
                    // The expected body has code at the top level and data as a JSON string whose
                    // url field is the avatar URL. Any other code, or a parse error, reports
                    // failure without changing avatarUrl.
                    try {
                        // 解析响应体
                        val responseBody = response.body?.string()
                        val json = responseBody?.let { JSONObject(it) }
                        // 根据返回的 code 判断上传是否成功
                        if (json?.optInt("code") == 1) {
                            str = json.optString("data")
                            // 将返回的 data 数据解析为 JSON 对象，获取文件路径
                            val jsonPath = JSONObject(str)
                            val path = jsonPath.optString("url")
                            // This is assigned on the UI thread, where Save reads it, so it stays
                            // empty until an upload response with code 1 has been parsed.
                            runOnUiThread { avatarUrl = path }
                            LogUtils.e("Upload success", path)
                            // This is safe to call from the callback thread because
                            // showUploadResult posts its work to the UI thread.
                            showUploadResult(true)
                        } else {
                            // 上传失败
                            showUploadResult(false)
                        }
                    } catch (e: Exception) {
                        // 处理异常并显示失败提示
                        showUploadResult(false)
                        e.printStackTrace()
                    }
                }
            }
        )

        // 等待 1 秒，等待响应返回
        Thread.sleep(1000)

        return str
    }

    /**
     * Wraps its toast and log in runOnUiThread, so both callback paths in uploadFile can call it
     * directly.
     */
    private fun showUploadResult(success: Boolean) {
        runOnUiThread {
            if (success) {
                ToastUtils.showLong("Upload success")
                LogUtils.e("Upload success")
            } else {
                ToastUtils.showLong("Upload failure")
                LogUtils.e("Upload failure")
            }
        }
    }

    /**
     * Forwards the request unchanged, so this interceptor does not alter requests or responses.
     */
    private fun proceedChain(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request())
    }

    /**
     * Only a permanent denial opens the app settings dialog, and an ordinary denial leaves the
     * screen as it is.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (PermissionHelper.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                .setThemeResId(R.style.CustomerDailogStyle)
                .build()
                .show()
        }
    }

    /**
     * The same code is used by both request branches in requestStoragePermission and is checked in
     * onPermissionsGranted.
     */
    private val permissionRequestCode = 1001
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // Passing this activity as the callbacks lets PermissionHelper report back through
        // onPermissionsGranted and onPermissionsDenied below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LogUtils.e("权限获取")
        PermissionHelper.onRequestPermissionsResult(
            requestCode, permissions, grantResults, this
        )
    }

    /**
     * Opens the picker once as soon as any of the three media permissions is in the granted list,
     * so on Android 14 a partial grant alone is enough.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == permissionRequestCode) {
            for (i in perms.indices) {
                if (Manifest.permission.READ_MEDIA_IMAGES == perms[i] || Manifest.permission.READ_EXTERNAL_STORAGE == perms[i] || Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED == perms[i]) {
                    pickImage()
                    return
                }
            }
        }
    }
}
