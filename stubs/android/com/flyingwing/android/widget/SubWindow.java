// Stand-in for the unpublished com.flyingwing.android library: only the members this app calls.
package com.flyingwing.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Alert dialogs built in one call. */
public final class SubWindow {

    private SubWindow() {
    }

    /**
     * Called once when a dialog closes: which is the DialogInterface.BUTTON_* of the pressed button
     * (BUTTON_NEGATIVE when the dialog is cancelled), view is the pressed button (the dialog's
     * window view on cancel), extra holds the input dialog's text under its key (else null).
     */
    public interface ClickAction {
        void action(View view, int which, Bundle extra);
    }

    /** A message with an OK button. */
    public static AlertDialog alertBuilderMessage(Context context, String message) {
        return alertBuilderMessage(context, null, message);
    }

    /** A titled message with an OK button. */
    public static AlertDialog alertBuilderMessage(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** A message whose OK button runs okListener; cancelable says whether back or an outside touch closes it. */
    public static AlertDialog alertBuilderMessage(Context context, String message, boolean cancelable,
                                                  DialogInterface.OnClickListener okListener) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, okListener)
                .show();
    }

    /** A message with OK and Cancel buttons. */
    public static AlertDialog alertBuilderConfirm(Context context, String message, ClickAction action) {
        return alertBuilderConfirm(context, null, message, action);
    }

    /** A titled message with OK and Cancel buttons. */
    public static AlertDialog alertBuilderConfirm(Context context, String title, String message, ClickAction action) {
        return alertBuilderConfirm(context, title, message, context.getString(android.R.string.ok),
                context.getString(android.R.string.cancel), action);
    }

    /** A titled message with the given positive and negative button texts. */
    public static AlertDialog alertBuilderConfirm(Context context, String title, String message, String positive,
                                                  String negative, final ClickAction action) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, null)
                .setNegativeButton(negative, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                for (final int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (action != null) {
                                action.action(v, which, null);
                            }
                        }
                    });
                }
            }
        });
        dialog.setOnCancelListener(new CancelAction(action, null, null));
        dialog.show();
        return dialog;
    }

    /**
     * A dialog with one text field. The field takes inputType, minLines..maxLines lines, at most
     * maxLength characters and the IME action imeOptions (which presses the positive button); it
     * starts with text and shows hint. Pressing the positive button with a text equal to
     * rejectedValues[i] shows rejectedMessages[i] on the field and keeps the dialog open. Otherwise
     * the dialog closes and action gets the text under key.
     */
    public static AlertDialog alertBuilderInput(Context context, String title, String message,
                                                int inputType, int minLines, int maxLines, int maxLength, int imeOptions,
                                                String text, String hint, final String key,
                                                final String[] rejectedValues, final String[] rejectedMessages,
                                                boolean cancelable, final ClickAction action) {
        final EditText editText = new EditText(context);
        editText.setInputType(inputType);
        editText.setMinLines(minLines);
        editText.setMaxLines(maxLines);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        editText.setImeOptions(imeOptions);
        editText.setHint(hint);
        if (text != null) {
            editText.setText(text);
            editText.setSelection(editText.getText().length());
        }
        int padding = (int) (context.getResources().getDisplayMetrics().density * 20);
        FrameLayout container = new FrameLayout(context);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(editText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(container)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String value = editText.getText().toString();
                        if (rejectedValues != null) {
                            for (int i = 0; i < rejectedValues.length; i++) {
                                if (value.equals(rejectedValues[i])) {
                                    editText.setError(rejectedMessages != null && i < rejectedMessages.length
                                            ? rejectedMessages[i] : null);
                                    return;
                                }
                            }
                        }
                        dialog.dismiss();
                        if (action != null) {
                            action.action(v, DialogInterface.BUTTON_POSITIVE, bundleOf(key, value));
                        }
                    }
                });
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (action != null) {
                            action.action(v, DialogInterface.BUTTON_NEGATIVE,
                                    bundleOf(key, editText.getText().toString()));
                        }
                    }
                });
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == (editText.getImeOptions() & EditorInfo.IME_MASK_ACTION)) {
                            positive.performClick();
                            return true;
                        }
                        return false;
                    }
                });
            }
        });
        dialog.setOnCancelListener(new CancelAction(action, key, editText));
        dialog.show();
        return dialog;
    }

    private static Bundle bundleOf(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /** Reports a cancelled dialog (back key or outside touch) as its negative button. */
    private static final class CancelAction implements DialogInterface.OnCancelListener {
        private final ClickAction action;
        private final String key;
        private final EditText editText;

        CancelAction(ClickAction action, String key, EditText editText) {
            this.action = action;
            this.key = key;
            this.editText = editText;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (action == null) {
                return;
            }
            View view = ((AlertDialog) dialog).getWindow().getDecorView();
            action.action(view, DialogInterface.BUTTON_NEGATIVE,
                    editText == null ? null : bundleOf(key, editText.getText().toString()));
        }
    }
}
