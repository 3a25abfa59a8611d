// Stand-in for the ActionSheet library (pyxis.uzuki.live.actionsheet), which no registry serves.
// Only the members this project calls exist.
package pyxis.uzuki.live.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import pyxis.uzuki.live.actionsheet.config.ActionSheetConfig;
import pyxis.uzuki.live.actionsheet.model.ActionButton;

/**
 * A list of buttons at the bottom of the screen, one per configured item, then the cancel button.
 * Choosing an item tells the click listener and closes the sheet; cancel, back, or (if allowed) a
 * tap outside just close it.
 */
public class ActionSheet extends DialogFragment {
    private ActionSheetConfig config;
    /** Stays true unless the sheet closes because an item was chosen. */
    private boolean cancelled = true;

    public static void show(Context context, FragmentManager fragmentManager, ActionSheetConfig config) {
        ActionSheet sheet = new ActionSheet();
        sheet.config = config;
        sheet.show(fragmentManager, ActionSheet.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        Dialog dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        for (int i = 0; i < config.items.size(); i++) {
            final ActionButton item = config.items.get(i);
            final int position = i;
            TextView button = newButton(context, item);
            button.setOnClickListener(v -> {
                cancelled = false;
                if (config.onActionButtonClickListener != null) {
                    config.onActionButtonClickListener.onActionButtonClick(this, item, position);
                }
                dismiss();
            });
            layout.addView(button);
        }
        if (config.cancelButton != null) {
            TextView cancel = newButton(context, config.cancelButton);
            cancel.setOnClickListener(v -> dismiss());
            layout.addView(cancel);
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(config.cancelableOnTouchOutside);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    private static TextView newButton(Context context, ActionButton actionButton) {
        TextView button = new TextView(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                context.getResources().getDisplayMetrics());
        button.setPadding(padding, padding, padding, padding);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setText(actionButton.title);
        button.setTextColor(actionButton.color);
        return button;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (config.onDismissListener != null) {
            config.onDismissListener.onDismiss(this, cancelled);
        }
    }
}
