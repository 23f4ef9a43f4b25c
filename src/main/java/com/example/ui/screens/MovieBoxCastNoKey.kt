/*
 * One shared instance gives every item the same answer and ignores its argument.
 */
package com.example.ui.screens

// Default per-item value for the cast list: always null.
public object MovieBoxCastNoKey : (Any) -> Any? {
  public override fun invoke(item: Any): Any? = null
}
