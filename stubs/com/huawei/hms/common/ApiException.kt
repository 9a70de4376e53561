/* Replacement for Huawei's HMS SDK error (com.huawei.hms.common); see HmsMessaging.kt. */
package com.huawei.hms.common

class ApiException(message: String) : Exception(message)
