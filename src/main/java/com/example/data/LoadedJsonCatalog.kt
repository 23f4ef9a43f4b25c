/*
 * The titles and episodes CatalogJsonLoader reads from the bundled movie.json and series.json.
 */
package com.example.data

import com.example.model.EpisodeItem
import com.example.model.MediaContent

data class LoadedJsonCatalog(val media: List<MediaContent>, val episodes: List<EpisodeItem>)
