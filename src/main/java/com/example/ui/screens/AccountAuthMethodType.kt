/*
 * Enumerates three account authentication methods: phone, Google and email.
 */
package com.example.ui.screens

enum class AccountAuthMethodType { PHONE, GOOGLE, EMAIL }
