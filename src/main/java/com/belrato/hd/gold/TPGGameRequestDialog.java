/*
 * Shows the Facebook SDK game-request dialog ("apprequests") always as a web dialog. It overrides
 * the ordered mode handlers with a single WebHandler, so the SDK's other presentation modes are
 * never tried.
 */
package com.belrato.hd.gold;

import android.app.Activity;

import com.facebook.internal.AppCall;
import com.facebook.internal.DialogPresenter;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.internal.GameRequestValidation;
import com.facebook.share.internal.WebDialogParameters;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.List;

public class TPGGameRequestDialog extends GameRequestDialog {
    private static final String GAME_REQUEST_DIALOG = "apprequests";

    public TPGGameRequestDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected List<FacebookDialogBase<GameRequestContent, GameRequestDialog.Result>.ModeHandler> getOrderedModeHandlers() {
        List<FacebookDialogBase<GameRequestContent, GameRequestDialog.Result>.ModeHandler> list = new ArrayList<>();
        // As the only handler in the list, it decides how every request is shown.
        list.add(new WebHandler());
        return list;
    }

    private class WebHandler extends FacebookDialogBase<GameRequestContent, Result>.ModeHandler {
        private WebHandler() {
            super();
        }

        @Override
        public AppCall createAppCall(GameRequestContent content) {
            // Validation runs first, so invalid content fails before an AppCall is built.
            GameRequestValidation.validate(content);
            AppCall appCall = TPGGameRequestDialog.this.createBaseAppCall();
            DialogPresenter.setupAppCallForWebDialog(appCall, GAME_REQUEST_DIALOG, WebDialogParameters.create(content));
            return appCall;
        }

        @Override
        public boolean canShow(GameRequestContent content, boolean isBestEffort) {
            return true;
        }
    }
}
