/*
 * Login screen that restores saved credentials from shared preferences and turns them into an
 * m3u_plus playlist URL. It passes that URL to an external player activity addressed by explicit
 * package and class name. When that activity cannot be started, a dialog offers its store listing.
 * Another dialog offers a manual link, or downloads the package with DownloadManager and opens the
 * system installer. Side buttons open a help screen, and a speed test screen that only opens when
 * a network is present.
 */
package com.ixlerix.kululuiptv;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class MainActivity extends AppCompatActivity {
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * Explicit component that iptvcore targets; the package name is also reused in the store
     * lookups of showIptvCoreNotFoundDialog.
     */
    private static final String _IPTV_CORE_CLASS_NAME = "ru.iptvremote.android.iptv.core.ChannelsActivity";
    private static final String _IPTV_CORE_PACKAGE_NAME = "ru.iptvremote.android.iptv.core";
    private ProgressDialog mProgressDialog;
    private AdView mAdView;
    String PREFS = "prefs";
    /**
     * URL pieces joined in iptvcore as host_username + user + host_password + password +
     * host_type; the host_fake and host_fake_type pair forms the placeholder sample that
     * forgotHelp shows instead.
     */
    String host_username = "http://tvhost.example:8000/get.php?username=";
    String host_fake = "http://Host:Port/get.php?username=";
    String host_password = "&password=";
    String host_type = "&type=m3u_plus";
    String host_fake_type = "&type=m3u";

    DownloadManager downloadManager;
    EditText username_edit, password_edit;
    private CheckBox chkrem;
    private View forgotpassword, infoapp, speedtest;
    Snackbar snackbar;
    View snackbarView;
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Admob Banner
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        //Register CheckBox
        chkrem = findViewById(R.id.chrem);
        chkrem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {

                }
            }
        });

        //Speed Button
        speedtest = findViewById(R.id.speedtest);
        speedtest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speedtest();
            }
        });

        //Info Button
        infoapp = findViewById(R.id.information);
        infoapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                info();
            }
        });

        //ForgotPassword
        forgotpassword = findViewById(R.id.password_forgot);
        forgotpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotHelp();
            }
        });

        username_edit = findViewById(R.id.username);
        password_edit = findViewById(R.id.password);


        //SavedPasswordAndUsername
        sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        String username_name = sp.getString("username", "");
        String password_name = sp.getString("password", "");
        String remember_me = sp.getString("remember_me", "");

        username_edit.setText(username_name);
        password_edit.setText(password_name);
        // The login handler stores "ON" (length 2), "OFF" (length 3) or nothing (length 0), so
        // only a previous login with the box ticked restores the tick.
        if (remember_me.length() == 2) chkrem.setChecked(true);
        else chkrem.setChecked(false);

        //Login Button
        Button BtnSave = findViewById(R.id.login_button);
        BtnSave.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {

                        SharedPreferences.Editor editor = sp.edit();
                        // Unticked means stored credentials are overwritten with empty strings, so
                        // a later launch starts blank.
                        if (chkrem.isChecked()) {
                            String username_name = username_edit.getText().toString();
                            String password_name = password_edit.getText().toString();
                            editor.putString("username", username_name);
                            editor.putString("password", password_name);
                            editor.putString("remember_me", "ON");

                        } else {
                            editor.putString("username", "");
                            editor.putString("password", "");
                            editor.putString("remember_me", "OFF");
                        }
                        // commit writes synchronously, so the preferences are saved before
                        // iptvcore may call finish().
                        editor.commit();

                        // Uses the current field text rather than the stored values, so login
                        // works whether or not credentials were remembered.
                        iptvcore(username_edit.getText().toString(),
                                password_edit.getText().toString());
                    }
                });

    }

    //Check internet
    public boolean isNetworkConnected() {
        ConnectivityManager connect =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Treats any non-null active network as connected; speedtest relies on this result.
        return connect.getActiveNetworkInfo() != null;
    }

    //Launch IPTV Core with the playlist
    protected void iptvcore(String user, String passw) {
        // Credentials are percent-encoded so they cannot break the query, e.g. user "a b" and
        // password "x&y" yield "...username=a%20b&password=x%26y&type=m3u_plus".
        String path = host_username + Uri.encode(user) + host_password + Uri.encode(passw) + host_type;
        Uri uri = Uri.parse(path);
        try {

            Intent intent = new Intent();
            // An explicit component throws ActivityNotFoundException when that package is not
            // installed, which is what sends control to the catch below.
            intent.setClassName(_IPTV_CORE_PACKAGE_NAME, _IPTV_CORE_CLASS_NAME);
            intent.setData(uri);
            // Tells the player which app sent the playlist.
            intent.putExtra("package", getPackageName());
            startActivity(intent);
            // Closes the login screen so Back from the player does not return to it.
            finish();
        } catch (ActivityNotFoundException e) {
            showIptvCoreNotFoundDialog();
        }
    }

    //IPTV Core not install
    public void showIptvCoreDownloadDialog() {
        // Three choices: a manual link in the browser, an automatic download and install, or
        // cancel.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_core_not_installed_title);
        builder.setMessage(R.string.dialog_core_not_installed_message);
        builder.setNegativeButton(R.string.dialog_button_manuel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent urlintent = new Intent("android.intent.action.VIEW");
                urlintent.setData(Uri.parse("https://drive.google.com/open?id=0B1T7XRtOblU-ak5kSVVyNmF4b2M"));
                startActivity(urlintent);

            }
        });
        builder.setPositiveButton(R.string.dialog_button_auto, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The app-specific Downloads directory, which is also the download destination
                // below, so a file from an earlier run is found by the exists() check.
                File appPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File apkFile = new File(appPath + "/IptvCore.apk");
                // Stops the background package-installer process, using restartPackage below FROYO
                // and killBackgroundProcesses from FROYO on.
                ActivityManager actMag = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    actMag.restartPackage("com.android.packageinstaller");
                } else {
                    actMag.killBackgroundProcesses("com.android.packageinstaller");
                }

                // Downloads only when the file is absent; otherwise the installer is opened
                // directly on the existing file.
                if (!apkFile.exists()) {
                    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    //Get Url
                    DownloadManager.Request downloadreq = new DownloadManager.Request(
                            Uri.parse("https://download1315.mediafire.com/rqb67a1955gg/atdje2i2it1l6ka/IptvCore.apk"));
                    //Download on mobile data and Wifi
                    downloadreq.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                    downloadreq.allowScanningByMediaScanner();
                    downloadreq.setDescription(getString(R.string.downloading));
                    downloadreq.setDestinationInExternalFilesDir(MainActivity.this,
                            Environment.DIRECTORY_DOWNLOADS, "IptvCore.apk");
                    downloadreq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // enqueue returns at once, so installation has to wait for the completion
                    // broadcast handled by the receiver below.
                    downloadManager.enqueue(downloadreq);

                    //Install APK after Download
                    final BroadcastReceiver onComplete = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context ctxt, Intent intent) {
                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Builds the file URI by appending the file name to the directory URI,
                            // so it points at the same file as the download destination.
                            installIntent.setDataAndType(Uri.parse(Uri.fromFile(appPath) + "/IptvCore.apk"),
                                    "application/vnd.android.package-archive");
                            startActivity(installIntent);
                        }
                    };
                    // Registered on this activity; every DownloadManager completion broadcast
                    // reaches it and starts the installer.
                    registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                } else {
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    installIntent.setDataAndType(Uri.parse(Uri.fromFile(appPath) + "/IptvCore.apk"),
                            "application/vnd.android.package-archive");
                    startActivity(installIntent);
                }
            }
        });
        builder.setNeutralButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Back presses and outside taps do not close the dialog, so one of the three buttons must
        // be chosen.
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown when iptvcore cannot start the player; offers its store page or cancel.
     */
    public void showIptvCoreNotFoundDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_core_not_installed_title);
        builder.setMessage(R.string.dialog_core_not_installed_message);
        builder.setPositiveButton(R.string.dialog_button_auto, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // The market: scheme needs a store app; without one the catch opens the same
                    // listing as a web page.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + _IPTV_CORE_PACKAGE_NAME)));
                } catch (android.content.ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "http://play.google.com/store/apps/details?id=" + _IPTV_CORE_PACKAGE_NAME)));

                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    //Forgot password help
    private void forgotHelp() {
        // Builds a sample URL from the placeholder host and the localized username and password
        // labels, so the user sees where each credential goes in the URL.
        String path = host_fake + getString(R.string.login_username) + host_password
                + getString(R.string.login_password) + host_fake_type;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.forgot_password_help) + path);
        // A null listener makes the button simply close the dialog.
        builder.setPositiveButton(R.string.dialog_button_oke, null);
        builder.show();
    }

    //Info
    protected void info() {
        final Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    //SpeedTest
    protected void speedtest() {
        // The speed test only opens when isNetworkConnected finds an active network; otherwise a
        // long snackbar explains the problem.
        if (isNetworkConnected()) {
            final Intent intent = new Intent(this, SpeedTestActivity.class);
            startActivity(intent);
        } else {
            // Anchored on the speed test button, which gives Snackbar a view from which to find
            // its parent layout.
            snackbar = Snackbar.make(speedtest, R.string.network_error_message, Snackbar.LENGTH_LONG);
            snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(Color.parseColor("#6a1b9a"));
            snackbar.show();
        }
    }


}
