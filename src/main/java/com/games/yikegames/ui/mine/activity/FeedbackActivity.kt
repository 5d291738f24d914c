/*
 * Runs the feedback screen where the user chooses one of six feedback types, writes a description,
 * enters an email or phone contact and attaches up to four images. Tapping the trailing add tile
 * checks or requests media permission and opens the gallery. The picked image is resolved to a
 * file path, either from the MediaStore DATA column or by copying it into app storage, then larger
 * images are compressed and each one is uploaded right away. A successful upload writes the
 * returned URL into imageList through onImageUploaded. imageList is shared by the grid adapter,
 * the upload and remove paths and validation, and is kept ending in a placeholder tile while fewer
 * than four images are present. Submitting validates the form, then sends the data through
 * AccountViewModel, whose feedbackFlow states drive the loading indicator and the switch to the
 * success screen.
 */
package com.games.yikegames.ui.mine.activity

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.games.yikegames.BuildConfig
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.model.FeedBackImgBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.ui.activity.MediaViewerActivity
import com.games.yikegames.ui.mine.adapter.FeedBackImgAdapter2
import com.games.yikegames.uitl.EventTracker
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import app.compressor.ImageCompressor
import app.binding.ActivityFeedbackBinding
import app.decoration.SpaceItemDecoration
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import app.network.AuthGuard
import app.network.HeaderInterceptor
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONObject
import app.permission.PermissionHelper
import pub.devrel.easypermissions.PermissionRequest as PermissionRequestConfig
import pub.devrel.easypermissions.AppSettingsDialog
import kotlinx.coroutines.flow.FlowCollector
import app.util.launchInActivity
import app.account.AccountViewModel

/**
 * Acts as its own permission callback target: PermissionHelper reports grant and denial results
 * back through onPermissionsGranted and onPermissionsDenied implemented below.
 */
class FeedbackActivity : BaseActivity<ActivityFeedbackBinding>(R.layout.activity_feedback),
    PermissionHelper.PermissionCallbacks {

    /**
     * Owns the feedback submission; submitFeedback is called on submit and its results come back
     * through feedbackFlow, collected in observeViewModelState.
     */
    private val accountViewModel: AccountViewModel by viewModels()

    /**
     * Caps the grid at four tiles in total; onImageUploaded stops appending a placeholder once the
     * list reaches this size, and the counter text shows the uploaded count over this value.
     */
    private val maxImageCount = 4
    /**
     * Backing list shared with imageAdapter; it holds uploaded images followed by one trailing
     * placeholder whose isAdd marks the pick-image tile, so the last index is where the next
     * upload lands.
     */
    private val imageList = mutableListOf<FeedBackImgBean>()
    /**
     * The same code is passed when requesting media permissions and checked in
     * onPermissionsGranted, so only this request opens the gallery.
     */
    private val requestCode = 1003

    // 类型数字
    private var feedbackType = 1
    /**
     * Used here only to render the counter text such as 37/220; the code in this file does not cut
     * input at this length.
     */
    private val maxTextLength = 220 // 输入框长度

    /**
     * Lazy, so the adapter is built on first access in initData, after imageList has been seeded
     * with its placeholder.
     */
    private val imageAdapter by lazy {
        FeedBackImgAdapter2(imageList).apply {
            animationEnable = false
            addChildClickViewIds(R.id.feedback_root)
            // A tap on the feedback_root child view deletes the tile at that position.
            setOnItemChildClickListener { _, _, position ->
                removeImageAt(position)
            }
            setOnItemClickListener { _, _, position ->
                //新增 占位图
                if (position == imageList.size - 1 && imageList[position].isAdd == true) {
                    pickImage()
                }
                //看大图 功能
                else {
                    // Collects uploaded URLs only, so the placeholder contributes nothing; the
                    // viewer receives at most four entries and starts at the tapped position.
                    val urls = arrayListOf<String>()
                    imageList.forEach {
                        if (!it.remoteUrl.isNullOrEmpty()) {
                            urls.add(it.remoteUrl!!)
                        }
                    }
                    MediaViewerActivity.launch(this@FeedbackActivity, urls, position)
                }
            }
        }
    }

    override fun initView() {
        binding.tvTitle.text = resources.getString(R.string.string_setting_feedback)
        // 返回键
        binding.ivBack.setOnClickListener {
            finish()
        }
        binding.ivTitleRight.visibility = View.GONE
        // 提交
        binding.tvSubmit.setOnClickListener {
            // validateInput shows its own toast and blocks the request when a check fails.
            if (validateInput()) {
                // Only entries that finished uploading carry a remoteUrl; they are sent
                // comma-joined, so two images become "urlA,urlB".
                val uploadedUrls = imageList
                    .filter { !it.remoteUrl.isNullOrEmpty() }
                    .map { it.remoteUrl }
                // Argument order is contact, type number as text, image URLs, then content; both
                // text fields are trimmed first.
                accountViewModel.submitFeedback(
                    binding.etContact.text.toString().trim(),
                    feedbackType.toString(),
                    uploadedUrls.joinToString(","),
                    binding.etContent.text.toString().trim()
                )
            }
        }

        // Checking the first option matches the initial feedbackType of 1, so the field and the UI
        // agree before any change.
        binding.rgFeedbackType.check(R.id.rb_report_manyidea)
        // Maps the six radio buttons to type numbers 1 to 6; an id outside the list leaves the
        // previous value.
        binding.rgFeedbackType.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb_report_manyidea -> feedbackType = 1
                R.id.fb_RB_rra-> feedbackType = 2
                R.id.rb_report_rrh -> feedbackType = 3
                R.id.rb_report_yllb -> feedbackType = 4
                R.id.rb_report_sdnbt -> feedbackType = 5
                R.id.rb_report_other -> feedbackType = 6
            }
        }
        binding.etContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val length = s?.length ?: 0
                // Live counter; for example, 12 typed characters show "12/220".
                binding.tvContentCount.text = "$length/$maxTextLength"
                // Re-evaluates the submit button look on every content edit.
                updateSubmitState()
            }
        })
        binding.etContact.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s?.length ?: 0 <= 0) {
                }
                // Contact edits also affect the submit state, since an empty contact deselects the
                // button.
                updateSubmitState()
            }
        })
    }

    override fun initData() {
        // Seeds the single placeholder tile, so the grid starts with the add tile at index 0,
        // which onImageUploaded later fills.
        imageList.add(FeedBackImgBean())
        // Four columns match maxImageCount, so all tiles fit on one row.
        binding.rvImages.layoutManager = GridLayoutManager(this, 4)
        binding.rvImages.addItemDecoration(
            SpaceItemDecoration(
                4,
                SizeUtils.dp2px(6f)
            )
        )
        binding.rvImages.adapter = imageAdapter

        // Starts collecting submission results once; each later submit pushes new states into the
        // same collector.
        observeViewModelState()
    }

    private fun observeViewModelState() {
        // Collects feedbackFlow in a coroutine started through launchInActivity and feeds every
        // emitted state to a ResponseHandler.
        launchInActivity {
            accountViewModel.feedbackFlow.collect(
                ResponseHandler(
                    showLoading = true,
                    loadingText = "loading...",
                    showProgress = true,
                    reportFailure = false,
                    activity = this@FeedbackActivity
                )
            )
        }
    }

    /** 处理反馈提交的各个阶段 */
    private class ResponseHandler(
        private val showLoading: Boolean,
        private val loadingText: String,
        private val showProgress: Boolean = false,
        private val reportFailure: Boolean = false,
        private val activity: FeedbackActivity
    ) : FlowCollector<BaseResponse> {
        /**
         * Every state emitted by feedbackFlow is routed to handleResponse.
         */
        override suspend fun emit(value: BaseResponse) {
            handleResponse(value)
        }

        private suspend fun handleResponse(response: BaseResponse) {
            // Start shows the loading text and Completion dismisses it. Success and empty results
            // both end this screen and open the success screen, and only the success case records
            // a tracking event. Failure logs the response and shows a toast.
            when (response) {
                is StartResponse -> if (showLoading) APP.eventViewModel.run { showLoading(loadingText) }
                is SuccessResponse -> {
                    val param = HashMap<String, Any>()
                    EventTracker.trackEvent("feedback_success", param)
                    // Closes any FeedbackActivity instance on the stack; the block delayed by 100
                    // ms then opens the success screen using this activity as context and finishes
                    // it.
                    ActivityUtils.finishActivity(FeedbackActivity::class.java)
                    ThreadUtils.runOnUiThreadDelayed({
                        FeedBackSubmitSuccessActivity.start(activity)
                        activity.finish()
                    }, 100)
                }
                is EmptyResponse -> {
                    ActivityUtils.finishActivity(FeedbackActivity::class.java)
                    ThreadUtils.runOnUiThreadDelayed({
                        FeedBackSubmitSuccessActivity.start(activity)
                        activity.finish()
                    }, 100)
                }
                is FailureResponse -> {
                    LogUtils.e("请求失败 = $response ")
                    // Dismisses the loading using the server info message when one is present.
                    response.info?.let { APP.eventViewModel.dismissLoading(it) }
                    // This screen constructs the handler with reportFailure false, so the
                    // unauthorized check runs only for other configurations; a missing code
                    // defaults to 1.
                    if (reportFailure) {
                        AuthGuard.logoutIfUnauthorized(
                            response.code ?: 1
                        )
                    }
                    response.exception
                    ToastUtils.showLong("Feedback failure")
                }
                is CompletionResponse -> {
                    if (showLoading) APP.eventViewModel.run { dismissLoading(loadingText) }
                }
            }
        }
    }

    /** 校验输入 */
    private fun validateInput(): Boolean {
        var productProblem = ""
        // Checks run in the order content, uploaded image, contact; the first failure shows its
        // toast and returns false, so only one message appears per tap.
        if (TextUtils.isEmpty(
                binding.etContent.text.toString().trim()
            )
        ) {
            productProblem = "Please enter the details you want to feedback"
            ToastUtils.showLong(productProblem)
            return false
        }
        val imageUrlList = arrayListOf<String>()
        imageList.forEach {
            if (!TextUtils.isEmpty(it.remoteUrl)) {
                imageUrlList.add(it.remoteUrl!!)
            }
        }
        // At least one uploaded image is required; a picked image that has not finished uploading
        // does not count.
        if (imageUrlList.isEmpty()) {
            productProblem = "Please upload img"
            ToastUtils.showLong(productProblem)
            return false
        }

        var phone: String? = ""
        // The contact passes if it matches either pattern: "a@b" passes as an email and
        // "+8613800000000" as a phone number, while "abc" fails both.
        if (!isEmail(binding.etContact.text.toString()) ) {
            if (!isPhoneNumber(binding.etContact.text.toString())) {
                phone = "Please enter a valid phone number or email address"
                ToastUtils.showLong(phone)
                return false
            }
        }

        return true
    }

    /** 更新提交按钮状态 */
    private fun updateSubmitState() {
        val imageUrlList = arrayListOf<String>()
        imageList.forEach {
            if (!TextUtils.isEmpty(it.remoteUrl)) {
                imageUrlList.add(it.remoteUrl!!)
            }
        }
        // Only sets the selected look; the click handler still runs validateInput, so a selected
        // button does not guarantee a valid submission.
        binding.tvSubmit.isSelected =
            imageUrlList.size > 0 && binding.etContent.text.length > 0 && binding.etContact.text.length > 0
    }

    /** 有权限则打开图库，否则申请权限 */
    private fun pickImage() {
        // With permission the picker opens at once; otherwise the request result later reaches
        // onPermissionsGranted, which opens it.
        if (hasMediaPermission()) {
            openGallery()
        } else {
            requestMediaPermission()
        }
    }

    private fun hasMediaPermission(): Boolean = when {
        // From API 34, either full image access or partial user-selected access is enough; API 33
        // needs READ_MEDIA_IMAGES, and older versions need external storage read access.
        Build.VERSION.SDK_INT >= 34 ->
            // 满足「全访问」 或 「至少选 1 张」都算通过
            PermissionHelper.hasPermissions(this, READ_MEDIA_IMAGES) ||
                    PermissionHelper.hasPermissions(this, READ_MEDIA_VISUAL_USER_SELECTED)
        Build.VERSION.SDK_INT >= 33 ->
            PermissionHelper.hasPermissions(this, READ_MEDIA_IMAGES)
        else ->
            PermissionHelper.hasPermissions(this, READ_EXTERNAL_STORAGE)
    }

    /** 分版本发起权限申请 */
    private fun requestMediaPermission() {
        LogUtils.e("requestPermission")
        when {
            // Uses the same version split as hasMediaPermission; each branch asks for exactly the
            // permissions that branch checks, with a rationale dialog and the shared requestCode.
            Build.VERSION.SDK_INT >= 34 ->
                PermissionRequestConfig.Builder(
                    this, requestCode,
                    READ_MEDIA_IMAGES,
                    READ_MEDIA_VISUAL_USER_SELECTED
                ).setRationale(R.string.permission_rationale)
                    .setPositiveButtonText(android.R.string.ok)
                    .setNegativeButtonText(android.R.string.cancel)
                    .setTheme(R.style.Theme_AppCompat_DayNight).build()
                    .also { PermissionHelper.requestPermissions(it) }
            Build.VERSION.SDK_INT >= 33 ->
                PermissionRequestConfig.Builder(
                    this, requestCode,
                    READ_MEDIA_IMAGES
                ).setRationale(R.string.permission_rationale)
                    .setPositiveButtonText(android.R.string.ok)
                    .setNegativeButtonText(android.R.string.cancel)
                    .setTheme(R.style.Theme_AppCompat_DayNight).build()
                    .also { PermissionHelper.requestPermissions(it) }
            else ->
                PermissionRequestConfig.Builder(
                    this, requestCode,
                    READ_EXTERNAL_STORAGE
                ).setRationale(R.string.permission_rationale)
                    .setPositiveButtonText(android.R.string.ok)
                    .setNegativeButtonText(android.R.string.cancel)
                    .setTheme(R.style.Theme_AppCompat_DayNight).build()
                    .also { PermissionHelper.requestPermissions(it) }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String?>) {
        // Only a permanent denial shows the app settings dialog; an ordinary denial does nothing,
        // and the user can tap the placeholder again.
        if (PermissionHelper.somePermissionPermanentlyDenied(this, perms)) {
            // Handle permanent denial (e.g. show user a dialog to change settings manually)
            AppSettingsDialog.Builder(this)
                .setThemeResId(R.style.Theme_AppCompat_DayNight).build().show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Hands the raw result to PermissionHelper together with this activity, which receives the
        // outcome through the callbacks below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LogUtils.e("权限获取")
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, list: List<String?>) {
        // Opens the gallery once if any of the three media permissions is among those granted; the
        // return prevents a second launch when two match, as on API 34 with both image permissions
        // granted.
        if (requestCode == this.requestCode) {
            for (i in list.indices) {
                if (list[i] == READ_MEDIA_IMAGES
                    || list[i] == READ_EXTERNAL_STORAGE
                    || list[i] == READ_MEDIA_VISUAL_USER_SELECTED
                ) {
                    openGallery()
                    return
                }
            }
        }
    }

    /** 启动图库 */
    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK).apply {
            setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*"
            )
        }
        pickImageLauncher.launch(intent)
    }

    // 打开图库
    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The launcher is registered while the activity is being constructed, as
                // registerForActivityResult must be called before the activity starts; the picked
                // image comes back as the result data Uri.
                val uri = result.data?.data
                var path: String? = null
                val projection = arrayOf(MediaStore.Images.Media.DATA)
                // The DATA column gives a direct file path. When it yields null or an unreadable
                // path, the content stream is copied into app storage instead, and that copy is
                // what gets uploaded.
                val cursor: Cursor? = uri?.let { contentResolver.query(it, projection, null, null, null) }
                // A query that returns no cursor, no rows or no DATA column leaves path null,
                // which sends the image down the copy branch.
                val hasRow = cursor?.moveToFirst() == true
                val columnIndex = cursor?.getColumnIndex(projection[0]) ?: -1
                path = if (hasRow && columnIndex >= 0) cursor?.getString(columnIndex) else null
                cursor?.close()
                // The DATA path is used only if that file is readable.
                if (path != null && File(path).canRead()) {
                    handleImagePath(path)
                } else {
                    if (uri != null) {
                        val filePath: String? = resolveUriPath(this, uri)
                        // A null copy result, from a missing authority or a failed stream, drops
                        // the pick without a message.
                        filePath?.let { handleImagePath(it) }
                    }
                }
            } else {
                // Cancelled picks land here and are only logged.
                LogUtils.e("报错")
            }
        }

    /** 无论从哪来的路径，都走这里 */
    private fun handleImagePath(path: String) {
        // FileUtils.getSize returns a formatted size with a unit, so the unit is checked as text.
        val fileSizeStr = FileUtils.getSize(path)!!
        if(fileSizeStr.contains("MB")){
            // A decimal comma becomes a dot before parsing: "1,25MB" gives 1.25, which exceeds 0.6
            // and is compressed, while "0.45MB" or any "KB" size uploads the original file.
            val fileSize = fileSizeStr.replace("MB", "").replace(",",".").toDouble()
            if(fileSize > 0.6){ //小于 0.6M 就不压缩了
                // Compressed to JPEG within 800 by 400 before upload.
                val outFile =  ImageCompressor.Builder(APP.context)
                    .setMaxWidth(800f)
                    .setMaxHeight(400f)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .build()
                    .compressToFile(File(path))!! // 返回值就是压缩后的 File
                uploadImage(outFile)
            }else{
                uploadImage(File(path))
            }
        }else{
            uploadImage(File(path))
        }

    }

    /** 把 Uri 复制到 App 私有目录，并返回该文件路径 */
    private fun resolveUriPath(context: Context, uri: Uri): String? {
        // Without an authority there is nothing for the content resolver to open, so null is
        // returned.
        if (uri.authority == null) return null
        try {
            // use closes the input stream on every exit, including the early return; open or copy
            // errors are printed and give null.
            context.contentResolver.openInputStream(uri).use { input ->
                val outFile = copyStreamToFile(input)
                return outFile?.path
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    @Throws(IOException::class)
    private fun copyStreamToFile(inputStream: InputStream?): File? {
        // Every copy writes to the same tempPicture.jpg in internal app files, replacing the
        // previous copy.
        val outFile = tempPictureFile
        if (inputStream == null) return null
        // Reads in 8 KB chunks until read returns -1 at end of stream, writing exactly the bytes
        // read each round.
        val buf = ByteArray(8192)
        outFile.outputStream().use { out ->
            while (true) {
                val len = inputStream?.read(buf)
                if (len == -1) break
                out.write(buf, 0, len!!)
            }
            out.flush()
        }
        return outFile
    }

    private val tempPictureFile: File
        get() = File(PathUtils.getInternalAppFilesPath(), "tempPicture.jpg")

    /** 把图片加入 list 并刷新 */
    private fun onImageUploaded(isLocal: Boolean, path: String) {
        try {
            // The last entry is the placeholder, so the new image takes its slot. For example,
            // [img, add] becomes [img, img] and, being under 4, gains a new placeholder for three
            // tiles; the fourth upload fills the last slot without adding one.
            val model = imageList[imageList.size - 1]
            if (isLocal) model.localUrl = path else model.remoteUrl = path
            model.isAdd = false
            imageList[imageList.size - 1] = model
            if (imageList.size < maxImageCount) imageList.add(FeedBackImgBean())

            // Hands the updated list back to the adapter, then refreshes the uploaded counter and
            // the submit state.
            imageAdapter.setList(imageList)
            // Counts only entries with a remoteUrl, so the placeholder is excluded from the "n/4"
            // text.
            val size = imageList.filter { !TextUtils.isEmpty(it.remoteUrl) }.size
            binding.tvImgCount.text = "$size/$maxImageCount"
            updateSubmitState()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun removeImageAt(position: Int) {
        imageList.removeAt(position)
        // Appends a placeholder only when none remains and there is space; removing one of four
        // uploads leaves three and restores the add tile.
        if (imageList.size < maxImageCount && imageList.none { it.isAdd }) imageList.add(
            FeedBackImgBean()
        )
        imageAdapter.setList(imageList)
        val size = imageList.filter { !TextUtils.isEmpty(it.remoteUrl) }.size
        binding.tvImgCount.text = "$size/$maxImageCount"
    }

    private fun uploadImage(file: File): String {
        // Shows the dialog before the request; both callbacks hide it on the UI thread.
        showDialog()
        var resultUrl = ""
        // A fresh client is built for each upload, with one-minute timeouts, the header
        // interceptor and a pass-through interceptor.
        val client = OkHttpClient().newBuilder()
            .callTimeout(1, TimeUnit.MINUTES)
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .addInterceptor(HeaderInterceptor())
            .addInterceptor { chain -> proceedChain(chain) }
            .connectionPool(ConnectionPool(32, 5, TimeUnit.MINUTES))
            .build()

        // create the multipart request body
        val body: RequestBody = file.asRequestBody("image/*".toMediaTypeOrNull())
        // Sends the image as a multipart form field named file, with the file name as the part's
        // file name.
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, body)
            .build()

        // create the request object
        val request: Request = Request.Builder()
            .url(BuildConfig.UPLOAD_URL)
            .post(requestBody)
            .build()

        // send the request and handle the response
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {
            // OkHttp callbacks run off the main thread, so UI work is posted with runOnUiThread.
            override fun onFailure(call: Call, e: IOException) {
                // handle the error
                runOnUiThread {
                    hideDialog()
                    LogUtils.e("网络错误", e.message)
                    e.printStackTrace()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // handle the response
                runOnUiThread {
                    hideDialog()
                }
                try {
                    val string = response.body?.string()
                    if(string!=null){
                        // A successful body has code 1 and a data field holding a JSON string that
                        // itself carries url; only that url goes to onImageUploaded.
                        val obj = JSONObject(string)
                        val code = obj.optInt("code")
                        // Any other code, a null body or a parse error ends in an upload failure
                        // toast and leaves the list unchanged.
                        if (code == 1) {
                            val data = obj.optString("data")//上传结果
                            resultUrl = data
                            val uploadResult = JSONObject(data)
                            val url = uploadResult.optString("url")
                            LogUtils.e("Upload success",url)
                            runOnUiThread{
                                onImageUploaded(false, url)
                            }
                            ToastUtils.showLong("Upload success")
                        } else {
                            LogUtils.e("Upload failure")
                            ToastUtils.showLong("Upload failure")
                        }
                    }else{
                        ToastUtils.showLong("Upload failure")
                        LogUtils.e("Upload failure")
                    }
                } catch (e: Exception) {
                    ToastUtils.showLong("Upload failure")
                    e.printStackTrace()
                }
            }
        })

        // Give the request a second before returning
        Thread.sleep(1000)

        // Return whatever the callback has stored by now
        return resultUrl
    }

    // 拦截器
    private fun proceedChain(chain: Interceptor.Chain): Response {
        // Passes the request on unchanged and returns the next link's response.
        return chain.proceed(chain.request())
    }

    //校验邮箱格式
    private fun isEmail(email: CharSequence): Boolean {
        // Accepts any text with at least one character on each side of an @, so "x@y" passes and
        // "@y" fails.
        val emailPattern = "^(.+)@(.+)$"
        val pattern = Pattern.compile(emailPattern)
        return pattern.matcher(email).matches()
    }

    //校验手机号码格式
    private fun isPhoneNumber(phoneNumber: CharSequence): Boolean {
        // Allows an optional leading plus followed by digits only; the repeated optional digit
        // plus the final digit permit 1 to 15 digits, so "+12345" passes and "12a4" fails.
        val phonePattern = "^(|\\+)(?:[0-9]?){6,14}[0-9]$"
        val pattern = Pattern.compile(phonePattern)
        return pattern.matcher(phoneNumber).matches()
    }

    companion object {
        /**
         * Plain explicit intent with no flags, started from the context the caller passes.
         */
        fun start(context: Context) {
            val intent = Intent(context, FeedbackActivity::class.java)
            context.startActivity(intent)
        }
    }
}
