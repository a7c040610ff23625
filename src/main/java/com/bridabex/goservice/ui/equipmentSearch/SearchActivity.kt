package com.bridabex.goservice.ui.equipmentSearch

/**
 * Screen indices that tell the search result view apart from the equipment list view.
 */
const val SEARCH_RESULT_SCREEN = 0
const val EQUIPMENT_LIST_SCREEN = 1
