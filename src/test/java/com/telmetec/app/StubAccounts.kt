package com.telmetec.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** An account on the stand-in server (stubs/) with its session cookie cut to name=value, as the app keeps it. */
class StubAccount(val id: String, val email: String, val cookie: String)

object StubAccounts {
    const val PASSWORD = "geheim123"

    /** Registers a fresh account of the given type (listener or artist), then logs in again. */
    suspend fun fresh(accountType: String = "listener"): StubAccount {
        val email = "t-${UUID.randomUUID()}@example.test"
        val registered = ApiClient().post("register", JSONObject().put("name", "Test").put("email", email).put("password", PASSWORD).put("account_type", accountType))
        assertTrue(registered.error, registered.ok)
        return login(email)
    }

    /** Logs in with one of the stub's seed accounts (see stubs/src/StubServer.java) or a fresh one. */
    suspend fun login(email: String, password: String = PASSWORD): StubAccount {
        val api = ApiClient()
        val login = api.post("login", JSONObject().put("email", email).put("password", password))
        assertTrue(login.error, login.ok)
        val cookie = login.cookie!!.substringBefore(";")
        assertTrue(cookie.startsWith("PHPSESSID="))
        val user = api.get("me", cookie).json!!.getJSONObject("user")
        assertEquals(email, user.getString("email"))
        return StubAccount(user.getString("id"), email, cookie)
    }
}

/** Signs in through the app's own form, as a user does: the form is on screen. With a name, registers a new listener. */
fun ComposeTestRule.signInThroughTheForm(email: String, name: String? = null) {
    if (name != null) {
        onNode(hasText("Neu hier? Registrieren") and hasClickAction()).performClick()
        onNodeWithText("Name").performTextInput(name)
    }
    onNodeWithText("E-Mail").performTextInput(email)
    onNodeWithText("Passwort").performTextInput(StubAccounts.PASSWORD)
    onNode(hasText(if (name != null) "Registrieren" else "Anmelden") and hasClickAction()).performClick()
}
