/*
 * Tracks at most one current exact-frame token under the object's lock. begin issues a new token
 * and records the previous one as superseded, while commit, end and invalidate clear it only when
 * given the current token. Invalidation reasons are kept per token id for later lookup.
 * withInternalSeek counts seeks run under the current token so that isInternalSeek can report
 * them.
 */
package com.example.remote_camera.videoextraction

import java.util.LinkedHashMap

/**
 * Serializes exact-frame work and turns interruption into a reportable result.
 */
internal class ExactFrameTransactionGate {
    /**
     * Tokens are compared by reference, since equals is not overridden. The id only keys the
     * reason map.
     */
    class Token(val id: Long)

    private var nextId = 0L
    private var current: Token? = null
    /**
     * This is a counter rather than a flag, so overlapping withInternalSeek calls keep
     * isInternalSeek true until all of them finish.
     */
    private var internalSeekDepth = 0

    // Retain enough recent tokens to explain an old report without allowing a
    // viewer that survives for a long time to grow this map indefinitely.
    private val invalidationReasons = LinkedHashMap<Long, String>()

    @Synchronized
    fun begin(): Token {
        current?.let { previous ->
            recordInvalidation(previous, "superseded by a newer exact-frame request")
        }
        nextId += 1L
        // Ids start at 1 and increase by one on each call.
        return Token(nextId).also { current = it }
    }

    @Synchronized
    fun isCurrent(token: Token): Boolean = token == current

    @Synchronized
    fun invalidationReason(token: Token): String? = invalidationReasons[token.id]

    @Synchronized
    fun invalidate(token: Token, reason: String): Boolean {
        // A stale token leaves both the current token and the recorded reasons unchanged.
        if (token != current) return false
        recordInvalidation(token, reason)
        current = null
        return true
    }

    fun withInternalSeek(
        token: Token,
        action: () -> Unit
    ): Boolean = synchronized(this) {
        // synchronized is inline, so this return exits withInternalSeek without running action.
        // The lock is held only for this check, not while action runs.
        if (token != current) return false
        internalSeekDepth += 1
        true
    }.also {
        try {
            action()
        } finally {
            // The decrement runs even if action throws, which keeps the depth balanced.
            synchronized(this) {
                internalSeekDepth -= 1
            }
        }
    }

    @Synchronized
    fun isInternalSeek(): Boolean = internalSeekDepth > 0

    @Synchronized
    fun commit(token: Token): Boolean {
        if (token != current) return false
        current = null
        return true
    }

    @Synchronized
    fun end(token: Token): Boolean {
        if (token != current) return false
        current = null
        return true
    }

    private fun recordInvalidation(token: Token, reason: String) {
        // putIfAbsent keeps the first reason recorded for a token id.
        invalidationReasons.putIfAbsent(token.id, reason)
        while (invalidationReasons.size > MAX_RETAINED_REASONS) {
            // LinkedHashMap keeps insertion order, so first() is the oldest id. For example, the
            // 17th entry evicts the first one.
            val oldest = invalidationReasons.keys.first()
            invalidationReasons.remove(oldest)
        }
    }

    private companion object {
        const val MAX_RETAINED_REASONS = 16
    }
}
