/*
 * Shows a one-button message dialog whose text comes from the MESSAGE_KEY argument. onCreateDialog
 * inflates the layout, binds and localizes the button, then fills in the message. Closing by the
 * button or by cancelling notifies the listener set through setOnFinishMessageDialogListener.
 */
package com.sollavo.v2.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

public class MessageDialog extends DialogFragment implements View.OnClickListener {

    TextView dialogMessage;
    Button positiveButton;
    public static final String MESSAGE_KEY = "dialog_message";

    public interface onFinishMessageDialogListener{
        void onFinishedMessageDialog();
    }

    onFinishMessageDialogListener listener;

    /**
     * The button's layout text serves as the lookup key, so this must run after the button is
     * bound.
     */
    private void getLocalisation() {
        positiveButton.setText(LocaleUtils.getInstance().getString(positiveButton.getText()));
    }

    private void initControls(View view) {
        dialogMessage = view.findViewById(R.id.message_dialog_message);
        positiveButton = view.findViewById(R.id.message_dialog_positive);
        positiveButton.setOnClickListener(this);
        getLocalisation();
    }

    /**
     * Runs on a back press or an outside touch. The dismiss() in onClick does not cancel, so the
     * listener fires once for either way of closing.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (listener != null) {
            listener.onFinishedMessageDialog();
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onFinishedMessageDialog();
        }
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.SimpleDialogTheme);
        View v = View.inflate(getActivity(),R.layout.message_dialog,null);
        initControls(v);
        // Without arguments the message view keeps its layout text.
        if (getArguments() != null) {
            String message = getArguments().getString(MESSAGE_KEY);

            dialogMessage.setText(message);
        }
        builder.setView(v);
        return builder.create();

    }

    public void setOnFinishMessageDialogListener(onFinishMessageDialogListener listener){
        this.listener = listener;
    }
}
