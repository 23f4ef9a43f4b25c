/*
 * Builds list keys from the category name and the item id, so category A with id 7 yields
 * disc_adult_A_7.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class AdultMediaIdFunction(
    private val adultCategoryName: String,
) : Function1<MediaContent, Any> {
    override fun invoke(item: MediaContent): Any {
        return "disc_adult_${adultCategoryName}_${item.id}"
    }
}
