/* Replacement for OPPO's push SDK data message (com.heytap.msp.push.mode); see HeytapPushManager.kt. */
package com.heytap.msp.push.mode

data class DataMessage(val messageID: String?, val title: String?, val content: String?)
