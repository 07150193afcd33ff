/*
 * Renders a scrollable screen that lists grouped web features and a native radio-mix card, and
 * hands every action to a callback from the caller. The feature groups are rebuilt on each
 * composition from isAdmin and laid out in one LazyColumn: a header item holding the radio card,
 * then one title item and one button per feature for each group, then a closing spacer. Whether a
 * feature button is locked depends on guestMode, isAdmin and that feature's needsAccount flag.
 * Nothing is remembered here, so navigation and playback state stay with the caller.
 */
package com.telmetec.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * ARGB colour constants shared only within this file; Faded is used for secondary text and for
 * disabled button content.
 */
private val Background = Color(0xFF07080B)
private val Pane = Color(0xFF111218)
private val Accent = Color(0xFFE1B84A)
private val Faded = Color(0xFFAAA7A0)

@Composable
internal fun OBGMoreScreen(
    isAdmin: Boolean,
    guestMode: Boolean,
    onOpenFeature: (OBGWebFeature) -> Unit,
    onOpenNative: (MainTab) -> Unit,
    onStartRadioMix: () -> Unit,
    onPauseRadioMix: () -> Unit,
    radioCurrentTitle: String?,
    hasRadioTracks: Boolean
) {
    // The order of add calls is the order of the sections on screen, so a new group is placed by
    // where it is added here.
    val groups = buildList {
        add("ENTDECKEN" to listOf(
            OBGWebFeature.WEBSITE,
            OBGWebFeature.RADIO,
            OBGWebFeature.CLIPS,
            OBGWebFeature.PROFILES,
            OBGWebFeature.NEWS
        ))
        add("SHOP & MERCH" to listOf(
            OBGWebFeature.SHOP,
            OBGWebFeature.CAP_CONFIGURATOR
        ))
        add("COMMUNITY" to listOf(
            OBGWebFeature.MESSAGES
        ))
        add("ARTIST" to listOf(
            OBGWebFeature.RELEASES,
            OBGWebFeature.MASTERING,
            OBGWebFeature.ARTIST_TOOLS
        ))
        // The ADMIN group is appended last and exists only for admins; for everyone else the list
        // has four groups.
        if (isAdmin) {
            add("ADMIN" to listOf(OBGWebFeature.WEB_ADMIN))
        }
    }

    // Outer padding comes from contentPadding, while the 9 dp spacedBy gap sits between every
    // item, headers included.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        // The whole header, with its radio card and the native button, is a single lazy item, so
        // it scrolls as one block.
        item {
            Text("MEHR VON OBG STREAM", color = Accent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Alle Bereiche", fontSize = 26.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            Text("Deine Musik, deine Künstler und alle aktuellen OBG STREAM Bereiche.", color = Faded, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = Pane,
                border = BorderStroke(1.dp, Accent)
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text("OBG RADIO-MIX · NATIV", color = Accent, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(5.dp))
                    Text("Zufallsmix aus dem aktuellen Songkatalog – mit den normalen Gast-, Free- und Premium-Regeln.", color = Faded, fontSize = 11.sp)
                    // isNullOrBlank hides this line for null, empty or whitespace-only titles.
                    if (!radioCurrentTitle.isNullOrBlank()) {
                        Spacer(Modifier.height(7.dp))
                        Text("Aktuell im Player: $radioCurrentTitle", fontSize = 11.sp)
                    }
                    Spacer(Modifier.height(9.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Start is disabled when hasRadioTracks is false, but Pause stays enabled
                        // in every case.
                        Button(onClick = onStartRadioMix, enabled = hasRadioTracks, colors = ButtonDefaults.buttonColors(containerColor = Accent)) { Text("Mix starten") }
                        OutlinedButton(onClick = onPauseRadioMix) { Text("Pause") }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // Switches to the native LIBRARY tab through onOpenNative instead of opening a web
            // feature.
            OutlinedButton(onClick = { onOpenNative(MainTab.LIBRARY) }, modifier = Modifier.fillMaxWidth()) {
                Text("Radio-Mix · nativ")
            }
        }

        groups.forEach { (title, features) ->
            item {
                Spacer(Modifier.height(12.dp))
                Text(title, color = Accent, fontSize = 11.sp, fontWeight = FontWeight.Black)
            }
            // Rows have no explicit key, so each feature is identified by its position within the
            // list.
            items(features) { feature ->
                val locked = feature.needsAccount && guestMode && !isAdmin
                // A locked button is disabled, so its onOpenFeature call cannot fire.
                Button(
                    onClick = { onOpenFeature(feature) },
                    enabled = !locked,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Pane.copy(alpha = 0.95f),
                        contentColor = Color.White,
                        disabledContainerColor = Pane.copy(alpha = 0.75f),
                        disabledContentColor = Faded
                    ),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
                ) {
                    Column(modifier = Modifier, horizontalAlignment = Alignment.Start) {
                        Text(feature.title, fontSize = 13.sp, fontWeight = FontWeight.Black)
                        // When locked, the description is replaced by a fixed notice; maxLines = 1
                        // keeps the 56 dp row from growing.
                        Text(
                            if (locked) "Premium erforderlich" else feature.description,
                            color = Faded,
                            fontSize = 10.sp,
                            maxLines = 1
                        )
                    }
                }
            }
        }

        // Bottom spacer keeps the last feature button clear of the list's lower edge.
        item {
            Spacer(Modifier.height(24.dp))
        }
    }
}
