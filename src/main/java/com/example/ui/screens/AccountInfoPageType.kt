/*
 * Enumerates account information pages, each paired with a fixed title string, some mixing English
 * and Swahili.
 */
package com.example.ui.screens

enum class AccountInfoPageType(val title: String) {
    ABOUT_US("About Us • Kuhusu DemoStream"),
    CONTACT_US("Contact Us • Acme Media Ltd"),
    HELP_FAQ("Help Center & Maswali (FAQ)"),
    PRIVACY_TERMS("Privacy Policy & Terms of Service")
}
