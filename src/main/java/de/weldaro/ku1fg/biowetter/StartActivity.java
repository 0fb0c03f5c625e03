/*
 * Main screen that lists the saved Landkreis entries with their warnings, downloads those warnings
 * in the background and lets the user open, delete or refresh entries or move to other screens
 * through a floating menu. The entries are stored as one comma-separated string in the
 * "LandkreisSelectActivity" preferences. LoadSelections turns that string into listTODO.
 * DownloadWarn looks up each entry's warncell, counts the active ones and sets a new list adapter.
 * TokenReg registers the messaging token together with the stored warncell list and, on success,
 * rewrites the stored selections. A timestamp saved on each pause decides whether onCreate or
 * onResume downloads. The handled flag decides whether a pause finishes the activity.
 */
package de.weldaro.ku1fg.biowetter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.iid.FirebaseInstanceId;

import de.weldaro.ku1fg.utility.Config;
import de.weldaro.ku1fg.utility.GetData;
import de.weldaro.ku1fg.utility.RegisterToken;
import de.weldaro.ku1fg.utility.Util;
import de.weldaro.ku1fg.utility.ZuordnungKennzeichen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Registered with ActivityRegistry in onCreate; destroying it or pressing back finishes all
 * registered activities.
 */
public class StartActivity extends AppCompatActivity {

    // Shared Preferences
    private static final String PRIVATE_PREF = "Hitzeapp";
    /**
     * init keeps the last seen versionCode under VERSION_KEY in the PRIVATE_PREF file, separate
     * from the activity's own timestamp preferences.
     */
    private static final String VERSION_KEY = "version_number";


    private ListView mainListView = null;
    /**
     * Keys used in three preference files: landkreise in "LandkreisSelectActivity", intervall in
     * "OptionsActivity" and Timestamp in this activity's own getPreferences file.
     */
    final String SETTING_LANDKREISE = "landkreise";
    final String SETTING_INTERVALL = "intervall";
    final String SETTING_TIMESTAMP = "Timestamp";
    /**
     * Set to the name taken from a clicked row by onCreate's click handler.
     */
    private String selLk = "";
    /**
     * LoadSelections clears and refills this same list and returns it, so after a load listTODO
     * refers to this object.
     */
    private ArrayList<String> selectedItems = new ArrayList<>();
    /**
     * Filled by DownloadWarn from ZuordnungKennzeichen; each non-empty string counts as one active
     * entry in the status count.
     */
    private ArrayList<String> aktiveKFZ = new ArrayList<>();
    /**
     * A new adapter is created at the end of every download; the long-press delete calls
     * notifyDataSetChanged on it.
     */
    SelectedListAdapter sl;
    /**
     * Count and plural ending for the status string; these starting values are shown until the
     * first download sets them.
     */
    private String anzahl = "Keine";
    private String endung = "en";

    /**
     * Network error dialog, rebuilt by every DownloadWarn constructor and shown when a download
     * reports an error.
     */
    private AlertDialog alert;

    /**
     * Progress dialog, replaced by each new DownloadWarn; onPause dismisses it.
     */
    private ProgressDialog dlg;
    /**
     * One warncell per row, in the same order as the list that DownloadWarn returns; passed to the
     * adapter.
     */
    String[] compKFZ;

    TextView internetseite;

    View statusView;


    View onsetView;


    TextView hinweisView;

    int intervall = 0;
    /**
     * Set to false by LoadSelections and deleteDeprecatedLk once a non-empty stored list is found;
     * while false, the start hint text is cleared.
     */
    private boolean emptyLk = true;




    SwipeRefreshLayout swipeLayout;

    /**
     * Menu with five buttons; each button closes it, and so does touching the list.
     */
    FloatingActionMenu materialDesignFAM;
    FloatingActionButton floatingActionButton1;
    FloatingActionButton floatingActionButton2;
    FloatingActionButton floatingActionButton3;
    FloatingActionButton floatingActionButton4;
    FloatingActionButton floatingActionButton5;

    /**
     * Set from ZuordnungKennzeichen by DownloadWarn and from HTTP status codes by TokenReg; either
     * flag shows an error alert and, after a download, the network warning status.
     */
    private boolean socketerror = false;
    private boolean unknownerror = false;
    /**
     * Entry names that are shown and downloaded; saved in the instance state under "Statliste".
     */
    private ArrayList<String> listTODO = new ArrayList<>();

    /**
     * Set by menu clicks, list clicks, downloads and back, and reset at the end of onResume; if it
     * is still false when the activity pauses, onPause finishes it.
     */
    boolean handled = false;
    boolean LOGLEVEL = Config.LOGLEVEL;
    /**
     * Key for the comma-terminated warncell list that is sent to the server as the lk parameter.
     */
    final String SETTING_WARNCELLSELECTION = "warncellselection";

    /**
     * When true, DeleteSelection and SaveWarncellSelections also collect every value in the
     * "LandkreisSelectActivity" file.
     */
    private boolean marker = false;
    /**
     * Receives the stored warncell list right before a confirmed long-press delete.
     */
    private String tmpWarncell = "";

    /**
     * Row index from the long press, kept in a field because the confirm callback runs later.
     */
    private int deletePosition = 0;
    /**
     * Name of an entry whose warncell lookup came back empty; DownloadWarn removes it from the
     * list and from storage.
     */
    String deleteLK = "";

    // Konstanten
    private final int REQUEST_LANDKREISE = 0x15;
    /**
     * Request codes that tell onActivityResult which child screen returned.
     */
    private final int REQUEST_WARNING = 0x03;

    /**
     * Time of the last pause in milliseconds, cached by loadTimestamp; it stays 0 until a
     * timestamp has been saved.
     */
    private long oldTimestamp = 0;



    /**
     * Within 15 minutes of the last pause, a fresh start downloads right here and onResume then
     * skips the download. For example, a start 10 minutes (600000 ms) after the pause downloads in
     * onCreate, while a start 20 minutes after it leaves the download to onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration lets onDestroy and the back key finish this activity together with the
        // others.
        ActivityRegistry.register(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.mipmap.ic_launcher);
        }

        // The getDrawable overload that takes a theme exists from Lollipop on, so older devices
        // use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar, getApplicationContext().getTheme()));
            }
        }else{
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(getResources().getDrawable( R.drawable.actionbar));
            }
        }

        this.setContentView(R.layout.main);

        // Updates the security provider through Google Play services; either failure is only
        // printed and startup continues.
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

        // Runs before any list is loaded, so after a version change the stored names have already
        // been rebuilt from the warncells.
        init();


        materialDesignFAM = findViewById(R.id.material_design_android_floating_action_menu);
        floatingActionButton1 = findViewById(R.id.material_design_floating_action_menu_item1);
        floatingActionButton2 = findViewById(R.id.material_design_floating_action_menu_item2);
        floatingActionButton3 = findViewById(R.id.material_design_floating_action_menu_item3);
        floatingActionButton4 = findViewById(R.id.material_design_floating_action_menu_item4);
        floatingActionButton5 = findViewById(R.id.material_design_floating_action_menu_item5);

        // The same colour is used for both the normal and the pressed state of every button.
        int darkblue = Color.rgb(42,75,154);

        floatingActionButton1.setColorNormal(darkblue);
        floatingActionButton2.setColorNormal(darkblue);
        floatingActionButton3.setColorNormal(darkblue);
        floatingActionButton4.setColorNormal(darkblue);
        floatingActionButton5.setColorNormal(darkblue);

        floatingActionButton1.setColorPressed(darkblue);
        floatingActionButton2.setColorPressed(darkblue);
        floatingActionButton3.setColorPressed(darkblue);
        floatingActionButton4.setColorPressed(darkblue);
        floatingActionButton5.setColorPressed(darkblue);


        // Obere Button

        floatingActionButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result, so that onActivityResult with REQUEST_LANDKREISE reloads
                // the stored list when this screen returns.
                Intent intent = new Intent(StartActivity.this, LandkreisSelectActivity.class);
                // The same flags are used for every menu target, and each handler sets handled so
                // that onPause does not finish this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_LANDKREISE);
                materialDesignFAM.close(true);
                handled = true;
            }
        });


        floatingActionButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(StartActivity.this, InfoSeiteActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                materialDesignFAM.close(true);
                handled = true;
            }
        });

        floatingActionButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(StartActivity.this, ImpressumActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                materialDesignFAM.close(true);
                handled = true;
            }
        });

        floatingActionButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(StartActivity.this, OptionsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                materialDesignFAM.close(true);
                handled = true;
            }
        });

        floatingActionButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the URL from R.string.datenschutz with ACTION_VIEW in whatever app handles
                // it.
                String url = getResources().getString(R.string.datenschutz);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse(url));
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(viewIntent);

                materialDesignFAM.close(true);
                handled = true;
            }
        });


        statusView = findViewById(R.id.status);
        // Uses the starting anzahl and endung values, because no download has run yet.
        String status = getResources().getString(R.string.status,anzahl,endung);
        ((TextView)statusView).setText(status);

        hinweisView = findViewById(R.id.starthinweistext);
        // Lets a long start hint scroll inside its view.
        hinweisView.setMovementMethod(new ScrollingMovementMethod());

        mainListView = findViewById(R.id.listview1);
        mainListView.setCacheColorHint(Color.TRANSPARENT);

        onsetView = findViewById(R.id.aktual);

        internetseite = findViewById(R.id.verweis);
        // Html.fromHtml turns the link markup in the string into a span, and LinkMovementMethod
        // makes that span clickable.
        internetseite.setText(Html.fromHtml(getResources().getString(R.string.dwdlink)));
        internetseite.setMovementMethod(LinkMovementMethod.getInstance());


        // -------------------PRÜFUNG OB NEUSTART -----------------------------------------------------------------------------------------------------


        if (savedInstanceState == null) {


            if(LOGLEVEL){
                Log.i(Config.TAG, "savedInstanceState");
            }

            // Caches the last pause time for the age check further down.
            setOldTimestamp(loadTimestamp());

            Util util = new Util();
            listTODO = LoadSelections();
            String myDate = "";
            // emptyLk was just updated by LoadSelections, so the hint is cleared only when a
            // stored list exists.
            if(!emptyLk) hinweisView.setText("");

            try {
                // If getCurrDatum fails, myDate stays empty and the "aktual" text is shown without
                // a date.
                myDate = util.getCurrDatum();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String onset = getResources().getString(R.string.aktual,myDate);
            ((TextView)onsetView).setText(onset);


            // getTimestamp is compared in milliseconds, so 900000L is 15 minutes.
            if( (getOldTimestamp() + 900000L) >= util.getTimestamp()){
                downloadRefresh(listTODO);
                Log.i(Config.TAG, "Load from savedInstanceState");
            }

        }


        // ---------------------------------------------------------------------------------------------------------------------

        swipeLayout = findViewById(R.id.swipe_container);

        // A swipe waits 2500 ms, then updates the date, starts a download and hides the swipe
        // spinner; while the download runs, its progress dialog is shown instead.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The Handler is created on the main thread, so the delayed run, with its view
                // updates, executes there.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Util util = new Util();
                        String myDate = "";
                        try {
                            myDate = util.getCurrDatum();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String onset = getResources().getString(R.string.aktual,myDate);
                        ((TextView)onsetView).setText(onset);

                        downloadRefresh(listTODO);


                        swipeLayout.setRefreshing(false);
                    }
                }, 2500);


            }
        });


        // Dialog Löschen Starten

        mainListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {


            @Override
            public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {

                deletePosition = position;

                AlertDialog.Builder adb = new AlertDialog.Builder(StartActivity.this);
                adb.setTitle("Löschen");
                adb.setMessage("Wollen Sie diesen Landkreis aus der Favoritenliste löschen?");
                adb.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Stores the warncell list as it was before this delete.
                        setTmpWarncell(LoadWarncellSelections());

                        // Both flags are cleared, so an earlier error does not block the download
                        // below.
                        setSocketerror(false);
                        setUnknownerror(false);
                        // Removes the row from listTODO, the list that the last download passed to
                        // the adapter, then redraws the rows.
                        listTODO.remove(deletePosition);
                        sl.notifyDataSetChanged();
                        // TokenReg re-registers the token; on success it rewrites the stored names
                        // and warncells from the list view's rows.
                        TokenReg regForToken = new TokenReg(StartActivity.this);
                        regForToken.execute(listTODO);

                        if(!isSocketerror() && !isUnknownerror()) {
                            DownloadWarn task = new DownloadWarn(StartActivity.this);
                            task.execute(listTODO);
                        }
                    }});
                // "Nein" only closes the dialog and changes nothing.
                adb.setNegativeButton("Nein", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}});
                adb.show();
                // Returning true consumes the long press, so the item click does not fire as well.
                return true;

            }
        });






        //OnItemClickListener
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                // onResume installs its own item click listener and so replaces this one before
                // the user can tap a row.
                String selectedItem = (String) mainListView.getItemAtPosition(position);

                handled = true;

                // A row is split at ")" and the text after it, minus its first character, is used
                // as the name; "(X) Name", for example, gives "Name".
                String[] splitted = new String[2];
                try {
                    splitted = selectedItem.split("\\)");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                if (selectedItem.length() > 0) {

                    splitted[1] = splitted[1].substring(1,splitted[1].length());

                    setSelLk(splitted[1]);
                    Intent intent = new Intent(getApplicationContext(), WarnungActivity.class);


                    GetData gD = new GetData();
                    // Looks up the warncell for the name and loads that warncell's stored warning
                    // into gD for the extras below.
                    String warncell = gD.getLKfromWebServiceWithCity(getResources(), splitted[1]);


                    gD.readWarningFromLocalStorage(getApplicationContext(),warncell);

                    intent.putExtra("headline",gD.getHeadline());
                    intent.putExtra("description",gD.getDescription());


                    // An instruction stored as the string "null" is passed as empty text.
                    if(gD.getInstruction().equals("null")){
                        intent.putExtra("instruction","");
                    }else{
                        intent.putExtra("instruction",gD.getInstruction());
                    }

                    intent.putExtra("lk", splitted[1]);
                    intent.putExtra("gueltigvon",gD.getOnset());
                    intent.putExtra("gueltigbis", gD.getExpires());
                    intent.putExtra("ausgegeben", gD.getEffective());
                    intent.putExtra("sender", gD.getSendername());


                    // REQUEST_WARNING makes onActivityResult reload the stored list when the
                    // warning screen returns.
                    startActivityForResult(intent, REQUEST_WARNING);


                }
            }
        });

        mainListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the list closes an open menu; returning false lets the list handle the
                // touch as usual.
                if(materialDesignFAM.isOpened()) {
                    materialDesignFAM.close(true);
                }
                return false;
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.REQUEST_LANDKREISE) {
            listTODO = LoadSelections();
            // The reloaded list is downloaded and shown within 15 minutes of the last pause, as in
            // onCreate; after them onResume downloads it.
            if (loadTimestamp() + 900000L >= new Util().getTimestamp()) downloadRefresh(listTODO);
        }else if(requestCode == this.REQUEST_WARNING){
            // After the warning screen the list is only reloaded, not downloaded.
            listTODO = LoadSelections();
        }
    }



    /*
   Download Refresh für Swipe und Start
    */

    private void downloadRefresh(ArrayList<String> listTODO) {
        DownloadWarn task = new DownloadWarn(StartActivity.this);
        task.execute(listTODO);
        // handled is set so that a pause before the next onResume does not finish the activity.
        handled = true;
    }


    @Override
    protected void onDestroy() {

        // Closing this screen closes every registered activity; gc is only a request to the
        // runtime.
        ActivityRegistry.finishAll();
        System.gc();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the current time on every pause; the 15-minute checks in onCreate, onResume,
        // onActivityResult and onRestoreInstanceState compare against this value.
        saveTimestamp();

        // The progress dialog is dismissed so that it does not stay attached to a paused window.
        if (dlg != null)
            dlg.dismiss();

        // A pause that no action marked as handled, such as leaving the app, finishes the
        // activity.
        if (!handled) {
            finish();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        if(LOGLEVEL){
            Log.i(Config.TAG, "onResume");
        }

        // Reads the time of the pause that has just been saved in onPause.
        setOldTimestamp(loadTimestamp());

        Util util = new Util();

        String myDate = "";
        try {
            myDate = util.getCurrDatum();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // A timestamp of 0 (nothing saved yet) always passes this check. Example: a pause 20
        // minutes ago gives 1200000 ms, which is more than 900000, so the list is reloaded and
        // downloaded.
        if( getOldTimestamp() + 900000L < util.getTimestamp() ){

            listTODO = LoadSelections();

            if(!emptyLk) hinweisView.setText("");
            // The locally stored warnings are deleted so that the warning screen reads what the
            // coming download stores.
            new GetData().deleteAllWarningFromLocalStorage(getApplicationContext());

            String onset = getResources().getString(R.string.aktual,myDate);
            ((TextView)onsetView).setText(onset);


            DownloadWarn task = new DownloadWarn(StartActivity.this);
            task.execute(listTODO);

            Log.i(Config.TAG, "Load from onResume");
        }

        // Replaces onCreate's listener. This one uses the whole row text as the name, checks with
        // proofServer before reading the stored warning, shows a network toast if that check
        // fails, and starts the warning screen without a result.
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                String selectedItem = (String) mainListView.getItemAtPosition(position);

                handled = true;

                if (selectedItem.length() > 0) {
                    Intent intent = new Intent(getApplicationContext(), WarnungActivity.class);

                    GetData gD = new GetData();
                    boolean isServer = gD.proofServer(getResources());
                    String warncell = gD.getLKfromWebServiceWithCity(getResources(), selectedItem);


                    if(isServer) {
                        gD.readWarningFromLocalStorage(getApplicationContext(),warncell);

                        intent.putExtra("headline",gD.getHeadline());
                        intent.putExtra("description",gD.getDescription());

                        if(gD.getInstruction().equals("null")){
                            intent.putExtra("instruction","");
                        }else{
                            intent.putExtra("instruction",gD.getInstruction());
                        }

                        intent.putExtra("lk", selectedItem);
                        intent.putExtra("gueltigvon",gD.getOnset());
                        intent.putExtra("gueltigbis", gD.getExpires());
                        intent.putExtra("ausgegeben", gD.getEffective());
                        intent.putExtra("sender", gD.getSendername());

                        startActivity(intent);
                    }else{
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.networkerror), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });


        // Reset at the end, so only actions taken after this resume keep the next pause from
        // finishing the activity.
        handled = false;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes every registered activity and is consumed, so the default back handling
        // does not run as well; every other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = true;
            ActivityRegistry.finishAll();
            return handled;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Initization and Update
     */

    private void init() {

        // Stays 0 if the package info cannot be read, and then nothing is rebuilt.
        int currentversion_number = 0;

        SharedPreferences prefs = getSharedPreferences(PRIVATE_PREF, MODE_PRIVATE);
        int savedversion_number = prefs.getInt(VERSION_KEY, 0);

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentversion_number = pi.versionCode;
        } catch (Exception e) {
        }
        // On the first run the saved value defaults to 0, so any versionCode above 0 rebuilds the
        // stored names; for example, a saved 0 and an installed 12 rebuild them and then store 12.
        if (currentversion_number > savedversion_number) {
            DeleteSelectionByInit();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(VERSION_KEY, currentversion_number);
            editor.apply();
        }
    }


    /**
     *
     *  Timestamp
     */


    private long loadTimestamp() {
        // Restore preferences
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Without a saved key, the value cached in oldTimestamp is returned unchanged.
        if (settings.contains(SETTING_TIMESTAMP)) {
            oldTimestamp = settings.getLong(SETTING_TIMESTAMP, 0);
        }
        return oldTimestamp;
    }

    private void saveTimestamp() {
        // Save user preferences. We need an Editor Object to
        // make changes. All objects are from android.context.Context
        Util util = new Util();
        // getPreferences is this activity's own file, apart from the "LandkreisSelectActivity"
        // file that holds the selections.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(SETTING_TIMESTAMP,util.getTimestamp() );

        editor.apply();
    }

    /**
     *  DeleteSelectionByInit wegen Update in neue Version
     */


    private void DeleteSelectionByInit() {

        // Rebuilds the stored name list from the stored warncells: each id is mapped to a name,
        // the names are sorted and then joined with commas.
        SharedPreferences settings = getSharedPreferences("LandkreisSelectActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        //Warncellls auslesen und Landkreise anhand Warncells Namen und Sortieren für Speicherung
        String data = LoadWarncellSelections();
        GetData gD = new GetData();
        // split drops trailing empty strings, so the comma that ends the stored warncell list adds
        // no extra entry.
        String[] selectedlist = data.split(",");
        String[] mapname = new String[selectedlist.length];
        for (int i = 0; i < selectedlist.length; i++) {
            mapname[i] = gD.getLKfromWebServiceWithWarncellId(getResources(), selectedlist[i]);
        }
        Arrays.sort(mapname);
        String lk_data = "";
        for (int i = 0; i < mapname.length; i++) {
            if (lk_data.length() > 0) {
                lk_data = lk_data + "," + mapname[i];
            } else {
                lk_data = lk_data + mapname[i];
            }
        }
        // Overwrites the name list completely, so names without a stored warncell are dropped.
        editor.putString(SETTING_LANDKREISE, lk_data);
        editor.apply();
    }


    /**
     * Whats New Dialog
     */

    private void showWhatsNewDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Shows the dialog_whatsnew layout with a single OK button that only closes it.
        View v = inflater.inflate(R.layout.dialog_whatsnew, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(v)
                .setTitle("Was ist neu?")
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    public long getOldTimestamp() {
        return oldTimestamp;
    }

    public void setOldTimestamp(long oldTimestamp) {
        this.oldTimestamp = oldTimestamp;
    }

    public String getSelLk() {
        return selLk;
    }

    public void setSelLk(String selLk) {
        this.selLk = selLk;
    }


    public String[] getCompKFZ() {
        return compKFZ;
    }

    public void setCompKFZ(String[] compKFZ) {
        this.compKFZ = compKFZ;
    }

    public ArrayList<String> getAktiveKFZ() {
        return aktiveKFZ;
    }

    public void setAktiveKFZ(ArrayList<String> aktiveKFZ) {
        this.aktiveKFZ = aktiveKFZ;
    }

    public boolean isSocketerror() {
        return socketerror;
    }

    public void setSocketerror(boolean socketerror) {
        this.socketerror = socketerror;
    }

    public View getOnsetView() {
        return onsetView;
    }

    public void setOnsetView(View onsetView) {
        this.onsetView = onsetView;
    }

    public boolean isUnknownerror() {
        return unknownerror;
    }

    public void setUnknownerror(boolean unknownerror) {
        this.unknownerror = unknownerror;
    }

    /**
     * Lädt die ausgewählten Landkreise in eine Liste
     */


    private ArrayList<String> LoadSelections() {
        // An empty stored string still adds one empty entry, because "".split(",") returns one
        // empty string; without the key the list stays empty.
        if (selectedItems != null)
            selectedItems.clear();
        SharedPreferences settings = getSharedPreferences("LandkreisSelectActivity", MODE_PRIVATE);
        if (settings.contains(SETTING_LANDKREISE)) {
            String lk_data = settings.getString(SETTING_LANDKREISE, "");
            if(lk_data.length() > 0){
                emptyLk = false;
            }
            selectedItems.addAll(Arrays.asList(lk_data.split(",")));
        }
        return selectedItems;
    }

    /**
     * Lösche eine ungültige Warncell aus dem SharePreference
     */

    private void deleteDeprecatedLk(String lk) {
        // Rewrites the stored list sorted and without any entry equal to lk. For example, "B,A,C"
        // with lk "B" becomes "A,C". commit writes synchronously, since this runs on
        // DownloadWarn's background thread.
        SharedPreferences settings = getSharedPreferences("LandkreisSelectActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (settings.contains(SETTING_LANDKREISE)) {
            String lk_data = settings.getString(SETTING_LANDKREISE, "");
            if(lk_data.length() > 0){
                emptyLk = false;
            }
            String[] selectedlist = lk_data.split(",");
            Arrays.sort(selectedlist);
            String data = "";
            for (int i = 0; i < selectedlist.length; i++) {
                if (data.length() > 0) {
                    if (!selectedlist[i].equals(lk)) data = data + "," + selectedlist[i];
                } else {
                    if (!selectedlist[i].equals(lk)) data = data + selectedlist[i];
                }
            }
            editor.putString(SETTING_LANDKREISE, data);
            editor.commit();
        }

    }


    /**
     * Löschen einer Landkreislistentrags
     */

    private void DeleteSelection() {
        // Collects the list view's unchecked rows (and, with marker set, every value in the file),
        // removes duplicates through the HashSet, sorts and joins them, and then recomputes the
        // warncell list from the same rows.
        SharedPreferences settings = getSharedPreferences("LandkreisSelectActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        marker = isMarker();
        String savedItems = "";
        if (marker) savedItems = getAllData(settings.getAll());
        savedItems = savedItems + getSavedItems();

        String[] selectedlist = savedItems.split(",");
        Set<String> set = new HashSet<>();
        for (int i = 0; i < selectedlist.length; i++) {
            set.add(selectedlist[i]);
        }

        String[] distinctItems = set.toArray(new String[set.size()]);

        Arrays.sort(distinctItems);
        String data = "";

        for (int i = 0; i < distinctItems.length; i++) {
            if (data.length() > 0) {
                data = data + "," + distinctItems[i];
            } else {
                data = data + distinctItems[i];
            }
        }

        editor.putString(SETTING_LANDKREISE, data);
        editor.commit();

        SaveWarncellSelections();

    }


    /**
     * Sammelt die nicht markierten Einträge der Liste als kommagetrennten String
     * @return Items
     */

    private String getSavedItems() {
        // Joins the text of each row that the list view does not report as checked, with commas
        // between the rows and none at the end.
        String data = "";

        int cntChoice = mainListView.getAdapter().getCount();
        for (int i = 0; i < cntChoice; i++) {
            if (!mainListView.isItemChecked(i)) {
                if (data.length() > 0) {
                    data = data + "," + mainListView.getItemAtPosition(i);
                } else {
                    data = data + mainListView.getItemAtPosition(i);
                }
            }
        }
        return data;
    }


    /**
     * Wandelt die das Array mit ausgewählten Landkreis in einen String um
     * @param obj
     * @return data
     */

    private String getAllData(Map<String, ?> obj) {
        String data = "";
        // Every value is followed by a comma, so the result ends with one whenever the map is not
        // empty.
        Object[] items = obj.values().toArray();

        for (Object item : items) {
                data = data + item.toString() + ",";
        }
        return data;
    }

    /**
     *   LK-Liste in WarnCell-Liste ändern
     */
    private void SaveWarncellSelections() {

        // Turns the collected names into the stored warncell list that sendRegistrationToServer
        // sends.
        SharedPreferences settings = getSharedPreferences("LandkreisSelectActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        GetData gD = new GetData();

        marker = isMarker();
        String savedItems = "";
        if(marker) savedItems = getAllData(settings.getAll());
        savedItems = savedItems + getSavedItems();

        String[] selectedlist = savedItems.split(",");
        Set<String> set = new HashSet<>();
        for(int i = 0; i < selectedlist.length; i++)
        {
            set.add(selectedlist[i]);
        }

        String[] distinctItems  = set.toArray(new String[set.size()]);

        Arrays.sort(distinctItems);
        String data = "";

        for(int i = 0; i < distinctItems.length; i++ ) {
            // Empty names are skipped; a non-empty warncell is added with a trailing comma and an
            // empty one adds nothing. For example, names A and B give "idA,idB,".
            if(distinctItems[i].length() > 0 ) {
                String warncell = gD.getLKfromWebServiceWithCity(getResources(), distinctItems[i]);
                if(warncell.length() > 0){
                    data = data + warncell + ",";
                }else{
                    data = data + warncell;
                }
            }
        }
        editor.putString(this.SETTING_WARNCELLSELECTION, data);
        editor.commit();

    }

    /**
     * Returns an empty string if no warncell list has been stored.
     */
    protected String LoadWarncellSelections() {
        SharedPreferences p = getSharedPreferences("LandkreisSelectActivity", MODE_PRIVATE);
        String saved = "";
        if (p.contains(this.SETTING_WARNCELLSELECTION)) {
            saved = p.getString(this.SETTING_WARNCELLSELECTION, "");
        }
        return saved;
    }


    public boolean isMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public String getTmpWarncell() {
        return tmpWarncell;
    }

    public void setTmpWarncell(String tmpWarncell) {
        this.tmpWarncell = tmpWarncell;
    }


/**
 * Ermittelt aktuellen Token und wird an Server gesendet
 * @return HTTP-Statuscode der Registrierung
 */

    public int onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Called from TokenReg's background thread; the token is requested from FirebaseInstanceId
        // before each registration.
        if(LOGLEVEL) {
            Log.i(Config.TAG, "Refreshed token");
        }


        // Returns the HTTP status code that TokenReg branches on.
        return sendRegistrationToServer(refreshedToken);

    }

    /**
     * Sends the token together with the notification interval and the stored warncell list.
     */
    public int sendRegistrationToServer(String token) {
        String warncellToken = LoadWarncellSelections();
        int interval = loadIntervall();

        RegisterToken rT = new RegisterToken();

        if(LOGLEVEL) {
            Log.i(Config.TAG, "ZUORDNUNG " + warncellToken);
        }

        // An empty list is sent as ",", so the lk parameter is never empty.
        if(warncellToken.length() < 1) warncellToken = ",";

        // Example: token T, interval 2 and cells "a,b," give "T&not=2&lk=a,b,".
        String uriParam = token + "&not=" + interval + "&lk="+warncellToken;

        return rT.register(getApplicationContext(), uriParam);

    }

    private int loadIntervall() {
        // The interval comes from the "OptionsActivity" file and is 0 when it has never been set.
        SharedPreferences p = getSharedPreferences("OptionsActivity", MODE_PRIVATE);

        int intervall = 0;
        if (p.contains(this.SETTING_INTERVALL)) {
            intervall = p.getInt(this.SETTING_INTERVALL, 0);
        }
        return intervall;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current list so that onRestoreInstanceState can restore it after a recreation.
        outState.putStringArrayList("Statliste",listTODO);
    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored after onCreate has run, which neither loads nor downloads with a saved state:
        // within 15 minutes of the last pause the restored list is downloaded and shown here, as
        // in onCreate; after them onResume downloads it.
        listTODO = savedInstanceState.getStringArrayList("Statliste");
        if (loadTimestamp() + 900000L >= new Util().getTimestamp()) downloadRefresh(listTODO);
    }



    /**
     * Runs with one list: doInBackground looks up warncells and active entries and removes an
     * outdated entry from that same list, and onPostExecute shows the counts and sets the adapter
     * on the main thread.
     */
    private class DownloadWarn extends AsyncTask<ArrayList<String>, Integer, ArrayList<String>> {

        private WeakReference<Context> contextWeakReference;
        DownloadWarn(Context context) {
            contextWeakReference = new WeakReference<>(context);
            // The constructor runs on the calling thread and replaces the shared dlg and alert
            // fields, so onPause dismisses the newest progress dialog.
            dlg = new ProgressDialog(contextWeakReference.get());

            AlertDialog.Builder builder = new AlertDialog.Builder(contextWeakReference.get());
            builder.setMessage(getResources().getString(R.string.networkerror));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alert = builder.create();
        }


        @Override
        protected void onPreExecute() {
            // Shows the progress dialog on the main thread before the background work starts.
            dlg.setMessage(getResources().getString(R.string.starteanwendung));
            dlg.show();
        }


        @Override
        protected ArrayList<String> doInBackground(ArrayList<String>... params) {

            // ZuordnungKennzeichen gets the list, the resources and the context, and supplies the
            // active entries and both error flags.
            ZuordnungKennzeichen kzausgabe = new ZuordnungKennzeichen(params[0],getResources(),contextWeakReference.get());
            GetData gD = new GetData();
            aktiveKFZ = kzausgabe.getAktiveLK();
            setSocketerror(kzausgabe.isSocketerror());
            setUnknownerror(kzausgabe.isUnknownerror());

            // One slot per input entry, so compKFZ[i] belongs to params[0].get(i) until the
            // removal below.
            compKFZ = new String[params[0].size()];

            int compKFZI = 0;
            for (String entry : params[0]) {

                compKFZ[compKFZI] = gD.getLKfromWebServiceWithCity(getResources(), entry);
                // Only the last entry whose lookup comes back empty from a reachable server is
                // remembered, and deleteLK keeps its value across runs, so a later run removes it
                // again.
                if(compKFZ[compKFZI].equals("") && !gD.isSocketerror() && !gD.isUnknownerror()) deleteLK = entry;
                compKFZI++;
            }

            setCompKFZ(compKFZ);

            // The outdated entry is removed from the shown list, from storage and from compKFZ, so
            // the rows after it keep their own lookup; with deleteLK empty, an empty entry is
            // removed if there is one.
            int deleteIndex = params[0].indexOf(deleteLK);
            params[0].remove(deleteLK);
            deleteDeprecatedLk(deleteLK);
            if (deleteIndex >= 0) {
                ArrayList<String> compList = new ArrayList<>(Arrays.asList(compKFZ));
                compList.remove(deleteIndex);
                setCompKFZ(compList.toArray(new String[0]));
            }


            // Only non-empty strings in aktiveKFZ count as active entries.
            int counter = 0;
            for (String aktivKFZ : aktiveKFZ) {

                if (!aktivKFZ.equals("")) {
                    counter++;
                }
            }

            // anzahl and endung fill the status string. None sets the count to "Keine" with no
            // ending, one sets "1" with no ending, and more than one sets the plural ending.
            if (counter == 0) {
                anzahl = "Keine";
                endung = "";
            } else if (counter == 1) {
                endung = "";
                anzahl = counter + "";
            } else {
                endung = "en";
                anzahl = counter + "";
            }

            setAktiveKFZ(aktiveKFZ);

            // Returns the input list itself, after the removal; when it was started with listTODO,
            // listTODO has changed as well.
            return params[0];
        }



        @Override
        protected void onPostExecute(ArrayList<String> result) {

            // Sets the status text from the values computed in doInBackground; if either error
            // flag is set, the network warning replaces it.
            statusView = findViewById(R.id.status);
            String status = getResources().getString(R.string.status,anzahl,endung);
            ((TextView)statusView).setText(status);

            if(isSocketerror() ||  isUnknownerror()){
                ((TextView)statusView).setText(getResources().getString(R.string.networkwarning));
            }

            // The new adapter gets the names, the warncells and the active entries; sl is kept for
            // later notifyDataSetChanged calls.
            sl = new SelectedListAdapter(contextWeakReference.get(), android.R.layout.simple_list_item_1, result,compKFZ,aktiveKFZ);


            try {
                mainListView.setAdapter(sl);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The progress dialog is dismissed before the error alert is shown.
            if (dlg.isShowing()) dlg.dismiss();

            if(isSocketerror() ||  isUnknownerror()){
                alert.show();
            }

        }
    }

    /**
     * Background registration of the token for the long-press delete, with its own error dialog.
     */
    private class TokenReg extends  AsyncTask<ArrayList<String>, Integer, ArrayList<String>> {


        private WeakReference<Context> contextWeakReference;
        private ProgressDialog dlg;
        private AlertDialog alert;
        private TokenReg(AppCompatActivity activity) {
            // Holds the activity, whose window the dialogs built below are shown in.
            contextWeakReference = new WeakReference<>(activity);
            // Its own dlg and alert, so a download started after it keeps the shared ones.
            dlg = new ProgressDialog(contextWeakReference.get());

            AlertDialog.Builder builder = new AlertDialog.Builder(contextWeakReference.get());
            builder.setMessage(getResources().getString(R.string.registerfail));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            alert = builder.create();
        }


        @Override
        protected void onPreExecute() {

        }


        @Override
        protected ArrayList<String> doInBackground(ArrayList<String>... params) {
            // 200 or 202 rewrites the stored names and warncells from the list view and registers
            // again with the new warncell list. 500 sets the socket error and 400, 401 or 404 set
            // the other error; any other code sets no flag.
            int info = onTokenRefresh();

            if (info == 200 || info ==202 ) {
                DeleteSelection();
                onTokenRefresh();
            }
            else if (info == 500) {
                setSocketerror(true);
            }else if (info == 400 || info == 404 || info ==401) {
                setUnknownerror(true);
            }

            // The list is returned unchanged; only the flags and the stored preferences are
            // affected.
            return params[0];
        }



        @Override
        protected void onPostExecute(ArrayList<String> result) {

            if (dlg.isShowing()) dlg.dismiss();

            // The error flags are shared with DownloadWarn, so a flag set by a download also shows
            // this registration alert.
            if(isSocketerror() ||  isUnknownerror()){
                alert.show();
            }

        }
    }
}
