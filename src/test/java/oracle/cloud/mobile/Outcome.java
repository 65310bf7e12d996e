/*
 * Implements the four callback interfaces so one object can be handed to any asynchronous call
 * under test; each callback stores its arguments in the public fields and then counts the latch
 * down, and a test calls await before reading those fields.
 */
package oracle.cloud.mobile;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.cloud.mobile.authorization.AuthorizationCallback;
import oracle.cloud.mobile.authorization.RefreshTokenCallback;
import oracle.cloud.mobile.authorization.User;
import oracle.cloud.mobile.authorization.UserRegistrationCallback;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.rest.RestClientCallback;
import oracle.cloud.mobile.rest.RestResponse;

/**
 * Test helper: the outcome of one asynchronous call, which await() waits for.
 */
public final class Outcome implements AuthorizationCallback, UserRegistrationCallback, RefreshTokenCallback,
        RestClientCallback {

    /**
     * A count of one: the first callback releases await, and any later one only overwrites the
     * fields.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    public volatile Exception exception;
    public volatile User user;
    public volatile boolean refreshed;
    public volatile RestResponse response;

    @Override
    public void onCompletion(ServiceProxyException exception) {
        this.exception = exception;
        // Counting down after the writes, with volatile fields, lets the awaiting thread see the
        // stored values.
        done.countDown();
    }

    @Override
    public void onComplete(ServiceProxyException exception, User user) {
        this.exception = exception;
        this.user = user;
        done.countDown();
    }

    @Override
    public void onComplete(boolean refreshed, ServiceProxyException exception) {
        this.refreshed = refreshed;
        this.exception = exception;
        done.countDown();
    }

    @Override
    public void requestCompleted(RestResponse response, Exception exception) {
        this.response = response;
        this.exception = exception;
        done.countDown();
    }

    public Outcome await() throws InterruptedException {
        // Fails the test when no callback comes within ten seconds, so a lost callback can't hang
        // the run.
        assertTrue("the callback was not called", done.await(10, TimeUnit.SECONDS));
        return this;
    }
}
