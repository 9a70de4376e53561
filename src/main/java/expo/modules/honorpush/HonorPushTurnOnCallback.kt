/*
 * Receives the result of turning the notification switch on and only logs it, with the failure
 * code and message.
 */
package expo.modules.honorpush

import android.util.Log
import com.hihonor.push.sdk.HonorPushCallback

/**
 * 开启通知的异步回调
 */
class HonorPushTurnOnCallback : HonorPushCallback<Void> {

    override fun onSuccess(result: Void?) {
        Log.d("HonorPushModule", "turnOnNotificationCenter 成功")
    }

    override fun onFailure(errorCode: Int, errorString: String?) {
        Log.e("HonorPushModule", "turnOnNotificationCenter 失败: code=$errorCode, msg=$errorString")
    }
}
