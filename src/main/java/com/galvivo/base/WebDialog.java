/*
 * Puts a WebView, already loading the URL, into a plain Dialog and leaves showing and dismissing
 * to the caller. Configuration's Context must be an Activity for show to succeed.
 */
package com.galvivo.base;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

import com.galvivo.Configuration;

/**
 * A dialog that shows one web page, on the game's Activity.
 */
public class WebDialog {
    public static Dialog create(String url) {
        Context context = Configuration.getContext();
        WebView webView = new WebView(context);
        webView.loadUrl(url);

        Dialog dialog = new Dialog(context);
        dialog.setContentView(webView);
        return dialog;
    }
}
