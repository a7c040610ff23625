/*
 * Lists the actions that can be taken on a work order, each with an integer code in value.
 * Declaration order does not follow the codes, for example AddAttachment comes before
 * RejectPayment(14). Ordinal and value therefore differ, so exchanged data should rely on value.
 */
package com.bridabex.goservice.data.enums

enum class WorkOrderAction(val value:Int){
    New(1),
    Submit(2),
    Cancel(3),
    Dispatch (4),
    CheckIn(5),
    Incomplete(6),
    Decline(7),
    Accept(8),
    Unsatisfied(9),
    LaborOrParts(10),
    Complete(11),
    Satisfied(12),
    AddQuote(13),
    AddAttachment(18),
    RejectPayment(14),
    AutoComplete(15),
    Retry(16),
    AddNote(17),
    Scheduled(18),
    Reject(19),
    Reopen(20),
    Update(21),
    Save(22),
    UpdateStatus(23),
    CheckOut(24),
    CancelRequest(25)
}
