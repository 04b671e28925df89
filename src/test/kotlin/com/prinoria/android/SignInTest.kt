/*
 * Checks the sign-in form: an empty submit shows guidance, a wrong password shows the 401 refusal,
 * the right one opens the trips list, and the session survives activity recreation.
 */
package com.prinoria.android

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun signInFormRefusesThenSignsInAndKeepsTheSession() {
        click("Sign in")
        compose.onNodeWithText("Enter your email or phone and your password.").assertIsDisplayed()

        otherUser("ana@example.com", "right")
        // The optional server address points the app at the stub's API root.
        type("Server address (optional)", stub.apiRoot)
        type("Email or phone", "ana@example.com")
        type("Password", "wrong")
        click("Sign in")
        waitFor("Sign-in refused (401).")

        type("Password", "right")
        click("Sign in")
        waitFor("Your trips")

        compose.activityRule.scenario.recreate()
        waitFor("Your trips")
        compose.onNodeWithText("Trips").assertIsDisplayed()
    }
}
