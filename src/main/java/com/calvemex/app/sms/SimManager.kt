/*
 * Lists active SIM subscriptions and chooses which one to use. getActiveSims returns SimInfo
 * records sorted by slot, or an empty list without phone-state permission. resolveSubscriptionId
 * uses that list and tries, in order, the requested slot, the configured subscription, the default
 * SMS subscription, then the first active SIM.
 */
package com.calvemex.app.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

object SimManager {
    fun getActiveSims(context: Context): List<SimInfo> {
        val hasPhoneState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        if (!hasPhoneState) {
            return emptyList()
        }

        val subscriptionManager = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        // runCatching turns any exception from the query into an empty list.
        val subscriptions = runCatching { subscriptionManager.activeSubscriptionInfoList }
            .getOrNull()
            ?.sortedBy { it.simSlotIndex }
            .orEmpty()

        return subscriptions.map { info ->
            val number = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                runCatching { subscriptionManager.getPhoneNumber(info.subscriptionId) }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
            } else {
                @Suppress("DEPRECATION")
                info.number?.takeIf { it.isNotBlank() }
            }

            SimInfo(
                subscriptionId = info.subscriptionId,
                simSlotIndex = info.simSlotIndex,
                displayName = info.displayName?.toString()?.takeIf { it.isNotBlank() } ?: "SIM ${info.simSlotIndex + 1}",
                carrierName = info.carrierName?.toString()?.takeIf { it.isNotBlank() } ?: "Carrier",
                number = number
            )
        }
    }

    /**
     * Returns the subscription id paired with a slot index. The slot can be null when nothing
     * matches an active SIM and no slot was requested.
     */
    fun resolveSubscriptionId(context: Context, requestedSlot: Int?, configuredSubId: Int): Pair<Int, Int?> {
        val activeSims = getActiveSims(context)

        if (requestedSlot != null) {
            val matchedSlot = activeSims.firstOrNull { it.simSlotIndex == requestedSlot }
            if (matchedSlot != null) {
                return matchedSlot.subscriptionId to matchedSlot.simSlotIndex
            }
        }

        if (configuredSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            val matchedConfigured = activeSims.firstOrNull { it.subscriptionId == configuredSubId }
            return if (matchedConfigured != null) {
                matchedConfigured.subscriptionId to matchedConfigured.simSlotIndex
            } else {
                // A configured id that is not active is still returned, paired with the requested
                // slot, so the default and first-active fallbacks are skipped.
                configuredSubId to requestedSlot
            }
        }

        val defaultSubId = SubscriptionManager.getDefaultSmsSubscriptionId()
        if (defaultSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            val matchedDefault = activeSims.firstOrNull { it.subscriptionId == defaultSubId }
            return defaultSubId to (matchedDefault?.simSlotIndex ?: requestedSlot)
        }

        val firstActive = activeSims.firstOrNull()
        if (firstActive != null) {
            return firstActive.subscriptionId to firstActive.simSlotIndex
        }

        // With no active SIM and no default SMS subscription, the invalid id is returned with the
        // requested slot.
        return SubscriptionManager.INVALID_SUBSCRIPTION_ID to requestedSlot
    }
}
