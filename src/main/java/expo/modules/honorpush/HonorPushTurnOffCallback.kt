/*
 * Receives the result of turning the notification switch off and only logs it; JS gets no event
 * either way.
 */
package expo.modules.honorpush

import android.util.Log
import com.hihonor.push.sdk.HonorPushCallback

/**
 * 关闭通知的异步回调
 */
class HonorPushTurnOffCallback : HonorPushCallback<Void> {

    override fun onSuccess(result: Void?) {
        Log.d("HonorPushModule", "turnOffNotificationCenter 成功")
    }

    override fun onFailure(errorCode: Int, errorString: String?) {
        Log.e("HonorPushModule", "turnOffNotificationCenter 失败: code=$errorCode, msg=$errorString")
    }
}
