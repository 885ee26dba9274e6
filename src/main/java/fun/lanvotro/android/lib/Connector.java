/*
 * Wraps each call to the game server as a method that fills an ordered map of form fields and
 * hands it to post. post adds the stored token, encodes the body on the caller's thread and sends
 * it from an AsyncTask. Every call shares the m_auth built in the constructor: post reads the
 * token from it and login writes the returned account into it, so calls made after a successful
 * login carry akun_token. Outcomes come back through OnCompletedListener; setKuis passes none, so
 * its reply is dropped.
 */
package fun.lanvotro.android.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import fun.lanvotro.android.AppConfig;
import fun.lanvotro.android.model.m_auth;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls the game's API: each call posts form fields to AppConfig.SERVER_API + its name off the
 * main thread and answers on the main thread. A reply is {"status": N, "data": ...}: status 1
 * calls OnCompleted with data, any other status OnFailed with it, and a failed connection or an
 * unreadable reply OnFailed(0).
 */
public class Connector {

    /**
     * For each call, exactly one of the two methods runs, and only when a listener was given.
     */
    public interface OnCompletedListener {
        void OnCompleted(Object result);

        void OnFailed(int errorCode);
    }

    /**
     * Built once per Connector from the given context. post reads it for the token on every call
     * and login writes it.
     */
    private m_auth auth;

    public Connector(Context context) {
        auth = new m_auth(context);
    }

    public void ntp(OnCompletedListener listener) {
        // Sends no fields of its own, so when logged in the body holds only akun_token.
        post("ntp", new LinkedHashMap<String, String>(), listener);
    }

    /**
     * The account in a successful reply is saved before the listener hears of it.
     */
    public void login(String username, String password, final OnCompletedListener listener) {
        // The map must be mutable because post adds akun_token to it. LinkedHashMap keeps the put
        // order, which becomes the body order, e.g. username=a&password=b.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("username", username);
        params.put("password", password);
        post("login", params, new OnCompletedListener() {
            @Override
            public void OnCompleted(Object result) {
                // Saving first means the listener, and any call it makes, already sees isLogged()
                // as true and uses the new token.
                auth.setAkun((JSONObject) result);
                listener.OnCompleted(result);
            }

            @Override
            public void OnFailed(int errorCode) {
                listener.OnFailed(errorCode);
            }
        });
    }

    public void reg_nik(String nik, String hp, OnCompletedListener listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("nik", nik);
        params.put("hp", hp);
        post("reg_nik", params, listener);
    }

    public void reg_manual(String nik, String hp, String nama, String desa, OnCompletedListener listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("nik", nik);
        params.put("hp", hp);
        params.put("nama", nama);
        params.put("desa", desa);
        post("reg_manual", params, listener);
    }

    public void getDesa(OnCompletedListener listener) {
        post("getDesa", new LinkedHashMap<String, String>(), listener);
    }

    public void reg_verifikasi(String nik, String username, String password, String kode, OnCompletedListener listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("nik", nik);
        params.put("username", username);
        params.put("password", password);
        params.put("kode", kode);
        post("reg_verifikasi", params, listener);
    }

    public void statistik(OnCompletedListener listener) {
        post("statistik", new LinkedHashMap<String, String>(), listener);
    }

    public void setKuis(String id, String jawaban) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("id", id);
        params.put("jawaban", jawaban);
        // With a null listener, onPostExecute returns at once, so the answer is sent and no
        // outcome is reported.
        post("setKuis", params, null);
    }

    public void getKuisWinner(String id, OnCompletedListener listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("id", id);
        post("getKuisWinner", params, listener);
    }

    /**
     * AppConfig is read here, on the main thread, since its first use builds Main, which needs a
     * looper.
     */
    @SuppressLint("StaticFieldLeak")
    private void post(String name, Map<String, String> params, final OnCompletedListener listener) {
        // This changes the caller's map, and the token goes after the call's own fields.
        if (auth.isLogged()) params.put("akun_token", auth.getAkun().akun_token);
        final String url = AppConfig.SERVER_API + name;
        final StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                // Null values pass through AppConfig.NullString before encoding. URLEncoder turns
                // a space into + and escapes &, = and non-ASCII characters, e.g. nama "Budi S" is
                // sent as nama=Budi+S.
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(AppConfig.NullString(param.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // The Java platform must support UTF-8, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }

        // The task captures url and body, and neither changes after this point, so the background
        // thread reads only what was built before execute.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                try {
                    HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                    // If connecting or reading takes longer than 15 s, the call fails and reaches
                    // the catch, ending as OnFailed(0).
                    http.setConnectTimeout(15000);
                    http.setReadTimeout(15000);
                    http.setDoOutput(true);
                    http.setRequestMethod("POST");
                    http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = http.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();

                    // HttpURLConnection throws here for HTTP error codes such as 404 or 500. Those
                    // replies therefore also become OnFailed(0), not their status.
                    InputStream in = http.getInputStream();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // read returns -1 at end of stream, which ends the loop. Decoding waits until
                    // all bytes are in, so a UTF-8 character split across two buffers stays whole.
                    for (int n; (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
                    in.close();
                    return new JSONObject(reply.toString("UTF-8"));
                } catch (Exception e) {
                    // Every failure, from the connection to JSON parsing, is logged with its url
                    // and turned into null.
                    Log.e("Connector", url + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject reply) {
                if (listener == null) return;
                // optInt gives 0 for a missing or non-numeric status. A reply with no status
                // therefore reports OnFailed(0), like a failed connection, while {"status":2}
                // gives OnFailed(2).
                if (reply == null) listener.OnFailed(0);
                else if (reply.optInt("status") == 1) listener.OnCompleted(reply.opt("data"));
                else listener.OnFailed(reply.optInt("status"));
            }
        }.execute();
    }
}
