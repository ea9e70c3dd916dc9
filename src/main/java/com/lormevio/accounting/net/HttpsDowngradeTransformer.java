/*
 * Rewrites every Picasso request whose URI scheme is exactly "https" to the same URI with "http".
 * Other schemes, and requests without a URI, pass through unchanged.
 */
package com.lormevio.accounting.net;

import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

public class HttpsDowngradeTransformer implements Picasso.RequestTransformer {
    /**
     * Transform the request before it's submitted to be loaded.
     */
    @Override
    public Request transformRequest(Request request) {
        if (request.uri != null) {
            request = request.buildUpon().setUri(toHttpUri(request.uri)).build();
        }
        return request;
    }

    // 将https地址改为http地址
    private Uri toHttpUri(Uri uri) {
        if (uri != null) {
            if ("https".equals(uri.getScheme())) {
                uri = Uri.parse("http" + uri.toString().substring(5));
            }
        }
        return uri;
    }
}
