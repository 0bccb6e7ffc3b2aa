package com.sylazo;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Plain main: starts MainActivity under Robolectric (via JUnitCore) and prints its screen. */
public class ShowMain {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(ScreenDump.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
