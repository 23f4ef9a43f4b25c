package com.example.data

/**
 * Uma entrada da grelha "Continuar a assistir" — um filme/episódio/canal
 * que o utilizador começou antes e parou.
 */
data class ContinueWatchingEntry(
    val id: String,
    val title: String,
    val subtitle: String,        // ex: "2021 · Filme" ou "S2 · E5"
    val posterUrl: String,
    val genre: String,
    val isLiveBroadcast: Boolean,
    /** Posição de reprodução em milissegundos. */
    val lastPositionMs: Long,
    val durationMs: Long,
    /** Percentagem vista, de 0 a 100. */
    val progressPercent: Int,
    val lastLineLabel: String,
    val updatedAtMs: Long,
    /** URL para reiniciar a reprodução deste item. */
    val streamUrl: String = "",
    val seriesId: String = "",
    val isSeries: Boolean = false
)
