/*
 * Social features on one singleton: a player's home or inquiry page opens in a web dialog.
 * Ordinary and invitation messages share one path through HiveGraph.messageWrite and differ only
 * in the isInvite flag. The send listener gets the ResultAPI that HiveGraph.ResponseMessageWrite
 * reads from the reply body.
 */
package com.galvivo.impl;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.HttpClient;
import com.galvivo.base.UrlManager;
import com.galvivo.base.WebDialog;
import com.galvivo.impl.social.HiveGraph;

public class SocialHiveImpl {
    private static SocialHiveImpl instance = new SocialHiveImpl();

    private SocialHiveImpl() {
    }

    public static SocialHiveImpl getInstance() {
        return instance;
    }

    /**
     * Shows the social page of the player vid; the listener hears when it is dismissed.
     */
    public void showHiveDialog(SocialHive.HiveDialogType type, String vid, final SocialHive.ShowHiveDialogListener listener) {
        UrlManager.UrlKeys key = (type == SocialHive.HiveDialogType.HOME) ? UrlManager.UrlKeys.SOCIAL_HOME : UrlManager.UrlKeys.SOCIAL_INQUIRY;
        // The vid is percent-encoded into the query; for example, "a b" is sent as vid=a%20b.
        Dialog dialog = WebDialog.create(UrlManager.getInstance().getUrl(key) + "?vid=" + Uri.encode(vid));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Only the dismissal is reported, always with a success ResultAPI, whatever
                // happened on the page.
                listener.onShowHiveDialog(new ResultAPI());
            }
        });
        dialog.show();
    }

    public void sendMessage(SocialHive.MessageContent messageContent, SocialHive.SendMessageListener listener) {
        writeMessage(messageContent, false, listener);
    }

    public void sendInvitationMessage(SocialHive.MessageContent messageContent, SocialHive.SendMessageListener listener) {
        writeMessage(messageContent, true, listener);
    }

    private void writeMessage(SocialHive.MessageContent messageContent, boolean isInvite, final SocialHive.SendMessageListener listener) {
        HiveGraph.getInstance().messageWrite(messageContent, isInvite, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpResponse(HttpClient.HttpClientResponse response) {
                // The raw body is handed on as is, including null content when no answer arrived.
                listener.onSendMessage(new HiveGraph.ResponseMessageWrite(response.content).resultApi);
            }
        });
    }
}
