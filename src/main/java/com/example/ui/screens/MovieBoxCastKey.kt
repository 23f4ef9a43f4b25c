/*
 * Resolves a list position to the result of the supplied key function for the cast member there.
 */
package com.example.ui.screens

import com.example.model.CastMember

public class MovieBoxCastKey(
  private val key: (CastMember) -> Any,
  private val items: List<CastMember>,
) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key(items[index])
}
