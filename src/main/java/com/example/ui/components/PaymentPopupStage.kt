/*
 * Lists the stages a payment popup moves through, from sending USSD to success.
 */
package com.example.ui.components

internal enum class PaymentPopupStage {
    SENDING_USSD,
    WAITING_FOR_PIN,
    USSD_SEND_FAILED,
    SUCCESS_TICK
}
