/*
 * Turns a raw spoken phrase into a search query and returns matching live channels and catalogue
 * titles. normalizeSpokenQuery strips leading filler phrases. search then narrows both pools by
 * the chosen filter and decides which kinds of result the filter wants. It places substring hits
 * ahead of NeliAiEngine's ranked matches, removes duplicates by id and caps each list. A blank
 * query skips matching and returns the first items of each pool.
 */
package com.example.ui.tv

import com.example.ai.NeliAiEngine
import com.example.model.LiveChannel
import com.example.model.MediaContent
import java.util.Locale

/**
 * Voice-search matcher for Android TV.
 *
 * Extracts a usable query from spoken phrases, then ranks channels + on-demand
 * titles using substring match, [NeliAiEngine] best matches, and category
 * filters (sports, kids, movies, series, Swahili). Adult titles are excluded.
 */
object NeliTvVoiceSearchMatcher {

    /**
     * Checked in list order, and the first match wins, so longer phrases sit before their shorter
     * prefixes, for example "search for " before "search ". Each entry ends with a space, so only
     * whole leading words are removed.
     */
    private val spokenLeadingFillers = listOf(
        "hey neli ",
        "neli ",
        "search for ",
        "search ",
        "find me ",
        "find ",
        "show me ",
        "show ",
        "play me ",
        "play ",
        "watch ",
        "open ",
        "put on ",
        "tafuta ",
        "nitafutie ",
        "fungua ",
        "cheza ",
        "niwekee ",
        "nataka kuangalia ",
        "nataka ",
        "channel ya ",
        "chaneli ya ",
        "movie ya ",
        "muvi ya "
    )

    fun normalizeSpokenQuery(raw: String): String {
        // Runs of whitespace collapse to single spaces, so multi-word fillers match however the
        // words were spaced.
        var q = raw.trim().replace(Regex("\\s+"), " ")
        var changed: Boolean
        // Fillers are removed repeatedly: "hey neli show me news" loses "hey neli ", then "show me
        // ", and leaves "news".
        do {
            changed = false
            val lower = q.lowercase(Locale.US)
            for (prefix in spokenLeadingFillers) {
                // Matching uses the Locale.US lowercase copy, but the cut is taken from q, so the
                // remaining text keeps its original casing.
                if (lower.startsWith(prefix) && q.length > prefix.length) {
                    q = q.substring(prefix.length).trim()
                    changed = true
                    break
                }
            }
        } while (changed)
        return q
    }

    fun search(
        rawQuery: String,
        channels: List<LiveChannel>,
        mediaCatalog: List<MediaContent>,
        filter: TvVoiceSearchFilter = TvVoiceSearchFilter.ALL
    ): TvVoiceSearchResults {
        val query = normalizeSpokenQuery(rawQuery)
        val qLower = query.lowercase(Locale.US)

        // Only SPORTS and KIDS narrow the channels; every other filter keeps all channels, though
        // wantChannels below may still discard them.
        val channelPool = when (filter) {
            TvVoiceSearchFilter.SPORTS -> channels.filter { ch ->
                ch.category.contains("sport", true) ||
                    ch.name.contains("sport", true) ||
                    ch.categories.any { it.contains("sport", true) }
            }
            TvVoiceSearchFilter.KIDS -> channels.filter { ch ->
                ch.category.contains("kid", true) ||
                    ch.category.contains("cartoon", true) ||
                    ch.name.contains("kid", true) ||
                    ch.name.contains("disney", true) ||
                    ch.name.contains("nick", true)
            }
            else -> channels
        }

        // Every branch applies the isAdult exclusion before any genre or title test; SWAHILI also
        // accepts the isSwahiliNarratedMovie flag or a title containing "dj".
        val mediaPool = when (filter) {
            TvVoiceSearchFilter.MOVIES -> mediaCatalog.filter { !it.isAdult && it.isMovie() }
            TvVoiceSearchFilter.SERIES -> mediaCatalog.filter { !it.isAdult && it.isSeries }
            TvVoiceSearchFilter.SPORTS -> mediaCatalog.filter { !it.isAdult }.filter { m ->
                m.genre.contains("sport", true) || m.title.contains("sport", true)
            }
            TvVoiceSearchFilter.KIDS -> mediaCatalog.filter { !it.isAdult }.filter { m ->
                m.genre.contains("kid", true) || m.genre.contains("animation", true) ||
                    m.genre.contains("family", true) || m.genre.contains("cartoon", true)
            }
            TvVoiceSearchFilter.SWAHILI -> mediaCatalog.filter { !it.isAdult }.filter { m ->
                m.isSwahiliNarratedMovie ||
                    m.genre.contains("swahili", true) ||
                    m.genre.contains("tafsiri", true) ||
                    m.title.contains("dj", true)
            }
            else -> mediaCatalog.filter { !it.isAdult }
        }

        // MOVIES, SERIES and SWAHILI return media only, LIVE_TV returns channels only, and ALL,
        // SPORTS and KIDS return both.
        val wantChannels = filter == TvVoiceSearchFilter.ALL ||
            filter == TvVoiceSearchFilter.LIVE_TV ||
            filter == TvVoiceSearchFilter.SPORTS ||
            filter == TvVoiceSearchFilter.KIDS
        val wantMedia = filter != TvVoiceSearchFilter.LIVE_TV

        // Raw input that is blank or only whitespace gives browse-style results: the first 16
        // channels and the first 24 titles of the filtered pools, with no ranking.
        if (qLower.isBlank()) {
            return TvVoiceSearchResults(
                cleanedQuery = "",
                channels = if (wantChannels) channelPool.take(16) else emptyList(),
                media = if (wantMedia) mediaPool.take(24) else emptyList()
            )
        }

        val channelHits = if (wantChannels) {
            // Substring hits come first, so a match in the name, category, current programme or
            // category list ranks above fuzzy matches.
            val substring = channelPool.filter { ch ->
                ch.name.contains(qLower, true) ||
                    ch.category.contains(qLower, true) ||
                    ch.currentProgram.contains(qLower, true) ||
                    ch.categories.any { it.contains(qLower, true) }
            }
            // The engine gets the query in its original casing; only the channel from each
            // returned pair is kept, and distinctBy keeps a channel at its earlier substring
            // position.
            val fuzzy = NeliAiEngine.findBestChannelMatches(query, channelPool, 12).map { it.first }
            (substring + fuzzy).distinctBy { it.id }.take(16)
        } else {
            emptyList()
        }

        val mediaHits = if (wantMedia) {
            // Words shorter than two characters are dropped. A title also matches when every
            // remaining word appears in its title or genre, so "lion king" matches a title with
            // both words apart.
            val words = qLower.split(" ").filter { it.length >= 2 }
            val substring = mediaPool.filter { m ->
                m.title.contains(qLower, true) ||
                    m.genre.contains(qLower, true) ||
                    m.synopsis.contains(qLower, true) ||
                    m.cast.any { it.name.contains(qLower, true) } ||
                    (words.isNotEmpty() && words.all { w ->
                        m.title.contains(w, true) || m.genre.contains(w, true)
                    })
            }
            // Up to 16 engine matches are added after the substring hits, and the merged list is
            // capped at 24, so many substring hits can push the fuzzy results out.
            val fuzzy = NeliAiEngine.findBestMediaMatches(query, mediaPool, 16).map { it.first }
            (substring + fuzzy).distinctBy { it.id }.take(24)
        } else {
            emptyList()
        }

        // normalizedQuery holds the filler-stripped text in its original casing, unlike the empty
        // string returned for a blank query.
        return TvVoiceSearchResults(
            cleanedQuery = query,
            channels = channelHits,
            media = mediaHits
        )
    }
}
