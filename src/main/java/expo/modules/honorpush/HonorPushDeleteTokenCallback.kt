/*
 * Receives the result of the push client's token deletion and only logs it; JS gets no event for
 * either success or failure.
 */
package expo.modules.honorpush

import android.util.Log
import com.hihonor.push.sdk.HonorPushCallback

/**
 * 删除 Token 的异步回调
 */
class HonorPushDeleteTokenCallback : HonorPushCallback<Void> {

    override fun onSuccess(result: Void?) {
        Log.d("HonorPushModule", "deleteToken 成功")
    }

    override fun onFailure(errorCode: Int, errorString: String?) {
        Log.e("HonorPushModule", "deleteToken 失败: code=$errorCode, msg=$errorString")
    }
}
