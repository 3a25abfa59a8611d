// Stand-in for the ActionSheet library (pyxis.uzuki.live.actionsheet), which no registry serves.
// Only the members this project calls exist.
package pyxis.uzuki.live.actionsheet.listener;

import pyxis.uzuki.live.actionsheet.ActionSheet;
import pyxis.uzuki.live.actionsheet.model.ActionButton;

/** Told which item was chosen; position follows the order the items were added in. */
public interface OnActionButtonClickListener {
    void onActionButtonClick(ActionSheet actionSheet, ActionButton actionButton, int position);
}
