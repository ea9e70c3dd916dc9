/*
 * Picasso request transformer that rebuilds each request carrying a URI with that URI passed
 * through toHttpsUri, so plain http addresses load over https. Requests without a URI are returned
 * as they are.
 */
package com.lormevio.accounting.net;

import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

public class HttpsUpgradeTransformer implements Picasso.RequestTransformer {
    /**
     * Transform the request before it's submitted to be loaded.
     */
    @Override
    public Request transformRequest(Request request) {
        if (request.uri != null) {
            request = request.buildUpon().setUri(toHttpsUri(request.uri)).build();
        }
        return request;
    }

    // 将http地址改为https地址
    private Uri toHttpsUri(Uri uri) {
        if (uri != null) {
            if ("http".equals(uri.getScheme())) {
                uri = Uri.parse("https" + uri.toString().substring(4));
            }
        }
        return uri;
    }
}
