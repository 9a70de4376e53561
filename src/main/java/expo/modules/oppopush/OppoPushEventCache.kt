/*
 * Holds up to 50 push events that arrive while no OppoPushModule instance exists and replays them
 * in arrival order once it does. Services call cacheEvent from their callbacks;
 * replayPendingEvents must run after OppoPushModule.instance is set, or it returns and leaves the
 * queue untouched. All list access locks on the list itself.
 */
package expo.modules.oppopush

import android.util.Log

/**
 * OPPO Push 事件缓存管理类
 * 当应用未启动或JS层未监听时，缓存事件以便后续触发
 */
object OppoPushEventCache {

    private const val TAG = "OppoPushEventCache"
    private const val MAX_PENDING_EVENTS = 50

    /** 待处理事件队列 */
    private val pendingEvents: MutableList<Pair<String, Map<String, Any?>>> = mutableListOf()

    /**
     * 缓存事件
     * @param eventName 事件名称
     * @param data 事件数据
     */
    fun cacheEvent(eventName: String, data: Map<String, Any?>) {
        synchronized(pendingEvents) {
            // When full, the new event is dropped; older queued events are kept, so with 50 queued
            // the 51st is lost.
            if (pendingEvents.size < MAX_PENDING_EVENTS) {
                pendingEvents.add(eventName to data)
                Log.d(TAG, "事件已缓存: $eventName (共 ${pendingEvents.size} 个)")
            } else {
                Log.w(TAG, "缓存事件已满，丢弃: $eventName")
            }
        }
    }

    /**
     * 重放所有缓存的事件
     * 在 OppoPushModule 初始化完成后调用
     */
    fun replayPendingEvents() {
        // Returning here leaves the queue intact for a later replay.
        val module = OppoPushModule.instance ?: return
        val events: List<Pair<String, Map<String, Any?>>>
        synchronized(pendingEvents) {
            // Copying and clearing under the lock, then sending outside it, keeps sendEventToJS
            // from running while the lock is held.
            events = pendingEvents.toList()
            pendingEvents.clear()
        }
        for ((eventName, data) in events) {
            module.sendEventToJS(eventName, data)
        }
        if (events.isNotEmpty()) {
            Log.d(TAG, "已重放 ${events.size} 个缓存事件")
        }
    }
}
