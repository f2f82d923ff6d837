/*
 * Starts the back end, sets the actiontracker.server property to its address, and builds whatever
 * activity the manifest's launcher intent names. It then lets the main looper run through the
 * splash delay, builds the screen that was started next, and prints each step.
 */
package com.jalvorio.an.actiontracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import backend.StandInBackend;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the stand-in back end, creates the launcher activity as the
 * launcher intent creates it, runs it past the splash delay and prints the screen it reached.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StandInBackend backend = StandInBackend.start(0);
        // Set before any activity is built, so the first screen's requests can already use the
        // address.
        System.setProperty("actiontracker.server", backend.getAddress());
        System.out.println("Stand-in back end at " + backend.getAddress());

        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the resolved intent, not hard-coded, so this follows
        // whatever the manifest declares.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Robolectric.buildActivity(screen, launcher).setup();
        System.out.println("Started " + screen.getSimpleName());

        // Advances the paused main looper's clock by three seconds, which runs the splash screen's
        // delayed start of the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // If the splash screen started nothing, next is null and the following line throws.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Robolectric.buildActivity(screen, next).setup();
        System.out.println("Screen reached: " + screen.getSimpleName());
        // Only reached when every step succeeded. A failure leaves the back end running until the
        // JVM ends.
        backend.stop();
    }
}
