/*
 * Drives MainActivity under Robolectric by clicking its buttons and checking the side effects.
 * Small helpers build a fresh activity, log in, read the intents the app has started, and click
 * buttons on the most recent AlertDialog. Started intents are read from the shadow application's
 * queue, so each test must read them in the order the app starts them. Download behaviour is
 * checked through the shadow DownloadManager's request count and a file in the app's external
 * downloads directory.
 */
package com.ixlerix.kululuiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The package of the external player that a successful login hands the playlist to.
     */
    private static final String CORE = "ru.iptvremote.android.iptv.core";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new activity through its full start-up, so assertRestored sees only what
     * the previous activity saved.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Sets chrem to the remember flag before clicking login, so the activity's save-or-clear
     * choice follows that flag.
     */
    private MainActivity login(String user, String password, boolean remember) {
        MainActivity activity = start();
        activity.username_edit.setText(user);
        activity.password_edit.setText(password);
        ((CheckBox) activity.findViewById(R.id.chrem)).setChecked(remember);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    private void assertRestored(String user, String password, boolean remember) {
        MainActivity activity = start();
        assertEquals(user, activity.username_edit.getText().toString());
        assertEquals(password, activity.password_edit.getText().toString());
        assertEquals(remember, ((CheckBox) activity.findViewById(R.id.chrem)).isChecked());
    }

    /**
     * Removes and returns the oldest intent that has not been read yet, or null if there is none.
     * Two calls in a row therefore see two different starts.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The main looper is idled after the click so that work the button handler posts runs before
     * the test asserts.
     */
    private void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a handler for exactly this VIEW URI. With checkActivities(true), only URIs
     * registered here resolve, and other starts fail.
     */
    private void handleView(String uri) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "viewer";
        handler.activityInfo.name = "viewer.View";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), handler);
    }

    private DownloadManager downloads() {
        return (DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
    }

    @Test
    public void rememberMeKeepsOrClearsTheLogin() {
        login("alice", "secret", true);
        assertRestored("alice", "secret", true);
        login("alice", "secret", false);
        // Logging in with remember off must also clear the values saved by the earlier login, not
        // just skip saving them.
        assertRestored("", "", false);
    }

    @Test
    public void loginHandsThePlaylistToIptvCore() {
        MainActivity activity = login("U", "P", false);
        Intent intent = nextStarted();
        assertEquals(new ComponentName(CORE, CORE + ".ChannelsActivity"), intent.getComponent());
        // The user name and password go into the query of a fixed host's get.php, with
        // type=m3u_plus.
        assertEquals("http://tvhost.example:8000/get.php?username=U&password=P&type=m3u_plus", intent.getDataString());
        assertEquals("com.ixlerix.kululuiptv", intent.getStringExtra("package"));
        assertTrue(activity.isFinishing());
        // A password containing &, space and # must come back unchanged through getQueryParameter,
        // so the app must encode it in the URI.
        login("U", "a&b #c", false);
        assertEquals("a&b #c", nextStarted().getData().getQueryParameter("password"));
    }

    @Test
    public void loginWithoutIptvCoreOffersTheStore() {
        // checkActivities(true) makes starting the player fail, because no handler is registered
        // for it. This is how the test makes the player look not installed.
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=" + CORE;
        handleView(web);
        MainActivity activity = login("U", "P", false);
        assertEquals(app.getString(R.string.dialog_core_not_installed_message), dialogMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // With only the web URL registered, the positive button opens that store page.
        assertEquals(web, nextStarted().getDataString());

        // Once the market URI also resolves, the same button opens it instead, so the market link
        // is tried first. The same activity is clicked again and keeps its U and P fields.
        handleView("market://details?id=" + CORE);
        activity.findViewById(R.id.login_button).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + CORE, nextStarted().getDataString());
    }

    @Test
    public void forgotPasswordShowsTheExampleLink() {
        start().findViewById(R.id.password_forgot).performClick();
        // The dialog message is the help string with the example playlist URL appended directly
        // after it.
        assertEquals(app.getString(R.string.forgot_password_help)
                + "http://Host:Port/get.php?username=Username&password=Password&type=m3u", dialogMessage());
    }

    @Test
    public void infoButtonShowsTheHelp() {
        start().findViewById(R.id.information).performClick();
        // The HelpActivity is built from the intent that the info button started.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, nextStarted()).setup().get();
        assertEquals(app.getString(R.string.help_text), ((TextView) help.findViewById(R.id.help_text)).getText().toString());
    }

    @Test
    public void speedTestOpensWithNetworkOnly() {
        MainActivity activity = start();
        activity.findViewById(R.id.speedtest).performClick();
        assertEquals(SpeedTestActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.speedtest).performClick();
        // Idling lets the snackbar's queued show run before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.snackbar.isShownOrQueued());
        // snackbar_text is the message view id from the design support library's Snackbar.
        TextView text = activity.snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.network_error_message), text.getText().toString());
        assertNull(nextStarted());
    }

    @Test
    public void manualButtonOpensTheDownloadPage() {
        // Opens the download dialog directly, so the player's install state does not matter here.
        start().showIptvCoreDownloadDialog();
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("https://drive.google.com/open?id=0B1T7XRtOblU-ak5kSVVyNmF4b2M", nextStarted().getDataString());
    }

    @Test
    public void autoButtonDownloadsThenInstalls() {
        MainActivity activity = start();
        activity.showIptvCoreDownloadDialog();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // When no downloaded file exists, the positive button queues exactly one download and
        // starts nothing yet.
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        assertNull(nextStarted());

        // The completion broadcast followed by idling delivers it to the activity's receiver,
        // which then starts the installer.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertInstaller(activity, nextStarted());
    }

    @Test
    public void autoButtonInstallsADownloadedFileAtOnce() throws Exception {
        MainActivity activity = start();
        // Creating an empty IptvCore.apk first makes the positive button install it at once
        // without queuing a download.
        assertTrue(apk(activity).createNewFile());
        activity.showIptvCoreDownloadDialog();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertInstaller(activity, nextStarted());
        assertEquals(0, shadowOf(downloads()).getRequestCount());
    }

    private File apk(MainActivity activity) {
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "IptvCore.apk");
    }

    /**
     * The installer intent is a VIEW of the file URI with the Android package archive MIME type.
     */
    private void assertInstaller(MainActivity activity, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(apk(activity)), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }
}
