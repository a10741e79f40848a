/*
 * Robolectric tests of the app's start-up and its main jobs. Before the lazily loaded application
 * is first fetched, a temporary online-config JSON file is written and its path is put in a system
 * property, so start-up reads it. The tests check what start-up installs and stores, and how a
 * later config update changes the stored settings. They also check what a push click, a crash, the
 * settings screen and the ad flag lead to.
 */
package com.teltarix.vkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.teltarix.vkm.activity.MainActivity;
import com.teltarix.vkm.activity.NewAppActivity;
import com.teltarix.vkm.base.AppExceptionHandler;
import com.teltarix.vkm.util.SharedPreferencesEdit;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/** The app starts in each test only once the online config file is in place. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppJobsTest extends RunningApp {
    /**
     * A new temporary config file for each test.
     */
    private File config;
    private Application app;
    private SharedPreferencesEdit settings;

    private void writeConfig(String json) throws Exception {
        Files.write(config.toPath(), json.getBytes("UTF-8"));
    }

    @Before
    public void startApp() throws Exception {
        config = File.createTempFile("online-config", ".json");
        writeConfig("{\"in_ad_id\":\"in-1\",\"banner_ad_id\":\"banner-1\",\"vk_id\":\"vk-1\",\"force_update\":\"true\","
                + "\"admob_show\":\"true\",\"new_package_name\":\"com.example.next\"}");
        // Set before getApplication, since with LazyLoad.ON the application is created only at
        // that call.
        System.setProperty(MobclickAgent.CONFIG_FILE_PROPERTY, config.getPath());
        app = RuntimeEnvironment.getApplication();
        // Settings are read only after idle, once the work pending after start-up has run.
        idle();
        settings = SharedPreferencesEdit.getInstance(app);
    }

    @After
    public void dropConfig() {
        // Cleared so that a later test does not read this test's file.
        System.setProperty(MobclickAgent.CONFIG_FILE_PROPERTY, "");
    }

    @Test
    public void startInstallsTheHandlersInitialisesVkAndStoresTheOnlineConfig() {
        assertSame(AppExceptionHandler.getAppExceptionHandler(), Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(PushAgent.getInstance(app).getNotificationClickHandler() != null);
        assertEquals(1, (int) ReflectionHelpers.getStaticField(VKSdk.class, "sCurrentAppId"));
        assertEquals("in-1", settings.getInAdID());
        assertEquals("banner-1", settings.getBannerAdID());
        assertEquals("vk-1", settings.getVKID());
        assertEquals("com.example.next", settings.getNewPackageName());
        assertTrue(settings.getAdmobShow());
        // There is no getter for force_update, so the preferences file vkm is read directly.
        assertTrue(app.getSharedPreferences("vkm", 0).getBoolean(SharedPreferencesEdit.FORCE_UPDATE, false));
    }

    @Test
    public void laterConfigKeepsEmptyOrSameIdsStopsAtAMissingKeyAndRewritesFlags() throws Exception {
        // in_ad_id is empty, vk_id is unchanged, force_update is not "true" and admob_show is left
        // out.
        writeConfig("{\"in_ad_id\":\"\",\"banner_ad_id\":\"banner-2\",\"vk_id\":\"vk-1\",\"force_update\":\"yes\","
                + "\"new_package_name\":\"com.example.other\"}");
        MobclickAgent.updateOnlineConfig(app);
        idle();
        // An empty id does not replace the stored one.
        assertEquals("in-1", settings.getInAdID());
        assertEquals("banner-2", settings.getBannerAdID());
        assertEquals("vk-1", settings.getVKID());
        // admob_show is missing: the reading ended there, new_package_name was not read
        assertEquals("com.example.next", settings.getNewPackageName());
        // The absent flag ends up stored as false.
        assertFalse(settings.getAdmobShow());
        // "yes" is stored as false, only "true" counts; the default of true shows the key was
        // rewritten, not left unset.
        assertFalse(app.getSharedPreferences("vkm", 0).getBoolean(SharedPreferencesEdit.FORCE_UPDATE, true));
    }

    /**
     * Simulates a tap on a push notification whose custom text is a package name and follows it to
     * NewAppActivity. It creates that activity, checks that it finishes, and returns the intent it
     * started next, or null when it started none.
     */
    private Intent pushClick(String packageName) throws Exception {
        UMessage message = new UMessage();
        message.custom = packageName;
        PushAgent.getInstance(app).getNotificationClickHandler().dealWithCustomAction(app, message);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NewAppActivity.class.getName(), intent.getComponent().getClassName());
        NewAppActivity activity = Robolectric.buildActivity(NewAppActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pushClickOpensTheStorePageOrSearchOrJustFinishes() throws Exception {
        // A package name leads to its store details page; an empty name starts nothing.
        assertEquals(Uri.parse("market://details?id=com.example.player"), pushClick("com.example.player").getData());
        assertNull(pushClick(""));

        // no app for the store page, but a store app that searches
        shadowOf(app).checkActivities(true);
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        // Only this search intent resolves, so under checkActivities the details intent cannot
        // open and the click falls back to the search address.
        Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=com.example.player"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(search, Collections.singletonList(new ResolveInfo()));
        assertEquals(search.getData(), pushClick("com.example.player").getData());
    }

    @Test
    public void crashWritesTheReportToastsAndQuits() throws Exception {
        MainActivity activity = startMain();
        // Calls the installed default handler directly, as an uncaught exception would.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // The report goes to the package's Log folder on external storage.
        File log = new File(Environment.getExternalStorageDirectory(), "com.teltarix.vkm/Log/errorlog.txt");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.startsWith("--------------------"));
        assertTrue(text.contains("Activity: " + MainActivity.class.getName()));
        assertTrue(text.contains("Exception: boom"));
        // The report's stack trace contains this test method's frame.
        assertTrue(text.contains("AppJobsTest.crashWritesTheReportToastsAndQuits"));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Exactly one toast is shown during the crash.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void settingsLogsOutOnlyAfterConfirmingAndRatesTheApp() throws Exception {
        // A stored access token makes VKSdk count as logged in when MainActivity starts.
        VKAccessToken token = VKAccessToken.tokenFromParameters(Collections.singletonMap(VKAccessToken.ACCESS_TOKEN, "t"));
        ReflectionHelpers.callStaticMethod(VKAccessToken.class, "replaceToken",
                ClassParameter.from(Context.class, app), ClassParameter.from(VKAccessToken.class, token));
        MainActivity activity = startMain();
        openDrawer(activity);
        activity.findViewById(R.id.drawer_settings).performClick();
        // Runs pending frames so the settings screen is in place before its title is checked.
        frames(activity);
        assertEquals("Settings", activity.getSupportActionBar().getTitle());

        activity.findViewById(R.id.textview_logout).performClick();
        // The right button cancels: the dialog closes, and the login and the activity stay.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(VKSdk.isLoggedIn());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.textview_logout).performClick();
        // The left button confirms: the user is logged out and the activity finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left).performClick();
        assertFalse(VKSdk.isLoggedIn());
        assertTrue(activity.isFinishing());

        // Rating opens the app's own store details page.
        activity.findViewById(R.id.textview_evaluate).performClick();
        assertEquals(Uri.parse("market://details?id=com.teltarix.vkm"), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * Reads a private field of the activity by reflection, typed by the caller.
     */
    private static <T> T field(Activity activity, String name) {
        return ReflectionHelpers.getField(activity, name);
    }

    @Test
    public void adsLoadOnlyWhileTheFlagIsOn() throws Exception {
        MainActivity activity = startMain();
        // interstitial holds the current interstitial ad; the banner is the first child of the
        // adView layout.
        InterstitialAd first = field(activity, "interstitial");
        assertEquals("in-1", first.getAdUnitId());
        LinearLayout banner = (LinearLayout) activity.findViewById(R.id.adView);
        assertEquals("banner-1", ((AdView) banner.getChildAt(0)).getAdUnitId());
        // the first section shown at the start is the first change
        for (int i = 0; i < 5; i++) {
            // Picking section 0 again five times, two seconds apart, is no change and keeps the
            // same interstitial.
            select(activity, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertSame(first, field(activity, "interstitial"));
        }
        // Section 4 is a change and brings a new interstitial, while the banner layout still holds
        // just one child.
        select(activity, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotSame(first, field(activity, "interstitial"));
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.adView)).getChildCount());

        // With the flag off, a newly started activity loads neither ad.
        settings.setAdmobshow(false);
        MainActivity off = startMain();
        assertNull(field(off, "interstitial"));
        assertEquals(0, ((LinearLayout) off.findViewById(R.id.adView)).getChildCount());
    }
}
