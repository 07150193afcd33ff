/*
 * Renders one account as a full-width row inside a Compose column, with a circular initials badge,
 * then name and email, then a right-aligned role label. Admin roles get a fixed label, and all
 * other roles also show the plan beneath.
 */
package com.telmetec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Gold = Color(0xFFE1B84A)
private val Muted = Color(0xFFAAA7A0)

@Composable
internal fun ColumnScope.AdminUserCardContent(account: AdminUser) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        Arrangement.Start, Alignment.CenterVertically
    ) {
        Surface(Modifier.size(36.dp), CircleShape, Color(0xFF211C0D)) {
            AdminUserInitials(account)
        }

        Spacer(Modifier.width(10.dp))

        // The weight takes all width left after the badge and spacer, which pushes the role column
        // to the far end.
        Column(Modifier.weight(1f)) {
            Text(
                account.name.ifBlank { "Ohne Name" },
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )

            // Limited to one line so long addresses do not grow the row's height.
            Text(account.email, color = Muted, fontSize = 9.sp, maxLines = 1)
        }

        Column(horizontalAlignment = Alignment.End) {
            // Admin accounts show a fixed label and no plan
            val elevated = account.role.lowercase() in listOf("admin", "administrator")

            // Example: role "Administrator" lowercases to a match and shows "ADMIN", while
            // "editor" shows "EDITOR".
            Text(
                if (elevated) "ADMIN" else account.role.uppercase(),
                color = Gold,
                fontSize = 9.sp,
                fontWeight = FontWeight.Black
            )

            if (!elevated) Text(account.plan.uppercase(), color = Muted, fontSize = 8.sp)
        }
    }
}

/**
 * The first letters of up to two name parts, else of the email.
 */
@Composable
private fun AdminUserInitials(account: AdminUser) {
    // Filtering drops the empty pieces that repeated spaces produce. If nothing remains, the whole
    // email stands in as a single word.
    val words = account.name.split(' ').filter { it.isNotBlank() }.ifEmpty { listOf(account.email) }
    Box(contentAlignment = Alignment.Center) {
        // Example: "Anna  Maria Lang" gives "AM", and a blank name with email "x@y" gives "X".
        Text(words.take(2).joinToString("") { it.take(1).uppercase() }, color = Gold, fontSize = 12.sp, fontWeight = FontWeight.Black)
    }
}
