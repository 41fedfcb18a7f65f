/*
 * Defines a DELETE request built on the entity-enclosing base, so unlike a plain DELETE it can
 * carry a body, while getMethod supplies the verb.
 */
package com.telvitor.plugin.spotify.api.comm;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

// DELETE request that can carry an entity body
class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
        public HttpDeleteWithBody()
        {
            super();
        }

        public static final String METHOD_NAME = "DELETE";

        public HttpDeleteWithBody(final String uri)
        {
            super();
            // URI.create throws an unchecked IllegalArgumentException for a malformed string.
            setURI(URI.create(uri));
        }

        public HttpDeleteWithBody(final URI uri)
        {
            super();
            setURI(uri);
        }

        @Override
        public String getMethod()
        {
            return METHOD_NAME;
        }

}
