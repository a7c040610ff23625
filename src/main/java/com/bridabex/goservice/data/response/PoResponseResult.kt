/*
 * Carries one flag saying whether the owner must approve a PO.
 */
package com.bridabex.goservice.data.response

data class PoResponseResult (val ownerMustApprovePO:Boolean=false)
