package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Base of the app's job tests: the server stand-in on the app's site_url port, signed out at start. */
public abstract class AppRun {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        // Started once per test class, so every test in a class talks to the same server.
        server = StandInServer.start(8738);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signedOut() {
        // Android starts the manifest's providers with the app; Robolectric only on a query, and Picasso needs its own.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.w38s.com.squareup.picasso");
        // Clearing the app's default preferences file drops any saved session, so each test starts
        // signed out. commit() writes synchronously, so the clear is on disk before the test goes
        // on.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0).edit().clear().commit();
    }

    /** Runs the main looper until the condition holds (answers from the server arrive on it). */
    public static void await(BooleanSupplier condition) {
        // The ten-second limit makes a condition that never holds fail the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idle() runs what is already posted to the main looper. The sleep gives the server's
            // reply time to arrive between passes.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs in through the login screen, as a user does, and returns the intent of the screen it opens. */
    public static Intent signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // The login screen finishes once sign-in is done, so the next started intent is the screen
        // it opened.
        await(login::isFinishing);
        return nextStarted();
    }

    public static Intent nextStarted() {
        // Each call removes the intent it returns, so repeated calls walk through the started
        // screens and yield null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
