/*
 * Buffers push events in a process-wide, lock-guarded list while HonorPushModule.instance is null,
 * and hands them to the module later. The module's OnCreate calls replayPendingEvents, which
 * drains the list in arrival order.
 */
package expo.modules.honorpush

import android.util.Log

/**
 * 事件缓存工具类
 * 当 HonorPushModule 实例不可用时，将事件缓存到内存中
 * 待模块创建完成后重放
 */
object HonorPushEventCache {

    private const val TAG = "HonorPushEventCache"
    private val pendingEvents = mutableListOf<Pair<String, Map<String, Any?>>>()
    /**
     * Once 50 events are held, new ones are dropped; older ones are never evicted.
     */
    private const val MAX_PENDING_EVENTS = 50

    /**
     * 缓存事件
     * @param eventName 事件名称
     * @param data 事件数据
     */
    fun cacheEvent(eventName: String, data: Map<String, Any?>) {
        synchronized(pendingEvents) {
            if (pendingEvents.size < MAX_PENDING_EVENTS) {
                pendingEvents.add(Pair(eventName, data))
                Log.d(TAG, "事件已缓存: $eventName (共 ${pendingEvents.size} 个)")
            } else {
                Log.w(TAG, "缓存事件已满，丢弃: $eventName")
            }
        }
    }

    /**
     * 重放缓存的事件
     * 在 HonorPushModule 创建后调用
     */
    fun replayPendingEvents() {
        val module = HonorPushModule.instance ?: return
        // Copies and clears the list under the lock but sends outside it, so events cached in the
        // meantime wait for a later replay.
        val eventsToReplay = synchronized(pendingEvents) {
            val events = pendingEvents.toList()
            pendingEvents.clear()
            events
        }
        eventsToReplay.forEach { (eventName, data) ->
            module.sendEventToJS(eventName, data)
        }
        if (eventsToReplay.isNotEmpty()) {
            Log.d(TAG, "已重放 ${eventsToReplay.size} 个缓存事件")
        }
    }
}
