package app.pages;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;
import app.util.UiUtils;

/**
 * Information about the app in a web view: the online help when url is set, otherwise the app
 * and firmware versions and the notes on firmware grades and gateways. With a section set only
 * that note is shown.
 */
public class AboutPage extends Popover {
    /** Page to open instead of the app information. */
    public String url;
    /** "gatewayDisclaimer" or "firmwareGrade": shows only that note. */
    public String section;
    /** Firmware version to show; 0 for none. */
    public int firmwareVersion;
    public WebView webView;
    public View progressView;
    /** True until the first page has loaded. */
    public boolean loading;

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView");
        View root = inflater.inflate(R.layout.about_page, container, false);
        webView = root.findViewById(R.id.about_web);
        progressView = root.findViewById(R.id.about_progress);
        webView.setTag(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String address) {
                loading = false;
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }
        });
        return root;
    }

    /**
     * The page is loaded when it comes to the front, since url and section are set after the page
     * is opened.
     */
    @Override
    public void onPopupLayout() {
        if (webView == null) {
            return;
        }
        Casa.instance.ui.webView = webView;
        if (webView.getUrl() == null) {
            loading = true;
            progressView.setVisibility(View.VISIBLE);
            if (url != null) {
                webView.loadUrl(url);
            } else {
                webView.loadDataWithBaseURL(null, buildInfoHtml(), "text/html", "utf-8", null);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        UI ui = Casa.instance.ui;
        if (ui.webView == webView) {
            ui.webView = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            webView.setTag(null);
            webView.destroy();
        }
        webView = null;
        progressView = null;
    }

    public String buildInfoHtml() {
        Casa casa = Casa.instance;
        StringBuilder html = new StringBuilder("<html><body>");
        if (section == null) {
            html.append("<h2>").append(escape(UiUtils.getString(casa, R.string.app_name))).append("</h2>");
            html.append("<p>").append(escape(UiUtils.formatString(casa, R.string.about_appVersion, casa.getVersionName())))
                    .append("</p>");
            if (firmwareVersion > 0) {
                html.append("<p>").append(escape(UiUtils.formatString(casa, R.string.about_firmwareVersion,
                        UiUtils.formatVersion(firmwareVersion)))).append("</p>");
            }
        }
        if (section == null || TextUtils.equals(section, "firmwareGrade")) {
            html.append("<h3>").append(escape(UiUtils.getString(casa, R.string.about_firmwareGrade_title))).append("</h3>");
            html.append("<p>").append(escape(UiUtils.getString(casa, R.string.about_firmwareGrade))).append("</p>");
        }
        if (section == null || TextUtils.equals(section, "gatewayDisclaimer")) {
            html.append("<h3>").append(escape(UiUtils.getString(casa, R.string.about_gatewayDisclaimer_title))).append("</h3>");
            html.append("<p>").append(escape(UiUtils.getString(casa, R.string.about_gatewayDisclaimer))).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    public static String escape(String text) {
        return Html.escapeHtml(text != null ? text : "");
    }

    /**
     * Back leaves the page only once it has loaded; while it loads, back stops the loading and
     * the page stays.
     */
    public boolean allowBack() {
        if (loading && webView != null) {
            webView.stopLoading();
            loading = false;
            return false;
        }
        return true;
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        if (!super.updateNavigation(completed)) {
            return false;
        }
        ActionBarHelper bar = getActionBarController();
        if (bar != null) {
            bar.resetActions(false, this);
            bar.setTitle(R.string.label_more_about);
            bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back",
                    UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        }
    }
}
