package com.ixtalor.paysdk.listener;

/**
 * Delivers the feedback text the user entered, as a string.
 */
public interface FeedbackCallback {
    void onFeedback(String feedback);
}
