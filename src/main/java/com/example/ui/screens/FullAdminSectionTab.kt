/*
 * Enumerates the admin screen's section tabs, each with a lowercase id string and a display label,
 * mostly in Swahili.
 */
package com.example.ui.screens

internal enum class FullAdminSectionTab(val id: String, val label: String) {
    ALL("all", "Zote (Live Overview)"),
    USERS("users", "Watumiaji & VIP"),
    LOCATIONS("locations", "Mitaa & Mikoa (TZ)"),
    WATCHING("watching", "Wanaotazama Sasa"),
    HARAKAPAY("harakapay", "Mapato HarakaPay"),
    FREE_FOREVER("free_forever", "5 Free Forever VIP")
}
