package com.solvelin.stubserver;

import java.io.IOException;

/**
 * Stand-in server (see StubServer): registers each endpoint group with the server.
 */
final class Endpoints {
    private Endpoints() {
    }

    static void register(StubServer server) throws IOException {
        LoginEndpoints.register(server);
        SyncEndpoints.register(server);
        ImageEndpoints.register(server);
        GridEndpoints.register(server);
        UploadEndpoints.register(server);
        AccountEndpoints.register(server);
        CatalogueEndpoints.register(server);
    }
}
