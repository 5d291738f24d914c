/*
 * Robolectric tests of the signed-in account's pages, each starting from a launch and a sign-in on
 * the e-mail login screen against the test server. The private helpers build the navigation in
 * steps: signIn submits the form and follows the screen it starts, mePage clicks the main screen's
 * me control, and settings opens the settings page from there. Screens are reached by catching the
 * intent an action started and building the activity it names, with that intent. Most changes are
 * checked in the UI, in AppStorage and in the server's stored data.
 */
package com.games.yikegames

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.WebNavigator
import app.session.AppStorage
import com.chad.library.adapter.base.BaseQuickAdapter
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.WebBean
import com.games.yikegames.ui.detail.activity.DetailMiddleActivity
import com.games.yikegames.ui.login.activity.EmailLoginActivity
import com.games.yikegames.ui.login.activity.LoginPreActivity
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.mine.activity.AvatarActivity
import com.games.yikegames.ui.mine.activity.FeedbackActivity
import com.games.yikegames.ui.mine.activity.LanguageActivity
import com.games.yikegames.ui.mine.activity.NickNameActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random

/** The account's pages: the me page with its play history, settings, nickname, avatar and language. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The first TextView in the latest toast's view; with no toast the safe calls give null, and
     * toString turns that into "null", so comparisons fail until a toast shows.
     */
    private fun lastToast() =
        (ShadowToast.getLatestToast()?.view?.let { AppStart.find(it) { v -> v is TextView } } as TextView?)?.text.toString()

    /** The activity that [from] starts on [action], waited for (slow machines). */
    private fun startedBy(from: Activity, action: () -> Unit): Intent {
        // Intents started earlier are dropped first, so the wait can end only on one that this
        // action started.
        shadowOf(from).clearNextStartedActivities()
        action()
        var next: Intent? = null
        // nextStartedActivity takes the intent it returns off the queue, so the lambda keeps it in
        // next rather than reading it again.
        AppStart.idle(60) { next = shadowOf(from).nextStartedActivity; next != null }
        return next!!
    }

    /**
     * The activity is built from the class named in the intent and given the intent itself, so it
     * sees the extras it was started with; setup takes it through to resumed.
     */
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

    /** Signs in on the e-mail screen and goes on to the main screen it opens. */
    private fun signIn(email: String, password: String) {
        val login = Robolectric.buildActivity(EmailLoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_email).setText(email)
        login.findViewById<EditText>(R.id.et_login_password).setText(password)
        // btn_register is the form's submit control; the intent it starts is then followed.
        login.click(R.id.btn_register)
        AppStart.follow(AppStart.nextStarted())
    }

    /** The me page, opened by its control on the main screen [home]. */
    private fun mePage(home: Activity): LoginPreActivity = AppStart.follow(startedBy(home) { home.click(R.id.tv_main_me) }) as LoginPreActivity

    /**
     * The settings activity is built from the intent that btn_setting on the me page started.
     */
    private fun settings(home: Activity): Activity = mePage(home).let { me -> open(startedBy(me) { me.click(R.id.btn_setting) }) }

    @Test
    fun theMePageShowsTheAccountAndItsPlayHistoryPagedWithDeleteAndDetail() {
        val server = AppStart.server()
        try {
            val home = AppStart.launch()
            signIn("fan@example.com", "arcade34")
            val me = mePage(home)
            val rows = me.findViewById<RecyclerView>(R.id.recycler_history)
            val adapter = rows.adapter as BaseQuickAdapter<*, *>
            fun codes() = adapter.data.map { (it as GoodsBean).code }
            // The first page holds 20 rows, and the wait ends once they are loaded.
            AppStart.idle { codes().size == 20 }
            assertEquals("ID:2", me.text(R.id.tv_id))
            assertEquals("Arcade Fan", me.text(R.id.tv_nickname))
            assertEquals(View.GONE, me.findViewById<View>(R.id.btn_show_login).visibility)
            // The rows count down by code: g040 to g021 on the first page.
            assertEquals("g040", codes().first())

            // The next page comes with the list's load-more.
            me.findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoLoadMore()
            // 20 rows plus the 4 left makes 24, ending at g017, since g040 down to g017 is 24
            // codes.
            AppStart.idle { codes().size == 24 }
            assertEquals("g017", codes().last())

            // Delete: the row's menu offers it first; the server forgets the game.
            rows.scrollToPosition(0)
            AppStart.idle(2)
            rows.getChildAt(0).findViewById<View>(R.id.ivMore).performClick()
            // The row's menu is a PopupWindow, found through the application's shadow.
            val menu = shadowOf(app).latestPopupWindow
            assertTrue(menu.isShowing)
            // No delete request may go out before the menu item is chosen.
            assertTrue("game/delGameHistory" !in server.requests())
            menu.contentView.findViewById<View>(R.id.menu_delete).performClick()
            AppStart.idle { codes().size == 23 }
            assertEquals("g039", codes().first())
            // The server keeps this history under history:2, the account's ID, and g040 must be
            // gone from it.
            assertFalse("g040" in server.data().records("history:2").map { it.get("code").asString })

            // A game of the history opens its detail.
            val detail = startedBy(me) { rows.getChildAt(0).performClick() }
            assertEquals(DetailMiddleActivity::class.java.name, detail.component!!.className)
            assertEquals("g039", (detail.getSerializableExtra("bean") as GoodsBean).code)
        } finally {
            server.stop()
        }
    }

    @Test
    fun settingsRowsOpenTheirPagesCheckForUpdatesAndSignOut() {
        val server = AppStart.server()
        try {
            val home = AppStart.launch()
            signIn("player@example.com", "secret12")
            val settings = settings(home)
            // Each row goes through startedBy, so each intent checked is the one that row started.
            fun page(row: Int) = startedBy(settings) { settings.click(row) }
            assertEquals(FeedbackActivity::class.java.name, page(R.id.row_three).component!!.className)
            assertEquals(AvatarActivity::class.java.name, page(R.id.row_four).component!!.className)
            assertEquals(NickNameActivity::class.java.name, page(R.id.row_five).component!!.className)
            assertEquals(LanguageActivity::class.java.name, page(R.id.row_six).component!!.className)
            // Rows one and seven open web pages; their WebBean content is the page URL.
            val terms = page(R.id.row_one).getSerializableExtra(WebNavigator.extraKey) as WebBean
            assertEquals("https://api.portal.example/game/about.html", terms.content)
            val policy = page(R.id.row_seven).getSerializableExtra(WebNavigator.extraKey) as WebBean
            assertEquals("https://api.portal.example/game/policy.html", policy.content)

            // The update check: the server's version data names this version, so it is the latest.
            settings.click(R.id.cl_set_version)
            // The toast is compared with the string resource, not a literal, so the check holds in
            // any app language.
            AppStart.idle { lastToast() == settings.getString(R.string.设置_已是最新版本) }
            assertEquals(settings.getString(R.string.设置_已是最新版本), lastToast())

            // Sign out: the session and the web pages' cookies go, and the me page opens signed out.
            CookieManager.getInstance().setCookie("https://api.portal.example", "visit=1")
            val me = startedBy(settings) { settings.click(R.id.row_eight) }
            assertEquals(LoginPreActivity::class.java.name, me.component!!.className)
            assertFalse(AppStorage.isLoggedIn())
            assertNull(CookieManager.getInstance().getCookie("https://api.portal.example"))
            // The me page built from the sign-out intent shows btn_show_login again.
            assertEquals(View.VISIBLE, open(me).findViewById<View>(R.id.btn_show_login).visibility)
        } finally {
            server.stop()
        }
    }

    @Test
    fun aNicknameIsNeededAndANewOneIsSavedOnTheServerAndShown() {
        val server = AppStart.server()
        try {
            val home = AppStart.launch()
            signIn("player@example.com", "secret12")
            val settings = settings(home)
            val form = open(startedBy(settings) { settings.click(R.id.row_five) })
            val field = form.findViewById<EditText>(R.id.et_nickname)
            assertEquals("Player One", field.text.toString())
            field.setText("")
            form.click(R.id.tv_title_right)
            // An empty name is refused with the tip_set_nickname toast, and the form stays open.
            assertEquals(form.getString(R.string.tip_set_nickname), lastToast())

            field.setText("Night Owl")
            form.click(R.id.tv_title_right)
            // The form finishes once the save is done; the server's account 1, AppStorage and the
            // settings page still open must then all hold the new name.
            AppStart.idle { form.isFinishing }
            assertEquals("Night Owl", server.data().account("1")!!.get("nickname").asString)
            assertEquals("Night Owl", AppStorage.getUsername())
            assertEquals("Night Owl", settings.text(R.id.label_two))
        } finally {
            server.stop()
        }
    }

    @Test
    fun aPickedAvatarIsCompressedUploadedSavedOnTheServerAndShown() {
        val server = AppStart.server()
        try {
            val home = AppStart.launch()
            signIn("player@example.com", "secret12")
            val settings = settings(home)
            val form = open(startedBy(settings) { settings.click(R.id.row_four) }) as AvatarActivity
            // Image read permission is granted before the click so the picker can start.
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
            form.click(R.id.name)

            // The system picker hands back a photo of the gallery (Robolectric's MediaStore), over 1 MB.
            val request = shadowOf(form).nextStartedActivityForResult
            // The app must ask for the image with an ACTION_PICK intent, started for a result.
            assertEquals(Intent.ACTION_PICK, request.intent.action)
            // A MediaStore row is inserted and its DATA path read back; the noise PNG is written
            // to that path so the picked uri has real bytes behind it.
            val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "me.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            })!!
            val path = app.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!
                .use { it.moveToFirst(); it.getString(0) }
            // 700 by 700 random pixels give about 1.47 MB of raw RGB, and a noise PNG stays near
            // that size.
            val photo = File(path).apply { parentFile!!.mkdirs() }.apply { writeBytes(noisePng(700)) }
            shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            AppStart.idle { server.data().uploaded("uploads/1") != null }
            // The upload must be under a quarter of the photo's size, which shows it was
            // compressed before it was sent.
            assertTrue(server.data().uploaded("uploads/1")!!.size < photo.length() / 4)

            AppStart.idle { lastToast() == "Upload success" }
            form.click(R.id.icon)
            AppStart.idle { form.isFinishing }
            // After the icon click the form finishes; the upload's URL, API_BASE_URL plus
            // uploads/1, must then be the avatar on the server and in storage.
            val url = "${BuildConfig.API_BASE_URL}uploads/1"
            assertEquals(url, server.data().account("1")!!.get("avatar").asString)
            assertEquals(url, AppStorage.getUserAvatar())
        } finally {
            server.stop()
        }
    }

    /** A PNG of random pixels, [size] pixels square: it hardly compresses. */
    private fun noisePng(size: Int): ByteArray {
        // TYPE_INT_RGB has no alpha, so setRGB keeps only the low 24 bits of each random int.
        val image = java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB)
        // The fixed seed 1 makes the same image on every run.
        val random = Random(1)
        for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, random.nextInt())
        // javax.imageio works here because Robolectric tests run on the desktop JVM.
        return ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }

    @Test
    fun theLanguageChosenIsStoredAndTheAppComesBackInIt() {
        val server = AppStart.server()
        try {
            // No sign-in comes first: the settings page is reached from the me page while signed
            // out.
            val settings = settings(AppStart.launch())
            val language = open(startedBy(settings) { settings.click(R.id.row_six) })
            // right_panel applies the choice, and the activity it starts must be the main screen.
            val main = startedBy(language) { language.click(R.id.right_panel) }
            assertEquals(MainActivity::class.java.name, main.component!!.className)
            // Masking with the flag checks only that bit, whatever other flags the intent has.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
            assertEquals("in", AppStorage.getLanguage2())
            val agreement = mePage(AppStart.follow(main)).findViewById<TextView>(R.id.tv_agreement)
            // The text under each ClickableSpan of the agreement line, in span order.
            val links = (agreement.text as Spanned).let { t -> t.getSpans(0, t.length, ClickableSpan::class.java).map { t.subSequence(t.getSpanStart(it), t.getSpanEnd(it)).toString() } }
            // Both link texts must be in the stored language, in.
            assertEquals(listOf("Persyaratan Layanan", "Kebijakan pribadi"), links)
        } finally {
            server.stop()
        }
    }
}
