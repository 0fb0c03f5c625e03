/*
 * Looks up regions and weather warnings from HTTPS geoserver endpoints named in Config, and keeps
 * the last parsed values in one mutable GetData instance. Each network method opens an
 * HttpsURLConnection that trusts the certificate read from the asset Config.MAPS_CERTIFIKAT. It
 * reads the whole body as text, parses a JSON object holding totalFeatures and a features array of
 * properties objects, and copies those properties into fields through the setters. getCityofZip
 * chains into getLKfromWebService with the coordinates it has just stored. getWarnungfromGeoserver
 * writes each warning to a private file named by its warn cell id, which
 * readWarningFromLocalStorage parses back into the same fields. Most failures are logged and
 * swallowed; timeouts and unknown hosts are recorded in flags that callers read afterwards.
 */
package de.weldaro.ku1fg.utility;

import android.content.Context;
import android.content.res.Resources;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import de.weldaro.ku1fg.biowetter.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;



/**
 * Results come back both as return values and through fields, and each call overwrites the fields
 * an earlier call filled, so read the getters right after the call whose data is wanted.
 */
public class GetData {

    private String urlM;

    /**
     * Longitude bounds in degrees east, compared with the geoLae argument.
     */
    private final double EAST_BOUND = 15.042;
    /**
     * Both longitude bounds are exclusive in the check in getLKfromWebService, so a longitude of
     * exactly 5.866 or 15.042 is rejected.
     */
    private final double WEST_BOUND = 5.866;
    /**
     * Latitude bounds in degrees north, compared with the geoBr argument.
     */
    private final double SOUTH_BOUND = 47.270;
    /**
     * Latitude bounds are exclusive too: 47.270 itself fails the check, while 47.271 passes.
     */
    private final double NORTH_BOUND = 55.057;

    /**
     * Warning properties from the last feature parsed by getWarnungfromGeoserver, or from the last
     * file read by readWarningFromLocalStorage. They start as empty strings, so the getters and
     * the file writer have text before any warning is parsed.
     */
    private String status="";
    private String msgtype="";
    private String processtime="";
    private String event="";
    private String effective="";
    private String onset="";
    private String expires="";
    private String sendername="";
    private String headline="";
    private String description="";
    private String instruction="";
    private String contact="";

    /**
     * Set to true by the timeout and unknown-host handlers of the network methods. Nothing in this
     * class sets them back to false, so a reused instance keeps reporting an earlier failure until
     * a caller clears it.
     */
    private boolean socketerror=false;
    private boolean unknownerror=false;
    /**
     * Coordinates from the last zip lookup. The initial 0, 0 lies outside the bounding box, so
     * getLKfromWebService skips the query for them.
     */
    private double longitude=0;
    private double latitude=0;
    /**
     * Name of the last region found; getLKfromWebService and getLKfromWebServiceWithWarncellId
     * return this field.
     */
    private String region="";
    /**
     * Set to true only in the NullPointerException handlers around the property reads, and never
     * reset here.
     */
    private boolean unknownplz=false;


    /**
     * Copied from Config.LOGLEVEL once, in the constructor, so a later change to Config does not
     * reach an existing instance. It gates the verbose Log.i calls; the entry log lines and stack
     * traces are written regardless.
     */
    private boolean LOGLEVEL;

    /**
     * Warn cell id of the last feature parsed. saveWarningToLocalStorage also uses it as the file
     * name.
     */
    private String warncellid="";

    public GetData(){
        LOGLEVEL=Config.LOGLEVEL;
    }

    /**
     * Resolves a city name to a warn cell: it queries Config.URL_LK_WITH_CITY_GEOSERVER and stores
     * WARNCELLID and NAME from every returned feature, so the last feature's values remain.
     * Returns "" when totalFeatures is 0. On any caught failure it returns whatever warncellid
     * held before, which is "" on a fresh instance.
     */
    public String getLKfromWebServiceWithCity(Resources res, String city) {
        Log.i(Config.TAG, "getLKfromWebServiceWithCity: ");
        HttpsURLConnection client = null;
        InputStream inputStream;
        String result="";

        try {
            // The city is URL-encoded as UTF-8, so spaces and non-ASCII letters survive in the
            // query; a single quote is appended after it.
            URL url = new URL(Config.URL_LK_WITH_CITY_GEOSERVER + URLEncoder.encode(city, "UTF-8") + "'");

            client = (HttpsURLConnection) url.openConnection();
            // Connect and read each wait at most 10000 ms; exceeding either raises the
            // SocketTimeoutException handled at the end.
            client.setConnectTimeout(10000);
            client.setReadTimeout(10000);
            if (LOGLEVEL) Log.i(Config.TAG, "URI " + url);



            // Trust only the bundled CA certificate for this connection
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                // An IOException while opening the asset is not caught by the handlers below. It
                // reaches the outer IOException handler, so the method returns without connecting.
                InputStream caInput = res.getAssets().open(Config.MAPS_CERTIFIKAT);
                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                    if (LOGLEVEL) Log.i(Config.TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    caInput.close();
                }

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // load(null, null) initialises an empty keystore; setCertificateEntry would throw
                // KeyStoreException on one that was never loaded.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // The trust managers know only this one certificate, so the TLS handshake succeeds
                // only if the server's chain leads to it.
                tmf.init(keyStore);

                SSLContext context = SSLContext.getInstance("TLSv1.2");
                context.init(null, tmf.getTrustManagers(), null);
                client.setSSLSocketFactory(context.getSocketFactory());

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }

            client.connect();

            String urlres="";

            try {
                inputStream=client.getInputStream();
                result="";
                // Lines are joined with no separator between them; urlres mirrors result only for
                // the log line below. If reading fails, result stays "" or holds only what was
                // read so far.
                Scanner scanner = new Scanner(inputStream);
                while (scanner.hasNext()) {
                    result=result+scanner.nextLine();
                    urlres=result;
                }
                scanner.close();
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }


            // An empty or cut-off body makes this constructor throw JSONException, which the outer
            // handler catches.
            JSONObject jobject = new JSONObject(result);
            // totalFeatures is compared as text, so a count of 0 returns "" before any property is
            // read; the finally block still disconnects.
            if (jobject.getString("totalFeatures").equals("0")) {
                return "";
            }
            else {
                int i;
                int totfeatures=0;
                try {
                    // If parsing fails, totfeatures stays 0, the loop is skipped and the method
                    // returns the previous warncellid.
                    totfeatures=Integer.parseInt(jobject.getString("totalFeatures"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                for(i=0;i<totfeatures;i++) {
                    // A missing WARNCELLID or NAME key throws JSONException from getString. It
                    // escapes to the outer handler and ends the loop, keeping the values of the
                    // features already read.
                    JSONObject response=jobject.getJSONArray("features").getJSONObject(i).getJSONObject("properties");

                    if (LOGLEVEL) Log.i(Config.TAG, "Response-URL " + urlres);
                    try{
                        // With three features, each pass overwrites both fields, so only the third
                        // feature's id and name remain.
                        setWarncellid(response.getString("WARNCELLID"));
                        setRegion(response.getString("NAME"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        setUnknownplz(true); e.printStackTrace();
                    }
                }
            }

        } catch (SocketTimeoutException exception) {
            if (LOGLEVEL) Log.i(Config.TAG, "SocketTimeoutExceptionPLZ = " + exception);
            setSocketerror(true);
        } catch (UnknownHostException excepthost) {
            if (LOGLEVEL) Log.i(Config.TAG, "UnknownHostExceptionPLZ = " + excepthost);
            setUnknownerror(true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            // finally also runs on the early return of "", so the connection is released on every
            // path once it exists.
            if (client!=null)
                client.disconnect();
        }


        return getWarncellid();
    }

    /**
     * Resolves coordinates to a region name through Config.URL_LK_GEOSERVER, storing WARNCELLID
     * and NAME as the city lookup does. It returns the region field, not the warn cell id.
     */
    public String getLKfromWebService(Resources res, double geoBr, double geoLae ) {

        Log.i(Config.TAG, "getLKfromWebService: ");

        if (LOGLEVEL) Log.i(Config.TAG, "geoBr " + geoBr);
        if (LOGLEVEL) Log.i(Config.TAG, "geoLae " + geoLae);

        // Only query the geoserver for coordinates inside the bounding box
        if (geoBr > SOUTH_BOUND && geoBr<NORTH_BOUND && geoLae>WEST_BOUND && geoLae<EAST_BOUND) {

            HttpsURLConnection client = null;
            InputStream inputStream;
            String result = "";

            try {
                // Longitude comes first, then an encoded space, then latitude, then two closing
                // parentheses; 13.4 and 52.5 give "13.4%2052.5))" after the configured prefix.
                URL url = new URL(Config.URL_LK_GEOSERVER + geoLae + "%20" + geoBr + "))");

                client = (HttpsURLConnection) url.openConnection();
                client.setConnectTimeout(10000);
                client.setReadTimeout(10000);
                if (LOGLEVEL) Log.i(Config.TAG, "URI " + url);

                // Same single-certificate trust setup as in getLKfromWebServiceWithCity; a failure
                // here leaves the default socket factory in place.
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");

                    InputStream caInput = res.getAssets().open(Config.MAPS_CERTIFIKAT);
                    Certificate ca;
                    try {
                        ca = cf.generateCertificate(caInput);
                        if (LOGLEVEL) Log.i(Config.TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
                    } finally {
                        caInput.close();
                    }

                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);

                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);

                    SSLContext context = SSLContext.getInstance("TLSv1.2");
                    context.init(null, tmf.getTrustManagers(), null);
                    client.setSSLSocketFactory(context.getSocketFactory());

                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                }

                client.connect();



                String urlres="";

                try {
                    inputStream=client.getInputStream();
                    result="";
                    Scanner scanner = new Scanner(inputStream);
                    while (scanner.hasNext()) {
                        result=result+scanner.nextLine();
                        urlres=result;
                    }
                    scanner.close();
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // As in the city lookup, an empty body throws JSONException here, and a count of
                // "0" returns "".
                JSONObject jobject = new JSONObject(result);
                if (jobject.getString("totalFeatures").equals("0")) {
                    return "";
                }
                else {
                    int i;
                    int totfeatures=0;
                    try {
                        totfeatures=Integer.parseInt(jobject.getString("totalFeatures"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    for(i=0;i<totfeatures;i++) {
                        // A missing key ends the loop through the outer JSONException handler; the
                        // last feature read in full decides region and warncellid.
                        JSONObject response=jobject.getJSONArray("features").getJSONObject(i).getJSONObject("properties");

                        if (LOGLEVEL) Log.i(Config.TAG, "Response-URL " + urlres);
                        try{
                            setWarncellid(response.getString("WARNCELLID"));
                            setRegion(response.getString("NAME"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            setUnknownplz(true); e.printStackTrace();
                        }
                    }
                }

            } catch (SocketTimeoutException exception) {
                if (LOGLEVEL) Log.i(Config.TAG, "SocketTimeoutExceptionPLZ = " + exception);
                setSocketerror(true);
            } catch (UnknownHostException excepthost) {
                if (LOGLEVEL) Log.i(Config.TAG, "UnknownHostExceptionPLZ = " + excepthost);
                setUnknownerror(true);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (client!=null)
                    client.disconnect();
            }
        }

        // Reached both when the box check fails and when the lookup fails, so the returned region
        // may come from an earlier call, or be "" on a fresh instance.
        Log.i(Config.TAG, "getLKfromWebService: getRegion()" + getRegion());
        return getRegion();
    }

    /**
     * Fetches the warnings for one warn cell from Config.URL_WARN_GEOSERVER. For each feature it
     * copies every property into the fields and saves it to a private file. Returns the
     * GC_WARNCELLID of the last feature handled, "" when totalFeatures is 0, or the previous
     * warncellid when the request or parsing fails.
     */
    public String getWarnungfromGeoserver(Context ctx, Resources res,  String lkid) {

        Log.i(Config.TAG, "getWarnungfromGeoserver() called with: ctx = [" + ctx + "], res = [" + res + "], lkid = [" + lkid + "]");


        HttpsURLConnection client = null;
        InputStream inputStream;
        String result = "";

        try {
            // lkid is inserted as given, without URL encoding, followed by a single quote.
            URL url = new URL(Config.URL_WARN_GEOSERVER + lkid + "'");

            // setFollowRedirects is static, so this sets the default for every HttpURLConnection
            // created afterwards in the process, proofServer's included, not only for this one.
            HttpsURLConnection.setFollowRedirects(false);

            client = (HttpsURLConnection) url.openConnection();
            client.setConnectTimeout(10000);
            client.setReadTimeout(10000);
            if (LOGLEVEL) Log.i(Config.TAG, "URI " + url);



            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = res.getAssets().open(Config.MAPS_CERTIFIKAT);
                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                    if (LOGLEVEL) Log.i(Config.TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    caInput.close();
                }

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                SSLContext context = SSLContext.getInstance("TLSv1.2");
                context.init(null, tmf.getTrustManagers(), null);
                client.setSSLSocketFactory(context.getSocketFactory());

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }

            client.connect();



            String urlres="";

            try {
                inputStream=client.getInputStream();
                result="";
                Scanner scanner = new Scanner(inputStream);
                while (scanner.hasNext()) {
                    result=result+scanner.nextLine();
                    urlres=result;
                } scanner.close();
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Parsing follows the same rules as in the lookup methods: an empty body throws
            // JSONException, and a count of "0" returns "".
            JSONObject jobject = new JSONObject(result);
            if (jobject.getString("totalFeatures").equals("0")) {
                return "";
            }
            else {
                int i;
                int totfeatures=0;
                try {
                    totfeatures=Integer.parseInt(jobject.getString("totalFeatures"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (LOGLEVEL) Log.i(Config.TAG, "Response-URL " + urlres);
                // Each feature is stored and saved before the next one is read, so the fields end
                // up holding the last feature and the files hold all of them.
                for(i=0;i<totfeatures;i++) {
                    JSONObject response=jobject.getJSONArray("features").getJSONObject(i).getJSONObject("properties");

                    // getString throws JSONException on a missing key. That skips the save for
                    // this feature and the remaining ones, but leaves the fields already set for
                    // this feature in place.
                    setDescription(response.getString("DESCRIPTION"));
                    // Rewrites the stored description so its newlines become ';', keeping it on
                    // one line in the saved file.
                    changeNewline (getDescription());

                    // optString returns "" instead of throwing when INSTRUCTION is absent; the
                    // same holds for EFFECTIVE below.
                    setInstruction(response.optString("INSTRUCTION"));

                    setStatus(response.getString("STATUS"));
                    setMsgtype(response.getString("MSGTYPE"));
                    setProcesstime(response.getString("PROCESSTIME"));
                    setEvent(response.getString("EVENT"));
                    setEffective(response.optString("EFFECTIVE"));
                    setOnset(response.getString("ONSET"));
                    setExpires(response.getString("EXPIRES"));
                    setSendername(response.getString("SENDERNAME"));
                    setHeadline(response.getString("HEADLINE"));
                    setContact(response.getString("CONTACT"));
                    // Must be set before the save below, because the file name is taken from
                    // warncellid.
                    setWarncellid(response.getString("GC_WARNCELLID"));

                    // Two features with the same GC_WARNCELLID write to the same file, and the
                    // later one replaces the earlier.
                    saveWarningToLocalStorage(ctx);
                }
            }
        } catch (SocketTimeoutException exception) {
            if (LOGLEVEL) Log.i(Config.TAG, "SocketTimeoutException = " + exception);
            setSocketerror(true);
        } catch (UnknownHostException excepthost) {
            if (LOGLEVEL) Log.i(Config.TAG, "UnknownHostException = " + excepthost);
            setUnknownerror(true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            if (client!=null)
                client.disconnect();
        }

        return getWarncellid();
    }

    /**
     * Resolves a warn cell id to its region through Config.URL_LK_WITH_WARNCELLID_GEOSERVER,
     * storing WARNCELLID and NAME of each feature as the other lookups do, and returns the region
     * field.
     */
    public String getLKfromWebServiceWithWarncellId(Resources res,String warncellid) {

        Log.i(Config.TAG, "getLKfromWebServiceWithWarncellId: ");

        // Replaces the calling thread's StrictMode policy with one that permits everything, so
        // StrictMode's network-on-main-thread check does not stop the request. The new policy
        // stays on that thread after this method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        HttpsURLConnection client = null;
        InputStream inputStream;
        String result = "";

        try {
            // warncellid is appended as given, without URL encoding, followed by a single quote.
            URL url = new URL(Config.URL_LK_WITH_WARNCELLID_GEOSERVER + warncellid + "'");

            client = (HttpsURLConnection) url.openConnection();
            client.setConnectTimeout(10000);
            client.setReadTimeout(10000);


            if (LOGLEVEL) Log.i(Config.TAG, "URI " + url);

            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = res.getAssets().open(Config.MAPS_CERTIFIKAT);
                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                    if (LOGLEVEL) Log.i(Config.TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    caInput.close();
                }

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                SSLContext context = SSLContext.getInstance("TLSv1.2");
                context.init(null, tmf.getTrustManagers(), null);
                client.setSSLSocketFactory(context.getSocketFactory());

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }

            client.connect();

            String urlres="";

            try {
                inputStream=client.getInputStream();
                result="";
                Scanner scanner = new Scanner(inputStream);
                while (scanner.hasNext()) {
                    result=result+scanner.nextLine();
                    urlres=result;
                } scanner.close();
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }


            // An empty body throws JSONException here; a count of "0" returns "" before any field
            // changes.
            JSONObject jobject=new JSONObject(result);
            if (jobject.getString("totalFeatures").equals("0")) {
                return "";
            }
            else {
                int i;
                int totfeatures=0;
                try {
                    totfeatures=Integer.parseInt(jobject.getString("totalFeatures"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                for(i=0;i<totfeatures;i++) {
                    JSONObject response=jobject.getJSONArray("features").getJSONObject(i).getJSONObject("properties");

                    if (LOGLEVEL) Log.i(Config.TAG, "Response-URL " + urlres);
                    try{
                        setWarncellid(response.getString("WARNCELLID"));
                        setRegion(response.getString("NAME"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        setUnknownplz(true); e.printStackTrace();
                    }
                }
            }

        } catch (SocketTimeoutException exception) {
            if (LOGLEVEL) Log.i(Config.TAG, "SocketTimeoutExceptionPLZ = " + exception);
            setSocketerror(true);
        } catch (UnknownHostException excepthost) {
            if (LOGLEVEL) Log.i(Config.TAG, "UnknownHostExceptionPLZ = " + excepthost);
            setUnknownerror(true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            if (client!=null)
                client.disconnect();
        }

        // Region of the last feature read, or the earlier value if the request or parsing failed.
        return getRegion();

    }

    /**
     * The regex \n matches newline characters, so "Gusts\nRain" is stored as "Gusts;Rain". The
     * argument is the current description, which is then replaced.
     */
    private void changeNewline(String txt) {
        txt=txt.replaceAll("\\n",";");
        setDescription(txt);
    }

    /**
     * Writes key=value lines to a private file named by warncellid; MODE_PRIVATE replaces any
     * existing file of that name. Only headline, description, instruction, onset, expires,
     * effective and sendername are written; status, msgtype, processtime, event and contact are
     * not kept.
     */
    private void saveWarningToLocalStorage(Context ctx) {

        String filename=getWarncellid();

        try {
            FileOutputStream fos=ctx.openFileOutput(filename, Context.MODE_PRIVATE);

            // The leading newline makes the file start with an empty line, and puts each later key
            // on a line of its own.
            fos.write("\nheadline=".getBytes());
            fos.write(getHeadline().getBytes());

            fos.write("\ndescription=".getBytes());
            fos.write(getDescription().getBytes());

            fos.write("\ninstruction=".getBytes());
            // As in the description, newlines become ';' so the text stays on its one line.
            fos.write(getInstruction().replaceAll("\\n", ";").getBytes());

            // The keys gueltigvon, gueltigbis, ausgegeben and zmmf hold onset, expires, effective
            // and sendername; readWarningFromLocalStorage maps them back the same way.
            fos.write("\ngueltigvon=".getBytes());
            fos.write(getOnset().getBytes());

            fos.write("\ngueltigbis=".getBytes());
            fos.write(getExpires().getBytes());

            fos.write("\nausgegeben=".getBytes());
            fos.write(getEffective().getBytes());

            fos.write("\nzmmf=".getBytes());
            fos.write(getSendername().getBytes());

            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every file listed by fileList for the app's private file area, whatever wrote it,
     * not only the warning files. A failure on one file is logged and the loop moves on to the
     * next.
     */
    public void deleteAllWarningFromLocalStorage(Context ctx) {

        String[] files=ctx.fileList();

        int i;
        for (i=0;i<files.length;i++) {
            try {
                ctx.deleteFile(files[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Parses a file written by saveWarningToLocalStorage back into the fields. Each line is
     * matched on its key; unknown keys are ignored. Fields the file does not hold keep their
     * current values.
     */
    public void readWarningFromLocalStorage(Context ctx, String lfilename) {


        BufferedReader reader;

        String line = "";
        String[] linesubpart = {};

        try {
            FileInputStream fis =ctx.openFileInput(lfilename);
            InputStreamReader isr=new InputStreamReader(fis);
            reader=new BufferedReader(isr,8192);

            while ((line=reader.readLine())!=null) {

                // The limit of 2 splits only at the first '=', so "headline=a=b" gives the key
                // "headline" and the value "a=b".
                linesubpart=line.split("=", 2);


                    // The empty first line splits into one part that matches no key, so
                    // linesubpart[1] is never read for it.
                    if (linesubpart[0].equals("headline")) {
                        setHeadline(linesubpart[1]);
                    } else if (linesubpart[0].equals("description")) {
                        // Reverses changeNewline by turning every ';' back into a newline,
                        // including any ';' the original text already held.
                        linesubpart[1]=linesubpart[1].replaceAll(";","\n");
                        setDescription(linesubpart[1]);
                    } else if (linesubpart[0].equals("instruction")) {
                        setInstruction(linesubpart[1].replaceAll(";", "\n"));
                    } else if (linesubpart[0].equals("gueltigvon")) {
                        setOnset(linesubpart[1]);
                    } else if (linesubpart[0].equals("gueltigbis")) {
                        setExpires(linesubpart[1]);
                    } else if (linesubpart[0].equals("ausgegeben")) {
                        setEffective(linesubpart[1]);
                    } else if (linesubpart[0].equals("zmmf")) {
                        setSendername(linesubpart[1]);
                    }
            }
            reader.close();
        } catch (FileNotFoundException f) {
            // When no file exists for this id, the instance is set to that id with the
            // no-active-warning text as its description, so a caller can still display a result.
            if (LOGLEVEL) Log.i(Config.TAG, "readWarningFromLocalStorage Datei nicht vorhanden " + lfilename);
            setWarncellid(lfilename);
            setDescription(ctx.getString(R.string.noactivewarning));

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up the coordinates of a zip code at Config.URL_PLZ_GEOSERVER, using basic
     * authentication, then resolves them through getLKfromWebService. Returns that region, or ""
     * when totalFeatures is 0, in which case no region lookup happens.
     */
    public String getCityofZip(Resources res,String zip) {

        Log.i(Config.TAG, "getCityofZip: ");

        HttpsURLConnection client = null;
        InputStream inputStream;
        String result = "";

        try {

            // zip is appended as given, without URL encoding.
            URL url = new URL(Config.URL_PLZ_GEOSERVER + zip);

            HttpsURLConnection.setFollowRedirects(false);

            // The user name and the password returned by Crypt.decrypt are joined with ':' to form
            // the basic-auth credentials.
            String userpass="plzbereiche:" + Crypt.decrypt("aRR8+Q91RBU=em1tRjIwMTYh");
            // NO_WRAP leaves out the line breaks Base64 would otherwise add, which must not appear
            // inside an HTTP header value.
            String authstringenc="Basic "+Base64.encodeToString(userpass.getBytes(),Base64.NO_WRAP);
            client = (HttpsURLConnection) url.openConnection();
            client.setRequestProperty("Authorization",authstringenc);

            client.setConnectTimeout(10000);
            client.setReadTimeout(10000);

            if (LOGLEVEL) Log.i(Config.TAG, "URL "+ url);

            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = res.getAssets().open(Config.MAPS_CERTIFIKAT);
                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                    if (LOGLEVEL) Log.i(Config.TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    caInput.close();
                }

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                SSLContext context = SSLContext.getInstance("TLSv1.2");
                context.init(null, tmf.getTrustManagers(), null);
                client.setSSLSocketFactory(context.getSocketFactory());

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }

            client.connect();

            String urlres="";

            try {
                inputStream=client.getInputStream();
                result="";
                Scanner scanner = new Scanner(inputStream);
                while (scanner.hasNext()) {
                    result=result+scanner.nextLine();
                    urlres=result;
                } scanner.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            client.getInputStream().close();


            JSONObject jobject=new JSONObject(result);
            // This early return skips the getLKfromWebService call at the end, so region is not
            // updated.
            if (jobject.getString("totalFeatures").equals("0")) {
                return "";
            }
            else {
                int i;
                // Only the first feature is used
                int totfeatures=1;
                for(i=0;i<totfeatures;i++) {
                    JSONObject response;
                    try {
                        // An empty features array throws JSONException here; the break leaves the
                        // coordinates as they were.
                        response=jobject.getJSONArray("features").getJSONObject(i).getJSONObject("properties");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }

                    if (LOGLEVEL) Log.i(Config.TAG, "Response-URL " + urlres);

                    try{
                        // Each coordinate arrives as a string and is parsed separately. If LAENGE
                        // parses but BREITE does not, longitude is new while latitude keeps its
                        // old value.
                        setLongitude(Double.parseDouble(response.getString("LAENGE")));
                        setLatitude(Double.parseDouble(response.getString("BREITE")));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        setUnknownplz(true); e.printStackTrace();
                    }
                }
            }
        } catch (SocketTimeoutException exception) {
            // On timeout these fallback coordinates are stored. Latitude 50 lies between 47.270
            // and 55.057 and longitude 9 between 5.866 and 15.042, so the region lookup below
            // still queries the server.
            setLongitude(9.000000);
            setLatitude(50.000000);

            if (LOGLEVEL) Log.i(Config.TAG, "SocketTimeoutExceptionPLZ = " + exception);
            setSocketerror(true);
        } catch (UnknownHostException excepthost) {
            if (LOGLEVEL) Log.i(Config.TAG, "UnknownHostExceptionPLZ = " + excepthost);
            setUnknownerror(true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (client!=null)
                client.disconnect();
        }


        // Runs after every outcome except the early "" returns. If no coordinates were ever set,
        // 0, 0 fails the box check and the old region comes back unchanged.
        region= getLKfromWebService(res,getLatitude(),getLongitude());


        return region;
    }

    /**
     * Checks that the server at Config.URL_PROOF_GEOSERVER answers, using the same
     * single-certificate trust setup as the other requests. Returns true only for a status of 200
     * or 302.
     */
    public boolean proofServer(Resources res) {

        // Same thread-wide StrictMode relaxation as in getLKfromWebServiceWithWarncellId, so the
        // check can run on the calling thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        int statusCode=0;
        HttpsURLConnection clientM = null;
        try {
            URL url = new URL(Config.URL_PROOF_GEOSERVER);
            clientM = (HttpsURLConnection) url.openConnection();
            clientM.setConnectTimeout(10000);
            clientM.setReadTimeout(10000);
            // HEAD asks only for the status line and headers, so no body is downloaded.
            clientM.setRequestMethod("HEAD");


            if (LOGLEVEL) Log.i(Config.TAG, "URL "+ url);

            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = res.getAssets().open(Config.MAPS_CERTIFIKAT);
                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                    if (LOGLEVEL) Log.i(Config.TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    caInput.close();
                }

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                SSLContext context = SSLContext.getInstance("TLSv1.2");
                context.init(null, tmf.getTrustManagers(), null);
                clientM.setSSLSocketFactory(context.getSocketFactory());

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }


            clientM.connect();
            // getResponseCode sends the request if needed and blocks until the status arrives,
            // within the read timeout.
            statusCode=clientM.getResponseCode();

        } catch (SocketTimeoutException exception) {
            if (LOGLEVEL) Log.i(Config.TAG, "SocketTimeoutException = " + exception);
            setSocketerror(true);
        } catch (UnknownHostException excepthost) {
            if (LOGLEVEL) Log.i(Config.TAG, "UnknownHostException = " + excepthost);
            setUnknownerror(true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (clientM!=null)
                clientM.disconnect();
        }

        // statusCode stays 0 after any exception, so every failure yields false. A 302 is seen as
        // such only when redirects are not followed, which holds once getWarnungfromGeoserver or
        // getCityofZip has called setFollowRedirects(false) in this process; otherwise the final
        // code after the redirect is tested, so a 404 or 301 returns false.
        if (statusCode == 200||statusCode == 302){
            return true;
        } else {
            return false;
        }
    }


    public String getOnset() {
        return onset;
    }

    public void setOnset(String onset) {
        this.onset = onset;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    public String getProcesstime() {
        return processtime;
    }

    public void setProcesstime(String processtime) {
        this.processtime = processtime;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getEffective() {
        return effective;
    }

    public void setEffective(String effective) {
        this.effective = effective;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public String getSendername() {
        return sendername;
    }

    public void setSendername(String sendername) {
        this.sendername = sendername;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Called with the ';' form by changeNewline and with the newline form by
     * readWarningFromLocalStorage, so the meaning of the stored text depends on which ran last.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public boolean isSocketerror() {
        return socketerror;
    }

    /**
     * The network methods only ever pass true; calling this with false is the only way to clear
     * the flag.
     */
    public void setSocketerror(boolean socketerror) {
        this.socketerror = socketerror;
    }

    public boolean isUnknownerror() {
        return unknownerror;
    }

    /**
     * As with the socket flag, only true is set from this class; callers must pass false to clear
     * it.
     */
    public void setUnknownerror(boolean unknownerror) {
        this.unknownerror = unknownerror;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public boolean isUnknownplz() {
        return unknownplz;
    }

    /**
     * Only the NullPointerException handlers set this, and always to true.
     */
    public void setUnknownplz(boolean unknownplz) {
        this.unknownplz = unknownplz;
    }

    public String getWarncellid() {
        return warncellid;
    }

    /**
     * The value set here also names the file the next saveWarningToLocalStorage call writes.
     */
    public void setWarncellid(String warncellid) {
        this.warncellid = warncellid;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }
}
