/*
 * Resolves a list position to the result of the supplied key function for the episode there.
 */
package com.example.ui.screens

import com.example.model.EpisodeItem

public class SeriesEpisodeKey(
  private val key: (EpisodeItem) -> Any,
  private val items: List<EpisodeItem>,
) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key(items[index])
}
