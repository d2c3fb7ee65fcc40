package com.evvavel.sdk.utils

/**
 * Process-wide holder for extras too large for an Intent, e.g. a conversation's result JSON. A
 * value stays until it is removed or replaced.
 */
class ExtendedDataHolder private constructor() {
    private val extras = HashMap<String, Any>()

    fun putExtra(name: String, value: Any) {
        extras[name] = value
    }

    fun hasExtra(name: String): Boolean = extras.containsKey(name)

    fun getExtra(name: String): Any? = extras[name]

    fun removeExtra(name: String) {
        extras.remove(name)
    }

    companion object {
        private val holder = ExtendedDataHolder()

        fun getInstance(): ExtendedDataHolder = holder
    }
}
