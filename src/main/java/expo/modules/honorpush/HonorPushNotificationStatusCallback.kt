/*
 * Turns the result of the notification switch query into an onNotificationCenterStatus event.
 * Success and failure both send one, told apart by the success flag.
 */
package expo.modules.honorpush

import android.util.Log
import com.hihonor.push.sdk.HonorPushCallback

/**
 * 查询通知开关状态的异步回调
 */
class HonorPushNotificationStatusCallback(
    private val owner: HonorPushModule
) : HonorPushCallback<Boolean> {

    override fun onSuccess(enabled: Boolean?) {
        Log.d("HonorPushModule", "getNotificationCenterStatus 成功: enabled=$enabled")
        // A null result counts as disabled.
        owner.sendEventSafe("onNotificationCenterStatus", mapOf(
            "enabled" to (enabled ?: false),
            "success" to true
        ))
    }

    override fun onFailure(errorCode: Int, errorString: String?) {
        Log.e("HonorPushModule", "getNotificationCenterStatus 失败: code=$errorCode")
        // Failure also reports enabled as false, so check success before trusting enabled.
        owner.sendEventSafe("onNotificationCenterStatus", mapOf(
            "enabled" to false,
            "success" to false,
            "errorCode" to errorCode,
            "error" to (errorString ?: "未知错误")
        ))
    }
}
