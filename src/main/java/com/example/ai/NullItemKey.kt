package com.example.ai

// Default content type for lazy list items: none.
val NullItemKey = { _: Any? -> null }
