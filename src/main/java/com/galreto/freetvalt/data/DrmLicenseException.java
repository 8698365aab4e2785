/*
 * Describes a failed DRM license request as a category plus an HTTP status, a sanitised error code
 * and recovery counters, with a fixed message per category so no request data enters the exception
 * text. fromApi maps a server reply to a category and fromThrowable wraps lower-level failures.
 * DrmLicenseRecovery reads needsAuthenticationRefresh and isTransient to choose a retry, then
 * calls withRecovery to record what it tried. userMessage gives French text for the user and
 * diagnosticSummary a single log line.
 */
package com.galreto.freetvalt.data;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.Locale;

/** Erreur non secrète d'une demande de licence DRM, prête à journaliser. */
public final class DrmLicenseException extends IOException {
    public enum Category {
        NETWORK_TEMPORARY,
        TIMEOUT,
        HTTP_401,
        HTTP_403,
        SESSION_EXPIRED,
        FUNCTIONAL_REFUSAL,
        CONTENT_NOT_AUTHORIZED,
        DRM_MEDIA3,
        UNKNOWN
    }

    public final Category category;
    /**
     * Zero means no HTTP status; diagnosticSummary prints it as "none".
     */
    public final int httpStatus;
    /**
     * Always passed through safeCode, so it holds only letters, digits, underscore, dot and dash,
     * at most 64 characters.
     */
    public final String errorCode;
    /**
     * 1 unless set through withRecovery.
     */
    public final int attempts;
    public final boolean authenticationRefreshAttempted;
    public final boolean licenseRetryAttempted;

    private DrmLicenseException(Category category, int httpStatus, String errorCode,
                                int attempts, boolean authenticationRefreshAttempted,
                                boolean licenseRetryAttempted, Throwable cause) {
        // The message depends only on the category; status and code stay in fields.
        super(safeMessage(category), cause);
        this.category = category;
        this.httpStatus = httpStatus;
        this.errorCode = safeCode(errorCode);
        this.attempts = attempts;
        this.authenticationRefreshAttempted = authenticationRefreshAttempted;
        this.licenseRetryAttempted = licenseRetryAttempted;
    }

    static DrmLicenseException of(Category category, int httpStatus, String errorCode) {
        return new DrmLicenseException(category, httpStatus, errorCode, 1, false,
                false, null);
    }

    static DrmLicenseException of(Category category, int httpStatus, String errorCode,
                                  Throwable cause) {
        return new DrmLicenseException(category, httpStatus, errorCode, 1, false,
                false, cause);
    }

    public static DrmLicenseException sessionExpired() {
        return of(Category.SESSION_EXPIRED, 0, "missing_session");
    }

    /**
     * Status wins over the code: 401, 403, 408, 429 and 5xx are decided by status alone, and only
     * other statuses look at the code. For example, status 400 with "Token_Expired" lower-cases to
     * token_expired and becomes SESSION_EXPIRED, while status 403 with the same code is HTTP_403.
     */
    public static DrmLicenseException fromApi(int httpStatus, String errorCode, Throwable cause) {
        // Lower-casing after sanitising lets the code lists below match whatever case the server
        // used.
        String code = safeCode(errorCode).toLowerCase(Locale.ROOT);
        Category category;
        if (httpStatus == 401) {
            category = Category.HTTP_401;
        } else if (httpStatus == 403) {
            category = Category.HTTP_403;
        } else if (httpStatus == 408 || httpStatus == 429 || httpStatus >= 500) {
            category = Category.NETWORK_TEMPORARY;
        } else if (isExpiredSessionCode(code)) {
            category = Category.SESSION_EXPIRED;
        } else if (isContentRefusalCode(code)) {
            category = Category.CONTENT_NOT_AUTHORIZED;
        } else {
            category = Category.FUNCTIONAL_REFUSAL;
        }
        return of(category, httpStatus, code, cause);
    }

    public static DrmLicenseException fromThrowable(Throwable cause) {
        // An existing instance is returned unchanged, keeping its category and counters.
        if (cause instanceof DrmLicenseException) {
            return (DrmLicenseException) cause;
        }
        // SocketTimeoutException is itself an InterruptedIOException, so both give TIMEOUT; this
        // test must come before the broader IOException check.
        if (cause instanceof SocketTimeoutException || cause instanceof InterruptedIOException) {
            return of(Category.TIMEOUT, 0, "timeout", cause);
        }
        if (cause instanceof IOException) {
            return of(Category.NETWORK_TEMPORARY, 0, "network_io", cause);
        }
        return of(Category.UNKNOWN, 0, "unknown", cause);
    }

    public static DrmLicenseException media3(String errorCode) {
        return of(Category.DRM_MEDIA3, 0, errorCode);
    }

    /**
     * This and requiresUserAuthentication are true exactly for HTTP_401 and SESSION_EXPIRED;
     * HTTP_403 triggers neither.
     */
    public boolean needsAuthenticationRefresh() {
        return category == Category.HTTP_401 || category == Category.SESSION_EXPIRED;
    }

    public boolean requiresUserAuthentication() {
        return category == Category.HTTP_401 || category == Category.SESSION_EXPIRED;
    }

    /**
     * Only these two categories get the delayed single retry in DrmLicenseRecovery.
     */
    public boolean isTransient() {
        return category == Category.NETWORK_TEMPORARY || category == Category.TIMEOUT;
    }

    /**
     * Builds a copy with the same category, status and code but new counters, and sets this
     * instance as its cause.
     */
    public DrmLicenseException withRecovery(int attempts,
                                            boolean authenticationRefreshAttempted,
                                            boolean licenseRetryAttempted) {
        return new DrmLicenseException(category, httpStatus, errorCode, attempts,
                authenticationRefreshAttempted, licenseRetryAttempted, this);
    }

    public String userMessage() {
        switch (category) {
            case SESSION_EXPIRED:
            case HTTP_401:
                return "Votre session a expiré. Veuillez vous reconnecter.";
            case HTTP_403:
            case FUNCTIONAL_REFUSAL:
            case CONTENT_NOT_AUTHORIZED:
                return "Free a refusé l’autorisation de lecture de cette chaîne.";
            case NETWORK_TEMPORARY:
            case TIMEOUT:
                return "Impossible d’obtenir l’autorisation DRM. Réessayez dans quelques instants.";
            case DRM_MEDIA3:
            case UNKNOWN:
            default:
                return "Impossible d’obtenir l’autorisation DRM pour cette chaîne.";
        }
    }

    /** Résumé exploitable sans URL, cookie, jeton, licence ou challenge DRM. */
    public String diagnosticSummary() {
        // For example: category=TIMEOUT http_status=none error_code=timeout attempts=2
        // auth_refresh=false license_retry=true.
        return "category=" + category
                + " http_status=" + (httpStatus == 0 ? "none" : httpStatus)
                + " error_code=" + (errorCode.isEmpty() ? "none" : errorCode)
                + " attempts=" + attempts
                + " auth_refresh=" + authenticationRefreshAttempted
                + " license_retry=" + licenseRetryAttempted;
    }

    /**
     * Codes arrive already sanitised and lower-cased from fromApi, so only exact matches of these
     * strings count.
     */
    private static boolean isExpiredSessionCode(String code) {
        switch (code) {
            case "expired_token":
            case "token_expired":
            case "invalid_token":
            case "expired_session":
            case "session_expired":
            case "invalid_session":
                return true;
            default:
                return false;
        }
    }

    private static boolean isContentRefusalCode(String code) {
        switch (code) {
            case "no_rights":
            case "no_tv_option":
            case "unauthorized_tv_plan":
            case "unexpected_ip":
            case "unknown_serial":
            case "bad_origin_network":
            case "too_many_streams":
            case "not_entitled":
            case "content_not_allowed":
            case "suspended_account":
            case "pending_account":
            case "closed_account":
            case "forbidden":
                return true;
            default:
                return false;
        }
    }

    private static String safeCode(String code) {
        if (code == null) {
            return "";
        }
        // Every other character becomes an underscore before truncation to 64, so "no rights!"
        // becomes "no_rights_".
        String safe = code.replaceAll("[^A-Za-z0-9_.-]", "_");
        return safe.length() <= 64 ? safe : safe.substring(0, 64);
    }

    private static String safeMessage(Category category) {
        switch (category) {
            case NETWORK_TEMPORARY:
                return "Erreur réseau temporaire pendant la demande de licence DRM";
            case TIMEOUT:
                return "Délai dépassé pendant la demande de licence DRM";
            case HTTP_401:
            case SESSION_EXPIRED:
                return "Session Free expirée";
            case HTTP_403:
            case FUNCTIONAL_REFUSAL:
            case CONTENT_NOT_AUTHORIZED:
                return "Autorisation de lecture refusée par Free";
            case DRM_MEDIA3:
                return "Erreur DRM Media3";
            case UNKNOWN:
            default:
                return "Échec inattendu de la demande de licence DRM";
        }
    }
}
