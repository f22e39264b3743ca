import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs one HTTP GET at a time for ServerSession, on a thread of its own so the game loop never
 * waits: send returns at once with isBusy() true, and the exchange ends with the reply body in
 * response, or with failed set when no reply came (an exception or a status other than 200).
 * clear and close drop a request in flight; a reply that comes later is thrown away.
 */
final class HttpConnector {

    volatile boolean failed;
    volatile String response;
    private volatile boolean busy;

    // Counts the requests; a worker publishes only while its number is still the current one.
    private int generation;
    private HttpConnection current;

    final synchronized void send(String url, String data) {
        clear();
        busy = true;
        final int request = generation;
        // The packet is already URL-safe, so it goes at the end of the base URL as it is.
        final String target = url + data;
        new Thread(new Runnable() {
            public void run() {
                fetch(request, target);
            }
        }).start();
    }

    final boolean isBusy() {
        return busy;
    }

    final synchronized void clear() {
        generation++;
        end(null, false);
    }

    final void close() {
        clear();
    }

    private void fetch(int request, String target) {
        String text = null;
        try {
            HttpConnection c = (HttpConnection) Connector.open(target);
            synchronized (this) {
                if (request != generation) {
                    c.close();
                    return;
                }
                current = c;
            }
            if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream in = c.openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    out.write(b);
                }
                in.close();
                text = new String(out.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
        }
        synchronized (this) {
            if (request != generation) {
                return;
            }
            end(text, text == null);
        }
    }

    /** Closes the connection in flight, if any, and leaves the connector idle with this outcome. */
    private void end(String text, boolean failure) {
        if (current != null) {
            try {
                current.close();
            } catch (Exception e) {
            }
            current = null;
        }
        response = text;
        failed = failure;
        busy = false;
    }
}
