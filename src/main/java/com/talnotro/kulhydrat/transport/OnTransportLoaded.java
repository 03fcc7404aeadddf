package com.talnotro.kulhydrat.transport;

import java.io.InputStream;

/**
 * The identifier passed to PSTransport comes back with every result, so one listener can serve
 * several transports.
 */
public interface OnTransportLoaded {
			// Called whenever a response arrives, check for success with statusCode
            void onTransportLoadSuccess(InputStream str, String identifier, int statusCode);

			// This is only called if transportation fails
            void onTransportLoadFailed(Throwable t, String identifier);
}
