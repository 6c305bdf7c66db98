package com.pelvizo.companion.startup.social;

/**
 * What a screen does once a social sign-in (with an already linked account) has completed.
 */
public interface SocialSignOnCompleteAction {
    void socialSignOnComplete();
}
