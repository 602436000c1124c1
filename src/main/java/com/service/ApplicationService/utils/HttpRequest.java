/*
 * Static helpers only; the private constructor blocks instances.
 */
package com.service.ApplicationService.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class HttpRequest {

    private HttpRequest() {
    }

    /**
     * Percent-encodes a value for a URL query, in UTF-8, with a space as %20.
     */
    public static String encodeUrl(String value) {
        // URLEncoder uses form encoding, where a space becomes +. A literal + was already turned
        // into %2B, so the replace touches only spaces: BTL 75 gives BTL%2075.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
