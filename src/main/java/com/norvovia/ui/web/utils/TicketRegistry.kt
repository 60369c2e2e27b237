/*
 * Lets one caller hold each key at a time: acquire returns a fresh ticket, or null while the key
 * is held.
 */
package com.norvovia.ui.web.utils

import java.util.concurrent.ConcurrentHashMap

/**
 * 同一个 key 的票据只能被首次获取者持有，直到它被释放。
 * ConcurrentHashMap 的同键原子操作保证并发获取时只有一个成功。
 */
internal class TicketRegistry {
    private val tickets = ConcurrentHashMap<String, Any>()

    fun acquire(key: String): Any? {
        val ticket = Any()
        return ticket.takeIf { tickets.putIfAbsent(key, it) == null }
    }

    fun release(key: String, ticket: Any) {
        // Removes the entry only if this exact ticket still holds the key.
        tickets.remove(key, ticket)
    }
}
