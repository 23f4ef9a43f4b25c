/*
 * Binds onMediaSelected to one fixed MediaContent, giving a no-argument callback that reports that
 * media when invoked.
 */
package com.example.ui.screens

import com.example.model.MediaContent

internal class RankedMediaSelectAction(private val onMediaSelected: (MediaContent) -> Unit, private val media:MediaContent) : () -> Unit {
                    override fun invoke() {
                        onMediaSelected(media)
                    }
                }
