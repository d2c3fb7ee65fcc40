package com.evvavel.sdk.ui.recyclerview

/**
 * One row of a multi-select list. [index] is the choice's index in the state's values, so it is
 * what the state machine gets back. An exclusive row can only be selected on its own.
 */
data class MultiselectItem(val index: Int, val text: String, val isExclusive: Boolean)
