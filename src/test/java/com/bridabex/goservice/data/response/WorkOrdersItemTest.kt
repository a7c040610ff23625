/*
 * Checks the work-order rules of WorkOrdersItem on JSON shaped as the server sends it, for a store
 * account and for an owner account. wo builds an order from action ids, an optional
 * isAwaitingAction flag and a count of quote requests. rules packs seven answers into a string of
 * 1s and 0s, so each case is one assertion. Each test commits account_type to prefs before its
 * checks.
 */
package com.bridabex.goservice.data.response

import com.bridabex.goservice.AppHost
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkOrdersItemTest {
    private val prefs get() = AppHost.app.prefs

    /** A work order as the server sends it. */
    private fun wo(vararg actions: Int, flag: Boolean? = true, quotes: Int = 0) = Gson().fromJson(
        "{" + (if (flag == null) "" else "\"isAwaitingAction\":$flag,") +
            "\"workOrderActions\":[" + actions.joinToString(",") { "{\"actionId\":$it}" } + "]," +
            "\"quoteRequests\":[" + (1..quotes).joinToString(",") { "{\"quoteRequestId\":$it}" } + "]}", WorkOrdersItem::class.java)

    /** The rules as "awaiting confirmation, acceptance, review, pending review, cancel, retry, awaiting action". */
    private fun rules(w: WorkOrdersItem) = listOf(w.isAwaitingConfirmation(), w.isAwaitingAcceptance(), w.isAwaitingReview(prefs),
        w.isPendingReview(prefs), w.canCancel(prefs), w.hasRetry(), w.isAwaitingAction(prefs)).joinToString("") { if (it) "1" else "0" }

    @Test
    fun actionsOfferedByTheServerGateWhatAStoreUserMayDo() {
        prefs.edit().putString("account_type", "store").commit()
        assertEquals("1000001", rules(wo(12, 9)))
        assertEquals("0000000", rules(wo(12)))                 // one of the two ratings is not enough
        assertEquals("0100001", rules(wo(quotes = 1)))
        assertEquals("0001100", rules(wo(8, 19)))              // pending the owner: cancel, no review
        assertEquals("0000110", rules(wo(3, 16)))
        // With flag null the JSON has no isAwaitingAction key at all. The last digit then comes
        // out 0, though the same actions with the flag true set it.
        assertEquals("1100000", rules(wo(12, 9, flag = null, quotes = 2)))   // no server flag, not awaiting
        assertEquals(true, wo().copy(poPermissionDenied = true).ownerMustApprovePo(prefs))
    }

    @Test
    fun theOwnerReviewsWhatAStoreMustHaveApproved() {
        prefs.edit().putString("account_type", "account").commit()
        // The actions 8 and 19 that give a store cancel and pending review give the owner a review
        // instead.
        assertEquals("0010001", rules(wo(8, 19)))
        assertEquals("0000000", rules(wo(8)))
        assertEquals(false, wo().copy(poPermissionDenied = true).ownerMustApprovePo(prefs))
    }
}
