package com.fentenia.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Runs the program's start (StartupListener) once before any test, as the container does before any request. */
public class ProgramStart extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        new StartupListener().contextInitialized(null);
    }
}
