package com.velvivio.tallavo.view.settings.profile

import pyxis.uzuki.live.actionsheet.ActionSheet
import pyxis.uzuki.live.actionsheet.listener.OnDismissListener

// Dismiss listener for the photo source action sheet; does nothing.
object NoOpDismissListener : OnDismissListener {
    /**
     * Dismissing or cancelling leaves the screen unchanged and starts no upload, so there is
     * nothing to do.
     */
    override fun onDismiss(sheet: ActionSheet, cancelled: Boolean) {}
}
