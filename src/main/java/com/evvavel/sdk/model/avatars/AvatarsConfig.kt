/*
 * The list of avatars that the avatars configuration call returns.
 */
package com.evvavel.sdk.model.avatars

data class AvatarsConfig(val avatars: List<Avatar>)
