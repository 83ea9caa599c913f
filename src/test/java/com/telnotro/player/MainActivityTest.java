/*
 * Runs MainActivity under Robolectric through its real lifecycle, then plays the user and the page
 * by dispatching key and touch events to the activity, calling the WebView's client directly and
 * invoking the JavaScript bridge named "TelnotroPlayer" by reflection. State outlives a single
 * start in the "player" shared preferences, where the saved address and rotation live, and in the
 * paused main-looper clock, which idle() advances so posted delays, retries and watchdog checks
 * fire. The helpers that act (start, hold, bridge) idle the looper afterwards, so assertions see
 * settled views. Views are found by position: content root, its first child, the stage, then the
 * WebView as the stage's first child.
 */
package com.telnotro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlarmManager;

/** Starts MainActivity as Android does and plays the page's part through the WebView's client and bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept without a trailing slash: the setup test types it with one and expects it saved
     * without, and START is the page every load is expected to reach.
     */
    private static final String ADDRESS = "https://screen.example";
    private static final String START = ADDRESS + "/ekran";

    /**
     * Set by start(), which must run before any view helper; a second start replaces it with a
     * fresh activity.
     */
    private MainActivity activity;

    @After
    public void resetUserAgent() {
        // The override is static in Robolectric, so a user agent set by one test would otherwise
        // leak into later tests.
        RoboWebSettings.setDefaultUserAgentOverride(null);
    }

    // Helpers: start, views, keys, time and the page's part.

    private void start(String address) {
        // A null address leaves the preferences untouched, so a second start(null) finds whatever
        // an earlier run saved; commit writes synchronously, before the activity is built and
        // reads it.
        if (address != null) prefs().edit().putString("address", address).commit();
        // setup() drives the activity through create, start and resume and makes it visible, as a
        // real launch would.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs only tasks already due, such as the first load, without moving the clock.
        idle(Duration.ZERO);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("player", Context.MODE_PRIVATE);
    }

    private static void idle(Duration time) {
        // The main looper is paused, so nothing posted runs until this call; idleFor moves the
        // clock by the given time and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private FrameLayout stage() {
        // Relies on layout order: a changed view tree makes these casts fail here rather than in
        // the assertions.
        return (FrameLayout) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private WebView web() {
        return (WebView) stage().getChildAt(0);
    }

    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    private String loaded() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    /** The texts of every shown TextView on the stage, or of the selected ones only, one a line. */
    private String screen() {
        return texts(stage(), false);
    }

    /**
     * Walks depth first in child order; a view that is not shown adds nothing and hides its whole
     * subtree, and EditTexts count as TextViews, so typed input appears too.
     */
    private static String texts(View view, boolean selectedOnly) {
        if (!view.isShown()) return "";
        // With selectedOnly, unselected groups are still walked, so selected rows nested inside
        // them are found.
        String text = view instanceof TextView && (!selectedOnly || view.isSelected())
                ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += texts(((ViewGroup) view).getChildAt(i), selectedOnly);
        }
        return text;
    }

    private boolean shows(int resource, Object... args) {
        // Formats the resource with args and matches it as a substring, so other texts on screen
        // do not matter.
        return screen().contains(activity.getString(resource, args));
    }

    private void press(int code, int times) {
        for (int i = 0; i < times; i++) hold(code, 0);
    }

    private void hold(int code, long millis) {
        // Down and up share the down time; the up's event time is millis later, so the activity
        // sees a key held that long without the clock moving, e.g. hold(CENTER, 2_000) spans
        // exactly 2,000 ms.
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now + millis, KeyEvent.ACTION_UP, code, 0));
        idle(Duration.ZERO);
    }

    /** Opens the menu with the MENU key and runs its row at {@code index}. */
    private void menuRow(int index) {
        press(KeyEvent.KEYCODE_MENU, 1);
        // Counts index steps down from whatever row the menu opens on.
        press(KeyEvent.KEYCODE_DPAD_DOWN, index);
        press(KeyEvent.KEYCODE_DPAD_CENTER, 1);
    }

    private void finishPage() {
        // A start followed by a finish with no error in between is a clean load; tests use it to
        // clear the offline screen and to start the watchdog's watch.
        client().onPageStarted(web(), START, null);
        client().onPageFinished(web(), START);
    }

    private Object bridge(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("TelnotroPlayer");
        // The first method with a matching name is called, so overloads are not told apart; ints
        // passed in are boxed and unboxed by reflection.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Lets the call go through even when the bridge's class itself is not public.
                method.setAccessible(true);
                Object result = method.invoke(bridge, args);
                idle(Duration.ZERO);
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers isForMainFrame with the flag and every other call with the parsed Uri,
        // so it fits only isForMainFrame and getUrl; any method returning another type would fail
        // with a ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] { WebResourceRequest.class },
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    private static WebResourceResponse response(int status) {
        // Only the status code is read by the tests; the body is empty.
        return new WebResourceResponse("text/html", "utf-8", status, "Status", Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
    }

    // The jobs.

    @Test
    public void firstStartAsksForAnAddressThenLoadsIt() {
        start(null);
        // With no saved address the setup form comes first.
        assertTrue(shows(R.string.setup_title));
        press(KeyEvent.KEYCODE_BACK, 1);
        assertTrue("the first form cannot be closed", shows(R.string.setup_title));

        // UP puts focus on the input so findFocus returns it; DOWN moves focus back to the control
        // that CENTER activates.
        press(KeyEvent.KEYCODE_DPAD_UP, 1);
        EditText input = (EditText) stage().findFocus();
        press(KeyEvent.KEYCODE_DPAD_DOWN, 1);
        // Both an empty text and one without a scheme are refused and nothing is saved.
        for (String wrong : new String[] { "", "screen.example" }) {
            input.setText(wrong);
            press(KeyEvent.KEYCODE_DPAD_CENTER, 1);
            assertTrue(shows(R.string.setup_invalid));
            assertFalse(prefs().contains("address"));
        }

        // The trailing slash is dropped when saving, and START is loaded from the saved address.
        input.setText(ADDRESS + "/");
        press(KeyEvent.KEYCODE_DPAD_CENTER, 1);
        assertEquals(ADDRESS, prefs().getString("address", null));
        assertFalse(shows(R.string.setup_title));
        assertEquals(START, loaded());

        // start(null) writes nothing, so this run uses the address saved through the form.
        start(null);
        assertEquals("a saved address loads at once", START, loaded());
    }

    @Test
    public void tooOldWebViewShowsANoticeAndLoadsNothing() {
        // Chrome major version 63 is below the needed 64, so the notice is formatted with 63 and
        // 64 and no URL is loaded.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux) Chrome/63.0.3239.111 Safari/537.36");
        start(ADDRESS);
        assertTrue(shows(R.string.old_webview_title));
        assertTrue(shows(R.string.old_webview, 63, 64));
        assertNull(loaded());

        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux) Chrome/64.0.3282.137 Safari/537.36");
        start(ADDRESS);
        assertFalse(shows(R.string.offline_menu));
        assertEquals(START, loaded());
    }

    @Test
    public void loadFailuresShowTheOfflineScreenAndRetry() {
        start(ADDRESS);
        finishPage();
        // A 404 on the main frame and a failed subresource (mainFrame false) do not bring up the
        // offline screen, while the 503 below does.
        client().onReceivedHttpError(web(), request(START, true), response(404));
        client().onReceivedError(web(), request(ADDRESS + "/logo.png", false), null);
        assertFalse(shows(R.string.offline_menu));

        client().onReceivedHttpError(web(), request(START, true), response(503));
        client().onPageFinished(web(), START);
        assertTrue("a finish after an error keeps it up", shows(R.string.offline_hint));

        // Marks the WebView so the retry shows as a new load; the retry timer started at the 503,
        // since the clock has not moved since then: nothing at 14,999 ms, START at 15,000 ms.
        web().loadUrl("about:blank");
        idle(Duration.ofMillis(14_999));
        assertEquals("about:blank", loaded());
        idle(Duration.ofMillis(1));
        assertEquals(START, loaded());
        finishPage();
        assertFalse(shows(R.string.offline_menu));

        // A main-frame error passed with a null error object also shows the offline screen.
        client().onReceivedError(web(), request(START, true), null);
        assertTrue(shows(R.string.offline_hint));
    }

    @Test
    public void certificateErrorsAreCancelledWithAHintByKind() {
        start(ADDRESS);
        // One handler is reused; each error must cancel it. Expired and not-yet-valid certificates
        // give the clock hint, untrusted ones the certificate hint.
        SslErrorHandler handler = new SslErrorHandler();
        client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, START));
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertTrue(shows(R.string.offline_hint_clock));
        client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, START));
        assertTrue(shows(R.string.offline_hint_certificate));
        client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_NOTYETVALID, (SslCertificate) null, START));
        assertTrue(shows(R.string.offline_hint_clock));
    }

    @Test
    public void navigationStaysOnTheSavedHost() {
        start(ADDRESS);
        // Hosts compare without case, so false lets the WebView load it, while true for another
        // host means the client takes the load away from it.
        assertFalse(client().shouldOverrideUrlLoading(web(), request("https://SCREEN.Example/other", true)));
        assertTrue(client().shouldOverrideUrlLoading(web(), request("https://elsewhere.example/ekran", true)));
    }

    @Test
    public void bridgeGivesVersionRestartsAndTurns() throws Exception {
        start(ADDRESS);
        assertEquals("1.8", bridge("version"));

        WebView old = web();
        // Restart destroys the old WebView and builds a new one that loads START.
        bridge("restart");
        assertNotSame(old, web());
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertEquals(START, loaded());

        // A turn asked by the page applies at once and is saved; -1 from pendingRotation means no
        // turn is waiting.
        bridge("setRotation", 90);
        assertEquals(90f, stage().getRotation(), 0);
        assertEquals(90, prefs().getInt("rotation", 0));
        assertEquals(-1, bridge("pendingRotation"));

        web().loadUrl(START);
        // On the start page RIGHT turns 90 to 180 and reports 180 as pending; until the page
        // confirms that exact value, setRotation is ignored and a mismatched rotationSaved(90)
        // leaves it pending.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        assertEquals(180, bridge("pendingRotation"));
        bridge("setRotation", 0);
        assertEquals("a device turn waits for the page", 180f, stage().getRotation(), 0);
        bridge("rotationSaved", 90);
        assertEquals(180, bridge("pendingRotation"));
        bridge("rotationSaved", 180);
        assertEquals(-1, bridge("pendingRotation"));
        bridge("setRotation", 0);
        assertEquals(0f, stage().getRotation(), 0);
    }

    @Test
    public void arrowsTurnOnTheStartPageAndOfflineScreenOnly() {
        start(ADDRESS);
        // A query string still counts as the start page.
        web().loadUrl(START + "?screen=1");
        press(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        assertEquals(90f, stage().getRotation(), 0);
        View root = (View) stage().getParent();
        // Checked on a non-square root so the swap below is visible: after a quarter turn the
        // stage takes the root's height as its width and the root's width as its height.
        assertTrue("laid out, not square", root.getWidth() > 0 && root.getWidth() != root.getHeight());
        assertEquals(root.getHeight(), stage().getLayoutParams().width);
        assertEquals(root.getWidth(), stage().getLayoutParams().height);

        // Any other path ignores the arrows.
        web().loadUrl(ADDRESS + "/other");
        press(KeyEvent.KEYCODE_DPAD_LEFT, 1);
        assertEquals(90f, stage().getRotation(), 0);

        client().onReceivedError(web(), request(START, true), null);
        // The offline screen also takes arrows: two LEFT turns from 90 go to 0 then wrap to 270,
        // which is saved and restored by the next start.
        press(KeyEvent.KEYCODE_DPAD_LEFT, 2);
        assertEquals(270, prefs().getInt("rotation", 0));

        start(ADDRESS);
        assertEquals(270f, stage().getRotation(), 0);
    }

    @Test
    public void menuOpensByMenuKeyLongOkFiveBacksOrFiveCornerTaps() {
        // A saved quarter turn, so the corner taps below must be placed in turned screen
        // coordinates.
        prefs().edit().putInt("rotation", 90).commit();
        start(ADDRESS);
        press(KeyEvent.KEYCODE_MENU, 1);
        assertTrue(shows(R.string.menu_title));
        press(KeyEvent.KEYCODE_BACK, 1);
        assertFalse(shows(R.string.menu_title));

        // A hold of 1,999 ms is too short; 2,000 ms opens the menu.
        hold(KeyEvent.KEYCODE_DPAD_CENTER, 1_999);
        assertFalse(shows(R.string.menu_title));
        hold(KeyEvent.KEYCODE_DPAD_CENTER, 2_000);
        assertTrue(shows(R.string.menu_title));
        press(KeyEvent.KEYCODE_BACK, 1);

        press(KeyEvent.KEYCODE_BACK, 4);
        assertFalse(shows(R.string.menu_title));
        // Four BACKs then a 1.5 s pause restart the count, so it takes five more without a pause.
        idle(Duration.ofMillis(1_500));
        press(KeyEvent.KEYCODE_BACK, 4);
        assertFalse("a pause restarts the count", shows(R.string.menu_title));
        press(KeyEvent.KEYCODE_BACK, 1);
        assertTrue(shows(R.string.menu_title));
        press(KeyEvent.KEYCODE_BACK, 1);

        // Turned a quarter clockwise, the stage's top-left corner is at the screen's top right.
        float x = ((View) stage().getParent()).getWidth() - 10;
        // Five down/up pairs at the same instant, without idling between them.
        for (int i = 0; i < 5; i++) {
            long now = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        }
        assertTrue(shows(R.string.menu_title));
    }

    @Test
    public void menuRowsRunTheirActions() {
        start(ADDRESS);
        Application app = RuntimeEnvironment.getApplication();

        press(KeyEvent.KEYCODE_MENU, 1);
        // TAB twice and UP land on the second row, the turn row; CENTER turns by 90 and the menu
        // stays up with that row, now labelled for 90, the only selected text.
        press(KeyEvent.KEYCODE_TAB, 2);
        press(KeyEvent.KEYCODE_DPAD_UP, 1);
        press(KeyEvent.KEYCODE_DPAD_CENTER, 1);
        assertTrue("the turn row is the second", shows(R.string.menu_turn, 90));
        assertEquals("reopened on the same row", activity.getString(R.string.menu_turn, 90) + "\n",
                texts(stage(), true));
        press(KeyEvent.KEYCODE_BACK, 1);
        assertFalse(shows(R.string.menu_title));

        // Loading about:blank first lets the reload by row 0 show as a new load of START.
        web().loadUrl("about:blank");
        menuRow(0);
        assertEquals(START, loaded());
        assertFalse(shows(R.string.menu_title));

        // Row 2 opens the setup form with a cancel option, so unlike the first start BACK closes
        // it.
        menuRow(2);
        assertTrue(shows(R.string.setup_title));
        assertTrue(shows(R.string.setup_cancel));
        press(KeyEvent.KEYCODE_BACK, 1);
        assertFalse(shows(R.string.setup_title));

        web().loadUrl("about:blank");
        // Row 3 clears the cache including disk files, then reloads START.
        menuRow(3);
        assertTrue(shadowOf(web()).didClearCacheIncludeDiskFiles());
        assertEquals(START, loaded());

        menuRow(4);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        menuRow(5);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // From here Robolectric starts only activities that resolve, and none does, so row 5 shows
        // the missing-settings notice instead.
        shadowOf(app).checkActivities(true);
        menuRow(5);
        assertTrue(shows(R.string.menu_system_missing));

        // Row 6 just closes the menu.
        menuRow(6);
        assertFalse(shows(R.string.menu_title));
    }

    @Test
    public void crashSchedulesARestartTwoSecondsLater() {
        // The default handler is process-wide, so it is restored in finally for later tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handed = new Throwable[1];
        // Set before start so the activity's handler finds it and is expected to pass the crash on
        // to it, as assertSame checks.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handed[0] = error);
        try {
            start(ADDRESS);
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handed[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // The clock did not move between the crash and this check, so the alarm is due exactly
        // 2,000 ms of elapsed realtime later.
        assertEquals(SystemClock.elapsedRealtime() + 2_000, alarm.triggerAtTime);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void goneRendererRebuildsTheWebView() {
        start(ADDRESS);
        WebView old = web();
        // Returning true tells the WebView the gone renderer was handled; the rebuild runs on the
        // looper, hence the idle.
        assertTrue(client().onRenderProcessGone(old, null));
        idle(Duration.ZERO);
        assertNotSame(old, web());
        assertEquals(START, loaded());

        WebView current = web();
        // The destroyed view keeps its client, and a late call through it must not replace the
        // current view.
        shadowOf(old).getWebViewClient().onRenderProcessGone(old, null);
        idle(Duration.ZERO);
        assertSame("a gone renderer of an old view changes nothing", current, web());
    }

    @Test
    public void watchdogReloadsASilentPageThenRebuildsTheWebView() throws Exception {
        start(ADDRESS);
        finishPage();
        bridge("alive");
        web().loadUrl("about:blank");
        // Counting from alive(), 3 minutes of silence change nothing and the 4th minute reloads
        // START.
        idle(Duration.ofMinutes(3));
        assertEquals("silent for 3 minutes only", "about:blank", loaded());
        idle(Duration.ofMinutes(1));
        assertEquals(START, loaded());

        WebView frozen = web();
        finishPage();
        // After the reload the page stays silent: 5 more minutes keep the view, the 6th replaces
        // it and loads START again.
        idle(Duration.ofMinutes(5));
        assertSame(frozen, web());
        idle(Duration.ofMinutes(1));
        assertNotSame("silent again after the reload", frozen, web());
        assertEquals(START, loaded());
    }

    @Test
    public void watchdogLeavesReportingAndNeverReportingPagesAlone() throws Exception {
        start(ADDRESS);
        finishPage();
        web().loadUrl("about:blank");
        // A page that never called alive() is not watched, even after 10 minutes.
        idle(Duration.ofMinutes(10));
        assertEquals("never sent alive()", "about:blank", loaded());

        // One alive() a minute for 10 minutes keeps the watchdog from ever acting.
        for (int minute = 0; minute < 10; minute++) {
            bridge("alive");
            idle(Duration.ofMinutes(1));
        }
        assertEquals("sends alive()", "about:blank", loaded());
    }
}
