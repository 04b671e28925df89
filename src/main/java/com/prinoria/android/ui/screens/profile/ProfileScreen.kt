/*
 * Renders the account screen: a header with the current user, an editable profile form, the user's
 * balances across trips, and theme and logout controls. The form fields are seeded once from the
 * `user` parameter and kept with `remember` without keys, so a later change to that parameter does
 * not reset them. `save()` validates the input, builds a `ProfileUpdate` and sends it in a
 * coroutine. On success it stores the returned user in `SessionManager` and switches the header to
 * that user. Balances load once when the screen enters composition, separately from saving, and
 * theme and logout are handed up through callbacks.
 */
package com.prinoria.android.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinoria.android.data.PrinoRiaApi
import com.prinoria.android.data.SessionManager
import com.prinoria.android.data.model.ProfileUpdate
import com.prinoria.android.data.model.TripOutstandingBalance
import com.prinoria.android.data.model.User
import com.prinoria.android.ui.theme.Emerald600
import com.prinoria.android.ui.theme.Emerald700
import com.prinoria.android.ui.theme.Rose600
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * `darkTheme` is only displayed here. The theme switch calls `onToggleTheme` without the new
 * value, so the caller must flip the flag and recompose.
 */
@Composable
fun ProfileScreen(
    user: User,
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    // Coroutines launched from this scope by `save()` are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // The user shown at the top; replaced by the server's answer after a successful save.
    var shownUser by remember { mutableStateOf(user) }
    // A missing email or phone is shown as an empty field. On save, an empty field is turned back
    // into null, so clearing a field sends null rather than an empty string.
    var name by remember { mutableStateOf(user.name) }
    var email by remember { mutableStateOf(user.email.orEmpty()) }
    var phone by remember { mutableStateOf(user.phone.orEmpty()) }
    var discoverable by remember { mutableStateOf(user.discoverableByPhone) }
    var saving by remember { mutableStateOf(false) }
    // A null message shows nothing. `messageIsError` picks the error colour over `Emerald700` for
    // the same text slot.
    var message by remember { mutableStateOf<String?>(null) }
    var messageIsError by remember { mutableStateOf(false) }

    var balances by remember { mutableStateOf<List<TripOutstandingBalance>>(emptyList()) }
    // This starts as true, so the spinner shows until the fetch below finishes, whatever the
    // outcome.
    var balancesLoading by remember { mutableStateOf(true) }

    // Loads once; failures are ignored and leave the list empty.
    LaunchedEffect(Unit) {
        try {
            // A successful response with a null body leaves `balances` empty, the same result as a
            // failed call.
            val res = PrinoRiaApi.service.getOverallBalances()
            if (res.isSuccessful && res.body() != null) balances = res.body()!!.balances
        } catch (e: Exception) {
        } finally {
            // Running this in `finally` ends the spinner after success, an error status or an
            // exception alike.
            balancesLoading = false
        }
    }

    fun save() {
        // The blank check runs on the untrimmed name, so a name of only spaces is rejected here.
        // No request is made in that case.
        if (name.isBlank()) {
            message = "Name cannot be empty"
            messageIsError = true
            return
        }
        // The request is built before the coroutine starts, so edits typed while saving are not
        // part of it. Blank optional fields become null, e.g. "  " for phone is sent as null.
        val request = ProfileUpdate(
            name = name.trim(),
            email = email.trim().ifBlank { null },
            phone = phone.trim().ifBlank { null },
            discoverableByPhone = discoverable
        )
        scope.launch {
            // Setting `saving` disables the button and adds the spinner. Clearing the message
            // keeps an old result from showing while the new request runs.
            saving = true
            message = null
            try {
                val res = PrinoRiaApi.service.updateProfile(request)
                val updated = res.body()
                if (res.isSuccessful && updated != null) {
                    // After success the form fields are left as the user typed them, untrimmed,
                    // while the header switches to the server's copy.
                    SessionManager.getInstance(context).setCurrentUser(updated)
                    shownUser = updated
                    message = "Profile saved"
                    messageIsError = false
                } else {
                    // The HTTP status is shown to the user, e.g. "Could not save profile (400)".
                    message = "Could not save profile (${res.code()})"
                    messageIsError = true
                }
            } catch (e: Exception) {
                message = "Error: ${e.localizedMessage}"
                messageIsError = true
            } finally {
                // In `finally`, so the button is enabled again after success, an error status or
                // an exception.
                saving = false
            }
        }
    }

    // Padding comes after `verticalScroll`, so it sits inside the scrolling area and scrolls with
    // the content.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Account", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(shownUser.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // A blank email or phone is left out of the header rather than shown as an empty line.
            shownUser.email?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            shownUser.phone?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }

        OutlinedTextField(
            value = name, onValueChange = { name = it },
            label = { Text("Name") },
            modifier = Modifier.fillMaxWidth(), singleLine = true
        )
        OutlinedTextField(
            value = email, onValueChange = { email = it },
            label = { Text("Email") },
            modifier = Modifier.fillMaxWidth(), singleLine = true
        )
        OutlinedTextField(
            value = phone, onValueChange = { phone = it },
            label = { Text("Phone") },
            modifier = Modifier.fillMaxWidth(), singleLine = true
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Discoverable by phone", modifier = Modifier.weight(1f))
            Switch(checked = discoverable, onCheckedChange = { discoverable = it })
        }
        message?.let {
            Text(
                it,
                color = if (messageIsError) MaterialTheme.colorScheme.error else Emerald700,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Button(
            onClick = { save() },
            enabled = !saving,
            colors = ButtonDefaults.buttonColors(containerColor = Emerald600),
            shape = RoundedCornerShape(10.dp)
        ) {
            // The spinner is placed before the label, so "Save profile" stays visible while
            // saving.
            if (saving) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text("Save profile", color = Color.White)
        }

        Text("Balances", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
        // The loading case is checked first, so "No balances yet" only appears after the fetch has
        // finished.
        when {
            balancesLoading -> CircularProgressIndicator(modifier = Modifier.size(24.dp))
            balances.isEmpty() -> Text("No balances yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> balances.forEach { balance ->
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(balance.eventName, fontWeight = FontWeight.Bold)
                        // Both the owe line and the owed line can show on one card. "Settled"
                        // shows only when both amounts are zero or below, e.g. youOwe 0 and
                        // owedToYou 12.5 give just "Owed to you <currency> 12.50".
                        if (balance.youOwe > 0) {
                            Text("You owe ${balance.currency} ${money(balance.youOwe)}", color = Rose600)
                        }
                        if (balance.owedToYou > 0) {
                            Text("Owed to you ${balance.currency} ${money(balance.owedToYou)}", color = Emerald700)
                        }
                        if (balance.youOwe <= 0 && balance.owedToYou <= 0) {
                            Text("Settled", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Dark theme", modifier = Modifier.weight(1f))
            // The new checked value is ignored; the switch reflects `darkTheme` again once the
            // caller updates it.
            Switch(checked = darkTheme, onCheckedChange = { onToggleTheme() })
        }
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
            Text("Log out")
        }
    }
}

// Two decimals with a dot, e.g. 12.5 -> "12.50".
private fun money(amount: Double): String = String.format(Locale.US, "%.2f", amount)
