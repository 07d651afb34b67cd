package com.solvelin.stubserver;

/**
 * Stand-in server (see StubServer): registers each endpoint group with the server.
 */
final class Endpoints {
    private Endpoints() {
    }

    static void register(StubServer server) {
        ImageEndpoints.register(server);
    }
}
