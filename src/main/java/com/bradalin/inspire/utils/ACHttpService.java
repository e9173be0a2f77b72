/*
 * Sends signed, gzip-compressed JSON requests over HTTPS to a service whose address comes from
 * ACConfig, and reports whether the device has a network. performRequest builds the URL with
 * genFullUrl, signs every attempt afresh through ACSigner.genSignature, writes the payload through
 * encodeData and reads the whole reply with slurp. An attempt counts as successful only when the
 * reply's X-Zc-Msg-Name header equals X-Zc-Ack. The config given to the constructor supplies every
 * address, credential and mode, and isOnline works apart from the request path.
 */
package com.bradalin.inspire.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.bradalin.inspire.common.ACConfig;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

public class ACHttpService {
    private static final String TAG = "ACHttpService";
    private ACConfig config;

    public ACHttpService(ACConfig config) {
        this.config = config;
    }

    /**
     * Returns true when the active network is connected or connecting, and also when the
     * connectivity check throws SecurityException for lack of permission.
     */
    public boolean isOnline(Context context) {
        boolean result = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            result = (netInfo != null && netInfo.isConnectedOrConnecting());
            if (!result) {
                Log.v(TAG, "ConnectivityManager says we are not online");
            }
        } catch (SecurityException e) {
            // Assume we are always online, and cannot check otherwise.
            result = true;
            if (config.getMode() != ACConfig.PRODUCTION_MODE) {
                Log.v(TAG, "Don't have permission to check connectivity, will assume we are online");
            }
        }
        return result;
    }

    /**
     * Makes up to three attempts and returns normally once one is acknowledged; a non-ack reply or
     * an EOFException uses up an attempt, while any other IOException is rethrown at once without
     * retrying.
     */
    public void performRequest(String methodName, String payload) throws IOException {
        String endpointUrl = genFullUrl(methodName);

        if (config.getMode() != ACConfig.PRODUCTION_MODE)
            Log.d(TAG, endpointUrl);

        int retries = 0;
        boolean lastResult = false;
        byte[] buffer = null;
        // For example, two non-ack replies then an ack leave retries at 2 with lastResult true, so
        // the loop stops and no exception follows.
        while (retries < 3 && !lastResult) {
            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(endpointUrl);
                connection = (HttpURLConnection) url.openConnection();
                int connTimeoutMills = 2000;
                int readTimeoutMills = 10000;
                connection.setConnectTimeout(connTimeoutMills);
                connection.setReadTimeout(readTimeoutMills);
                // Signing inside the loop gives each attempt its own current timestamp and nonce;
                // the sub-domain is always signed as empty.
                ACSignature signature = ACSigner.genSignature(config.getDeveloperId(), config.getDomain(), "", methodName, config.getSecretKey(), config.getAuthTimeout());
                connection.setRequestProperty("Content-Type", "text/json");
                connection.setRequestProperty("Content-Encoding", "gzip");
                connection.setRequestProperty("X-Zc-Major-Domain", config.getDomain());
                connection.setRequestProperty("X-Zc-Developer-Id", String.valueOf(config.getDeveloperId()));
                connection.setRequestProperty("X-Zc-Access-Key", config.getAccessKey());
                connection.setRequestProperty("X-Zc-Timestamp", String.valueOf(signature.getTimestamp()));// 单位为秒
                connection.setRequestProperty("X-Zc-Timeout", String.valueOf(signature.getTimeout()));
                connection.setRequestProperty("X-Zc-Nonce", signature.getNonce());
                connection.setRequestProperty("X-Zc-Developer-Signature", signature.getSignature());

                // A body is sent, as POST, only for a non-empty payload; otherwise no method is
                // set and HttpURLConnection falls back to GET.
                if (payload != null && payload.length() > 0) {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    out = connection.getOutputStream();
                    out.write(encodeData(payload));
                    out.close();
                    // Nulling the reference keeps the finally block from closing the stream a
                    // second time.
                    out = null;
                    Log.d(TAG, payload);
                }
                in = connection.getInputStream();
                // The whole body is read before the header check so it can be logged when the
                // reply is not an ack.
                buffer = slurp(in);
                String msgName = connection.getHeaderField("X-Zc-Msg-Name");
                if (null != msgName && msgName.equals("X-Zc-Ack")) {
                    lastResult = true;
                    Log.d(TAG, msgName);
                } else {
                    lastResult = false;
                    Log.d(TAG, new String(buffer, "utf-8"));//接收到错误的数据
                    retries++;
                }
                in.close();
                in = null;
            } catch (EOFException e) {
                retries++;
                Log.d(TAG, "Failure to connect, likely caused by a known issue with Android lib. Retrying.");
                // continue still runs the finally block, so the connection is disconnected before
                // the next attempt.
                continue;
            } catch (IOException e) {
                throw e;
            } finally {
                if (null != out) try {
                    out.close();
                    out = null;
                } catch (IOException e) {
                }
                if (null != in) try {
                    in.close();
                    in = null;
                } catch (IOException e) {
                }
                if (null != connection) connection.disconnect();
            }
        }
        // Reaching three here means every attempt failed, since an ack ends the loop with retries
        // at most 2.
        if (retries >= 3) {
            Log.d(TAG, "Could not connect to BradaLin service after three retries.");
            throw new IOException("Could not connect to BradaLin service after three retries.");
        }
    }

    /**
     * Reads 8192-byte chunks until read returns -1; it leaves the stream open for the caller to
     * close.
     */
    private static byte[] slurp(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int nbytes = 0;
        while ((nbytes = in.read(buf, 0, buf.length)) != -1) {
            bout.write(buf, 0, nbytes);
        }
        bout.flush();
        return bout.toByteArray();
    }

    private String genFullUrl(String methodName) {
        return "https://" + config.getRouterAddr() + "/" + config.getQueryEngineServiceName() + "/v" + config.getQueryEngineServiceVersion() + "/" + methodName;
    }

    private byte[] encodeData(String jsonStr) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(jsonStr.getBytes().length);
        GZIPOutputStream gos = new GZIPOutputStream(baos);
        gos.write(jsonStr.getBytes());
        // Closing the gzip stream before toByteArray writes the gzip trailer; without it the
        // compressed bytes would be incomplete.
        gos.close();
        byte[] compressed = baos.toByteArray();
        baos.close();
        return compressed;
    }
}
