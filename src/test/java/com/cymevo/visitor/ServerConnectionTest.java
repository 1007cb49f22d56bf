/*
 * Checks how ServerConnection turns backend replies into status codes or exceptions. Each test
 * starts a fresh backend and signs in through the Login screen. It then builds a connection from a
 * URL key and a service flag with call, and asserts either the returned status code or, through
 * expect, the exact exception class and error code. Restarting the backend to drop sessions, a
 * bare HttpServer in its place, the disabled-app preference and a missing active network each
 * drive one path.
 */
package com.cymevo.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cymevo.visitor.auth.ACVisitorLogin;
import com.cymevo.visitor.exception.CymevoException;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

import standin.StandIns;

/** The rules of the app's HTTP client against the backend stand-in. */
@RunWith(AppRunner.class)
public class ServerConnectionTest {
    private Application app;

    /**
     * The backend is restarted before signing in, so the session signIn creates lives on the
     * server that the test then calls.
     */
    @Before
    public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.freshStandIns();
        TestSupport.signIn();
    }

    /**
     * The service flag picks how a lost session is handled, as the first test shows: a service
     * call logs in again silently, while a non-service call from an activity sends the guard to
     * Login.
     */
    private static ServerConnection call(String key, boolean service) {
        ServerConnection c = new ServerConnection(key);
        c.setIs_service_call(service);
        return c;
    }

    @Test
    public void aLostSessionLogsInAgainOnceAndTheNextCallWorks() throws Exception {
        // After the restart the old session is unknown, so the first call returns 401. The second
        // call returns 200 without any sign-in by the test, so the connection logged in again
        // between the two calls.
        StandIns.stop();
        StandIns.start(); // the stand-in forgets every session: the next call gets system status 401
        assertEquals(401, call("m_devices_url", true).getResponse(app).getStatusCode());
        assertEquals(200, call("m_devices_url", true).getResponse(app).getStatusCode());

        StandIns.stop();
        StandIns.start();
        // The second round uses a real activity as the context and a non-service call. The 401 is
        // returned and the activity starts Login with authentication_required set to true, instead
        // of logging in again.
        SplashActivity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(401, call("m_devices_url", false).getResponse(screen).getStatusCode());
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("authentication_required", false));
    }

    @Test
    public void systemStatus403And500BecomeExceptions() throws Exception {
        // From here on the calls run under the second seed user, whose patrol-swipes request comes
        // back as NotAuthorizedException with error code -1.
        new ACVisitorLogin(app).Login("gate2@greenmeadows.test", "gate5678", "");
        expect(NotAuthorizedException.class, -1, () -> call("m_get_patrol_swipes_url", false).getResponse(app));
        ServerConnection bad = call("m_add_visitor_url", false);
        bad.addParams("visitor_name", "Ravi");
        // A non-numeric visitor count makes the add-visitor request fail on the server, which
        // surfaces as ServerSystemException with code -1.
        bad.addParams("number_of_visitors", "two");
        expect(ServerSystemException.class, -1, () -> bad.getResponse(app));
    }

    @Test
    public void anHttpStatusOtherThan200IsASystemError() throws Exception {
        // The backend is stopped to free the local port that TestSupport.store reads from, so this
        // server answers the app's request. It sends 503 with no body, since length -1 means none.
        StandIns.stop();
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        busy.createContext("/", ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
        busy.start();
        try {
            // For a plain HTTP error the error code carries the HTTP status (503), unlike the
            // system-status cases above, which carry -1.
            expect(ServerSystemException.class, 503, () -> call("m_devices_url", false).getResponse(app));
        } finally {
            // Stopping in finally frees the port even when the assertion fails, so the next test's
            // StandIns.start can bind it.
            busy.stop(0);
        }
    }

    @Test
    public void anEmptyReplyIsASystemError() throws Exception {
        StandIns.stop();
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        // A 200 with no body still counts as a system error, with code -1.
        empty.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        empty.start();
        try {
            expect(ServerSystemException.class, -1, () -> call("m_devices_url", false).getResponse(app));
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void aDisabledAppReachesOnlyTheFourUnrestrictedUrls() throws Exception {
        // commit() writes synchronously, so the preference is already in place when getResponse
        // reads it.
        app.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("is_app_enabled", "0").commit();
        expect(NotAuthorizedException.class, 2456, () -> call("m_devices_url", false).getResponse(app));
        // These keys must go through without throwing, because any exception here fails the test.
        for (String key : new String[] {"login_url", "m_get_user_details_url", "m_get_water_monitor_meta_data_url", "logout_url"}) {
            call(key, false).getResponse(app);
        }
    }

    @Test
    public void noNetworkStopsBeforeAnyRequest() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the call must fail with NoNetworkConnException (code -1).
        shadowOf(cm).setActiveNetworkInfo(null);
        expect(NoNetworkConnException.class, -1, () -> call("m_devices_url", false).getResponse(app));
    }

    /**
     * A functional interface of its own, because the calls throw checked exceptions that Supplier
     * cannot.
     */
    interface Call { Object run() throws Exception; }

    /**
     * fail() throws an AssertionError, which the catch below does not take, so a call that returns
     * normally fails the test. The class check is exact, so a subclass of the expected type also
     * fails.
     */
    private static void expect(Class<? extends CymevoException> type, long code, Call c) throws Exception {
        try {
            c.run();
            fail("expected " + type.getSimpleName());
        } catch (CymevoException e) {
            assertEquals(type, e.getClass());
            assertEquals(code, e.getErrorCode());
        }
    }
}
