/*
 * Binds onSelectFilter to one fixed chip label, giving a no-argument click callback.
 */
package com.example.ui.screens

internal class RankedChipSelectAction(private val onSelectFilter: (String) -> Unit, private val chip:String) : () -> Unit {
                override fun invoke() {
                    onSelectFilter(chip)
                }
            }
