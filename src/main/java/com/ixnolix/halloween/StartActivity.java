/*
 * Launch screen that seeds the prank-call database on first run, shows a banner, preloads an
 * interstitial, periodically offers a rating dialog and asks a remote service whether to show a
 * store-promotion dialog. onCreate queues the network request first, then builds the ads, seeds
 * data and schedules the rating prompt. The HTTP callback runs on an OkHttp worker thread, stores
 * the parsed reply in the serverAdResponse field and switches to the UI thread before touching
 * views. The rating dialog, the interstitial display and the server request are each gated by
 * izminaaNSatiOdPustanjeNaUpdate, and the spacing of promotions is kept in GamePreferences.
 */
package com.ixnolix.halloween;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StartActivity extends Activity{

    private AdView adView;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_fake_call);

        // The request is queued asynchronously, so its reply may arrive after the rest of onCreate
        // has run; exceptions while queuing are only logged so the screen still opens.
        try {
            runServerAdsRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // One request object is shared by the banner and the interstitial.
        adRequest = new AdRequest.Builder().build();

        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_AD_UNIT_ID");
        LinearLayout layAdMob = findViewById(R.id.layAdMob);
        layAdMob.addView(adView);
        adView.loadAd(adRequest);

        // The interstitial is only preloaded here; displayInterstitialAds shows it later if
        // loading has finished by then.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.loadAd(adRequest);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        MySQLiteHelper db = new MySQLiteHelper(this);

        // The eleven seed rows are inserted only when no PrankDB file exists yet, so later
        // launches don't add them again.
        if(doesDatabaseExist(getApplication(), "PrankDB") == false){
            db.addCallItem(new CallItem("Unknown", "+031564541", "img_clown", 1));
            db.addCallItem(new CallItem("Unknown", "+~!~!~!~!!", "img_freddy_krueger", 1));
            db.addCallItem(new CallItem("Unknown", "~~~~~~~~~~", "img_jigsaw", 1));
            db.addCallItem(new CallItem("Unknown", "+0211564541", "img_vampire", 1));
            db.addCallItem(new CallItem("Unknown", "000000000", "img_werewolf", 1));
            db.addCallItem(new CallItem("Unknown", "+03231564541", "img_zombi", 1));
            db.addCallItem(new CallItem("Unknown", "%%%%%%%%%%%", "img_scream", 1));
            db.addCallItem(new CallItem("Unknown", "%%%%%%%%%%%", "img_krampus", 1));
            db.addCallItem(new CallItem("Unknown", "++-+-+-+-+", "img_witch", 1));
            db.addCallItem(new CallItem("Unknown", "+0415454541", "img_chucky", 1));
            db.addCallItem(new CallItem("Unknown", "+031545541", "img_zombi2", 1));}

        // The counter is read before it is incremented at the end of onCreate: with a stored value
        // of 4 the prompt is scheduled on this launch and 5 is saved.
        int numLaunches = GamePreferences.restoreNumGameLaunch(this);
        boolean isFiveStar = GamePreferences.restoreIsFiveStarRating(this);

        if(!isFiveStar && (numLaunches == 4 || numLaunches == 6 || numLaunches == 13 || numLaunches == 18|| numLaunches == 28)) {
            // The one-second delay lets the screen appear first; the isFinishing check skips the
            // dialog if the user has already left, for example through OnStartPrankCall.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if(StartActivity.this.isFinishing())
                        return;

                    showRateUsDialog();
                }
            }, 1000);
        }

        GamePreferences.saveNumGameLaunch(this, numLaunches + 1);
    }

    /**
     * Shows a non-cancelable rating dialog whose only way out is touching the rating bar; any
     * change closes it.
     */
    private void showRateUsDialog() {
        if(!izminaaNSatiOdPustanjeNaUpdate())
            return;

        LayoutInflater inflater = LayoutInflater.from(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);

        View customDialogView = inflater.inflate(R.layout.dialog_rate, null, false);
        final RatingBar ratingBar = customDialogView.findViewById(R.id.ratingBar);
        // Starting at zero means that setting any star rating counts as a change and fires the
        // listener.
        ratingBar.setRating(0);

        builder.setCancelable(false);
        builder.setView(customDialogView);
        final AlertDialog mAlertDialog = builder.create();
        mAlertDialog.show();

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only five stars opens the store page and sets the flag that stops future
                // prompts; lower ratings just show a toast, so the prompt can return on a later
                // milestone launch.
                if(rating == 5){

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+"com.ixnolix.halloween")));
                    GamePreferences.saveIsFiveStarRating(StartActivity.this, true);
                }
                else
                    Toast.makeText(getApplicationContext(), "Thanks for rating your rating", Toast.LENGTH_LONG).show();

                mAlertDialog.dismiss();
            }
        });
    }

    /**
     * True when the stored time is zero or at least 72 whole hours have passed; the integer
     * division truncates, so 71 h 59 min gives 71 and returns false.
     */
    private boolean checkForServerAdsDisplay() {
        Calendar cal = Calendar.getInstance();
        Date lastDateAdShown = GamePreferences.restoreLastDateAdShown(this);

        return (lastDateAdShown.getTime() == 0) || ((((cal.getTime().getTime() - lastDateAdShown.getTime()) / (1000 * 60 * 60)) >= 72));
    }

    /**
     * Opens the call chooser and finishes this screen, then shows the preloaded interstitial only
     * if it has finished loading.
     */
    public void OnStartPrankCall(View v){
        Intent myIntent = new Intent(StartActivity.this, CreateOrChooseCallActivity.class);
        startActivity(myIntent);
        finish();

        displayInterstitialAds();
    }

    /**
     * Shares a plain-text store link for this app through the system chooser.
     */
    public void OnShareClick(View v){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="+"com.ixnolix.halloween");
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    public void displayInterstitialAds() {
        if(!izminaaNSatiOdPustanjeNaUpdate())
            return;

        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }

    }

    /**
     * Asks PackageManager for the package's info; NameNotFoundException means the package is
     * absent. The uri parameter holds a package name.
     */
    public static boolean isAppInstalled(String uri, Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    /**
     * Checks only that the database file exists, without opening it.
     */
    public boolean doesDatabaseExist(ContextWrapper context, String dbName) {
        File dbFile = context.getDatabasePath(dbName);
        return dbFile.exists();
    }

    /**
     * Asks the ad service for a promotion and, on a usable reply, shows a dialog on the UI thread;
     * network failures and non-success codes produce no dialog.
     */
    public void runServerAdsRequest() throws Exception {
        if(!izminaaNSatiOdPustanjeNaUpdate())
            return;

        Request request = new Request.Builder()
                .url(SERVER_AD)
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing before throwing releases the connection; the exception ends the
                // callback, so no dialog is shown.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                // Parse errors of either caught type mark the reply as failed, and the finally
                // block closes the body whether or not parsing succeeded.
                Gson gson = new Gson();
                boolean failed = false;
                try {
                    serverAdResponse = gson.fromJson(response.body().charStream(), ServerAdResponse.class);
                } catch (IllegalStateException | JsonSyntaxException exception) {
                    failed = true;
                } finally {
                    response.close();
                }
                // An empty body parses to null, and is skipped the same way.
                if (!failed && serverAdResponse != null) { //ne zaglavid se so konekcija il sho znam
                    StartActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The reply can arrive after the user has left this screen; a
                            // finishing activity must not show a dialog.
                            if(StartActivity.this.isFinishing())
                                return;

                            final String appPackage = serverAdResponse.getPackageID(); //getting the package
                            final int forceInstall = serverAdResponse.getForce(); //check if hard_update+
                            // Example: result true, force 0 and last shown 80 hours ago passes;
                            // force 1 passes regardless of elapsed time; result false always
                            // returns without a dialog.
                            if ((forceInstall == 0 && !checkForServerAdsDisplay()) || !serverAdResponse.isResult())
                                return; //show only when forced or 72h passed since last shown, and only if result=true
                            else {
                                //show unless the advertised app is already installed; the own package is always shown
                                if (!isAppInstalled(appPackage, StartActivity.this) || appPackage.equals(getApplicationContext().getPackageName())) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
                                    builder.setMessage(serverAdResponse.getMessage()) //setting the message
                                            .setCancelable(false) //added so it cannot be dismissed by "back button"
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                // The time is recorded only when OK is pressed,
                                                // which is the dialog's only exit, so the 72-hour
                                                // window starts then; with force 1 this screen also
                                                // closes after opening the store page.
                                                public void onClick(DialogInterface dialog, int id) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
                                                    GamePreferences.saveLastDateAdShown(StartActivity.this);
                                                    if (forceInstall == 1)
                                                        finish();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }

                        }
                    });


                }
            }
        });


    }

    /**
     * Checks whether the current time is past 2018-08-14 16:30 UTC.
     *
     * @return TRUE ako ima pomineto, i FALSE ako nema pomineto
     */
    public static boolean izminaaNSatiOdPustanjeNaUpdate() {
        // Stays false if parsing fails, which keeps the rating dialog, the interstitial and the
        // server request from running.
        boolean pominaVremeto = false;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm"); //formata ocekuvan

        // Parsing in UTC makes the cutoff the same instant on every device, whatever its local
        // zone.
        df.setTimeZone(TimeZone.getTimeZone("UTC")); //vreme vo UTC

        String inputAfterUTC = "2018-08-14 16:30";
        try {

            Date dateAfterUpload = df.parse(inputAfterUTC);

            // Checked against the device clock on every call, so the result follows the device's
            // current time setting.
            if (System.currentTimeMillis() > dateAfterUpload.getTime()) {
                pominaVremeto = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }


        return pominaVremeto;
    }

    /**
     * Gson target for the service reply; packageID is filled from the JSON key package, and absent
     * keys keep Java defaults (null, 0, false), so a reply without result never shows a dialog.
     */
    private class ServerAdResponse{
        @SerializedName("package")
        String packageID;
        String message;
        int force;
        boolean result;

        public boolean isResult() {
            return result;
        }

        public void setResult(boolean result) {
            this.result = result;
        }

        public String getPackageID() {
            return packageID;
        }

        public void setPackageID(String packageID) {
            this.packageID = packageID;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getForce() {
            return force;
        }

        public void setForce(int force) {
            this.force = force;
        }
    }

    /**
     * Written by the HTTP callback on a worker thread and read afterwards inside the UI-thread
     * Runnable it posts.
     */
    ServerAdResponse serverAdResponse;

    final String SERVER_AD = "https://prank-service.example/services/service_prank_call.php?method=halloween_prank_call"; //servis so kojsto ja proveruvame reklamata
    /**
     * One client per activity instance, used for the single promotion request made from onCreate.
     */
    OkHttpClient client = new OkHttpClient();

}
