/*
 * Tests the login screen's two routes: email and password checked by the server, and a web login
 * page whose final redirect the WebViewClient handles. Success shows in LibUtils' stored user
 * name, token and provider and in the assessments screen starting; failure in the error text or a
 * dialog and an empty token. nhsLoginRedirect asks the server's authorize endpoint for its
 * redirect with redirects off and hands the Location to the client.
 */
package com.evvavel

import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evvavel.asknhs.AskNHSAssessmentsActivity
import com.evvavel.asknhs.AskNHSLoginActivity
import com.evvavel.asknhs.AskNHSPostCodeActivity
import com.evvavel.sdk.utils.LibUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

class LoginTest : AppTest() {
    private fun typeCredentials(activity: AskNHSLoginActivity, email: String, password: String) {
        activity.findViewById<EditText>(R.id.email_field).setText(email)
        activity.findViewById<EditText>(R.id.password_field).setText(password)
    }

    @Test
    fun emailAndPasswordSignInOpensTheAssessments() {
        val activity = launch(AskNHSLoginActivity::class.java).get()
        typeCredentials(activity, "alex@example.com", "Password1")
        activity.findViewById<View>(R.id.continue_button).performClick()
        awaitStarted(AskNHSAssessmentsActivity::class.java)
        assertEquals("alex@example.com", LibUtils.readUserName())
        assertFalse(LibUtils.readToken().isEmpty())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val activity = launch(AskNHSLoginActivity::class.java).get()
        val button = activity.findViewById<View>(R.id.continue_button)
        // "alex@example" has no domain suffix, so the button stays disabled.
        typeCredentials(activity, "alex@example", "Password1")
        assertFalse(button.isEnabled)
        // The email typed after the password decides as well.
        val email = activity.findViewById<EditText>(R.id.email_field)
        email.setText("alex@example.com")
        assertTrue(button.isEnabled)
        // Clearing the email disables the button again.
        email.setText("")
        assertFalse(button.isEnabled)
        typeCredentials(activity, "alex@example.com", "Wrong-password1")
        assertTrue(button.isEnabled)
        button.performClick()
        val error = activity.findViewById<TextView>(R.id.error_message_text)
        waitFor { error.isShown }
        assertEquals("Incorrect email address or password.", error.text.toString())
        // A failed sign-in starts no screen and stores no token.
        assertNull(nextStartedActivity())
        assertTrue(LibUtils.readToken().isEmpty())
    }

    /** Opens the NHS-login page and hands the WebViewClient the redirect that the page makes for [query]. */
    private fun nhsLoginRedirect(activity: AskNHSLoginActivity, query: String) {
        activity.findViewById<View>(R.id.signInWithNHSLoginButton).performClick()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // The button loads the login page from the server.
        assertEquals("${server.baseUrl()}nhslogin", shadowOf(webView).lastLoadedUrl)
        val page = URL("${server.baseUrl()}nhslogin/authorize?$query").openConnection() as HttpURLConnection
        // Redirects are not followed, so the redirect's Location header can be read.
        page.instanceFollowRedirects = false
        val redirect = page.getHeaderField("Location")
        // Passing the redirect to shouldOverrideUrlLoading does what the WebView would on
        // following it.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, redirect)
        settle(300)
        // Once the redirect is handled the web view is hidden.
        assertEquals(View.INVISIBLE, webView.visibility)
    }

    @Test
    fun nhsLoginSuccessSignsInAndStoresTheProvider() {
        val activity = launch(AskNHSLoginActivity::class.java).get()
        // An image of the page that fails to load leaves the page open.
        activity.findViewById<View>(R.id.signInWithNHSLoginButton).performClick()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // isForMainFrame false marks this request as a resource of the page, not the page itself.
        val image = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("${server.baseUrl()}nhslogin/missing.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val notFound = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_FILE_NOT_FOUND
            override fun getDescription() = "Not found"
        }
        // A failed resource load shows no dialog and keeps the page visible.
        shadowOf(webView).webViewClient.onReceivedError(webView, image, notFound)
        settle(300)
        assertNull(shownDialog())
        assertEquals(View.VISIBLE, webView.visibility)
        // status=1 signs in; the user name is URL-encoded, %40 decoding to @.
        nhsLoginRedirect(activity, "username=new.nhs%40example.com&status=1")
        awaitStarted(AskNHSAssessmentsActivity::class.java)
        assertEquals("new.nhs@example.com", LibUtils.readUserName())
        assertTrue(LibUtils.readStringFromLocalStorage(LibUtils.OPEN_ID_PROVIDER).isNotEmpty())
        assertFalse(LibUtils.readToken().isEmpty())
    }

    @Test
    fun nhsLoginFailureAndUncontractedAreaShowTheirDialogs() {
        val activity = launch(AskNHSLoginActivity::class.java).get()
        // status=0 leads to the failure dialog, whose button starts nothing.
        nhsLoginRedirect(activity, "username=nhs.user%40example.com&status=0")
        val failed = shownDialog() as AlertDialog
        assertTrue(textOf(failed).contains("NHS login failed"))
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertNull(nextStartedActivity())

        // status=2 leads to the area dialog, whose button opens the post code screen and finishes
        // this one.
        nhsLoginRedirect(activity, "username=nhs.user%40example.com&status=2")
        val area = shownDialog() as AlertDialog
        assertTrue(textOf(area).contains("Not available in your area"))
        area.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitStarted(AskNHSPostCodeActivity::class.java)
        assertTrue(activity.isFinishing)
        // Neither failure stores a token.
        assertTrue(LibUtils.readToken().isEmpty())
    }
}
