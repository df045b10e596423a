/*
 * Shows a non-cancellable dialog explaining why permissions are needed, and reports its type to a
 * listener when the user taps allow. The content depends on an integer type argument. Type 1
 * reveals the combined layout. Any other value reveals a single-explanation layout, with account
 * text for type 2 and combined text otherwise.
 */
package com.belrato.hd.gold;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class PermissionExplanationDialog extends DialogFragment {

    public static final String EXPLANATION_TYPE_KEY = "explanation_type_key";

    public interface PermissionExplanationDialogListener {
        void onPermissionExplanationRead(int type);
    }

    /**
     * Holds the type read from the arguments so the click handler reports the same type that was
     * shown.
     */
    private int type = 1;

    private PermissionExplanationDialogListener dialogListener;

    public void setDialogListener(PermissionExplanationDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.perm_education_dialog_layout, container, false);
        Bundle args = getArguments();
        int expl_type = 1;
        if(args != null) {
            // If the bundle exists but lacks the key, getInt returns 0, which falls into the else
            // branch with combined text; null arguments keep type 1 instead.
            expl_type = args.getInt(EXPLANATION_TYPE_KEY);
        }
        type = expl_type;
        if(expl_type == 1) {
            View layout = view.findViewById(R.id.combinedExplRelativeLayout);
            layout.setVisibility(View.VISIBLE);
        }
        else {
            View layout = view.findViewById(R.id.explRelativeLayout);
            layout.setVisibility(View.VISIBLE);
            TextView explTV = view.findViewById(R.id.explTV);
            if(expl_type == 2) {
                explTV.setText(R.string.accnt_perm_expl);
            }
            else {
                explTV.setText(R.string.combined_perm_expl);
            }
        }
        Button allowBtn = view.findViewById(R.id.permEduAllowBtn);
        allowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the listener is told, and a null listener just
                // closes it silently.
                PermissionExplanationDialog.this.dismiss();
                if(dialogListener != null) {
                    dialogListener.onPermissionExplanationRead(type);
                }
            }
        });
        // Back presses and outside touches cannot close it, so the allow button is the only way
        // out.
        setCancelable(false);
        return view;
    }
}
