/*
 * Holds a provider type's title, key and image resource for list rows.
 */
package com.evvavel.asknhs.servicefinder

class ProviderTypeItem(val title: String, val key: String, val imageResource: Int)
