package com.example.ui.screens

/** Layout do player vertical por device. */
enum class VerticalPlayerLayoutMode {
    /** Telefone — tela cheia. */
    MOBILE_FULLSCREEN,

    /** Tablet retrato. */
    TABLET_PORTRAIT_STAGE,

    /** Tablet landscape. */
    TABLET_LANDSCAPE_THEATER,

    /** TV. */
    TV_THEATER
}
