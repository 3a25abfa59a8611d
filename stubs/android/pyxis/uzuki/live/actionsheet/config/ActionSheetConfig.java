// Stand-in for the ActionSheet library (pyxis.uzuki.live.actionsheet), which no registry serves.
// Only the members this project calls exist.
package pyxis.uzuki.live.actionsheet.config;

import java.util.ArrayList;
import java.util.List;

import pyxis.uzuki.live.actionsheet.listener.OnActionButtonClickListener;
import pyxis.uzuki.live.actionsheet.listener.OnDismissListener;
import pyxis.uzuki.live.actionsheet.model.ActionButton;

/** What an action sheet shows and whom it tells; made with Builder. */
public class ActionSheetConfig {
    public final List<ActionButton> items;
    public final ActionButton cancelButton;
    public final boolean cancelableOnTouchOutside;
    public final OnDismissListener onDismissListener;
    public final OnActionButtonClickListener onActionButtonClickListener;

    private ActionSheetConfig(Builder builder) {
        items = builder.items;
        cancelButton = builder.cancelButton;
        cancelableOnTouchOutside = builder.cancelableOnTouchOutside;
        onDismissListener = builder.onDismissListener;
        onActionButtonClickListener = builder.onActionButtonClickListener;
    }

    public static class Builder {
        private final List<ActionButton> items = new ArrayList<>();
        private ActionButton cancelButton;
        private boolean cancelableOnTouchOutside;
        private OnDismissListener onDismissListener;
        private OnActionButtonClickListener onActionButtonClickListener;

        public Builder addItem(String title, int color) {
            items.add(new ActionButton(title, color));
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setCancelButton(String title, int color) {
            cancelButton = new ActionButton(title, color);
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        public Builder setOnActionButtonClickListener(OnActionButtonClickListener listener) {
            onActionButtonClickListener = listener;
            return this;
        }

        public ActionSheetConfig build() {
            return new ActionSheetConfig(this);
        }
    }
}
