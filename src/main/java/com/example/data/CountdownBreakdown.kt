/*
 * Holds a countdown split into days, hours, minutes and seconds plus raw remaining milliseconds,
 * from which whole-hour and rounded-up day totals derive.
 */
package com.example.data

/** Contagem regressiva decomposta em dias / horas / minutos / segundos. */
data class CountdownBreakdown(
    val days: Long,
    val hours: Long,
    val minutes: Long,
    val seconds: Long,
    val totalRemainingMillis: Long   // valor bruto
) {
    val totalHours: Long get() = totalRemainingMillis / 3_600_000L
    /**
     * Total de dias restantes, arredondado para cima (ceil); 0 quando já não
     * resta tempo.
     */
    val totalDaysCeiling: Long get() {
        if (totalRemainingMillis <= 0L) return 0L
        // Adding 86_399_999 makes the division round up: 90_000_000 ms gives 2 days.
        return (totalRemainingMillis + 86_399_999L) / 86_400_000L
    }
}
