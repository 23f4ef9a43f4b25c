/*
 * States the player screen can show; only Error carries data, a user-facing message plus optional
 * technical detail.
 */
package com.example.player

sealed interface PlayerUiState {
    data object Loading : PlayerUiState
    data object Buffering : PlayerUiState
    data object Ready : PlayerUiState
    data class Error(
        val userFriendlyMessage: String,
        val technicalDetail: String? = null
    ) : PlayerUiState
}
