/*
 * Enumerates work order states with codes 1 through 18 declared in sequence. For each entry
 * ordinal equals value minus one, so Open is 0 and Scheduled is 17.
 */
package com.bridabex.goservice.data.enums

enum class WorkOrderStatus(val value:Int){
    Open(1),
    ClosedCancelled(2),
    DispatchConfirmed(3),
    OnSite(4),
    WaitingForQuote(5),
    Incomplete(6),
    FixedAwaitingConfirmation(7),
    ClosedDeclined(8),
    ProposalApproved(9),
    ClosedUnsatisfied(10),
    WaitingForApproval(11),
    ClosedCompleted(12),
    OnHold(13),
    AutoCompleted(14),
    WaitingForReview(15),
    ClosedRejected(16),
    ReviewCancelled(17),
    Scheduled(18),

}
