/*
 * Checks DrmLicenseRecovery.acquire. A first failure caused by authentication triggers a rights
 * refresh, and a transient one a 250 ms backoff; either allows exactly one retry, while any other
 * failure is thrown at once. The sleeper, refresh and observer all append to one events list, so
 * each scenario's order of calls is asserted as one sequence and then cleared. Thrown errors carry
 * the attempt count and whether a refresh or a retry happened.
 */
package com.galreto.freetvalt.data;

import static com.galreto.freetvalt.data.DrmLicenseException.fromApi;
import static com.galreto.freetvalt.data.DrmLicenseException.fromThrowable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class DrmLicenseRecoveryTest {
    /**
     * Ordered log shared by the sleeper, refresh and observer; assertEvents checks it and then
     * clears it.
     */
    private final List<String> events = new ArrayList<>();
    private final DrmLicenseRecovery.Sleeper sleeper = milliseconds -> events.add("sleep " + milliseconds);
    private final DrmLicenseRecovery.AuthenticationRefresh refresh = () -> events.add("refresh");
    private final DrmLicenseRecovery.Observer observer = new DrmLicenseRecovery.Observer() {
        @Override public void onRequestStarted(int attempt) { events.add("start " + attempt); }
        @Override public void onRequestSucceeded(int attempt) { events.add("ok " + attempt); }
        @Override public void onRequestFailed(int attempt, DrmLicenseException error) {
            events.add("fail " + attempt + " " + error.category);
        }
        @Override public void onAuthenticationRefreshFailed(DrmLicenseException error) {
            events.add("refresh failed");
        }
        @Override public void onLicenseRetryAttempted(int nextAttempt, String reason) {
            events.add("retry " + nextAttempt + " " + reason);
        }
    };

    @Test
    public void licenceIsRetriedOnceAfterARefreshOrATransientError() throws Exception {
        byte[] licence = {1, 2, 3};
        assertSame(licence, acquire(refresh, sleeper, fromApi(401, "", null), licence));
        assertEvents("start 1", "fail 1 HTTP_401", "refresh", "retry 2 authentication_refresh", "start 2", "ok 2");

        // A network error waits 250 ms instead of refreshing.
        assertSame(licence, acquire(refresh, sleeper, fromThrowable(new IOException()), licence));
        assertEvents("start 1", "fail 1 NETWORK_TEMPORARY", "sleep 250", "retry 2 transient_error", "start 2", "ok 2");

        // A 403 is neither refreshed nor retried, and the thrown error wraps it as its cause
        // instead of being the same object.
        DrmLicenseException refused = fromApi(403, "forbidden", null);
        DrmLicenseException thrown = failure(refresh, sleeper, refused);
        assertSame(refused, thrown.getCause());
        assertEvents("start 1", "fail 1 HTTP_403");
        assertRecovery(thrown, 1, false, false);

        // A second failure is never retried, even a transient one.
        DrmLicenseException timeout = fromThrowable(new SocketTimeoutException());
        thrown = failure(refresh, sleeper, timeout, timeout);
        assertEvents("start 1", "fail 1 TIMEOUT", "sleep 250", "retry 2 transient_error", "start 2", "fail 2 TIMEOUT");
        assertRecovery(thrown, 2, false, true);
        // A session expiry is refreshed like a 401; the error thrown is the second failure, with
        // both flags set.
        thrown = failure(refresh, sleeper, DrmLicenseException.sessionExpired(), fromApi(401, "", null));
        assertEquals(DrmLicenseException.Category.HTTP_401, thrown.category);
        assertRecovery(thrown, 2, true, true);
        // This scenario's events are only cleared, not asserted.
        events.clear();

        // A failed refresh is thrown without a second request; so is an interrupted backoff.
        DrmLicenseException refreshError = fromApi(400, "invalid_session", null);
        // The refresh's own exception becomes the cause of what is thrown.
        thrown = failure(() -> { throw refreshError; }, sleeper, fromApi(401, "", null));
        assertSame(refreshError, thrown.getCause());
        assertEvents("start 1", "fail 1 HTTP_401", "refresh failed");
        assertRecovery(thrown, 1, true, false);
        thrown = failure(refresh, milliseconds -> { throw new InterruptedException(); },
                fromThrowable(new IOException()));
        // The interrupt flag is set again before throwing; Thread.interrupted() checks it and also
        // clears it, so later tests run uninterrupted.
        assertTrue(Thread.interrupted());
        // An interrupted backoff is reported as UNKNOWN with its own code, and no retry event is
        // logged.
        assertEquals(DrmLicenseException.Category.UNKNOWN, thrown.category);
        assertEquals("retry_interrupted", thrown.errorCode);
        assertEvents("start 1", "fail 1 NETWORK_TEMPORARY");
    }

    /** Acquires a licence from a request answering with the given licences or errors, in turn. */
    private byte[] acquire(DrmLicenseRecovery.AuthenticationRefresh refresh, DrmLicenseRecovery.Sleeper sleeper,
                           Object... answers) throws DrmLicenseException {
        // Answers are consumed in order, one per request: a licence is returned, an exception
        // thrown.
        Iterator<Object> next = Arrays.asList(answers).iterator();
        return DrmLicenseRecovery.acquire(() -> {
            Object answer = next.next();
            if (answer instanceof DrmLicenseException) throw (DrmLicenseException) answer;
            return (byte[]) answer;
        }, refresh, sleeper, observer);
    }

    private DrmLicenseException failure(DrmLicenseRecovery.AuthenticationRefresh refresh,
                                        DrmLicenseRecovery.Sleeper sleeper, Object... answers) {
        // assertThrows returns the thrown exception, so its cause and flags can be checked.
        return assertThrows(DrmLicenseException.class, () -> acquire(refresh, sleeper, answers));
    }

    private void assertEvents(String... expected) {
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    private static void assertRecovery(DrmLicenseException error, int attempts, boolean refreshed, boolean retried) {
        assertEquals(attempts, error.attempts);
        assertEquals(refreshed, error.authenticationRefreshAttempted);
        assertEquals(retried, error.licenseRetryAttempted);
    }
}
