/*
 * Registers a device token with the account server by POSTing it as form data over HTTPS with
 * Basic authentication, trusting only a certificate bundled in the assets when it loads. register
 * decodes the password via Crypt.decrypt, opens the connection, installs the trust setup, writes
 * the body and returns the HTTP status. The status is 500 when one of the caught I/O exceptions
 * occurs. The call also replaces the thread's StrictMode policy and the process-wide default HTTPS
 * socket factory, and both changes outlast it.
 */
package de.weldaro.ku1fg.utility;

import android.content.Context;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class RegisterToken
{
	/**
	 * Copied from Config once per instance, so log output follows the value Config.LOGLEVEL had at
	 * construction.
	 */
	private boolean LOGLEVEL = Config.LOGLEVEL;

	private static final String TAG = "RegisterToken";

	final String SETTING_INTERVALL = "intervall";
	int intervall = 0;
	
	public int register(Context context, String deviceToken)
	{
        // Returned unchanged on every caught exception path, because it is only overwritten after
        // a response code has been read.
        int response = 500;
        try
        {
        	URL url = new URL(Config.URL_REG_TOKEN);
        	if (LOGLEVEL) { Log.i(TAG, "URL "+url); }
        	
            // permitAll lifts the thread policy so network I/O on the calling thread, including
            // the main thread, does not throw NetworkOnMainThreadException; the policy stays in
            // force after the method returns.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
 
        	String authString =
                "exampleuser" + ":" +
                Crypt.decrypt("8Ud2Wfr9it0=ZmJuYUtVMSE9");
            // NO_WRAP keeps the encoded credentials on one line, since a line break inside the
            // header value would corrupt the request.
            byte[] authEncBytes = Base64.encode(authString.getBytes(), Base64.NO_WRAP);
            String authStringEnc = "Basic " + new String(authEncBytes);
        	
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("Authorization", authStringEnc);

            // Only stays in effect if loading the bundled certificate below fails; otherwise the
            // factory of the bundled certificate replaces it.
            MySSLSocketFactory mySSLSocketFactory = new MySSLSocketFactory(conn.getSSLSocketFactory());

            conn.setSSLSocketFactory(mySSLSocketFactory);

            conn.setDoOutput(true);

            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // An IOException from opening or reading the asset is not caught here; it reaches
                // the outer handler, so the method returns 500 without connecting.
                InputStream caInput = context.getAssets().open(Config.KUNDEN_CERTIFIKAT);
                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                } finally {
                    caInput.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with nulls initialises an empty in-memory store, which then holds just
                // the one certificate under the alias ca.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, tmf.getTrustManagers(), null);

                // This changes the default for every HttpsURLConnection created later in the
                // process, not only this one.
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                conn.setSSLSocketFactory(sslContext.getSocketFactory());

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }


            conn.connect();
        	OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
        	// The token is appended as given, with no URL encoding.
        	String data = "deviceToken=" + deviceToken;
        	wr.write(data);
        	if (LOGLEVEL) { Log.i(TAG, "Sending data: "+data); }
        	wr.flush();
        	// getResponseCode completes the request and waits for the reply; the later call
        	// returns the same stored code.
        	if (LOGLEVEL) { Log.i(TAG, "Response Code : " + conn.getResponseCode()); }
        	
        	response = conn.getResponseCode();
        	
        	wr.close();

        }
        catch(SocketTimeoutException se)
        {
        	if (LOGLEVEL) { Log.i(TAG, "SocketTimeoutExceptionRegister = "+se); }
        }
        catch(UnknownHostException ue)
        {
                if (LOGLEVEL) { Log.i(TAG, "UnknownHostExceptionRegister = "+ue); }
        }
        catch (MalformedURLException e)
        {
			e.printStackTrace();
		}
        catch (ProtocolException pe)
        {
        	pe.printStackTrace();
        }
        catch (IOException ioe)
        {
			ioe.printStackTrace();
		}
        return response;
  }
}
