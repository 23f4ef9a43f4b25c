/*
 * Resolves a list position to the content type the supplied function gives for that cast member.
 */
package com.example.ui.screens

import com.example.model.CastMember

public class MovieBoxCastContentType(
  private val contentType: (CastMember) -> Any?,
  private val items: List<CastMember>,
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
