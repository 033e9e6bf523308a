/*
 * Describes one active SIM: subscription, slot, labels and optional number.
 */
package com.calvemex.app.sms

data class SimInfo(
    val subscriptionId: Int,
    val simSlotIndex: Int,
    val displayName: String,
    val carrierName: String,
    val number: String?
)
