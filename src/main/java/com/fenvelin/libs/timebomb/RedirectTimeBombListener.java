package com.fenvelin.libs.timebomb;

/**
 * Told the result of a RedirectTimeBomb check.
 */
public interface RedirectTimeBombListener {

    /**
     * @param response REDIRECT_TIME_BOMB_NO, REDIRECT_TIME_BOMB_OPTIONAL or
     *                 REDIRECT_TIME_BOMB_MANDATORY
     */
    void timeBombResponse(int response);

    /**
     * No update message is (or will be) shown: the application may go on.
     */
    void timeBombBypassed();
}
