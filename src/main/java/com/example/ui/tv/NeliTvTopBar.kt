/*
 * The TV layout's header: the tab title, a search field whose search button leads to the
 * discovery tab (the keyboard's search action keeps the typed query), and the admin message when
 * there is one.
 */
package com.example.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NeliGold
import com.example.ui.theme.NeliTextPrimary

@Composable
fun NeliTvTopBar(
    title: String,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    isSearchActive: Boolean,
    onSearchClick: () -> Unit,
    adminMessage: String
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF05020C))
            .padding(horizontal = 24.dp, vertical = 12.dp)
            .testTag("tv_top_bar")
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(title, color = NeliTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                placeholder = searchPlaceholder,
                leadingIcon = { IconButton(onClick = onSearchClick) { searchIcon() } },
                trailingIcon = if (searchQuery.isNotEmpty() || isSearchActive) {
                    { IconButton(onClick = { onSearchQueryChange("") }) { clearIcon() } }
                } else null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearchQueryChange(searchQuery) }),
                modifier = Modifier.width(420.dp).testTag("tv_search_field")
            )
        }
        if (adminMessage.isNotBlank()) {
            Text(adminMessage, color = NeliGold, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
