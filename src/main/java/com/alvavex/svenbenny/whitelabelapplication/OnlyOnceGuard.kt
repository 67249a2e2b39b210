package com.alvavex.svenbenny.whitelabelapplication

/**
 * The actions the app runs once while the main screen is in front; reset clears them when the
 * screen pauses or goes away.
 */
class OnlyOnceGuard private constructor() {
    private val done = HashSet<String>()

    fun reset() {
        synchronized(done) { done.clear() }
    }

    companion object {
        private val instance = OnlyOnceGuard()

        fun getInstance(): OnlyOnceGuard? = instance
    }
}
