/*
 * Builds the SdkActivity intent that hosts WebPage, merging the extra parameters into the url's
 * query and passing the return target. It works with or without a foreground activity.
 */
package com.dalvivex.sdk.platform.module.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalvivex.sdk.platform.SdkActivity;
import com.torvinor.openapi.ComboApplication;

/** Opens the SDK's web page (WebPage in SdkActivity); on close it returns to the page named by target, if any. */
public class WebManager {
    public static final int TYPE_DEFAULT = 0;
    private static final WebManager INSTANCE = new WebManager();

    public static WebManager getInstance() {
        return INSTANCE;
    }

    public void load(String url, String target, Object extra, String parameters) {
        load(url, target, extra, TYPE_DEFAULT, parameters);
    }

    /** The page shows url with the page parameters added to its query; extra and type (e.g. 8 for the pay-limit page) are not read. */
    public void load(String url, String target, Object extra, int type, String parameters) {
        // Null or empty parameters leave url untouched. Otherwise they are appended as
        // already-encoded text: "a=1" with "b=2" gives "a=1&b=2", and a url with no query gets
        // "b=2".
        if (parameters != null && !parameters.isEmpty()) {
            Uri uri = Uri.parse(url);
            String query = uri.getEncodedQuery();
            url = uri.buildUpon().encodedQuery(query == null || query.isEmpty() ? parameters : query + "&" + parameters).build().toString();
        }
        Activity activity = ComboApplication.getCurrentActivity();
        // Falls back to the application context when no activity is current, which is why
        // FLAG_ACTIVITY_NEW_TASK is added below for startActivity.
        Context context = activity != null ? activity : ComboApplication.getContext();
        Intent intent = new Intent(context, SdkActivity.class);
        intent.putExtra("model", WebPage.class.getName());
        intent.putExtra(WebPage.EXTRA_URL, url);
        // A null target becomes empty, which WebPage treats as no page to return to.
        intent.putExtra(WebPage.EXTRA_TARGET, target == null ? "" : target);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
