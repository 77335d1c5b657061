/*
 * Callback pair for the application moving to the background and back.
 */
package ru.yandex.core;

/**
 * Told when the whole application goes to the background and comes back (see
 * CoreApplication.addPauseResumeListener).
 */
public interface PauseResumeListener {

    void onPaused();

    void onResumed();
}
