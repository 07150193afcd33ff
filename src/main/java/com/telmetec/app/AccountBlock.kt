/*
 * Shows the signed-in user's profile above three forms, wired to three view models: account
 * settings, family members and Play subscriptions. Each view model's StateFlow is collected into
 * Compose state, and taps are forwarded to that model's methods. Each form's buttons are disabled
 * while its own model reports a running request. The typed values live in rememberSaveable state
 * here, not in the view models. Only the email-change callback clears its fields. The password and
 * member fields keep their text.
 */
package com.telmetec.app

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val accountGold = Color(0xFFE1B84A)
private val accountMuted = Color(0xFFAAA7A0)

/**
 * The account block: profile and plan, email and password changes, the family members, the Play
 * subscription offers and logout. [onEmailChanged] runs after a saved email (the shell reloads the
 * signed-in user).
 */
@Composable
fun AccountBlock(
    user: UserSession?,
    settings: AccountSettingsViewModel,
    family: FamilyViewModel,
    billing: BillingViewModel,
    onEmailChanged: () -> Unit,
    onLogout: () -> Unit,
) {
    // collectAsState recomposes the block on every emission. Its value is the flow's current
    // state, so there is no separate empty first frame.
    val account by settings.state.collectAsState()
    val members by family.state.collectAsState()
    val plans by billing.state.collectAsState()
    val activity = LocalActivity.current
    // rememberSaveable keeps each field's text across configuration changes and saved-state
    // restores, not just across recompositions.
    var email by rememberSaveable { mutableStateOf("") }
    var emailPassword by rememberSaveable { mutableStateOf("") }
    var currentPassword by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var memberEmail by rememberSaveable { mutableStateOf("") }
    // Keyed on the user id, so the family list loads again only when a different user signs in.
    // With no user the effect runs but loads nothing.
    LaunchedEffect(user?.id) { if (user != null) family.load() }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("KONTO", color = accountGold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        user?.let {
            // A blank or whitespace-only name falls back to the email address as the headline.
            Text(it.name.ifBlank { it.email }, fontWeight = FontWeight.Bold)
            // The plan is shown upper-cased, for example "family" becomes "Tarif: FAMILY".
            Text("${it.email} · Tarif: ${it.plan.uppercase()}", color = accountMuted, fontSize = 12.sp)
        }

        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Neue E-Mail-Adresse") }, singleLine = true)
        PasswordField("Passwort", emailPassword) { emailPassword = it }
        // The trailing lambda clears both email fields and then calls onEmailChanged. When
        // changeEmail invokes it is up to that view model. The button stays disabled while
        // account.saving is true.
        Button({ settings.changeEmail(email, emailPassword) { email = ""; emailPassword = ""; onEmailChanged() } }, enabled = !account.saving) { Text("E-Mail ändern") }
        PasswordField("Aktuelles Passwort", currentPassword) { currentPassword = it }
        PasswordField("Neues Passwort", newPassword) { newPassword = it }
        PasswordField("Neues Passwort wiederholen", confirmPassword) { confirmPassword = it }
        // The three password values are passed unchanged, so any match check between new and
        // repeated password is done by changePassword. The fields are not cleared afterwards.
        Button({ settings.changePassword(currentPassword, newPassword, confirmPassword) }, enabled = !account.saving) { Text("Passwort ändern") }
        // One message line serves both the email and the password form. Its colour depends on
        // account.success.
        account.message?.let { Text(it, color = if (account.success) accountGold else accountMuted, fontSize = 12.sp) }

        Text("FAMILY", color = accountGold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        // Nothing of the member list is drawn until a payload exists. The add field below is shown
        // either way.
        members.payload?.let { payload ->
            Text("Inhaber: ${payload.ownerName} · ${payload.members.size} / ${payload.limit} Mitglieder", color = accountMuted, fontSize = 12.sp)
            payload.members.forEach { member ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${member.name} · ${member.email}", Modifier.weight(1f), fontSize = 13.sp)
                    // members.saving covers the whole family model, so every remove button and the
                    // add button are disabled together while any family request runs.
                    TextButton({ family.remove(member.id) }, enabled = !members.saving) { Text("Entfernen", color = accountGold) }
                }
            }
        }
        OutlinedTextField(memberEmail, { memberEmail = it }, Modifier.fillMaxWidth(), label = { Text("E-Mail des Mitglieds") }, singleLine = true)
        // memberEmail is sent as typed and is not cleared here on success.
        Button({ family.add(memberEmail) }, enabled = !members.saving) { Text("Mitglied hinzufügen") }
        members.message?.let { Text(it, color = if (members.done) accountGold else accountMuted, fontSize = 12.sp) }

        Text("ABO", color = accountGold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        // One button per offer. Each is disabled while a purchase is processing or awaiting, so a
        // second purchase flow cannot be started from here meanwhile.
        plans.offers.forEach { offer ->
            Button({ billing.buy(activity, offer.plan) }, enabled = !plans.processing && !plans.awaitingPurchase) { Text("${offer.title} · ${offer.priceText}") }
        }
        // A null verifiedPlan becomes an empty string, so the line then reads just " ist aktiv.".
        if (plans.serverVerified) Text("${plans.verifiedPlan.orEmpty().uppercase()} ist aktiv.", color = accountGold)
        plans.message?.let { Text(it, color = accountMuted, fontSize = 12.sp) }
        // Restoring purchases is never disabled, unlike the offer buttons.
        TextButton(billing::refreshPurchases) { Text("Käufe wiederherstellen", color = accountGold) }

        OutlinedButton(onLogout) { Text("Abmelden") }
    }
}

/**
 * The caller holds the value. PasswordVisualTransformation only masks what is drawn, while
 * onChange still receives the plain text.
 */
@Composable
private fun PasswordField(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
