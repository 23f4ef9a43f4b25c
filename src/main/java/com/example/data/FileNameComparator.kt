/*
 * Orders files by name string alone, case-sensitively, ignoring parent directories.
 */
package com.example.data

import java.io.File
import java.util.Comparator

internal class ListLexicoSort : Comparator<File> {
        override fun compare(f1: File, f2: File): Int {
            return f1.name.compareTo(f2.name)
        }
    }
