/*
 * Lets the user write a feedback report with text, a contact and up to four uploaded screenshots,
 * then submit it. A companion launcher sets a "type" extra. initData uses it to pick one of three
 * layouts and the ctype that is sent, and validateInput checks it again. Each picked image passes
 * a permission check and the picker, may be copied into app storage and compressed, and is
 * uploaded at once. Only entries that hold a returned remote URL count as attached. Submit checks
 * the form and passes a FeedBackBean to the view model. The profileState flow, collected in
 * initData, then drives the loading state, tracking and navigation.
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
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.recyclerview.widget.GridLayoutManager

import app.session.GameCache
import app.compressor.ImageCompressor
import app.binding.FeedBackBinding
import app.util.launchInActivity
import app.network.HeaderInterceptor
import app.permission.PermissionHelper
import app.permission.PermissionRequest
import app.account.PlayViewModel

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.games.yikegames.BuildConfig
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.base.BaseActivity
import com.games.yikegames.logic.model.FeedBackBean
import com.games.yikegames.logic.model.FeedBackImgBean
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import com.games.yikegames.logic.network.model.SuccessResponse
import com.games.yikegames.ui.activity.MediaViewerActivity
import com.games.yikegames.ui.mine.adapter.FeedBackImgAdapter
import com.games.yikegames.uitl.EventTracker
import com.games.yikegames.uitl.ImageLoader2

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONObject

import pub.devrel.easypermissions.AppSettingsDialog

/**
 * Implements PermissionHelper.PermissionCallbacks and passes itself to
 * PermissionHelper.onRequestPermissionsResult, so permission results come back to
 * onPermissionsGranted and onPermissionsDenied.
 */
class FeedBackSubmitActivity :
    BaseActivity<FeedBackBinding>(R.layout.activity_feedback_submit),
    PermissionHelper.PermissionCallbacks {

    private val viewModel: PlayViewModel by viewModels()
    /**
     * Sent as the report's ctype. This initial value stays only when the "type" extra matches none
     * of the branches in initData.
     */
    private var ctype = "6"

    /**
     * Backs the image grid. Uploaded entries come first. While fewer than maxImageCount images are
     * attached, the last entry is the add tile, and setImageUrl relies on that order.
     */
    private val images = mutableListOf<FeedBackImgBean>()
    /**
     * Caps the grid. Once a fourth image fills the last slot, no new add tile is appended.
     */
    private val maxImageCount = 4
    /**
     * Both limits are only shown in the counters that the text watchers update. Nothing in this
     * class cuts the input to these lengths.
     */
    private val maxContentLength = 240
    private val maxContactLength = 30

    /**
     * Lazy, so the adapter is built over the same images list that the edits below mutate. Tapping
     * iv_delete removes that entry.
     */
    private val adapter:FeedBackImgAdapter by lazy {
        FeedBackImgAdapter(images).apply {
            animationEnable = false
            addChildClickViewIds(R.id.iv_delete)
            setOnItemChildClickListener { _, view, position ->
                removeImageAt(position)
            }
            // The add tile opens the picker only when it is the last entry. Tapping any other
            // entry opens the viewer instead.
            setOnItemClickListener { adapter, view, position ->
                if (position == images.size - 1 && images[position].isAdd) {
                    pickImageOrRequest()
                } else {
                    // The viewer gets only the entries that have a remote URL, so entries without
                    // one are left out of its list.
                    val promoImages = ArrayList<String>()
                    images!!.forEach {
                        if (!it.remoteUrl.isNullOrEmpty()) {
                            promoImages.add(it.remoteUrl!!)
                        }
                    }
                    // The start index counts only uploaded entries before the tapped one. With [a,
                    // b, add], tapping b (position 1) counts [a] and gives 1.
                    MediaViewerActivity.launch(
                        this@FeedBackSubmitActivity,
                        promoImages,
                        images!!.take(position).count { !it.remoteUrl.isNullOrEmpty() }
                    )
                }
            }
        }
    }

    /**
     * Reads the launch extras to set up the screen. It also starts collecting the view model's
     * submit state for the whole lifetime of the activity.
     */
    override fun initData() {
        try {
            // A missing or unknown type matches no branch, so the layout defaults stay as they are
            // and ctype keeps its initial value.
            when (intent?.getStringExtra("type")) {
                "function" -> {
                    val subTitle = intent?.getStringExtra("subTitle") ?: ""
                    // If the caller gave no ctype extra, the value becomes "" and replaces the
                    // default.
                    ctype = intent?.getStringExtra("ctype") ?: ""
                    binding.tvSubTitle.text = subTitle
                    binding.titleBar.titleText.setText(resources.getString(R.string.feedback_function))
                    binding.tvReportDesc.visibility = View.GONE
                    binding.tvTag.visibility = View.VISIBLE
                    binding.tvTag.text = resources.getString(R.string.feedback_function)
                    binding.layoutAppInfo.visibility = View.GONE
                    binding.layoutAgreement.visibility = View.GONE
                    binding.etContent.hint = resources.getString(R.string.apply_feedback_tips)
                    binding.btnSubmit.isEnabled = true
                }
                "complaints" -> {
                    val appIcon = intent?.getStringExtra("appIcon") ?: ""
                    val appName = intent?.getStringExtra("appName") ?: ""
                    val subTitle = intent?.getStringExtra("subTitle") ?: ""
                    ctype = intent?.getStringExtra("ctype") ?: ""
                    binding.titleBar.titleText.setText(resources.getString(R.string.feedback_report))
                    binding.tvTag.text = resources.getString(R.string.feedback_report_tag)
                    ImageLoader2.loadFitCenter(binding.ivAppIcon, appIcon)
                    binding.tvAppName.text = appName
                    binding.tvReportDesc.text =
                        resources.getString(R.string.fin_applet_fdbk_report_desc_title)
                    binding.tvSubTitle.text = subTitle
                    binding.etContent.hint = resources.getString(R.string.report_feedback_tips)
                    binding.btnSubmit.isEnabled = true
                }
                "suggestions" -> {
                    // Suggestions set a fixed ctype and ignore any ctype extra.
                    ctype = "14"
                    binding.titleBar.titleText.setText(resources.getString(R.string.feedback_suggestions))
                    binding.tvTag.visibility = View.GONE
                    binding.tvSubTitle.text = resources.getString(R.string.feedback_suggestions)
                    binding.tvReportDesc.text = ""
                    binding.layoutAppInfo.visibility = View.GONE
                    binding.layoutAgreement.visibility = View.GONE
                    binding.etContent.hint = resources.getString(R.string.apply_feedback_tips)
                    binding.btnSubmit.isEnabled = true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Each submit emits Start, then Success or Failure, then Completion. The loading dialog
        // opened on Start is closed on Completion or by the failure info.
        launchInActivity {
            viewModel.profileState.collect {
                when (it) {
                    is StartResponse -> APP.eventViewModel.showLoading("loading...")
                    is SuccessResponse -> {
                        val item = it.data
                        try {
                            // Before navigating, the success is tracked with the cached game's
                            // code and name. The code falls back to "" when no game is cached.
                            val game = GameCache.getGame()
                            val params = HashMap<String, String>()
                            params["game_id"] = (game?.code ?: "")
                            params["game_name"] = EventTracker.getShenceGameName(game)
                            params["type"] = "feedback"
                            EventTracker.trackEvent("menu_detail_success", params)
                            // Closes the other feedback screens in the stack, so the success
                            // screen is the only one left from this flow.
                            ActivityUtils.finishActivity(FeedBackAppletActivity::class.java)
                            ActivityUtils.finishActivity(FeedBackCombineHintActivity::class.java)
                            ActivityUtils.finishActivity(FeedBackTypeListActivity::class.java)
                            // The 100 ms delay runs the success screen and finish after the
                            // current flow callback returns.
                            ThreadUtils.runOnUiThreadDelayed({
                                FeedBackSubmitSuccessActivity.start(this@FeedBackSubmitActivity)
                                this@FeedBackSubmitActivity.finish()
                            }, 100)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    is FailureResponse -> {
                        LogUtils.e("请求失败 = $it ")
                        // The loading state is dismissed with the failure info only when info is
                        // non-null. In the other case it is left to Completion.
                        it.info?.let { info -> APP.eventViewModel.dismissLoading(info) }
                        it.exception
                        ThreadUtils.runOnUiThreadDelayed({
                            APP.eventViewModel.showToast("Submit failure")
                        }, 100)

                    }
                    is CompletionResponse -> APP.eventViewModel.dismissLoading("loading...")
                    else -> {}
                }
            }
        }
    }

    override fun initView() {
        // initData runs before or after this depending on BaseActivity. This blanks the title
        // text, and initData sets the mode-specific title.
        binding.titleBar.titleText.text = "";
        binding.titleBar.backButton.setOnClickListener { onBackClick(it) }
        binding.btnSubmit.setOnClickListener { onSubmitClick(it) }
        binding.tvCombineHint.setOnClickListener { onCombineHintClick(it) }

        // Seeds the list with one blank bean, which acts as the add tile until an image fills it.
        images.add(FeedBackImgBean())
        // Three columns, so four images plus at most one add tile wrap onto a second row.
        binding.rvImages.layoutManager = GridLayoutManager(this, 3)
        binding.rvImages.adapter = adapter

        // 监听反馈内容输入
        binding.etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Only updates the counter label. For example, typing 12 characters shows "12/240".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val length = s?.length ?: 0
                binding.tvContentCount.text = "$length/$maxContentLength"
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // 监听联系方式输入
        binding.etContact.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val length = s?.length ?: 0
                binding.tvContactCount.text = "$length/$maxContactLength"
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * The checks run in order and the first failure shows a toast and returns false. Content comes
     * first (non-empty, at least 10 characters after trim), then contact, then at least one
     * uploaded image, and finally the agreement box, but only for complaints.
     */
    private fun validateInput(): Boolean {
        // 检查反馈内容
        val content = binding.etContent.text.toString().trim()
        if (content.isEmpty()) {
            ToastUtils.showLong("Please input content")
            return false
        }else  if(content.length < 10){
            ToastUtils.showLong("Please enter at least 10 words")
            return false
        }

        // 检查联系方式
        val contact = binding.etContact.text.toString().trim()
        if (contact.isEmpty()) {
            ToastUtils.showLong("Please input contact")
            return false
        }

        // Entries still waiting for a remote URL, and the add tile, do not count here.
        val realImages = images.filter {!it.remoteUrl.isNullOrEmpty()}
        if(realImages.isNullOrEmpty()){
            ToastUtils.showLong("Please upload img")
            return false
        }


        if(intent?.getStringExtra("type") == "complaints" && !binding.cbAgreement.isChecked){
            ToastUtils.showLong("Please check the agreement")
            return false
        }

        return true
    }

    /**
     * Picks the permission to check by SDK level. On 34+, full READ_MEDIA_IMAGES is enough, and if
     * it is missing, partial access through READ_MEDIA_VISUAL_USER_SELECTED also passes. On 33
     * only READ_MEDIA_IMAGES is checked, and below that READ_EXTERNAL_STORAGE.
     */
    private fun hasImagePermission(): Boolean {
        // 针对Android14+，检查READ_MEDIA_IMAGES或部分媒体访问权限
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (PermissionHelper.hasPermission(this, Manifest.permission.READ_MEDIA_IMAGES)) {
                return true
            }
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return PermissionHelper.hasPermission(this, permission)
    }

    /**
     * Compression depends on the formatted size string from FileUtils. Only a value in "MB" above
     * 0.6 is compressed. Sizes in KB or B, and MB values at or below 0.6, are uploaded as they
     * are.
     */
    private fun handleImagePath(imagePath: String) {
        val oSize = FileUtils.getSize(imagePath)
        if(oSize.contains("MB")){
            // A comma decimal becomes a dot before parsing. For example, "1,25MB" becomes "1,25",
            // then "1.25", which is above 0.6 and so gets compressed.
            val size = oSize.replace("MB","").replace(",",".").toDouble()
            if(size > 0.6){
               // Compresses to JPEG within 800×400 and uploads the resulting file instead of the
               // original.
               val file = ImageCompressor.Builder(APP.context)
                    .setMaxWidth(800F)
                    .setMaxHeight(400F)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .build()
                    .compressToFile(File(imagePath))
                uploadImage(file)
            }else{
                uploadImage(File(imagePath))
            }
        }else{
            uploadImage(File(imagePath))
        }
    }

    /**
     * Returns null when there is no stream. Otherwise it copies the whole stream into the temp
     * file and returns that file. The output stream is closed by use. The input stream is closed
     * by the caller's use block.
     */
    private fun copyStreamToFile(inputStream: InputStream?): File? {
        return inputStream?.let { input ->
            val file = createTempImageFile()
            val outputStream = FileOutputStream(file)
            outputStream.use { output ->
                val buffer = ByteArray(8 * 1024)
                var read: Int
                // read returns -1 at end of stream. Each chunk writes only the bytes actually
                // read.
                while (input.read(buffer).also { read = it } != -1) {
                    output.write(buffer, 0, read)
                }
                output.flush()
            }
            file
        }
    }

    /**
     * Always the same name in internal files storage, so each copy overwrites the previous picked
     * image.
     */
    private fun createTempImageFile(): File {
        return File(PathUtils.getInternalAppFilesPath(), "tempPicture.jpg")
    }

    /**
     * Removes the entry and then restores the add tile if the list is below the cap and has none.
     * For example, [a, b, c, d] with a removed becomes [b, c, d, add]. [a, b, add] with a removed
     * becomes [b, add], and no second tile is added.
     */
    private fun removeImageAt(position: Int) {
        images.removeAt(position)
        // 删除后，确保末尾仍有加号（当未达上限）
        if (images.size < maxImageCount) {
            val existAdd = images.any { it.isAdd }
            if (!existAdd) images.add(FeedBackImgBean())
        }
        adapter.setList(images)
        val realImages = images.filter {!it.remoteUrl.isNullOrEmpty()}
        // The counter counts only uploaded entries, so the add tile is never included.
        binding.tvImageCount.text = "${realImages.size}/$maxImageCount"
    }

    /**
     * ACTION_PICK over external image media. The result arrives in onImagePicked through
     * pickImageLauncher.
     */
    private fun launchImagePicker() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.setDataAndType(
            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "image/*"
        )

        pickImageLauncher.launch(intent)
    }

    /**
     * Shared by requestImagePermission and onPermissionsGranted. Results with any other code are
     * ignored.
     */
    private val permissionRequestCode = 1002
    /**
     * Registered as a property initializer so registration happens while the activity is being
     * created. The Activity Result API requires registration before the activity is started.
     */
    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onImagePicked(result)
        }

    private fun onBackClick(view: View) {
        finish()

    }

    /**
     * Only validation runs here. The outcome arrives through the profileState collector set up in
     * initData.
     */
    private fun onSubmitClick(view: View) {
        if (validateInput()) {

            try {
                // Uses the same filter as validateInput, so at least one URL is always present
                // when this runs.
                val realImages = images.filter {!it.remoteUrl.isNullOrEmpty()}

                val imageUrls = mutableListOf<String>()
                realImages!!.forEach {
                    if(!it.remoteUrl.isNullOrEmpty()){
                        imageUrls.add(it.remoteUrl!!)
                    }
                }

                // Content and contact are trimmed. Uploaded URLs are joined with commas, e.g.
                // "u1,u2". The code is the game whose applet the feedback is about.
                viewModel.submitFeedback(
                    FeedBackBean(
                        code = GameCache.getGame()?.code,
                        ctype = ctype,
                        contact = binding.etContact.text.toString().trim(),
                        content = binding.etContent.text.toString().trim(),
                        covers = imageUrls.joinToString(","),
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    private fun onCombineHintClick(view: View) {
        FeedBackCombineHintActivity.start(this)
    }

    /**
     * On 34+, both media permissions are asked in one request and the method returns early. The
     * shared request below is used only for 33 and older.
     */
    private fun requestImagePermission() {
        LogUtils.e("requestPermission")
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // SELECTED：HAS_PERMISSION，拒绝后需提供跳转设置界面操作
            PermissionHelper.requestPermissions(
                PermissionRequest.Builder(
                    this,
                    permissionRequestCode,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                )
                    .setMessage(R.string.auth_permission_error)
                    .setPositiveButton(android.R.string.ok)
                    .setNegativeButton(android.R.string.cancel)
                    .setTheme(com.games.yikegames.R.style.Theme_YikeGames)
                    .build()
            )
            return
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        PermissionHelper.requestPermissions(
            PermissionRequest.Builder(
                this,
                permissionRequestCode,
                perm
            )
                .setMessage(R.string.auth_permission_error)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel)
                .setTheme(com.games.yikegames.R.style.Theme_YikeGames)
                .build()
        )
    }

    /**
     * Called when the add tile is tapped. If permission is missing, the picker opens later from
     * onPermissionsGranted.
     */
    private fun pickImageOrRequest() {
        if (hasImagePermission()) {
            launchImagePicker()
        } else {
            requestImagePermission()
        }
    }

    /**
     * A cancelled or failed pick is logged and ignored, leaving the grid unchanged.
     */
    private fun onImagePicked(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            LogUtils.e("报错")
            return
        }

        // A MediaStore DATA path is tried first. When it yields nothing readable, the content is copied
        // into an app-private temp file and that path is used instead.
        val selectedImage = result.data?.data
        val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
        var imgPath: String? = null

        // The query runs only when the result carries a Uri. With no Uri, cursor is null and both
        // branches below do nothing.
        val cursor = selectedImage?.let {
            contentResolver.query(
                it,
                filePathColumn,
                null, null, null)
        }
        if (cursor != null && cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndex(filePathColumn[0])
            // The DATA column can be missing from the result. In that case imgPath stays null and
            // the copy path is used.
            if (columnIndex >= 0) {
                imgPath = cursor.getString(columnIndex)
            }
        }
        cursor?.close()

        // A path that exists but cannot be read also falls back to copying through the content
        // resolver.
        if (imgPath != null && File(imgPath).canRead()) {
            handleImagePath(imgPath)
        } else {
            selectedImage?.let {
                val path = getRealPathFromUri(this, it)
                if (path != null) {
                    handleImagePath(path)
                }
            }
        }
    }



    /**
     * 设置最后一张图片的地址
     */
    private fun setImageUrl(uploading: Boolean, imageUrl: String) {
        // Fills the last entry, which is expected to be the add tile. The uploading flag chooses
        // localUrl or remoteUrl. A new add tile is appended only while the list is below the cap.
        // Any exception is printed and the grid is left as it was.
        try {
            val bean = images[images.size-1]
            if(uploading){
                bean.localUrl = imageUrl
            }else{
                bean.remoteUrl = imageUrl
            }
            bean.isAdd = false
            images[images.size-1] = bean
            // Traced from one image: [a, add] with a new upload becomes [a, b, add]. From three
            // images, [a, b, c, add] becomes [a, b, c, d], and no tile is added because the size
            // is already 4.
            if (images.size < maxImageCount) {
                images.add(FeedBackImgBean())
            }
            adapter.setList(images)
            val realImages = images.filter {!it.remoteUrl.isNullOrEmpty()}
            // The denominator here is the literal 4 rather than maxImageCount.
            binding.tvImageCount.text = "${realImages.size}/4"
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shows the dialog, then posts the file as the multipart field "file" to
     * BuildConfig.UPLOAD_URL on a new OkHttp client. The result is handled asynchronously in the
     * callback, which hides the dialog and, on success, fills the grid through setImageUrl.
     */
    private fun uploadImage(file: File):String {
        showDialog()

        // One-minute limits for the whole call and each phase. HeaderInterceptor adds its headers
        // to the upload request.
        val client = OkHttpClient().newBuilder()
            .callTimeout(1, TimeUnit.MINUTES)
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .addInterceptor(HeaderInterceptor())
            .addInterceptor { chain -> chain.proceed(chain.request()) }
            .connectionPool(ConnectionPool(32, 5, TimeUnit.MINUTES))
            .build()

        var imageUrl = ""
        val requestBody = file.asRequestBody("image/*".toMediaTypeOrNull())
        val sbody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, requestBody)
            .build()

        val request = Request.Builder()
            .url(BuildConfig.UPLOAD_URL)
            .post(sbody)
            .build()

        // OkHttp runs these callbacks on a background thread, so dialog and grid changes go
        // through runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    hideDialog()
                    LogUtils.e("网络错误", e.message)
                    ToastUtils.showLong("Upload failure")
                    e.printStackTrace()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    hideDialog()
                }
                try {
                    val responseBody = response.body?.string()
                    if (responseBody != null) {
                        val jsonObject = JSONObject(responseBody)
                        // Success only when "code" is 1. A missing code reads as 0 and counts as
                        // failure.
                        val code = jsonObject.optInt("code")
                        if (code == 1) {
                            //success
                            imageUrl= jsonObject.optString("data")
                            // "data" is read as a string and parsed again as JSON for "url". For
                            // example, {"code":1,"data":{"url":"u"}} yields "u".
                            val url = JSONObject(imageUrl).optString("url")
                            LogUtils.e("Upload success", url)
                            runOnUiThread {
                                setImageUrl(false,url)
                            }
                            ToastUtils.showLong("Upload success")
                        } else {
                            LogUtils.e("Upload failure")
                            ToastUtils.showLong("Upload failure")
                        }
                    } else {
                        ToastUtils.showLong("Upload failure")
                        LogUtils.e("Upload failure")
                    }
                } catch (e: Exception) {
                    ToastUtils.showLong("Upload failure")
                    e.printStackTrace()
                }
            }
        })

        Thread.sleep(1000)

        // Returns the raw "data" string if the callback has set it during the one-second pause.
        // Otherwise it returns "".
        return imageUrl;
    }

    /**
     * Returns null when the Uri has no authority, or when opening or copying fails. Otherwise it
     * returns the path of the app-private temp copy, not a path to the source.
     */
    fun getRealPathFromUri(context: Context, uri: Uri): String? {
        val authority = uri.authority ?: return null
        var path: String? = null
        try {
            context.contentResolver.openInputStream(uri).use { inputStream ->
                val file = copyStreamToFile(inputStream)
                // 此处的 file 为在App内部文件目录中创建的临时文件
                path = file?.path
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return path
    }


    /**
     * Only the picker request's code is handled.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == permissionRequestCode) {
            // The loop stops at the first matching permission, so the picker opens once even when
            // two of them are granted together on 34+.
            for (i in 0 until perms.size) {
                if(perms[i] == Manifest.permission.READ_MEDIA_IMAGES ||
                    perms[i] == Manifest.permission.READ_EXTERNAL_STORAGE ||
                    perms[i] == Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    ){
                    launchImagePicker()
                    break;
                }
            }
        }
    }

    /**
     * The settings dialog is shown only when PermissionHelper.shouldShowRationale returns true for
     * the denied permissions. Otherwise nothing happens and the add tile can be tapped again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // 检查用户是否勾选了 "不再询问"
        if (PermissionHelper.shouldShowRationale(this, perms)) {
            // 引导用户去设置页面
            AppSettingsDialog.Builder(this)
                .setThemeResId(com.games.yikegames.R.style.Theme_YikeGames)
                .build()
                .show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LogUtils.e("权限获取")
        // Passes this activity as the callback receiver, which leads to onPermissionsGranted or
        // onPermissionsDenied.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Each launcher writes the "type" extra that initData switches on. Only function and
     * complaints pass a ctype.
     */
    companion object {
        fun launchFunction(context: Context, subTitle: String, ctype: String) {
            val intent = Intent(context, FeedBackSubmitActivity::class.java)
            intent.putExtra("type", "function")
            intent.putExtra("subTitle", subTitle)
            intent.putExtra("ctype", ctype)
            context.startActivity(intent)
        }

        /**
         * The appIcon, appName and subTitle extras fill the app info row that is shown only in
         * complaints mode.
         */
        fun launchComplaints(
            context: Context,
            appIcon: String,
            appName: String,
            subTitle: String,
            ctype: String,
        ) {
            val intent = Intent(context, FeedBackSubmitActivity::class.java)
            intent.putExtra("type", "complaints")
            intent.putExtra("appIcon", appIcon)
            intent.putExtra("appName", appName)
            intent.putExtra("subTitle", subTitle)
            intent.putExtra("ctype", ctype)
            context.startActivity(intent)
        }

        /**
         * No other extras are set, because initData supplies the subtitle and the ctype for
         * suggestions.
         */
        fun launchSuggestions(context: Context) {
            val intent = Intent(context, FeedBackSubmitActivity::class.java)
            intent.putExtra("type", "suggestions")
            context.startActivity(intent)
        }
    }


}
