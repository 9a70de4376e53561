/*
 * Stand-in for androidx.appcompat's AppCompatActivity: the registry's appcompat does not resolve
 * under Maven, and PrivacyActivity uses it only as its Activity base.
 */
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
