/*
 * One shared instance gives every item the same answer and ignores its argument.
 */
package com.example.ui.screens

// Default per-item value for the list: always null.
public object SeriesEpisodeNoKey : (Any) -> Any? {
  public override fun invoke(item: Any): Any? = null
}
