package stubserver;

/** Makes one endpoint of the stub server fail its next call with a server error (HTTP 500), as a broken service does. */
public final class Outage {

    private Outage() {
    }

    public static void next(String php) {
        synchronized (StubServer.store()) {
            StubServer.Handler working = StubServer.api.get(php);
            StubServer.api.put(php, r -> {
                StubServer.api.put(php, working);
                throw new IllegalStateException("the service failed");
            });
        }
    }
}
