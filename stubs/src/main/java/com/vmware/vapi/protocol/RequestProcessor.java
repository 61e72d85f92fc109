/*
 * Stand-in for the API runtime's request processor: one step that a request's body passes
 * through before the call, recording what it finds in the metadata.
 */
package com.vmware.vapi.protocol;

import java.util.Map;

public interface RequestProcessor {
    /**
     * The request as the API runtime sees it; the HTTP stand-in has none to give and passes null.
     */
    interface Request {
    }

    byte[] process(byte[] request, Map<String, Object> metadata, Request vapiRequest);
}
