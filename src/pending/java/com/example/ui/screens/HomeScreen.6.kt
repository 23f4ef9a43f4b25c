/*
 * Builds the home screen's hero carousel slides from the loaded live channels, along with helpers
 * for their titles and subtitles. Both builders find channels through findMatchingLiveChannel,
 * which tries exact name matches before substring matches, and wrap each hit in a HomeHeroSlide
 * with a poster, title and subtitle. A usedIds set, created fresh for each build, keeps one
 * channel from filling two poster slots. When too few posters match, both builders top up with
 * plain channel slides that use the repository's logo URL.
 */
package com.example.ui.screens

import com.example.data.ChannelRepository
import com.example.model.LiveChannel

/**
 * Splits a name into a headline word and a remainder. For example, "  Alpha  Beta HD " gives
 * ("Alpha", "Beta HD"), a single word w gives (w, "Live HD"), and a blank name gives the fixed
 * default pair.
 */
private fun splitHeroDisplayTitle(channelName: String): Pair<String, String> {
    val n = channelName.trim()
    // Splitting on whitespace runs and dropping blanks collapses repeated spaces, so the remainder
    // is rejoined with single spaces.
    val parts = n.split(Regex("\\s+")).filter { it.isNotBlank() }
    return if (parts.size >= 2) {
        parts.first() to parts.drop(1).joinToString(" ")
    } else if (n.isNotBlank()) {
        n to "Live HD"
    } else {
        "NeliTv" to "Live"
    }
}

private fun resolveHeroSubtitle(channel: LiveChannel): String {
    val nameLower = channel.name.lowercase()
    // Branches are tested in order and the first hit wins. A name containing both "sinema" and
    // "sport" gets the cinema subtitle. The checks are plain substring tests on the lowercased
    // name, so "sports" also matches "sport".
    return when {
        nameLower.contains("sinema") -> "Filamu za Kiswahili & Bongo Movies"
        nameLower.contains("sport") || nameLower.contains("epl") -> "Ligi Kuu Tanzania & Live Sports HD"
        nameLower.contains("azam one") -> "Habari, Tamthilia & Burudani 24/7"
        nameLower.contains("azam two") -> "Tamthilia Kali & Vipindi Maalum"
        nameLower.contains("wasafi") || nameLower.contains("crown") -> "Muziki, Burudani & Vipindi vya Vijana"
        nameLower.contains("utv") || nameLower.contains("zbc") -> "Habari za Kitaifa & Vipindi vya Moja kwa Moja"
        // The channel's own description is used only when no keyword matched. A blank description
        // falls through to the generic line.
        channel.description.isNotBlank() -> channel.description
        else -> "Watch ${channel.name} Live 24/7 in HD"
    }
}

/** Maximum number of slides taken from the mobile portrait poster specs. */
private const val MOBILE_HERO_TRINITY_TOTAL = 10

/**
 * Returns the first channel not in usedIds whose name matches one of the tokens. Token order sets
 * priority within each pass. It returns null when nothing matches.
 */
private fun findMatchingLiveChannel(
    channels: List<LiveChannel>,
    tokens: List<String>,
    usedIds: Set<String> = emptySet(),
): LiveChannel? {
    // All tokens get an exact, case-insensitive pass before any partial matching. An exact hit on
    // a later token therefore beats a substring hit on an earlier one.
    for (token in tokens) {
        val exact = channels.firstOrNull {
            it.id !in usedIds && it.name.trim().equals(token, ignoreCase = true)
        }
        if (exact != null) return exact
    }
    for (token in tokens) {
        // Partial matching also compares with spaces removed. For tokens ["zbc 2", "zbc2"] and a
        // channel named "ZBC2 HD", "zbc 2" is not a substring of "zbc2 hd", but tokenNorm "zbc2"
        // is contained in cleanName "zbc2hd", so the channel matches.
        val tokenNorm = token.replace(" ", "").lowercase()
        val partial = channels.firstOrNull { ch ->
            if (ch.id in usedIds) return@firstOrNull false
            val chName = ch.name.trim().lowercase()
            val cleanName = chName.replace(" ", "")
            val cleanId = ch.id.trim().lowercase()
            // Two tokens have their own rules. "utv" matches only a name that is exactly "utv" or
            // starts with "utv ", or an id containing it. "wild" also accepts names containing
            // either spelling of "nat geo".
            when (token) {
                "utv" -> chName == "utv" || chName.startsWith("utv ") || cleanId.contains("utv")
                "wild" -> chName == "wild" || chName.contains("nat geo") || chName.contains("national geo")
                else -> chName.contains(token, ignoreCase = true) || cleanName.contains(tokenNorm) || cleanId.contains(tokenNorm)
            }
        }
        if (partial != null) return partial
    }
    return null
}

/** Mobile top slider built from the portrait poster specs. */
private fun buildMobilePortraitHeroSlides(allChannels: List<LiveChannel>): List<HomeHeroSlide> {
    if (allChannels.isEmpty()) return emptyList()

    val out = ArrayList<HomeHeroSlide>()
    val usedIds = HashSet<String>()

    // Spec order decides slide order. A spec with no free matching channel is skipped rather than
    // ending the loop, and at most MOBILE_HERO_TRINITY_TOTAL slides are produced.
    for (spec in MobileHeroPortraitSpecs) {
        if (out.size >= MOBILE_HERO_TRINITY_TOTAL) break
        val match = findMatchingLiveChannel(allChannels, spec.matchTokens, usedIds) ?: continue
        // Recording the id before the next spec is searched stops later specs from reusing this
        // channel.
        usedIds.add(match.id)
        out.add(
            HomeHeroSlide(
                id = "mobile_hero_${match.id}",
                channel = match,
                artworkUrl = spec.posterUrl,
                displayTitle = match.name,
                subtitle = resolveHeroSubtitle(match),
                isTvLandscape = false,
            ),
        )
    }

    // The fallback runs only when no spec matched at all. It shows up to the first eight channels
    // with their logo URLs instead of posters.
    if (out.isEmpty()) {
        allChannels.take(8).forEach { ch ->
            out.add(
                HomeHeroSlide(
                    id = "mobile_hero_fallback_${ch.id}",
                    channel = ch,
                    artworkUrl = ChannelRepository.resolveGuaranteedChannelLogoUrl(ch),
                    displayTitle = ch.name,
                    subtitle = resolveHeroSubtitle(ch),
                    isTvLandscape = false,
                ),
            )
        }
    }

    return out
}

/** Smart TV hero slides: posters matched against the available channels. */
fun buildSmartTvHeroSlides(allChannels: List<LiveChannel>): List<HomeHeroSlide> {
    if (allChannels.isEmpty()) return emptyList()

    // These lookups receive no usedIds, so each one searches the full channel list independently.
    val azamOne = findMatchingLiveChannel(allChannels, listOf("azam one", "azamone"))
    val azamTwo = findMatchingLiveChannel(allChannels, listOf("azam two", "azamtwo"))
    val sinemaZetu = findMatchingLiveChannel(allChannels, listOf("sinema zetu", "sinemazetu"))
    val utv = findMatchingLiveChannel(allChannels, listOf("utv"))
    val zbc2 = findMatchingLiveChannel(allChannels, listOf("zbc 2", "zbc2"))
    val bbcNews = findMatchingLiveChannel(allChannels, listOf("bbc news", "bbc world"))

    val out = ArrayList<HomeHeroSlide>()
    val usedIds = HashSet<String>()

    // One matched channel can back several slides, each with its own fixed slide id, poster and
    // text.
    if (azamOne != null) {
        usedIds.add(azamOne.id)
        out.add(HomeHeroSlide(
            id = "tv_azam_one_jack_ryan",
            channel = azamOne,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/Jack%20Ryan%20-%20AzamTV%20Website%20-%20Generic%20(Swahili).jpg",
            displayTitle = "Azam One • Jack Ryan",
            subtitle = "Action Thriller Drama (Swahili) • Live HD on Azam One",
            isTvLandscape = true
        ))
        out.add(HomeHeroSlide(
            id = "tv_azam_one_aurora",
            channel = azamOne,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/Aurora%20-%20AzamTV%20Website%20-%20Generic%20(Swahili).jpg",
            displayTitle = "Azam One • Aurora",
            subtitle = "Hit Drama Series (Swahili) • Streaming Live on Azam One",
            isTvLandscape = true
        ))
    }

    if (azamTwo != null) {
        usedIds.add(azamTwo.id)
        out.add(HomeHeroSlide(
            id = "tv_azam_two_layl",
            channel = azamTwo,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/LAYL.jpg",
            displayTitle = "Azam Two • LAYL",
            subtitle = "Featured Primetime Drama • Live HD on Azam Two",
            isTvLandscape = true
        ))
        out.add(HomeHeroSlide(
            id = "tv_azam_two_sultan",
            channel = azamTwo,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/sultan.jpg",
            displayTitle = "Azam Two • Sultan",
            subtitle = "Epic Historical Series • Streaming Live on Azam Two",
            isTvLandscape = true
        ))
    }

    if (sinemaZetu != null) {
        usedIds.add(sinemaZetu.id)
        out.add(HomeHeroSlide(
            id = "tv_sinema_zetu_live",
            channel = sinemaZetu,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/SinemaZetu.jpg",
            displayTitle = "Sinema Zetu • Live Cinema",
            subtitle = "Non-Stop Swahili Movies & Bongo Classics 24/7 in HD",
            isTvLandscape = false
        ))
    }

    // One more Azam One slide after the Sinema Zetu slide
    if (azamOne != null) {
        // This slide's channel id was already recorded when the first two slides for it were
        // added, so usedIds is left unchanged here.
        out.add(HomeHeroSlide(
            id = "tv_azam_one_old_man",
            channel = azamOne,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/The%20Old%20Man%20-%20AzamTV%20Website%20-%20Generic%20(Swahili).jpg",
            displayTitle = "Azam One • The Old Man",
            subtitle = "Suspense Thriller Series (Swahili) • Live HD on Azam One",
            isTvLandscape = true
        ))
    }

    if (utv != null) {
        usedIds.add(utv.id)
        out.add(HomeHeroSlide(
            id = "tv_utv_live",
            channel = utv,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/UTV9eaf07.png",
            displayTitle = "UTV • Breaking News",
            subtitle = "Live Tanzania News, Talk Shows & Current Affairs 24/7",
            isTvLandscape = false
        ))
    }

    if (zbc2 != null) {
        usedIds.add(zbc2.id)
        out.add(HomeHeroSlide(
            id = "tv_zbc2_live",
            channel = zbc2,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/ZBC%202.png",
            displayTitle = "ZBC 2 • Live Broadcast",
            subtitle = "Entertainment, Culture & Live Broadcasts from Zanzibar",
            isTvLandscape = false
        ))
    }

    if (bbcNews != null) {
        usedIds.add(bbcNews.id)
        out.add(HomeHeroSlide(
            id = "tv_bbc_news_live",
            channel = bbcNews,
            artworkUrl = "https://web1.azamtvltd.co.tz/files/BBCWorldNews_posterImage.png",
            displayTitle = "BBC World News • Live",
            subtitle = "24/7 International Breaking News & Global Coverage in HD",
            isTvLandscape = false
        ))
    }

    // With fewer than six slides, top up with other channels (up to eight)
    if (out.size < 6) {
        for (ch in allChannels) {
            if (out.size >= 8) break
            if (ch.id !in usedIds) {
                usedIds.add(ch.id)
                out.add(HomeHeroSlide(
                    id = "tv_live_extra_${ch.id}",
                    channel = ch,
                    artworkUrl = ChannelRepository.resolveGuaranteedChannelLogoUrl(ch),
                    displayTitle = ch.name,
                    subtitle = resolveHeroSubtitle(ch),
                    isTvLandscape = false
                ))
            }
        }
    }

    // Caps the carousel at eight slides. When all six lookups match, the poster slides come to
    // 2+2+1+1+1+1+1 = 8, exactly this limit.
    return out.take(8)
}
