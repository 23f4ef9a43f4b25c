/*
 * Holds one hero slide's id, channel, artwork URL, display texts and a TV-landscape flag.
 */
package com.example.ui.screens

import com.example.model.LiveChannel

data class HomeHeroSlide(
    val id: String,
    val channel: LiveChannel,
    val artworkUrl: String,
    val displayTitle: String,
    val subtitle: String,
    val isTvLandscape: Boolean,
    // LiveTvHomeTab opens the channel of a slide of type HOME_HERO_SLIDE_LIVE; every slide is one.
    val type: String = HOME_HERO_SLIDE_LIVE,
)
