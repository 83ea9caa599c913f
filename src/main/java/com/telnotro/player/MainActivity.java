/*
 * Runs a full-screen player that shows one web page in a WebView, loaded from a saved server
 * address plus a fixed start path, on a stage that can be turned in quarter turns. Load failures
 * show an offline screen and retry on a timer. A watchdog reloads the page, and later rebuilds the
 * WebView, when the page stops calling alive() through the JavaScript bridge. A menu, the address
 * form and the rotation controls are drawn as overlay panels on the stage and are driven by
 * remote-control keys or corner taps. The rotation is saved in preferences, and a pending flag
 * lets the page confirm a turn made on the device before it may set the rotation itself. All
 * timers and bridge actions run through one main-looper handler, so view and field changes stay on
 * the UI thread.
 */
package com.telnotro.player;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One activity owns every view, timer and preference, so its fields hold the state shared by the
 * loader, the watchdog, the panels and the bridge.
 */
public class MainActivity extends Activity {

    /**
     * Appended to the user agent, returned by the bridge and shown in the menu.
     */
    private static final String VERSION = "1.8";
    private static final String PREFS = "player";
    private static final String KEY_ADDRESS = "address";
    private static final String DEFAULT_ADDRESS = "https://app.player.example";
    /**
     * Appended to the saved address to build the start URL, and compared with the current URL's
     * path to tell whether the start page is showing.
     */
    private static final String START_PATH = "/ekran";

    // Oldest Chrome major version the player accepts.
    private static final int MIN_WEBVIEW = 64;

    /**
     * Delay between a failed main-frame load and the next loadStart().
     */
    private static final long RETRY_MS = 15_000;
    // Longest silence between two alives before the page counts as frozen.
    private static final long ALIVE_LIMIT_MS = 180_000;
    /**
     * Interval between watchdog checks, so a frozen page is caught at the first check after the
     * limit runs out. With alives stopping at time t, the reload comes between t+180 s and t+240
     * s.
     */
    private static final long ALIVE_CHECK_MS = 60_000;
    // Longest wait for the first alive after the page has finished loading.
    private static final long FIRST_SIGN_LIMIT_MS = 5 * 60_000;

    /**
     * Bound to the main looper, so retry, watchdog, notice and bridge work all run on the UI
     * thread where the views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The crash handler set last by restartAfterCrash(), and the handler it hands crashes on to. */
    private static Thread.UncaughtExceptionHandler crashHandler, crashHandlerPrevious;

    private WebView web;
    private FrameLayout root;  // black background holding the stage
    private FrameLayout stage; // rotated container for the WebView and the overlays

    private LinearLayout offline;
    private TextView offlineHint;
    private View panel;
    private boolean panelCancellable;
    private TextView noticeView;

    private SharedPreferences prefs;
    /**
     * Volatile because Bridge.pendingRotation() reads it on the WebView's bridge thread while the
     * UI thread writes it.
     */
    private volatile int rotation; // stage rotation in degrees; the page can also set it
    private boolean tooOld;

    /**
     * Written by Bridge.alive() on the bridge thread and read by checkAlive() on the UI thread,
     * hence volatile.
     */
    private volatile long lastAlive;      // time of the last alive() from the page
    private volatile boolean pageReports; // has a page ever sent an alive?
    /**
     * Elapsed-realtime moment the current page finished loading without error; 0 while a load is
     * in progress or after a failure, which keeps the watchdog idle.
     */
    private long pageFinishedAt;
    /**
     * Consecutive watchdog overruns; a check that sees an alive from the current page resets it to
     * 0 and a rebuild also clears it.
     */
    private int frozenReloads;

    /**
     * Rows in the order they were added, which is also the order the up and down keys walk; chosen
     * indexes into it.
     */
    private final List<View> rows = new ArrayList<>();// selectable rows of the open panel
    private int chosen;

    /**
     * Set by pageFailed() and cleared in onPageStarted(), so the onPageFinished() that follows an
     * error does not hide the offline screen.
     */
    private boolean failed;

    /**
     * Posted by pageFailed() and cleared by loadStart(), so at most one retry is pending at a
     * time.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            loadStart();
        }
    };

    /**
     * Reschedules itself after every check; onDestroy() removes it so it stops with the activity.
     */
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            checkAlive();
            handler.postDelayed(this, ALIVE_CHECK_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Installed before any setup, so a crash during the rest of onCreate also schedules a
        // restart.
        restartAfterCrash();
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Restored so that after a restart the watchdog already acts on the new page before it
        // sends its first alive.
        pageReports = prefs.getBoolean(KEY_PAGE_REPORTS, false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only stored here; layoutStage() applies it once the root has a size.
        rotation = prefs.getInt(KEY_ROTATION, 0);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        stage = new FrameLayout(this);
        // Starts at the root's size; layoutStage() later sets the real, possibly swapped, size.
        root.addView(stage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        // Reacts only to size changes, not to every layout pass, so the stage is not resized over
        // and over.
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    // Lay out the stage after the root has finished its layout pass
                    root.post(new Runnable() {
                        @Override public void run() { layoutStage(); }
                    });
                }
            }
        });

        // The offline screen has to exist first: buildWeb() puts the WebView at index 0 beneath
        // it, and the version check below writes into offlineHint.
        buildOffline();
        buildWeb();

        // Too old a WebView: show a notice instead of loading the page.
        int version = webViewVersion();
        // A version of 0 means no Chrome token was found, and it is not treated as too old.
        if (version > 0 && version < MIN_WEBVIEW) {
            tooOld = true;
            offlineHint.setText(getString(R.string.old_webview, version, MIN_WEBVIEW));
            ((TextView) offline.getChildAt(1)).setText(R.string.old_webview_title);
            showOffline(true);
        } else if (prefs.contains(KEY_ADDRESS)) {
            // loadStart() relies on the address saved earlier.
            loadStart();
        } else {
            // Posted so that the root has been laid out and stageWidth() is nonzero when the panel
            // card width is computed.
            root.post(new Runnable() {
                @Override public void run() { askAddress(false); }
            });
        }

        // The first check comes one interval after start; the runnable then keeps itself going.
        handler.postDelayed(watchdog, ALIVE_CHECK_MS);
    }

    private int webViewVersion() {
        // Reads the major number after "Chrome/" in the user agent, e.g. "Chrome/63.0…" gives 63,
        // which is below MIN_WEBVIEW. The suffix added in buildWeb() does not disturb the match.
        Matcher m = Pattern.compile("Chrome/(\\d+)").matcher(web.getSettings().getUserAgentString());
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * On an uncaught exception, schedules a restart of this activity two seconds later and then
     * hands the exception to the previous handler (or exits).
     */
    private void restartAfterCrash() {
        // Kept so the crash still reaches the earlier handler after the restart is scheduled. A
        // handler set by an earlier instance of this activity is replaced, not chained, so that
        // instance can be freed.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        final Thread.UncaughtExceptionHandler previous = current == crashHandler ? crashHandlerPrevious : current;
        crashHandlerPrevious = previous;
        Thread.setDefaultUncaughtExceptionHandler(crashHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                try {
                    Context context = getApplicationContext();
                    // NEW_TASK is needed because the activity is started from the application
                    // context by the alarm.
                    Intent intent = new Intent(context, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent restart = PendingIntent.getActivity(context, 1, intent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // ELAPSED_REALTIME counts from boot, so a wall-clock change cannot shift the
                    // two-second delay.
                    alarms.set(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + 2_000, restart);
                } catch (RuntimeException ignored) {
                    // No restart is scheduled then.
                }
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                } else {
                    // Without an earlier handler the process is ended here, so the scheduled alarm
                    // can start a fresh one.
                    System.exit(2);
                }
            }
        });
    }

    /**
     * Sizes and rotates the stage. For quarter turns the stage gets the root's size with width and
     * height swapped, so that the rotated stage fills the root.
     */
    private void layoutStage() {
        // Example: a root of 1920×1080 with rotation 90 gives a centred stage of 1080×1920. Turned
        // 90 degrees around its centre, it covers the 1920×1080 root exactly.
        int w = root.getWidth();
        int h = root.getHeight();
        // Before the first layout the size is 0; the layout listener calls this again once the
        // root is measured.
        if (w == 0 || h == 0) return;
        boolean quarter = rotation % 180 != 0;
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) stage.getLayoutParams();
        int width = quarter ? h : w;
        int height = quarter ? w : h;
        // Skipping an unchanged size avoids requesting another layout pass.
        if (p.width != width || p.height != height) {
            p.width = width;
            p.height = height;
            p.gravity = Gravity.CENTER;
            stage.setLayoutParams(p);
        }
        stage.setRotation(rotation); // rotates around the stage's centre
    }

    /** The width of the stage after rotation. */
    private int stageWidth() {
        // Equals the stage's own layout width from layoutStage(), which is the width the panels
        // are drawn in.
        return rotation % 180 != 0 ? root.getHeight() : root.getWidth();
    }

    /**
     * Turns the stage to a given angle (a multiple of 90 degrees) and saves it.
     * <p>With {@code freeze} the turn is marked as pending until the page confirms it.
     */
    private void turnTo(int degrees, boolean freeze) {
        // Normalises any integer into 0–359, e.g. -90 becomes ((-90 % 360) + 360) % 360 = 270 and
        // 450 becomes 90.
        int d = ((degrees % 360) + 360) % 360;
        // Non-quarter angles are ignored. The same angle without freeze is a no-op, but with
        // freeze it still sets the pending flag.
        if (d % 90 != 0 || (d == rotation && !freeze)) return;
        rotation = d;
        SharedPreferences.Editor editor = prefs.edit().putInt(KEY_ROTATION, d);
        // The flag stays set until Bridge.rotationSaved() reports the same angle, and while it is
        // set Bridge.setRotation() is ignored.
        if (freeze) editor.putBoolean(KEY_ROTATION_PENDING, true);
        editor.apply();
        layoutStage();
    }

    /** Arrows turn the screen only when no panel is open and the offline screen or the start page is shown. */
    private boolean arrowsTurn() {
        // With a panel open, arrows belong to the panel.
        if (panel != null) return false;
        if (offline.getVisibility() == View.VISIBLE) return true;
        String url = web.getUrl();
        // Only an exact path match counts: ".../ekran?x=1" turns, ".../ekran/" does not.
        return url != null && START_PATH.equals(Uri.parse(url).getPath());
    }

    /**
     * Hang recovery for pages that report alive.
     * <p>Before the first alive after loading the page gets {@link #FIRST_SIGN_LIMIT_MS}, afterwards
     * {@link #ALIVE_LIMIT_MS} between alives. A frozen page is reloaded; if it freezes again, the
     * WebView is rebuilt.
     */
    private void checkAlive() {
        // Never acts on a player that has not loaded, a failed load (retry covers that), a page
        // that has never reported, a load in progress (pageFinishedAt 0) or a finishing activity.
        if (tooOld || failed || !pageReports || pageFinishedAt == 0 || isFinishing()) return;

        long now = SystemClock.elapsedRealtime();
        // An alive older than the current page's finish belongs to an earlier load. Example:
        // finished at 100 000, last alive at 50 000, so silence is measured from 100 000 against
        // the five-minute limit.
        boolean reported = lastAlive >= pageFinishedAt;
        long silence = reported ? now - lastAlive : now - pageFinishedAt;
        long limit = reported ? ALIVE_LIMIT_MS : FIRST_SIGN_LIMIT_MS;
        if (silence <= limit) {
            // Only an alive from the current page ends a run of overruns; a reloaded page that is
            // still within its first-sign limit keeps the count.
            if (reported) frozenReloads = 0;
            return;
        }

        // The first overrun reloads. loadStart() zeroes pageFinishedAt, so counting starts again
        // after the next finish, and if that page also overruns, the second in a row rebuilds the
        // WebView.
        if (++frozenReloads > 1) rebuildWeb();
        else loadStart();
    }

    /** Replaces the WebView with a new one; the old one is destroyed after the new one has started loading. */
    private void rebuildWeb() {
        // Also serves the posted calls from onRenderProcessGone() and Bridge.restart().
        if (isFinishing() || tooOld) return;
        WebView dead = web;
        frozenReloads = 0;
        // Removed first so the new WebView takes index 0 beneath the overlays.
        stage.removeView(dead);
        buildWeb();
        loadStart();
        // Destroyed only after the new view is loading, so the stage is never left without a
        // WebView.
        dead.destroy();
    }

    /** Creates and configures the WebView and puts it beneath the overlays. */
    @SuppressWarnings("SetJavaScriptEnabled")
    private void buildWeb() {
        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setTextZoom(100);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The suffix lets the page recognise the player; the Chrome token stays in place for
        // webViewVersion().
        s.setUserAgentString(s.getUserAgentString() + " TelnotroPlayer/" + VERSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(false);

        // Exposes Bridge to the page's scripts under this name.
        web.addJavascriptInterface(new Bridge(), "TelnotroPlayer");

        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setLongClickable(false);
        web.setHapticFeedbackEnabled(false);
        // Consuming the long click stops text selection and the context menu.
        web.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true; // no text selection or context menu
            }
        });

        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels navigations to any other host; same-host navigations stay
                // in this WebView.
                return !sameHost(request.getUrl());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // A new load clears the last failure and pauses the watchdog until it finishes.
                failed = false;
                pageFinishedAt = 0;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished also fires after an error; leaving early keeps the offline screen
                // up.
                if (failed) return;
                pageFinishedAt = SystemClock.elapsedRealtime();
                showOffline(false);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The load is always cancelled; only the hint text differs by error kind.
                handler.cancel(); // never proceed on a certificate error
                // A certificate that is not yet valid or expired points to a wrong clock.
                offlineHint.setText(error.getPrimaryError() == SslError.SSL_NOTYETVALID
                        || error.getPrimaryError() == SslError.SSL_EXPIRED
                        ? R.string.offline_hint_clock
                        : R.string.offline_hint_certificate);
                pageFailed();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors on images, scripts and other subresources leave the page showing.
                if (request.isForMainFrame()) {
                    offlineHint.setText(R.string.offline_hint);
                    pageFailed();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only server errors on the main frame count as offline.
                if (request.isForMainFrame() && response.getStatusCode() >= 500) {
                    // A 4xx status does not reach this line, so such a page stays visible.
                    offlineHint.setText(R.string.offline_hint);
                    pageFailed();
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The renderer is gone: rebuild the WebView instead of letting the app crash.
                if (view == web) {
                    handler.post(new Runnable() {
                        @Override public void run() { rebuildWeb(); }
                    });
                }
                // Returning true reports the loss as handled, so the system does not end the app's
                // process.
                return true;
            }
        });

        // Index 0 keeps the page beneath the offline screen, panel and notice.
        stage.addView(web, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * A screen must not open a foreign page. The hostname is taken from the saved address, not hardcoded.
     */
    private boolean sameHost(Uri uri) {
        // The saved address is parsed on every check, so a new address takes effect at once. If it
        // has no host, every navigation is refused, and a URI without a host never matches.
        Uri base = Uri.parse(address());
        return base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost());
    }

    private String address() {
        // Falls back to the built-in address until one is saved.
        return prefs.getString(KEY_ADDRESS, DEFAULT_ADDRESS);
    }

    private void loadStart() {
        // Drops any pending retry so a manual or watchdog reload does not start a second load 15 s
        // later.
        handler.removeCallbacks(retry);
        if (tooOld) return;
        // Keeps the watchdog idle until onPageFinished() sets a fresh time.
        pageFinishedAt = 0;
        web.loadUrl(address() + START_PATH);
    }

    /**
     * Each failure re-arms a single retry, so a server that stays down is tried every 15 s.
     */
    private void pageFailed() {
        failed = true;
        showOffline(true);
        handler.removeCallbacks(retry);
        handler.postDelayed(retry, RETRY_MS);
    }

    // Offline screen: logo, title, hint and how to reach the menu.

    private void buildOffline() {
        // Starts hidden; showOffline() toggles it.
        offline = new LinearLayout(this);
        offline.setOrientation(LinearLayout.VERTICAL);
        offline.setGravity(Gravity.CENTER);
        offline.setBackgroundColor(Color.rgb(0x0b, 0x12, 0x20));
        offline.setVisibility(View.GONE);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(72), dp(72));
        logoParams.bottomMargin = dp(24);
        offline.addView(logo, logoParams);

        TextView title = new TextView(this);
        title.setText(R.string.offline_title);
        title.setTextColor(Color.rgb(0xf4, 0xef, 0xe4));
        title.setTextSize(30);
        title.setGravity(Gravity.CENTER);
        offline.addView(title);

        offlineHint = new TextView(this);
        offlineHint.setText(R.string.offline_hint);
        offlineHint.setTextColor(Color.rgb(0x8f, 0x9b, 0xb3));
        offlineHint.setTextSize(18);
        offlineHint.setGravity(Gravity.CENTER);
        // These paddings are raw pixels, unlike the dp() values used in the panels.
        offlineHint.setPadding(64, 24, 64, 0);
        offline.addView(offlineHint);

        TextView menu = new TextView(this);
        menu.setText(R.string.offline_menu);
        menu.setTextColor(Color.rgb(0x60, 0x6c, 0x84));
        menu.setTextSize(15);
        menu.setGravity(Gravity.CENTER);
        menu.setPadding(64, 48, 64, 0);
        offline.addView(menu);

        // Added to the stage before the WebView, which is later inserted beneath it.
        stage.addView(offline, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showOffline(boolean show) {
        offline.setVisibility(show ? View.VISIBLE : View.GONE);
        // Raised even when it is being hidden, and any open panel is raised after it so the panel
        // stays on top.
        offline.bringToFront(); // an open panel is brought back above the offline screen below
        if (panel != null) panel.bringToFront();
    }

    private int dp(int value) {
        // Converts dp to pixels: at density 2.0, dp(72) gives 144.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // Panels and the menu, operated with a remote control or by touch.

    /**
     * Opens a panel with a title and a message on a scrollable card.
     *
     * @return the card; the caller fills it with rows
     */
    private LinearLayout openPanel(String title, String message, boolean cancellable) {
        // Only one panel exists at a time; a new one replaces the old.
        closePanel();

        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.argb(0xd2, 0, 0, 0));
        frame.setClickable(true);           // swallow taps meant for the page below
        // A non-cancellable panel, such as the first address form, cannot be closed by tapping
        // outside the card.
        if (cancellable) {
            frame.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { closePanel(); }
            });
        }

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(26), dp(22), dp(26), dp(18));
        card.setClickable(true);            // taps on the card do not close the panel
        GradientDrawable cardBack = new GradientDrawable();
        cardBack.setColor(Color.rgb(0x14, 0x1c, 0x2e));
        cardBack.setCornerRadius(dp(16));
        card.setBackground(cardBack);

        TextView header = new TextView(this);
        header.setText(title);
        header.setTextColor(Color.rgb(0xf4, 0xef, 0xe4));
        header.setTextSize(22);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(header);

        TextView hint = new TextView(this);
        hint.setText(message);
        hint.setTextColor(Color.rgb(0x8f, 0x9b, 0xb3));
        hint.setTextSize(14);
        hint.setPadding(0, dp(6), 0, dp(12));
        card.addView(hint);

        ScrollView scroller = new ScrollView(this);
        // The scroller keeps long cards reachable on short stages.
        scroller.addView(card);

        // Card width: the stage width minus a margin, kept between 240 and 480 dp.
        int frameWidth = stageWidth();
        // Example at density 2 on a stage 1080 px wide: max(480, 1080-80) = 1000, then min(960,
        // 1000) = 960 px.
        int maxWidth = Math.min(dp(480), Math.max(dp(240), frameWidth - dp(40)));
        frame.addView(scroller, new FrameLayout.LayoutParams(maxWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        stage.addView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A non-null panel switches dispatchKeyEvent() to panel navigation and turns off the
        // corner taps.
        panel = frame;
        panelCancellable = cancellable;

        // Callers add the rows after this returns, then call choose() to highlight one.
        rows.clear();
        chosen = 0;

        return card;
    }

    private void closePanel() {
        // Safe to call when nothing is open; openPanel() relies on that.
        if (panel == null) return;
        stage.removeView(panel);
        panel = null;
        rows.clear();
        // Without this, remote keys would reach no view after the panel is gone.
        web.requestFocus(); // keys go back to the page
    }

    /** Adds a selectable menu row that runs {@code action} when clicked. */
    private TextView item(LinearLayout parent, String caption, final Runnable action) {
        TextView row = new TextView(this);
        row.setText(caption);
        row.setTextSize(18);

        // Dark text on a selected or pressed row, light text otherwise.
        row.setTextColor(new ColorStateList(
                new int[][] { { android.R.attr.state_selected }, { android.R.attr.state_pressed }, {} },
                new int[] { Color.rgb(0x14, 0x1c, 0x2e), Color.rgb(0x14, 0x1c, 0x2e), Color.rgb(0xf4, 0xef, 0xe4) }));
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Clickable so a touch press shows the pressed state and runs the action.
        row.setClickable(true);

        GradientDrawable selected = new GradientDrawable();
        selected.setColor(Color.rgb(0xe8, 0xc8, 0x77));
        selected.setCornerRadius(dp(10));
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.argb(0x12, 0xff, 0xff, 0xff));
        normal.setCornerRadius(dp(10));
        // The first matching state wins, so the empty state set must come last as the default.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_selected }, selected);
        background.addState(new int[] { android.R.attr.state_pressed }, selected);
        background.addState(new int[] {}, normal);
        row.setBackground(background);

        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(6);
        parent.addView(row, params);
        // Registered for key navigation in the order added, matching the visual order.
        rows.add(row);
        return row;
    }

    /** Marks the row at {@code index} as selected and scrolls it into view. */
    private void choose(int index) {
        // Nothing to select on a panel without rows.
        if (rows.isEmpty()) return;
        // Clamps rather than wraps: choose(-1) selects row 0 and an index past the end selects the
        // last row.
        chosen = Math.max(0, Math.min(rows.size() - 1, index));
        for (int i = 0; i < rows.size(); i++) {
            View row = rows.get(i);
            row.setSelected(i == chosen);
            // Other rows show selection only through their drawable state.
            if (row instanceof EditText) {
                // Only a selected input field keeps the focus.
                if (i == chosen) row.requestFocus();
                else row.clearFocus();
            }
        }
        View view = rows.get(chosen);
        // Asks the ScrollView to bring the selected row into view.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), false);
    }

    /**
     * Adds the row that turns the screen by 90 degrees. The panel is reopened afterwards with the
     * same row selected.
     */
    private void turnItem(LinearLayout parent, final Runnable reopen) {
        // The caption shows the current angle, so the panel is reopened after a turn to refresh
        // it.
        item(parent, getString(R.string.menu_turn, rotation), new Runnable() {
            @Override
            public void run() {
                // Saved because reopening calls openPanel(), which rebuilds rows and resets chosen
                // to 0.
                int kept = chosen;
                // A turn on the device is marked pending until the page confirms it.
                turnTo(rotation + 90, true);
                reopen.run();
                choose(kept);
            }
        });
    }

    /** Panel for entering the server address. */
    private void askAddress(final boolean cancellable) {
        LinearLayout body = openPanel(getString(R.string.setup_title), getString(R.string.setup_message), cancellable);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setSingleLine(true);
        input.setTextColor(Color.rgb(0xf4, 0xef, 0xe4));
        input.setText(address());
        input.setSelection(input.getText().length());
        body.addView(input);
        // Added straight to rows rather than through item(), so it sits at index 0 and is reached
        // by the keys but has no click action.
        rows.add(input);

        final TextView problem = new TextView(this);
        problem.setTextColor(Color.rgb(0xf0, 0xa3, 0x6b));
        problem.setTextSize(14);
        body.addView(problem);

        item(body, getString(R.string.setup_save), new Runnable() {
            @Override
            public void run() {
                String value = input.getText().toString().trim().replaceAll("/+$", "");
                // Requires an http or https scheme, in any case, followed by a host part, so
                // "host.example" alone is refused and the error text is shown.
                if (!value.matches("(?i)^https?://[^/\\s]+.*")) {
                    problem.setText(R.string.setup_invalid);
                    return;
                }
                // Saved before loading, because loadStart() and sameHost() read the address from
                // preferences.
                prefs.edit().putString(KEY_ADDRESS, value).apply();
                closePanel();
                loadStart();
            }
        });

        turnItem(body, new Runnable() {
            @Override public void run() { askAddress(cancellable); }
        });

        // On first run there is no cancel row, and BACK cannot close the panel, so an address must
        // be saved.
        if (cancellable) {
            item(body, getString(R.string.setup_cancel), new Runnable() {
                @Override public void run() { closePanel(); }
            });
        }
        // Index 1 is the save row, since the input field is row 0.
        choose(1); // start on the save row
    }

    private void openMenu() {
        // Shows 0 when the user agent has no Chrome token.
        String about = getString(R.string.menu_about, VERSION, Build.VERSION.RELEASE, webViewVersion());
        LinearLayout panelBody = openPanel(getString(R.string.menu_title), about, true);

        item(panelBody, getString(R.string.menu_reload), new Runnable() {
            @Override
            public void run() {
                closePanel();
                loadStart();
            }
        });

        turnItem(panelBody, new Runnable() {
            @Override public void run() { openMenu(); }
        });

        // Replaces the menu, because openPanel() closes any open panel.
        item(panelBody, getString(R.string.menu_address), new Runnable() {
            @Override
            public void run() {
                askAddress(true);
            }
        });

        item(panelBody, getString(R.string.menu_unpair), new Runnable() {
            @Override
            public void run() {
                // Removes all web storage data and the cache, then reloads, so the page starts
                // without what it had stored.
                WebStorage.getInstance().deleteAllData();
                web.clearCache(true);
                closePanel();
                loadStart(); // reload with the stored web data cleared
            }
        });

        item(panelBody, getString(R.string.menu_network), new Runnable() {
            @Override
            public void run() {
                closePanel();
                // openSettings() falls back to the general settings screen when Wi-Fi settings
                // cannot be opened.
                openSettings(Settings.ACTION_WIFI_SETTINGS);
            }
        });

        item(panelBody, getString(R.string.menu_system), new Runnable() {
            @Override
            public void run() {
                closePanel();
                openSettings(Settings.ACTION_SETTINGS);
            }
        });

        item(panelBody, getString(R.string.menu_close), new Runnable() {
            @Override
            public void run() {
                closePanel();
            }
        });

        // The menu opens with its first row, reload, selected.
        choose(0);
    }

    private final Runnable hideNotice = new Runnable() {
        @Override public void run() { if (noticeView != null) noticeView.setVisibility(View.GONE); }
    };

    /** Shows a short message at the bottom of the stage for five seconds. */
    private void notice(int resource) {
        // Created once and reused; later calls only change the text and the timer.
        if (noticeView == null) {
            noticeView = new TextView(this);
            noticeView.setTextColor(Color.rgb(0xf4, 0xef, 0xe4));
            noticeView.setTextSize(16);
            noticeView.setPadding(dp(18), dp(10), dp(18), dp(10));
            GradientDrawable back = new GradientDrawable();
            back.setColor(Color.argb(0xe6, 0x14, 0x1c, 0x2e));
            back.setCornerRadius(dp(12));
            noticeView.setBackground(back);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.bottomMargin = dp(40);
            stage.addView(noticeView, params);
        }
        noticeView.setText(resource);
        noticeView.setVisibility(View.VISIBLE);
        // Raised above any panel or offline screen that was added or raised since it was created.
        noticeView.bringToFront();
        // Restarts the five-second timer, so a second notice stays up for its full time.
        handler.removeCallbacks(hideNotice);
        handler.postDelayed(hideNotice, 5_000);
    }

    /**
     * Five taps within three seconds in the top-left corner of the rotated stage open the menu.
     */
    private static final int CORNER_TAPS = 5;
    /**
     * The window runs from the first counted tap rather than sliding: taps at 0, 1, 2, 2.5 and 2.9
     * s open the menu, but a sixth tap after 3 s starts a new count at 1.
     */
    private static final long CORNER_WINDOW_MS = 3_000;

    private int cornerTaps;
    private long firstCornerTap;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The corner is a 120 dp square, scaled to pixels.
            float cornerSize = 120 * getResources().getDisplayMetrics().density;
            // The stage is displayed turned: the visual coordinates are then mirrored.
            boolean right = rotation == 90 || rotation == 180;
            boolean bottom = rotation == 180 || rotation == 270;
            float x = right ? root.getWidth() - event.getX() : event.getX();
            float y = bottom ? root.getHeight() - event.getY() : event.getY();
            // Corner taps count only while no panel is open.
            boolean corner = panel == null && x < cornerSize && y < cornerSize;
            if (corner) {
                long now = System.currentTimeMillis();
                if (now - firstCornerTap > CORNER_WINDOW_MS) {
                    firstCornerTap = now;
                    cornerTaps = 0;
                }
                if (++cornerTaps >= CORNER_TAPS) {
                    cornerTaps = 0;
                    openMenu();
                    // Only the opening tap is consumed; the earlier corner taps still reach the
                    // page.
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private void openSettings(String action) {
        // Tries the requested screen, then the general settings screen. A missing activity throws
        // a RuntimeException, and if both attempts throw, a notice is shown.
        String[] chain = { action, Settings.ACTION_SETTINGS };
        for (String candidate : chain) {
            try {
                startActivity(new Intent(candidate).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (RuntimeException ignored) {
                // Try the next action.
            }
        }
        notice(R.string.menu_system_missing);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean up = event.getAction() == KeyEvent.ACTION_UP;

        // While a panel is open, almost every key is consumed here; only keys aimed at an input
        // field go on to the views.
        if (panel != null) {
            // The panel is open: the keys drive it.
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE || code == KeyEvent.KEYCODE_MENU) {
                // Acts on key up but consumes the down event too. For a non-cancellable panel
                // these keys do nothing.
                if (up && panelCancellable) closePanel();
                return true;
            }

            // Moves on key down so held keys repeat; TAB moves down like DPAD_DOWN.
            if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_TAB) {
                // Up, down and tab move the selection between rows.
                if (!up) choose(chosen + (code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1));
                return true;
            }

            View focused = rows.isEmpty() ? null : rows.get(chosen);
            // The field gets every other key, OK included, so pressing OK there never triggers a
            // row.
            if (focused instanceof EditText) {
                // Other keys go to the input field.
                return super.dispatchKeyEvent(event);
            }

            // Rows run their action on key up of any confirm key; every other key is swallowed.
            if (focused != null && up && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_BUTTON_A)) {
                focused.performClick();
            }
            return true;
        }

        if ((code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) && arrowsTurn()) {
            // Right adds 90 and left subtracts 90, e.g. left at 0 gives -90, which turnTo() stores
            // as 270.
            if (up) turnTo(rotation + (code == KeyEvent.KEYCODE_DPAD_RIGHT ? 90 : -90), true);
            return true;
        }

        // The menu and settings keys open the menu.
        if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_SETTINGS) {
            // Opens on key up; the down event is consumed as well so the page never sees it.
            if (up) openMenu();
            return true;
        }
        // Holding OK for two seconds opens the menu; a short press goes to the page.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_BUTTON_A) {
            // The hold time is measured on release, e.g. down at 1000 and up at 3100 gives 2100
            // ms, which opens the menu. A shorter press passes both events to the page.
            if (up && event.getEventTime() - event.getDownTime() >= OK_HOLD_MS) {
                openMenu();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        // Five BACK presses, each within 1.5 seconds of the previous one, open the menu.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            if (up) {
                long now = SystemClock.uptimeMillis();
                // Presses at 0, 1.0, 2.2, 3.0 and 4.4 s each follow the last within 1.5 s, so the
                // fifth opens the menu; a gap of 1.5 s or more restarts the count at 1.
                backPresses = now - lastBackPress < 1_500 ? backPresses + 1 : 1;
                lastBackPress = now;
                if (backPresses >= 5) {
                    backPresses = 0;
                    openMenu();
                }
            }
            // BACK is always consumed, so it never reaches the page or closes the activity.
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    private int backPresses;
    private long lastBackPress;

    private void immersive() {
        // Hides the status and navigation bars; the sticky flag lets swiped-in bars hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // From Android P the page may also draw into the display cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Reapplied when focus returns, because dialogs and other windows can bring the system
        // bars back.
        if (focused) immersive();
    }

    // BACK never leaves the player.
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView's timers and media that onPause() stopped.
        web.onResume();
        immersive();
    }

    @Override
    protected void onPause() {
        web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the retry and watchdog timers so they cannot touch the destroyed WebView.
        handler.removeCallbacks(retry);
        handler.removeCallbacks(watchdog);
        web.destroy();
        super.onDestroy();
    }

    /** Set once a page has called alive(); only then does the watchdog act. */
    private static final String KEY_PAGE_REPORTS = "page_reports";

    private static final long OK_HOLD_MS = 2_000;

    /** Saved screen rotation in degrees. */
    private static final String KEY_ROTATION = "rotation";
    /** Turned on the device, not yet confirmed by the page. */
    private static final String KEY_ROTATION_PENDING = "rotation_pending";

    /** The interface available to the page as {@code TelnotroPlayer}. */
    private final class Bridge {

        /** Called regularly by the page to show that it is alive. */
        @JavascriptInterface
        public void alive() {
            // Runs on the bridge thread, so it only writes volatile fields and preferences.
            lastAlive = SystemClock.elapsedRealtime();
            if (!pageReports) {
                pageReports = true;
                // Saved once so the watchdog also covers later starts before the first alive
                // arrives.
                prefs.edit().putBoolean(KEY_PAGE_REPORTS, true).apply();
            }
        }

        /** Rebuilds the WebView from scratch. */
        @JavascriptInterface
        public void restart() {
            // Posted because the WebView may only be replaced on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rebuildWeb();
                }
            });
        }

        /** The application version. */
        @JavascriptInterface
        public String version() {
            return VERSION;
        }

        /**
         * Sets the screen rotation from the page. Ignored while a turn made on the device is still
         * waiting for confirmation.
         */
        @JavascriptInterface
        public void setRotation(int degrees) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A device turn that has not been confirmed takes precedence over the page's
                    // value.
                    if (prefs.getBoolean(KEY_ROTATION_PENDING, false)) return;
                    // Without freeze, setting the current angle again changes nothing and leaves
                    // the pending flag alone.
                    turnTo(degrees, false);
                }
            });
        }

        /** The current rotation if it is not yet confirmed, otherwise -1. */
        @JavascriptInterface
        public int pendingRotation() {
            // -1 means nothing is pending; any other value is the angle the page should save.
            return prefs.getBoolean(KEY_ROTATION_PENDING, false) ? rotation : -1;
        }

        /** The page confirms that it has saved the rotation. */
        @JavascriptInterface
        public void rotationSaved(int degrees) {
            // A confirmation for another angle, e.g. from before a further turn on the device,
            // leaves the flag set.
            if (degrees == rotation) {
                prefs.edit().putBoolean(KEY_ROTATION_PENDING, false).apply();
            }
        }
    }
}
