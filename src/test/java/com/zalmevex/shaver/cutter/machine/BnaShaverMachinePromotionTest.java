package com.zalmevex.shaver.cutter.machine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The promotion as each launch of the activity runs it, against a promo-stats server on this machine's port 80. */
@RunWith(RobolectricTestRunner.class)
public class BnaShaverMachinePromotionTest {

    private static final String PACKAGE = "com.zalmevex.shaver.cutter.machine";

    private HttpServer server;
    /**
     * The server's handler threads fill these lists while the test thread reads them, hence the
     * copy-on-write lists; nothing clears them, so a restart mid-test keeps earlier entries.
     */
    private final List<String> stats = new CopyOnWriteArrayList<>();
    private final List<String> updateChecks = new CopyOnWriteArrayList<>();
    /**
     * Read on a server thread for each update check; volatile so the next request sees a value the
     * test just set.
     */
    private volatile String updateAnswer = "current";
    private SharedPreferences prefs;

    @Before
    public void startServer() throws IOException, InterruptedException {
        // Drains queued promotion tasks before the server goes up, also when a test calls this
        // again to restart the server.
        ShaverMachineLauncher.finishTasks();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/app_resources/log_market_stat.php", exchange -> {
            stats.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, "");
        });
        server.createContext("/app_resources/new_check_for_updates.php", exchange -> {
            updateChecks.add(exchange.getRequestURI().getQuery());
            answer(exchange, updateAnswer);
        });
        server.start();
    }

    @After
    public void stopServer() throws InterruptedException {
        // Draining before stop keeps a late request from reaching a closed server; stop(0) closes
        // without waiting for open exchanges.
        ShaverMachineLauncher.finishTasks();
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For the empty stats reply a length of 0 makes HttpServer send a chunked body, which
        // close() ends.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Activity launch() throws InterruptedException {
        // The activity is never destroyed, so each call leaves one more activity alive.
        Activity activity = Robolectric.buildActivity(CensorBleepActivity.class).setup().get();
        // Without this wait the stats and update requests, and any dialog their results open, may
        // not have happened yet.
        ShaverMachineLauncher.finishTasks();
        return activity;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the button's listener posted to the main thread before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachLaunchPostsStatsWithTheInstallFlagOnTheFirstRunOnly() throws InterruptedException {
        launch();
        launch();
        // Built from the same Build values Robolectric reports, so it follows the emulated SDK;
        // only the last field differs, 1 on the first launch and 0 on the second.
        String device = "os=1&osv=" + Build.VERSION.RELEASE + "&d=" + Build.MODEL + "&a=1&av=1.0";
        assertEquals(List.of(device + "&i=1", device + "&i=0"), stats);
        assertEquals(2, prefs.getInt("run_count", 0));
    }

    @Test
    public void ratingPromptOpensTheRateUrlOrComesBackAfterRefusal() throws InterruptedException {
        // commit writes synchronously, so the launch reads 3 and shows the rating prompt.
        prefs.edit().putInt("run_count", 3).commit();
        Activity activity = launch();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Rate Shaver Machine", shadowOf(rate).getTitle().toString());
        click(rate, AlertDialog.BUTTON_POSITIVE);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://promo-stats.example/app.php?app=1", opened.getDataString());
        // Accepting moves run_count from 3 to 7.
        assertEquals(7, prefs.getInt("run_count", 0));

        prefs.edit().putInt("run_count", 5).commit();
        launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Refusing from 5 stores -2.
        assertEquals(-2, prefs.getInt("run_count", 0));

        prefs.edit().putInt("run_count", 3).commit();
        launch();
        // Cancelling, as the back key would, counts as refusing: 3 also ends as -2.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-2, prefs.getInt("run_count", 0));
    }

    @Test
    public void updateCheckAfterFiveRunsOffersTheServersStoreLinkButNotCurrentFailureOrOtherLinks() throws Exception {
        // With updateCount 5 the first launch makes no update check and the second makes one.
        prefs.edit().putInt("updateCount", 5).putInt("run_count", 6).commit();
        launch();
        assertTrue(updateChecks.isEmpty());
        launch();
        assertEquals(List.of("a=1&v=1.0&p=1"), updateChecks);
        // A failed check must open no dialog.
        server.stop(0);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A new HttpServer is needed after stop; updateAnswer is read per request, so setting it
        // after the restart still counts.
        startServer();
        // A link to another host must not be offered.
        updateAnswer = "http://elsewhere.example/update.apk";
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only the promotion's own rate URL is offered, and the positive button views that exact
        // URL.
        updateAnswer = "http://promo-stats.example/app.php?app=1";
        Activity activity = launch();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Available", shadowOf(update).getTitle().toString());
        click(update, AlertDialog.BUTTON_POSITIVE);
        assertEquals(updateAnswer, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeDetectionKeepsGooglePlayOnlyWhenItHandlesMarketLinks() {
        Context app = RuntimeEnvironment.getApplication();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo"));
        // The shadow package manager resolves this market intent to the registered handlers; a
        // handler other than com.android.vending yields platform 1 and web links.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, handler("com.other.store"));
        BnaShaverMachinePromotion noPlay = new BnaShaverMachinePromotion(app);
        assertFalse(noPlay.hasGooglePlayMarket());
        assertEquals("1", noPlay.getPlatform());
        assertEquals("http://promo-stats.example/app.php?app=1", noPlay.getRateURL());
        assertEquals("http://promo-stats.example/app.php?app=", noPlay.getFeaturePrefix());

        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, handler("com.android.vending"));
        BnaShaverMachinePromotion play = new BnaShaverMachinePromotion(app);
        // The first registration stays, so both handlers are listed; with Google Play among them
        // the links switch to the market scheme.
        assertEquals(2, play.getMarketHandlers().size());
        assertEquals("2", play.getPlatform());
        assertEquals("market://details?id=" + PACKAGE, play.getRateURL());
        assertEquals("market://details?id=", play.getFeaturePrefix());
    }

    private static ResolveInfo handler(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        return info;
    }

    @Test
    public void marketIdZeroTurnsThePromotionOff() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        Resources real = app.getResources();
        // Only getString(int) is overridden, so the id reads "0" just when the promotion reads it
        // through that method.
        Resources idZero = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.ape_market_id ? "0" : super.getString(id);
            }
        };
        // The wrapper shows the promotion the patched resources while prefs and everything else
        // come from the real application.
        BnaShaverMachinePromotion off = new BnaShaverMachinePromotion(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return idZero;
            }
        });
        // Waiting here means an empty stats list shows nothing was sent, not that it was not sent
        // yet.
        ShaverMachineLauncher.finishTasks();
        assertNull(off.getRateURL());
        assertTrue(stats.isEmpty());
        assertFalse(prefs.contains("run_count"));
    }
}
