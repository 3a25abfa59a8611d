// Stand-in for the ActionSheet library (pyxis.uzuki.live.actionsheet), which no registry serves.
// Only the members this project calls exist.
package pyxis.uzuki.live.actionsheet.listener;

import pyxis.uzuki.live.actionsheet.ActionSheet;

/** Told when the sheet closes; isCancel is false only when an item was chosen. */
public interface OnDismissListener {
    void onDismiss(ActionSheet actionSheet, boolean isCancel);
}
