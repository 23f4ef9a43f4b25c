/*
 * Draws the cast list item at a given index by passing that member and the stored context to
 * CinemaCastAvatarItem.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.model.CastMember

internal class MovieBoxCastItemContent(
    private val items: List<CastMember>,
    private val context: Context
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
    // An index outside items throws.
    val member = items[index]
    CinemaCastAvatarItem(member, context)
    }
}
