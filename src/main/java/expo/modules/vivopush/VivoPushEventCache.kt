/*
 * Keeps events in a process-wide list until a VivoPushModule instance can deliver them. cacheEvent
 * appends under a lock on the list, and replayPendingEvents snapshots and clears it under the same
 * lock. If there is no instance, a replay returns without touching the queue, so the events wait
 * for a later call.
 */
package expo.modules.vivopush

import android.util.Log

/**
 * 事件缓存队列
 *
 * 使用内存缓存存储尚未发送到JS层的事件
 * 调用replayPendingEvents()重放所有缓存事件
 *
 * 使用object关键字实现单例，线程安全
 */
object VivoPushEventCache {
    private const val TAG = "VivoPushEventCache"

    // 待发送的事件队列
    private val pendingEvents = mutableListOf<Pair<String, Map<String, Any?>>>()

    // 最大缓存数量，超过则丢弃新事件
    private const val MAX_PENDING_EVENTS = 50

    /**
     * 缓存事件
     * 将事件保存到缓存队列
     *
     * @param eventName 事件名称
     * @param data 事件数据
     */
    fun cacheEvent(eventName: String, data: Map<String, Any?>) {
        synchronized(pendingEvents) {
            // At the cap, the newest event is dropped and the older ones are kept.
            if (pendingEvents.size < MAX_PENDING_EVENTS) {
                pendingEvents.add(Pair(eventName, data))
                Log.d(TAG, "事件已缓存: $eventName (共 ${pendingEvents.size} 个)")
            } else {
                Log.w(TAG, "缓存事件已满，丢弃: $eventName")
            }
        }
    }

    /**
     * 重放所有缓存的事件
     * 将缓存的事件逐个发送到JS层
     */
    fun replayPendingEvents() {
        val module = VivoPushModule.instance ?: return

        // Events are sent outside the lock. Calls to cacheEvent made during sending go into the
        // emptied list and are delivered by the next replay, in insertion order.
        val eventsToSend = synchronized(pendingEvents) {
            pendingEvents.toList().also {
                pendingEvents.clear()
            }
        }

        eventsToSend.forEach { (eventName, data) ->
            module.sendEventToJS(eventName, data)
        }

        if (eventsToSend.isNotEmpty()) {
            Log.d(TAG, "已重放 ${eventsToSend.size} 个缓存事件")
        }
    }
}
