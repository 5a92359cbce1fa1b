package com.valbenix.evolution.app_cliente;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every URL that the app loads into a WebView, in order, so that each javascript: call to
 * the page can be read.
 */
@Implements(WebView.class)
public class GrabadorWebView extends ShadowWebView {
    public static final List<String> URLS = new CopyOnWriteArrayList<>();

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        URLS.add(url);
    }
}
