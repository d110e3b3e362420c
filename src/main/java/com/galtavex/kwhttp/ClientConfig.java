/*
 * Holds client settings as package-private fields with defaults; the Builder fills a single
 * instance and hands it out from build.
 */
package com.galtavex.kwhttp;

import java.util.ArrayList;
import java.util.List;

/**
 * Read by KwHttpClient. Request URLs are absolute, so baseUrl stays empty.
 */
public final class ClientConfig {
    int workerCount = 3;
    String baseUrl = "";
    List<RequestListener> listeners = new ArrayList<>();
    List<ResponseProcessor> processors = new ArrayList<>();

    public static final class Builder {
        private final ClientConfig config = new ClientConfig();

        public Builder setHeaderHandle(RequestListener headerHandle) {
            // Each call appends rather than replaces, so several listeners can be registered.
            config.listeners.add(headerHandle);
            return this;
        }

        public Builder setResponseParser(ResponseProcessor responseParser) {
            config.processors.add(responseParser);
            return this;
        }

        public ClientConfig build() {
            // Returns the same instance every time, so later builder calls still change an already
            // built config.
            return config;
        }
    }
}
