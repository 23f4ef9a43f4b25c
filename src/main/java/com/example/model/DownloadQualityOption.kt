/*
 * The qualities a download can be taken in, each with the label the quality picker shows.
 */
package com.example.model

enum class DownloadQualityOption(val label: String) {
    LOW_360P("360p"),
    STANDARD_480P("480p"),
    HD_720P("720p HD"),
    FULL_HD_1080P("1080p Full HD")
}
