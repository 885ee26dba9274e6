/*
 * Stores the login reply as one JSON string under the key akun in the private preferences file
 * auth. isLogged checks only that the key exists, and getAkun parses the string afresh into a new
 * m_akun on each call.
 */
package fun.lanvotro.android.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the account returned by login in SharedPreferences; a player is logged in while an
 * account is stored.
 */
public class m_auth {
    private SharedPreferences pref;

    public m_auth(Context context) {
        pref = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    public boolean isLogged() {
        return pref.contains("akun");
    }

    public void setAkun(JSONObject akun) {
        // apply updates the in-memory preferences at once and writes to disk later, so isLogged
        // and getAkun see the new account straight away.
        pref.edit().putString("akun", akun.toString()).apply();
    }

    /**
     * Never null: with no account stored every field is null.
     */
    public m_akun getAkun() {
        m_akun akun = new m_akun();
        try {
            JSONObject json = new JSONObject(pref.getString("akun", "{}"));
            // has followed by getLong keeps a missing number as null, where optLong would give 0.
            // If getLong throws on a non-numeric value, the catch leaves the fields already set
            // and leaves the later ones null.
            akun.akun_nik = json.has("akun_nik") ? json.getLong("akun_nik") : null;
            // The null fallback keeps a missing key as null instead of an empty string.
            akun.akun_nama = json.optString("akun_nama", null);
            akun.akun_desa = json.has("akun_desa") ? json.getLong("akun_desa") : null;
            akun.akun_desa_nama = json.optString("akun_desa_nama", null);
            akun.akun_kecamatan_nama = json.optString("akun_kecamatan_nama", null);
            akun.akun_kota_nama = json.optString("akun_kota_nama", null);
            akun.akun_tanggal = json.optString("akun_tanggal", null);
            akun.akun_token = json.optString("akun_token", null);
            akun.akun_clientid = json.optString("akun_clientid", null);
            akun.akun_clientsecret = json.optString("akun_clientsecret", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return akun;
    }
}
