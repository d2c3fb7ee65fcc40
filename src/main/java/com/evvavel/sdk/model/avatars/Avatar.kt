/*
 * One avatar entry, holding a numeric id and a name.
 */
package com.evvavel.sdk.model.avatars

data class Avatar(val id: Int, val name: String)
