/*
 * Two modes for the premium page, named LIPIA_VIFURUSHI and NIMESHALIPA_INGIA.
 */
package com.example.ui.screens

internal enum class PremiumPageMode {
    LIPIA_VIFURUSHI,
    NIMESHALIPA_INGIA
}
