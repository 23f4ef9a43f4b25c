/*
 * Names three steps: a chooser and separate phone and email forms.
 */
package com.example.ui.components

internal enum class FullPageAuthStep {
    CHOOSER,

    PHONE_FORM,

    EMAIL_FORM
}
