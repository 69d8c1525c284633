/*
 * Checks the subscription with an HTTP GET on the suite's Subscription-URL setting, on a thread
 * of its own, then calls back midlet.onCheckResult. HTTP 200 gives code 0, subscribed only when
 * the body is "active"; another status gives that status; a missing setting or a failed
 * connection gives -1. The results stay readable after close.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class SubscriptionChecker implements Runnable {

    private final GloftZOM2 midlet;
    private HttpConnection connection;
    private volatile boolean done;
    private volatile boolean subscribed;
    private volatile int resultCode;

    SubscriptionChecker(GloftZOM2 midlet) {
        this.midlet = midlet;
    }

    boolean isSubscribed() {
        return this.subscribed;
    }

    boolean isDone() {
        return this.done;
    }

    int getResultCode() {
        return this.resultCode;
    }

    void startCheck() {
        this.done = false;
        new Thread(this).start();
    }

    public void run() {
        int code = -1;
        boolean active = false;
        String url = this.midlet.getAppProperty("Subscription-URL");
        if (url != null) {
            try {
                this.connection = (HttpConnection) Connector.open(url);
                code = this.connection.getResponseCode();
                if (code == HttpConnection.HTTP_OK) {
                    code = 0;
                    active = "active".equals(readBody().trim());
                }
            } catch (IOException e) {
                code = -1;
            }
        }
        this.subscribed = active;
        this.resultCode = code;
        this.done = true;
        this.midlet.onCheckResult();
    }

    private String readBody() throws IOException {
        InputStream in = this.connection.openInputStream();
        StringBuffer body = new StringBuffer();
        try {
            int b;
            while ((b = in.read()) != -1) {
                body.append((char) b);
            }
        } finally {
            in.close();
        }
        return body.toString();
    }

    void close() {
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException e) { }
            this.connection = null;
        }
    }
}
