/*
 * Shows a dialog that tells the user to open the app's permission settings. Its help and
 * disclaimer text come from string resources filled with bold HTML fragments, and it shows the
 * system icon for the phone permission group. A host sets a listener before showing it. The
 * open-settings button notifies that listener and then dismisses the dialog. A cancel instead goes
 * through onCancel to onCancelled. Whether the dialog can be cancelled comes from a boolean
 * argument read while the view is built.
 */
package com.belrato.hd.gold;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class OpenPermSettingsDialog extends DialogFragment {

    /**
     * Argument key for a boolean cancellable flag; if the key or the whole arguments bundle is
     * missing, the dialog stays cancellable.
     */
    public static final String CANCELLABLE_ARG_KEY = "cancellable_arg_key";

    public interface OpenPermSettingsDialogListener {
        void onOpenSettingsClicked();
        void onCancelled();
    }

    /**
     * May be null; both callback sites check for null, so a dialog shown without a listener still
     * closes but reports nothing.
     */
    private OpenPermSettingsDialogListener dialogListener;

    public void setDialogListener(OpenPermSettingsDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.open_perm_settings_dialog_layout, container, false);
        // The resource format string is expected to take two placeholders, filled here with bold
        // labels that Html.fromHtml then renders as bold text.
        String directive = String.format(
                getResources().getString(R.string.perm_settings_directive),
                "<b>Permissions</b>",
                "<b>App Info</b>"
        );
        TextView helpTV = view.findViewById(R.id.openSettingsHelpTV);
        helpTV.setText(Html.fromHtml(directive));
        Button openPermSettingsBtn = view.findViewById(R.id.openPermSettingsBtn);
        try {
            ImageView phoneImg = view.findViewById(R.id.phoneImg);
            // The icon lookup is best effort: if the platform has no such permission group, the
            // exception is printed and the image keeps whatever the layout gave it.
            PermissionGroupInfo groupInfo = getActivity().getPackageManager()
                    .getPermissionGroupInfo(
                            "android.permission-group.PHONE",
                            PackageManager.GET_META_DATA);
            phoneImg.setImageDrawable(groupInfo.loadIcon(getActivity().getPackageManager()));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        openPermSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dialogListener != null) {
                    dialogListener.onOpenSettingsClicked();
                }
                // The listener fires before dismiss; dismissing is not a cancel, so this path does
                // not also reach onCancelled.
                OpenPermSettingsDialog.this.dismiss();
            }
        });
        TextView disclaimerTV = view.findViewById(R.id.openPermSettingsDisclaimerTV);

        disclaimerTV.setText(Html.fromHtml(
                String.format(getResources().getString(R.string.perm_disclaimer), "<b>Note</b>")
        ));

        Bundle args = getArguments();
        if(args != null) {
            // Default true means only an explicit false makes the dialog non-cancellable.
            boolean cancellable = args.getBoolean(CANCELLABLE_ARG_KEY, true);
            if(!cancellable) {
                setCancelable(false);
            }
        }

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // The superclass runs first, then the host is told the user backed out without opening
        // settings.
        super.onCancel(dialogInterface);
        if(dialogListener != null) {
            dialogListener.onCancelled();
        }
    }
}
