/* Stand-in for the one-tap login SDK's custom view delegate; see PhoneNumberAuthHelper.kt. */
package com.mobile.auth.gatewayauth.ui

import android.view.View

abstract class AbstractPnsViewDelegate {
  abstract fun onViewCreated(view: View)
}
