/*
 * Resolves a list position to the content type the supplied function gives for that episode.
 */
package com.example.ui.screens

import com.example.model.EpisodeItem

public class SeriesEpisodeContentType(
  private val contentType: (EpisodeItem) -> Any?,
  private val items: List<EpisodeItem>,
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
