/*
 * Each test gets a fresh BankServer on a free loopback port, so tokens and requests never carry
 * over between tests. The helpers wait for callbacks posted to the main looper, read the text of
 * the app's custom toast view, tap past the app's double-tap guard and log in without the UI.
 */
package com.DrariRex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.DrariRex.Interface.APIService;
import com.DrariRex.Interface.ApiClient;
import com.DrariRex.Model.AccountsModel;
import com.DrariRex.Model.LoginModel;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import bankserver.BankServer;

/** Starts the bank server stand-in for each test and points the app's server address at it. */
public abstract class TestSupport {

    protected BankServer server;
    protected SharedVariables sharedVariables;

    @Before
    public void startServer() throws Exception {
        server = new BankServer(new File("stubs/server/bank-data.json"));
        // Port 0 lets the system pick a free port, so parallel or repeated runs never clash on a
        // fixed one.
        int port = server.start(0);
        sharedVariables = SharedVariables.getInstance(RuntimeEnvironment.getApplication());
        // This has to be stored before login() or any screen builds an API client, since the base
        // address is read from SharedVariables.
        sharedVariables.saveString(sharedVariables.serverAddress, "http://localhost:" + port + "/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idle plus a 10 ms sleep, about five seconds, gives work on other
        // threads time to post back. After one last idle and check, the test fails with an
        // AssertionError.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean())
            throw new AssertionError("condition not reached");
    }

    protected static String lastToast() {
        // Null when no toast has been shown.
        if (ShadowToast.getLatestToast() == null)
            return null;
        // The toast carries a custom view, so its text is read from the text_toast TextView inside
        // it.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_toast)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's one-second double-tap guard pass, then taps. */
    protected static void click(View view) {
        // This advances the looper's clock, not real time. 1100 ms clears the one-second guard
        // with 100 ms to spare, and the idle after the tap runs what the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in on the stand-in through the app's own API and stores what LoginActivity stores. */
    protected void login() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LoginModel result = ApiClient.getClient(app).create(APIService.class)
                .LoginCall("1001", "123456", "1234", new GenerateParity().Parity("123456")).execute().body();
        sharedVariables.saveString(sharedVariables.token, result.Token);
        sharedVariables.saveString(sharedVariables.displayName, result.Name);
        sharedVariables.saveString(sharedVariables.customerNumber, "123456");
        for (AccountsModel account : result.Accounts)
            account.save();
    }
}
