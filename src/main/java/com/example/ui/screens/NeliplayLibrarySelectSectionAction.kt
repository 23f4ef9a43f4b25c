/*
 * Binds one section tab to a callback, giving a no-argument action that reports that tab when
 * invoked.
 */
package com.example.ui.screens

internal class NeliplayLibrarySelectSectionAction(
    private val onSelectSection: (LibrarySectionTab) -> Unit,
    private val section: LibrarySectionTab,
) : Function0<Unit> {
    override fun invoke() {
        onSelectSection(section)
    }
}
