/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.example.ui.screens

private val NoContentType: (Any?) -> Nothing? = { null }
