/*
 * Shows promotion and offerwall pages in web dialogs and keeps the newest dialog's close hook in
 * mPromotionDialogListener, so other code can close that dialog through needDialogClosed. When a
 * dialog is dismissed, it clears the field only if the field still holds its own hook, then
 * reports the close to the game's listener.
 */
package com.galvivo.impl;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.UrlManager;
import com.galvivo.base.WebDialog;

public class PromotionImpl {
    private static PromotionImpl instance = new PromotionImpl();

    /**
     * Closes the promotion dialog that is open; null while none is.
     */
    public PromotionDialogListener mPromotionDialogListener = null;

    public interface PromotionDialogListener {
        void needDialogClosed(ResultAPI result);
    }

    private PromotionImpl() {
    }

    public static PromotionImpl getInstance() {
        return instance;
    }

    public void showCustomContents(Promotion.PromotionCustomType type, String viewId, Promotion.PromotionViewListener listener) {
        // viewId is percent-encoded, so characters such as & or a space cannot break the query.
        showDialog(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROMOTION_VIEW) + "?viewid=" + Uri.encode(viewId), listener);
    }

    public void showOfferwall(Promotion.PromotionViewListener listener) {
        showDialog(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.OFFERWALL), listener);
    }

    private void showDialog(String url, final Promotion.PromotionViewListener listener) {
        final Dialog dialog = WebDialog.create(url);
        final PromotionDialogListener dialogListener = new PromotionDialogListener() {
            @Override
            public void needDialogClosed(ResultAPI result) {
                dialog.dismiss();
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // A dialog closed for a newer one leaves the newer one's listener in place.
                if (mPromotionDialogListener == dialogListener) {
                    mPromotionDialogListener = null;
                }
                listener.onPromotionViewClose(new ResultAPI());
            }
        });
        // The field is set before show, so the dialog can be closed through it as soon as it
        // appears. onPromotionViewOpen follows show, and onPromotionViewClose comes from the
        // dismiss listener however the dialog is closed.
        mPromotionDialogListener = dialogListener;
        dialog.show();
        listener.onPromotionViewOpen(new ResultAPI());
    }
}
