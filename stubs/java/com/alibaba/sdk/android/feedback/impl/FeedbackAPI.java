// Stand-in for the Alibaba feedback SDK (a hosted service, not rebuilt): a local feedback form.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.Fragment;

import java.util.concurrent.Callable;

/**
 * The fragment is a plain form that keeps each message in the app's files dir (see
 * FeedbackFragment); nothing is sent anywhere.
 */
public class FeedbackAPI {

    public static Activity activity;
    private static Fragment feedbackFragment;

    /** Nothing to set up: there is no service to register with. */
    public static void init(Application application, String appKey) {
    }

    public static Fragment getFeedbackFragment() {
        if (feedbackFragment == null) {
            feedbackFragment = new FeedbackFragment();
        }
        return feedbackFragment;
    }

    /** The form is ready at once, so onReady is called straight away; onFailed never is. */
    public static void setFeedbackFragment(Callable<?> onReady, Callable<?> onFailed) {
        if (onReady == null) {
            return;
        }
        try {
            onReady.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void cleanFeedbackFragment() {
        feedbackFragment = null;
    }

    public static void cleanActivity() {
        activity = null;
    }
}
