/*
 * Covers sign-in from the first screen through to the stored session, using the local server and
 * treating AppStorage as the record of who is signed in. Helpers click and type on any activity,
 * read the newest toast's text, and wait for an account request by watching a SharedFlow of the
 * screen's AccountViewModel. Google sign-in is answered by googleAnswers, which plays a result
 * back to the pending sign-in hub start, so Google itself is never reached. Facebook is checked
 * only as far as the start of its activity. Most tests end by asserting what AppStorage holds and
 * which screen started next, including its from extra.
 */
package com.games.yikegames

import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import ad.api.LoginApi
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import app.account.AccountViewModel
import app.session.AppStorage
import com.games.yikegames.logic.model.LoginBean
import com.games.yikegames.logic.model.TokenBean
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.ui.login.activity.EmailLoginActivity
import com.games.yikegames.ui.login.activity.EmailRegistActivity
import com.games.yikegames.ui.login.activity.LoginActivity
import com.games.yikegames.ui.login.activity.LoginBindActivity
import com.games.yikegames.ui.main.activity.MainActivity
import com.games.yikegames.ui.mine.activity.BindEmailActivity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.syvonix.lib.applet.interfaces.ICallback
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Signing in: the sign-in screen (agreement, Google), e-mail sign-in and sign-up, the session's end. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * The toast's text is taken from the first TextView found in its view. With no toast, the null
     * text turns into the string null.
     */
    private fun lastToast() =
        (ShadowToast.getLatestToast()?.view?.let { AppStart.find(it) { v -> v is TextView } } as TextView?)?.text.toString()

    /** Clicks [id] and waits for the answer to the request it makes: [flow] of the screen's account model ends once more. */
    private fun Activity.answered(id: Int, flow: (AccountViewModel) -> SharedFlow<BaseResponse>) {
        // The model comes from the activity's own ViewModelProvider, so it is the same instance
        // the screen uses.
        val results = flow(ViewModelProvider(this as ComponentActivity)[AccountViewModel::class.java])
        // The replay cache may already hold an earlier completion. Keeping it and comparing by
        // identity makes the wait end only on a new one.
        val before = results.replayCache.lastOrNull()
        click(id)
        AppStart.idle { results.replayCache.lastOrNull().let { it is CompletionResponse && it !== before } }
    }

    @Test
    fun aSessionTheServerNoLongerKnowsSignsOutAtTheStartAndOpensSignIn() {
        // A token this server did not issue, stored together with login info, makes the start find
        // a session the server does not know.
        AppStorage.saveSession("a-token-of-an-earlier-server")
        AppStorage.saveLoginInfo(LoginBean("", "", "", "", "Player One", TokenBean("a-token-of-an-earlier-server", 0), "1"))
        val server = AppStart.server()
        try {
            // The start follows the screens it opens; the sign-in screen may come after the main screen has settled.
            val screen = AppStart.launch()
            // The launch may end on either screen, so the sign-in intent is taken from the screen
            // itself or from the next started activity.
            val signIn = if (screen is LoginActivity) screen.intent else AppStart.nextStarted()
            assertEquals(LoginActivity::class.java.name, signIn.component!!.className)
            // The profile request is what exposes the unknown session; after it, no login is
            // stored.
            assertTrue("game/getUserInfo" in server.requests())
            assertFalse(AppStorage.isLoggedIn())
        } finally {
            server.stop()
        }
    }

    @Test
    fun signInNeedsTheAgreementThenGoogleGivesTheServersSession() {
        val server = AppStart.server()
        try {
            AppStart.launch()
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            // Clearing earlier starts means nextStartedActivityForResult below sees only what
            // these clicks start.
            shadowOf(login).clearNextStartedActivities()
            // After this one click the box is unchecked, as the refused Google click and its toast
            // show. The second click on the box turns it back on.
            login.click(R.id.login_agreement_check)
            login.click(R.id.login_google)
            assertEquals(login.getString(R.string.agree_to_the_privacy_policy_and_terms_of_service), lastToast())
            assertNull(shadowOf(login).nextStartedActivityForResult)

            login.click(R.id.login_agreement_check)
            // Facebook's button opens its SDK's sign-in (whose "me" request needs facebook.com, not reached here).
            login.click(R.id.login_facebook)
            // Only the start of Facebook's activity is checked; no result is ever played back to
            // it.
            assertEquals("com.facebook.FacebookActivity", shadowOf(login).nextStartedActivityForResult.intent.component!!.className)
            login.click(R.id.login_google)
            // googleAnswers returns an account for g-77 to the pending sign-in. The app then signs
            // in to the local server with it, storing the name, the google login type and an
            // expiry in seconds later than now.
            googleAnswers(login, "g-77", "Gina Green", "gina@example.com")
            val main = AppStart.nextStarted()
            assertEquals(MainActivity::class.java.name, main.component!!.className)
            // The Google path starts the main screen with from set to -1.
            assertEquals("-1", main.getStringExtra("from"))
            assertTrue(AppStorage.isLoggedIn())
            assertEquals("Gina Green", AppStorage.getUsername())
            assertEquals("google", AppStorage.getLoginType())
            assertTrue(AppStorage.getExpire() > System.currentTimeMillis() / 1000)
        } finally {
            server.stop()
        }
    }

    @Test
    fun emailSignInTurnsDownEmptyFieldsUnknownAccountsAndWrongPasswords() {
        val server = AppStart.server()
        try {
            AppStart.launch()
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            login.click(R.id.login_email)
            val email = AppStart.follow(AppStart.nextStarted())
            assertTrue(email is EmailLoginActivity)

            // On this screen btn_register is the sign-in button. With the e-mail empty it toasts
            // tipsE; with only the password empty it toasts tipsP. Neither case sends
            // api/v2/login.
            email.click(R.id.btn_register)
            assertEquals(email.getString(R.string.tipsE), lastToast())
            email.type(R.id.et_email, "player@example.com")
            email.click(R.id.btn_register)
            assertEquals(email.getString(R.string.tipsP), lastToast())
            assertFalse("api/v2/login" in server.requests())

            email.type(R.id.et_email, "nobody@example.com")
            email.type(R.id.et_login_password, "secret12")
            // An unknown e-mail, and then a wrong password, each send exactly one login request,
            // waited on through registerFlow. Neither stores a session or starts a screen.
            email.answered(R.id.btn_register) { it.registerFlow }
            email.type(R.id.et_email, "player@example.com")
            email.type(R.id.et_login_password, "secret13")
            email.answered(R.id.btn_register) { it.registerFlow }
            assertEquals(2, server.requests().count { it == "api/v2/login" })
            assertFalse(AppStorage.isLoggedIn())
            assertNull(shadowOf(email).nextStartedActivity)

            email.type(R.id.et_login_password, "secret12")
            // With the right password the sign-in completes and starts the next screen with from
            // set to 2.
            email.click(R.id.btn_register)
            assertEquals("2", AppStart.nextStarted().getStringExtra("from"))
            assertEquals("Player One", AppStorage.getUsername())
            assertTrue(AppStorage.isLoggedIn())
        } finally {
            server.stop()
        }
    }

    @Test
    fun signUpMakesAnAccountTheServerKeepsButNotTwiceForOneEmail() {
        val server = AppStart.server()
        try {
            AppStart.launch()
            val email = Robolectric.buildActivity(EmailLoginActivity::class.java).setup().get()
            email.click(R.id.tv_log)
            val signUp = AppStart.follow(AppStart.nextStarted())
            assertTrue(signUp is EmailRegistActivity)
            signUp.type(R.id.et_register_email, "player@example.com")
            signUp.type(R.id.et_register_password, "another1")
            // Signing up an e-mail the server already has ends through resetPasswordFlow and
            // leaves no session.
            signUp.answered(R.id.btn_register) { it.resetPasswordFlow }
            assertFalse(AppStorage.isLoggedIn())

            signUp.type(R.id.et_register_email, "newbie@example.com")
            // A new e-mail with the same password succeeds. The stored user name, newbie, matches
            // the address before its @.
            signUp.click(R.id.btn_register)
            assertEquals("2", AppStart.nextStarted().getStringExtra("from"))
            assertEquals("newbie", AppStorage.getUsername())

            // The new account signs in with its password afterwards.
            AppStorage.clearLoginData()
            val again = Robolectric.buildActivity(EmailLoginActivity::class.java).setup().get()
            again.type(R.id.et_email, "newbie@example.com")
            again.type(R.id.et_login_password, "another1")
            again.click(R.id.btn_register)
            AppStart.nextStarted()
            assertEquals("newbie@example.com", AppStorage.getLoginInfo()!!.email)
        } finally {
            server.stop()
        }
    }

    @Test
    fun theMainScreenRefreshesTheSignedInUsersProfileFromTheServer() {
        val server = AppStart.server()
        try {
            AppStart.launch()
            val email = Robolectric.buildActivity(EmailLoginActivity::class.java).setup().get()
            email.type(R.id.et_email, "player@example.com")
            email.type(R.id.et_login_password, "secret12")
            email.click(R.id.btn_register)
            // Waiting for the next start lets the sign-in finish before the stored name is
            // overwritten.
            AppStart.nextStarted()
            // The profile kept here is older than the account's.
            AppStorage.saveUsername("An old name")
            // The second launch asks the server for the profile, replacing the older stored name.
            AppStart.launch()
            AppStart.idle { AppStorage.getUsername() == "Player One" }
            assertEquals("Player One", AppStorage.getUsername())
        } finally {
            server.stop()
        }
    }

    @Test
    fun anAppletsBindSignsInWithGoogleAndAnEmailBoundThenSignsIntoTheSameAccount() {
        val server = AppStart.server()
        try {
            val main = AppStart.launch()
            // An applet asks for a bound login: LoginApi opens the bind screen, whose dialog signs in with Google.
            val answers = mutableListOf<JSONObject>()
            // The callback collects every success and ignores failures. Its starts go through the
            // main activity, so Robolectric records them there.
            val applet = object : ICallback {
                override fun onSuccess(result: JSONObject) { answers += result }
                override fun onFail(result: JSONObject) {}
                override fun onFail() {}
                override fun startActivity(intent: Intent) = main.startActivity(intent)
                override fun startActivityForResult(intent: Intent, requestCode: Int) = main.startActivityForResult(intent, requestCode)
            }
            val api = LoginApi(main)
            api.invoke("login", JSONObject().put("isBind", true), applet)
            val bind = AppStart.follow(AppStart.nextStarted())
            assertTrue(bind is LoginBindActivity)
            shadowOf(bind).clearNextStartedActivities()
            bind.click(R.id.iv_google)
            googleAnswers(bind, "g-88", "Gus Grey", "gus@example.com")
            AppStart.idle { AppStorage.isLoggedIn() }
            // After this canceled result for request code 100, the applet has received exactly one
            // success, and it carries the signed-in name.
            api.onActivityResult(100, Activity.RESULT_CANCELED, null, applet)
            assertEquals("Gus Grey", answers.single().getString("name"))
            // The account id is kept so the test can show the bound e-mail later signs into this
            // same account.
            val account = AppStorage.getLoginInfo()!!.id

            // Nothing in the app opens the bind-e-mail screen (see the README); it binds the signed-in account.
            val form = Robolectric.buildActivity(BindEmailActivity::class.java).setup().get()
            // The form checks the e-mail format first, then asks for the second field. Only with
            // both filled and valid does it send and finish.
            form.type(R.id.first_input, "gus at mail")
            form.click(R.id.bt_login_confirm)
            assertEquals(form.getString(R.string.email_format_error), lastToast())
            form.type(R.id.first_input, "gus@mail.example")
            form.click(R.id.bt_login_confirm)
            assertEquals(form.getString(R.string.code_hint), lastToast())
            form.type(R.id.second_input, "pass1234")
            form.click(R.id.bt_login_confirm)
            // Binding waits on the server, so the test waits until the form finishes itself.
            AppStart.idle { form.isFinishing }
            assertTrue(form.isFinishing)

            AppStorage.clearLoginData()
            val email = Robolectric.buildActivity(EmailLoginActivity::class.java).setup().get()
            email.type(R.id.et_email, "gus@mail.example")
            email.type(R.id.et_login_password, "pass1234")
            email.click(R.id.btn_register)
            assertEquals("2", AppStart.nextStarted().getStringExtra("from"))
            // Signing in with the bound e-mail and password returns the Google account's id and
            // name.
            assertEquals(account, AppStorage.getLoginInfo()!!.id)
            assertEquals("Gus Grey", AppStorage.getUsername())
        } finally {
            server.stop()
        }
    }

    companion object {
        /**
         * Google's sign-in hands back the account it signed in, with an id token (a JWT) naming it: what
         * GoogleSignIn's own hub activity puts in its result.
         */
        fun googleAnswers(screen: Activity, sub: String, name: String, email: String) {
            // Must be called right after the click that starts Google sign-in, because it reads
            // that pending start and fails unless it targets the sign-in hub.
            val request = shadowOf(screen).nextStartedActivityForResult
            assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", request.intent.component!!.className)
            // Each token part is URL-safe Base64 with no padding or line breaks, as JWT parts are.
            fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            // The token has the form header.payload.signature. The payload carries sub, name and
            // email, and the last part is the literal sig.
            val token = part("{\"alg\":\"none\"}") + "." + part("{\"sub\":\"$sub\",\"name\":\"$name\",\"email\":\"$email\"}") + ".sig"
            // The account JSON repeats sub as its id and adds the token, the e-mail, the name and
            // an expiry one hour ahead, in seconds.
            val account = GoogleSignInAccount.zab(
                "{\"id\":\"$sub\",\"tokenId\":\"$token\",\"email\":\"$email\",\"displayName\":\"$name\"," +
                    "\"expirationTime\":\"${System.currentTimeMillis() / 1000 + 3600}\",\"obfuscatedIdentifier\":\"$sub\",\"grantedScopes\":[]}"
            )
            // Clearing before replying keeps the caller's next-start checks from seeing the
            // sign-in hub's start again.
            shadowOf(screen).clearNextStartedActivities()
            // Delivers RESULT_OK, with the account under googleSignInAccount, to the screen for
            // the original request intent, as if the hub had returned.
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        }
    }
}
