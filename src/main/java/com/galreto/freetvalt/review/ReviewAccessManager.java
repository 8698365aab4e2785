/*
 * Turns a candidate access code into review mode. Only a code the validator accepts writes REVIEW
 * to the mode repository; exiting clears the stored mode.
 */
package com.galreto.freetvalt.review;

import android.content.Context;

public final class ReviewAccessManager {
    private final ReviewAccessCodeValidator validator;
    private final AppModeRepository repository;

    public ReviewAccessManager(Context context) {
        this(new ReviewAccessCodeValidator(), new AppModeRepository(context));
    }

    public ReviewAccessManager(ReviewAccessCodeValidator validator, AppModeRepository repository) {
        this.validator = validator;
        this.repository = repository;
    }

    /**
     * Returns false and leaves the stored mode unchanged when the code is rejected.
     */
    public boolean activate(String candidate) {
        if (!validator.isValid(candidate)) return false;
        repository.activateReviewMode();
        return true;
    }

    public void exitReviewMode() {
        repository.exitReviewMode();
    }

    public boolean isReviewMode() {
        return repository.isReviewMode();
    }
}
