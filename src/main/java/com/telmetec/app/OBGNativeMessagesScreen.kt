/*
 * Compose screen for the messaging area, driven entirely by one MessageCenterViewModel. The screen
 * reads its state snapshot and sends every user action back through the view model: switching
 * areas, opening a thread, searching, editing the draft, sending and refreshing. The current area
 * decides which body is shown: conversations, community feed, people search or a private thread.
 * The private and community bodies share two helpers, a bottom-anchored message list and a
 * length-limited composer. While the screen is resumed it refreshes itself every 30 seconds.
 */
package com.telmetec.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * File-private palette shared by the screen and its helpers, so accents, panels and muted text
 * match across all areas.
 */
private val MsgGold = Color(0xFFE1B84A)
private val MsgPanel = Color(0xFF111218)
private val MsgMuted = Color(0xFFAAA7A0)

/**
 * ownUserId is passed down so that messages can be marked as the user's own. onClose runs only
 * when back is used outside a private thread.
 */
@Composable
fun OBGNativeMessagesScreen(vm: MessageCenterViewModel, ownUserId: String, onClose: () -> Unit) {
    // Every branch below reads this one state snapshot, and it recomposes on each new emission
    // from the view model.
    val state by vm.state.collectAsState()
    val lifecycle = LocalLifecycleOwner.current
    // Keyed on vm, so open() runs once per view model instance rather than on every recomposition.
    LaunchedEffect(vm) { vm.open() }
    // repeatOnLifecycle starts the loop each time the lifecycle reaches RESUMED and cancels it
    // when it drops below, so polling stops in the background. Each resume refreshes at once, then
    // every 30,000 ms.
    LaunchedEffect(vm, lifecycle) { lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { while (true) { vm.refresh(); delay(30_000) } } }
    // Always enabled, so it intercepts system back and mirrors the header button. Inside a thread,
    // back returns to the conversation list instead of leaving the screen.
    BackHandler(enabled = true) { if (state.area == OBGMessageArea.PRIVATE) vm.setArea(OBGMessageArea.CONVERSATIONS) else onClose() }
    Column(Modifier.fillMaxSize().padding(top = 26.dp).padding(horizontal = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { if (state.area == OBGMessageArea.PRIVATE) vm.setArea(OBGMessageArea.CONVERSATIONS) else onClose() }) { Text("‹ Zurück") }
            Column(Modifier.weight(1f)) { Text("OBG NACHRICHTEN", fontSize = 19.sp, fontWeight = FontWeight.Black); Text("PRIVATE CHATS · COMMUNITY", color = MsgGold, fontSize = 10.sp) }
            TextButton(onClick = { vm.refresh() }) { Text("Aktualisieren") }
        }
        // The tab chips are hidden inside a thread. The header shows the selected person's name
        // there instead, with a fixed label when selected is null.
        if (state.area != OBGMessageArea.PRIVATE) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // Each chip has weight 1f, so the three share the width equally. Selection is derived
            // from state.area, so vm.setArea is the only way to switch tabs.
            listOf(OBGMessageArea.CONVERSATIONS to "Chats", OBGMessageArea.COMMUNITY to "Community", OBGMessageArea.PEOPLE to "Suchen").forEach { (item, label) -> FilterChip(selected = state.area == item, onClick = { vm.setArea(item) }, label = { Text(label, fontSize = 11.sp) }, modifier = Modifier.weight(1f)) }
        } else {
            Text(
                text = state.selected?.name ?: "Privater Chat",
                modifier = Modifier.padding(vertical = 8.dp),
                color = MsgGold,
                fontWeight = FontWeight.Bold,
            )
        }
        // The error text appears above whichever body is active. This screen only shows it and
        // never clears it.
        state.error?.let { Text(it, Modifier.padding(vertical = 6.dp), color = Color(0xFFFFB4AB), fontSize = 12.sp) }
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = MsgGold)

        when (state.area) {
            OBGMessageArea.CONVERSATIONS -> {
                // The empty hint is suppressed while loading, so it does not flash during the
                // first fetch.
                if (state.conversations.isEmpty() && !state.loading) Text("Noch keine Chats. Unter ‚Suchen‘ findest du andere Nutzer.", Modifier.padding(vertical = 20.dp), color = MsgMuted)
                LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Keyed by person id, so rows keep their identity across refreshes. Ids must
                    // be unique in the list, because LazyColumn rejects duplicate keys.
                    items(state.conversations, key = { it.person.id }) { c ->
                        val unread = c.unread > 0
                        // When unread is above zero, the row gets a different background, a gold
                        // border and the NEU badge.
                        Surface(
                            Modifier.fillMaxWidth().clickable { vm.openThread(c.person) },
                            shape = RoundedCornerShape(14.dp),
                            color = if (unread) Color(0xFF170E12) else MsgPanel,
                            border = androidx.compose.foundation.BorderStroke(1.dp, if (unread) MsgGold else Color(0xFF2A2A35)),
                        ) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        Text(c.person.name, fontSize = 15.sp, fontWeight = FontWeight.Black)
                                        if (unread) Surface(shape = RoundedCornerShape(50), color = MsgGold) { Text("NEU", Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = Color.Black, fontSize = 9.sp, fontWeight = FontWeight.Black) }
                                    }
                                    // A null lastMessage means nothing has been exchanged yet, so
                                    // the row prompts the user to send the first message.
                                    Text(c.lastMessage ?: "Startnachricht senden", color = MsgMuted, fontSize = 12.sp, maxLines = 1)
                                }
                                Text("→", color = MsgGold, fontWeight = FontWeight.Black)
                            }
                        }
                    }
                }
            }
            OBGMessageArea.PEOPLE -> {
                // The query is remembered inside this branch only. It is dropped when the area
                // leaves PEOPLE and starts empty on return.
                var query by remember { mutableStateOf("") }
                // The effect restarts on each query change and cancels any pending delay, so
                // refresh acts as a debounce. For example, typing "a" then "an" within 280 ms
                // cancels the first run, and only "an" reaches refresh. updateSearch itself still
                // runs for every keystroke.
                LaunchedEffect(query, state.area) { vm.updateSearch(query); delay(280); vm.refresh() }
                // Input is cut to 100 characters. The two-character minimum appears only in the
                // label and is not enforced here.
                OutlinedTextField(query, { query = it.take(100) }, Modifier.fillMaxWidth(), label = { Text("Name suchen (mind. 2 Zeichen)") }, singleLine = true)
                LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The tag shows the first 8 characters of the id, or the whole id if it is
                    // shorter.
                    items(state.people, key = { it.id }) { person -> Surface(Modifier.fillMaxWidth().clickable { vm.openThread(person) }, shape = RoundedCornerShape(12.dp), color = MsgPanel) { Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(person.name, fontWeight = FontWeight.Bold); Text("#${person.id.take(8)}", color = MsgMuted, fontSize = 10.sp) }; Text("Chat öffnen", color = MsgGold, fontSize = 11.sp) } } }
                }
            }
            OBGMessageArea.PRIVATE -> {
                // The thread is null until loaded, and orEmpty then shows an empty list.
                ChatMessageList(state.thread?.messages.orEmpty(), ownUserId, Modifier.weight(1f), showName = false)
                // Private messages allow 2000 characters, community messages 1000. Both areas use
                // the same state.draft, and send takes no arguments, so the view model's own state
                // decides where a message goes.
                MessageComposer(state.draft, state.sending, 2000, vm::updateDraft, vm::send)
            }
            OBGMessageArea.COMMUNITY -> {
                ChatMessageList(state.community, ownUserId, Modifier.weight(1f), showName = true)
                MessageComposer(state.draft, state.sending, 1000, vm::updateDraft, vm::send)
            }
        }
        Spacer(Modifier.navigationBarsPadding())
    }
}

/**
 * A tappable card with a bold title and a muted subtitle of at most two lines.
 */
@Composable
private fun MessageTile(title: String, sub: String, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(14.dp), color = MsgPanel, border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF303039))) { Column(Modifier.padding(14.dp)) { Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold); Text(sub, color = MsgMuted, fontSize = 12.sp, maxLines = 2) } }
}

/**
 * Expects messages oldest first. The reversed view combined with reverseLayout puts the newest at
 * the bottom and keeps the list anchored there. For example, [m1, m2, m3] is emitted as m3, m2,
 * m1, and m3 is drawn lowest. A message counts as the user's own when senderId equals ownUserId;
 * own messages align to the end, and sender names show only for others when showName is set.
 */
@Composable
private fun ChatMessageList(messages: List<OBGChatMessage>, ownUserId: String, modifier: Modifier = Modifier, showName: Boolean = false) {
    LazyColumn(modifier, contentPadding = PaddingValues(vertical = 12.dp), reverseLayout = true, verticalArrangement = Arrangement.spacedBy(9.dp)) { items(messages.asReversed(), key = { it.id }) { msg ->
        val own = msg.senderId == ownUserId
        Column(Modifier.fillMaxWidth(), horizontalAlignment = if (own) Alignment.End else Alignment.Start) {
            if (showName && !own) Text(msg.name, color = MsgGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp, bottom = 2.dp))
            Surface(shape = RoundedCornerShape(16.dp), color = if (own) Color(0xFF2A1A22) else Color(0xFF15151C), border = androidx.compose.foundation.BorderStroke(1.dp, if (own) Color(0xFF5A3142) else Color(0xFF2A2A34))) { Column(Modifier.padding(11.dp)) { Text(msg.message, fontSize = 13.sp, lineHeight = 18.sp); Text(msg.createdAt, color = MsgMuted, fontSize = 9.sp, modifier = Modifier.align(Alignment.End).padding(top = 3.dp)) } }
        }
    } }
}

/**
 * Stateless: the caller owns the draft and receives every edit. The field does not truncate, so an
 * over-long draft can be typed but not sent; at 1005 of 1000 the counter reads 1005/1000 and the
 * button stays disabled. The button also needs sending to be false and the draft to contain more
 * than whitespace.
 */
@Composable
private fun MessageComposer(draft: String, sending: Boolean, maxChars: Int, onChange: (String) -> Unit, onSend: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
        OutlinedTextField(draft, onChange, Modifier.weight(1f), label = { Text("Nachricht · ${draft.length}/$maxChars") }, maxLines = 4)
        Button(onClick = onSend, enabled = !sending && draft.isNotBlank() && draft.length <= maxChars, colors = ButtonDefaults.buttonColors(containerColor = MsgGold), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp)) { Text(if (sending) "…" else "➤", color = Color.Black) }
    }
}
