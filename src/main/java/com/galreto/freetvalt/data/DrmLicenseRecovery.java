/*
 * Runs a license request at most twice. A first failure that calls for an authentication refresh
 * runs the refresh and retries; a transient one waits TRANSIENT_BACKOFF_MS and retries; any other
 * is rethrown at once. Each step is reported to the Observer in order, and each thrown error
 * carries its attempt count and recovery flags through withRecovery. The request, refresh and
 * sleep are all passed in, so the network work and timing come from the caller.
 */
package com.galreto.freetvalt.data;

/**
 * Demande une licence avec au plus une nouvelle tentative, après reprise de
 * session ou erreur réseau temporaire.
 */
public final class DrmLicenseRecovery {
    /**
     * Wait in milliseconds before the single retry after a transient failure.
     */
    static final long TRANSIENT_BACKOFF_MS = 250L;

    public interface LicenseRequest {
        byte[] execute() throws DrmLicenseException;
    }

    public interface AuthenticationRefresh {
        void execute() throws DrmLicenseException;
    }

    public interface Sleeper {
        /**
         * Passed in so the wait can be replaced, for example by one that returns at once.
         */
        void sleep(long milliseconds) throws InterruptedException;
    }

    /**
     * Each callback does nothing by default, so an observer overrides only what it needs; acquire
     * calls it without a null check.
     */
    public interface Observer {
        default void onRequestStarted(int attempt) {
        }

        default void onRequestSucceeded(int attempt) {
        }

        default void onRequestFailed(int attempt, DrmLicenseException error) {
        }

        default void onAuthenticationRefreshAttempted() {
        }

        default void onAuthenticationRefreshFailed(DrmLicenseException error) {
        }

        default void onLicenseRetryAttempted(int nextAttempt, String reason) {
        }
    }

    private DrmLicenseRecovery() {
    }

    public static byte[] acquire(LicenseRequest request,
                                 AuthenticationRefresh refreshAuthentication,
                                 Sleeper sleeper,
                                 Observer observer) throws DrmLicenseException {
        observer.onRequestStarted(1);
        try {
            byte[] license = request.execute();
            observer.onRequestSucceeded(1);
            return license;
        } catch (DrmLicenseException firstFailure) {
            observer.onRequestFailed(1, firstFailure);
            boolean authenticationRefreshAttempted = false;
            String retryReason;
            // The refresh test comes before isTransient; the two category sets do not overlap, so
            // at most one branch applies.
            if (firstFailure.needsAuthenticationRefresh()) {
                authenticationRefreshAttempted = true;
                observer.onAuthenticationRefreshAttempted();
                try {
                    refreshAuthentication.execute();
                    retryReason = "authentication_refresh";
                } catch (DrmLicenseException refreshFailure) {
                    observer.onAuthenticationRefreshFailed(refreshFailure);
                    // A failed refresh ends with the refresh error, not the first failure,
                    // recorded as one attempt with refresh tried and no retry.
                    throw refreshFailure.withRecovery(1, true, false);
                }
            } else if (firstFailure.isTransient()) {
                try {
                    sleeper.sleep(TRANSIENT_BACKOFF_MS);
                    retryReason = "transient_error";
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag that catching InterruptedException cleared, so
                    // the caller can still see it.
                    Thread.currentThread().interrupt();
                    throw DrmLicenseException.of(DrmLicenseException.Category.UNKNOWN,
                            0, "retry_interrupted", interrupted).withRecovery(1, false, false);
                }
            } else {
                // For example, a 403 first failure is neither refresh nor transient and is thrown
                // with attempts=1 and both flags false.
                throw firstFailure.withRecovery(1, false, false);
            }

            observer.onLicenseRetryAttempted(2, retryReason);
            observer.onRequestStarted(2);
            try {
                byte[] license = request.execute();
                observer.onRequestSucceeded(2);
                return license;
            } catch (DrmLicenseException secondFailure) {
                observer.onRequestFailed(2, secondFailure);
                // The second error is thrown whatever its category; no third attempt is made.
                throw secondFailure.withRecovery(2, authenticationRefreshAttempted, true);
            }
        }
    }
}
