package com.example.ai

// Default content type for lazy list items: none.
val NullItemKeyAlt = { _: Any? -> null }
