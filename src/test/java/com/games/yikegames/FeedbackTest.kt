/*
 * Drives the feedback screens under Robolectric and checks what the stub server stored. The
 * helpers chain the screens together. startedBy clears the shadow's queue of started activities,
 * runs a click and waits for the next intent, and open builds and sets up the activity that intent
 * names. pick answers the form's pending pick request with an image it puts in MediaStore and
 * writes to disk, and lastToast reads the latest toast's text. Pictures are uploaded as they are
 * picked, so the covers field that is submitted holds upload URLs.
 */
package com.games.yikegames

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.ui.activity.MediaViewerActivity
import com.games.yikegames.ui.login.activity.LoginPreActivity
import com.games.yikegames.ui.mine.activity.FeedBackAppletActivity
import com.games.yikegames.ui.mine.activity.FeedBackCombineHintActivity
import com.games.yikegames.ui.mine.activity.FeedBackSubmitSuccessActivity
import com.games.yikegames.ui.mine.activity.FeedBackTypeListActivity
import com.games.yikegames.ui.mine.activity.FeedbackActivity
import com.games.yikegames.uitl.GoodsClickReporter
import com.games.yikegames.uitl.MiniProgramHelper
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Feedback: the general form from settings, and an applet's feedback pages; pictures go up first. */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {

    /**
     * A getter, so each use reads the Application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A picture put in the device's gallery (Robolectric's MediaStore), picked there and handed back. */
    private fun pick(form: Activity, n: Int) {
        // Consumes the form's pending for-result start; a pick with no such request fails here.
        val request = shadowOf(form).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "picture$n.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        })!!
        // The row's DATA column is the file path; the file is written there with the text "picture
        // n", which the upload check compares.
        val path = app.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        File(path).apply { parentFile!!.mkdirs() }.writeBytes("picture $n".toByteArray())
        // RESULT_OK with the uri as data, the shape a gallery pick returns.
        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * With no toast the chain yields null, and toString turns that into the text "null".
     */
    private fun lastToast() =
        (ShadowToast.getLatestToast()?.view?.let { AppStart.find(it) { v -> v is TextView } } as TextView?)?.text.toString()

    /** The activity that [from] starts on [action], waited for (slow machines). */
    private fun startedBy(from: Activity, action: () -> Unit): Intent {
        // Clearing first means an intent left over from an earlier step cannot be taken for this
        // action's.
        shadowOf(from).clearNextStartedActivities()
        action()
        var next: Intent? = null
        // The lambda keeps the intent it found; if none came, the !! below ends the test.
        AppStart.idle(60) { next = shadowOf(from).nextStartedActivity; next != null }
        return next!!
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * The intent must name its component; the class is loaded by that name, and setup() takes the
     * activity through create to resume.
     */
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

    @Test
    fun feedbackFromSettingsUploadsItsPicturesThenSendsThem() {
        val server = AppStart.server()
        try {
            AppStart.launch()
            // The me page (the code's own launcher for it from the app), its settings, the feedback row.
            LoginPreActivity.startFromApp()
            val me = AppStart.follow(AppStart.nextStarted())
            // Each screen comes from a click on the one before it: me, then settings, then the
            // form.
            val settings = open(startedBy(me) { me.click(R.id.btn_setting) })
            val form = open(startedBy(settings) { settings.click(R.id.row_three) }) as FeedbackActivity
            val grid = form.findViewById<RecyclerView>(R.id.rv_images)
            val count = form.findViewById<TextView>(R.id.tv_img_count)

            // The add tile asks for the pictures permission first; once granted, the picker opens.
            grid.getChildAt(0).performClick()
            // Robolectric only records the request, so the test grants the permission and delivers
            // the result by hand.
            val asked = shadowOf(form).lastRequestedPermission
            assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0])
            shadowOf(app).grantPermissions(*asked.requestedPermissions)
            form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            // The first picker is already open. After n-1 pictures the add tile is child n-1, so
            // for n = 3 child 2 is tapped.
            for (n in 1..4) {
                if (n > 1) grid.getChildAt(n - 1).performClick()
                pick(form, n)
                AppStart.idle(0) { count.text.toString() == "$n/4" }
            }
            // Picture 3's bytes, as pick wrote them, are stored under uploads/3.
            assertEquals("picture 3", String(server.data().uploaded("uploads/3")))
            val urls = (1..4).map { "${BuildConfig.API_BASE_URL}uploads/$it" }

            // Four pictures leave no add tile: the last one opens the preview, not the picker.
            assertEquals(4, grid.childCount)
            // Child 3 is the fourth picture, so the preview opens on its last page.
            val preview = startedBy(form) { grid.getChildAt(3).performClick() }
            assertEquals(urls, preview.getStringArrayListExtra("list"))
            assertEquals("4/4", open(preview).findViewById<TextView>(R.id.page_counter).text.toString())

            // Removing the first picture brings the add tile back.
            grid.getChildAt(0).findViewById<View>(R.id.feedback_root).performClick()
            assertEquals("3/4", count.text.toString())
            // Three pictures plus the returned add tile make four items.
            assertEquals(4, grid.adapter!!.itemCount)

            // No content: the form's own hint, and nothing is sent.
            form.click(R.id.tv_submit)
            assertEquals("Please enter the details you want to feedback", lastToast())

            form.click(R.id.rb_report_yllb)
            form.findViewById<EditText>(R.id.et_content).setText("The game stutters after level 3")
            form.findViewById<EditText>(R.id.et_contact).setText("player@example.com")
            val done = startedBy(form) { form.click(R.id.tv_submit) }
            assertEquals(FeedBackSubmitSuccessActivity::class.java.name, done.component!!.className)
            // single() fails unless exactly one feedback record was stored, so the empty submit
            // must have sent nothing.
            val sent = server.data().records("feedback").single()
            assertEquals("4", sent.get("ctype").asString)
            assertEquals("The game stutters after level 3", sent.get("content").asString)
            assertEquals("player@example.com", sent.get("contact").asString)
            // The first picture was removed, so covers lists uploads 2, 3 and 4, comma-joined.
            assertEquals(urls.drop(1).joinToString(","), sent.get("covers").asString)
        } finally {
            server.stop()
        }
    }

    @Test
    fun appletFeedbackIsSentWithTheAppletsGame() {
        val server = AppStart.server()
        try {
            AppStart.launch()
            // Granted before the form opens, so its add tile goes straight to the picker with no
            // request to answer.
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
            // An applet game started as the lists start one (the app's SDK set-up as a new process makes it): the
            // store refuses the SDK key, so its screen shows the error page; the menu's Feedback reaches the
            // handler the app registers for it.
            APP.isInitMiniProgram = false
            GoodsClickReporter.reportClick(GoodsBean(code = "g003", name = "Tower Blocks", appId = "applet-g003"), true)
            // Started intents are taken in turn until one names FinAppHomeActivity. Any before it
            // are dropped, and first() throws if the queue runs out.
            val started = generateSequence { AppStart.nextStarted() }.first { it.component?.className == FinAppHomeActivity::class.java.name }
            val appletScreen = Robolectric.buildActivity(FinAppHomeActivity::class.java, started).setup().get()
            val hub = open(startedBy(appletScreen) {
                // The handler is called directly with the applet id "applet-g003", the id the
                // GoodsBean above carries.
                MiniProgramHelper.ProcessCallHandler(app).onMainProcessCall("goFeedback", "applet-g003", null)
            }) as FeedBackAppletActivity

            // Its three ways in: suggestions, a function problem, a complaint about the applet.
            assertEquals("suggestions", startedBy(hub) { hub.click(R.id.open_submit) }.getStringExtra("type"))
            val functions = open(startedBy(hub) { hub.click(R.id.open_type_list) }) as FeedBackTypeListActivity
            // The second row of the function list is the one checked; its intent carries both a
            // type and a ctype.
            val function = startedBy(functions) { functions.findViewById<RecyclerView>(R.id.rv_types).getChildAt(1).performClick() }
            assertEquals("function" to "8", function.getStringExtra("type") to function.getStringExtra("ctype"))
            val reports = open(startedBy(hub) { hub.click(R.id.open_type_list_with_app) }) as FeedBackTypeListActivity
            // The complaint list's first row opens the form that the rest of the test fills in.
            val form = open(startedBy(reports) { reports.findViewById<RecyclerView>(R.id.rv_types).getChildAt(0).performClick() })

            val hint = startedBy(form) { form.click(R.id.tv_combine_hint) }
            assertEquals(FeedBackCombineHintActivity::class.java.name, hint.component!!.className)

            form.findViewById<RecyclerView>(R.id.rv_images).getChildAt(0).performClick()
            pick(form, 1)
            // This form counts pictures in tv_image_count, out of four as in the general form.
            AppStart.idle(0) { form.findViewById<TextView>(R.id.tv_image_count).text.toString() == "1/4" }
            form.findViewById<EditText>(R.id.et_content).setText("It shows adverts over the game")
            form.findViewById<EditText>(R.id.et_contact).setText("player@example.com")
            // A complaint needs the agreement ticked: until then, the form's hint and nothing sent.
            form.click(R.id.btn_submit)
            assertEquals("Please check the agreement", lastToast())
            form.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
            val done = startedBy(form) { form.click(R.id.btn_submit) }
            assertEquals(FeedBackSubmitSuccessActivity::class.java.name, done.component!!.className)
            val sent = server.data().records("feedback").single()
            // The record carries the game's code from the GoodsBean reported at the start, not its
            // applet id.
            assertEquals("g003", sent.get("code").asString)
            assertEquals("11", sent.get("ctype").asString)
            assertEquals("${BuildConfig.API_BASE_URL}uploads/1", sent.get("covers").asString)
        } finally {
            // Stopped in finally so the next test starts its own server.
            server.stop()
        }
    }
}
