/*
 * Manual registration form, opened with "NIK" and "HP" extras that prefill its fields. onCreate
 * first fetches the village list through Connector.getDesa behind an overlay and a blocking
 * dialog. An AsyncTask then parses the JSON array into id/name maps and a list of names, and the
 * names become autocomplete suggestions for etDesa. Submitting checks four fields in order, sends
 * them with reg_manual, and opens RegistrasiStatus on success. The single pDialog field is
 * reassigned by both the initial load and each submit. A result of 1 from the status screen is
 * passed up the chain.
 */
package fun.lanvotro.android.view.authentication;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fun.lanvotro.android.R;
import fun.lanvotro.android.lib.Connector;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RegistrasiManual extends AppCompatActivity {
    /**
     * DESA starts empty. NIK and HP come from the extras and are overwritten with the edited field
     * values on submit.
     */
    String NIK,HP,DESA="",NAMA;
    EditText etNIK,etNama,etHP;
    LinearLayout btRegistrasi;
    Connector conn;
    ProgressDialog pDialog;
    FrameLayout overlay;
    TextView lblNIK;
    AutoCompleteTextView etDesa;
    /**
     * Holds one map per parsed village with keys "id" and "nama". It is filled in step with
     * arrDesa, one entry each per parsed object.
     */
    ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
    ArrayList<String> arrDesa=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrasi_manual);
        NIK=getIntent().getStringExtra("NIK");
        HP=getIntent().getStringExtra("HP");
        conn=new Connector(this);
        overlay=(FrameLayout)findViewById(R.id.overlay);
        lblNIK=(TextView)findViewById(R.id.lblNIK);
        // The label keeps the NIK as it was passed in. etNIK is editable, and its value is what
        // gets sent.
        lblNIK.setText("NIK : "+NIK);
        etNIK=(EditText)findViewById(R.id.etNIK);
        etNama=(EditText)findViewById(R.id.etNama);
        etDesa=(AutoCompleteTextView) findViewById(R.id.etDesa);
        etHP=(EditText) findViewById(R.id.etHP);
        etNIK.setText(NIK);
        etHP.setText(HP);
        btRegistrasi=(LinearLayout)findViewById(R.id.btRegistrasi);
        btRegistrasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before validation, so it also closes when a check fails.
                View viewlog = getCurrentFocus();
                if (viewlog != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewlog.getWindowToken(), 0);
                }
                NIK=etNIK.getText().toString().trim();
                NAMA=etNama.getText().toString().trim();
                HP=etHP.getText().toString().trim();
                DESA=etDesa.getText().toString().trim();
                // Checks stop at the first blank field and show one message at a time. For
                // example, with NIK filled and name blank, only the name message appears.
                if(NIK.equalsIgnoreCase("")) Toast.makeText(RegistrasiManual.this, "NIK belum diisi!", Toast.LENGTH_LONG).show();
                else if(NAMA.equalsIgnoreCase("")) Toast.makeText(RegistrasiManual.this, "Nama Lengkap belum diisi!", Toast.LENGTH_LONG).show();
                else if(HP.equalsIgnoreCase("")) Toast.makeText(RegistrasiManual.this, "HP belum diisi!", Toast.LENGTH_LONG).show();
                else if(DESA.equalsIgnoreCase("")) Toast.makeText(RegistrasiManual.this, "DESA belum diisi!", Toast.LENGTH_LONG).show();
                else{
                    overlay.setVisibility(View.VISIBLE);
                    pDialog=new ProgressDialog(RegistrasiManual.this);
                    pDialog.setMessage("Mengirim Data...");
                    pDialog.setIndeterminate(false);
                    pDialog.setCancelable(false);
                    pDialog.show();
                    // DESA is sent as typed or picked text, not as an id. The server's code 3
                    // reports that the village was not found.
                    conn.reg_manual(NIK, HP, NAMA, DESA, new Connector.OnCompletedListener() {
                        @Override
                        public void OnCompleted(Object p) {
                            pDialog.dismiss();
                            overlay.setVisibility(View.GONE);
                            Intent i= new Intent(RegistrasiManual.this,RegistrasiStatus.class);
                            i.putExtra("NIK", NIK);
                            startActivityForResult(i,0);
                        }

                        @Override
                        public void OnFailed(int errcode) {
                            pDialog.dismiss();
                            overlay.setVisibility(View.GONE);
                            if(errcode==2){
                                Toast.makeText(RegistrasiManual.this, "NIK telah terdaftar!", Toast.LENGTH_LONG).show();
                            }else if(errcode==3){
                                Toast.makeText(RegistrasiManual.this, "Desa/Kelurahan tidak ditemukan!", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });

        // The village load starts as soon as the listeners are set. The overlay and dialog block
        // input until it finishes or fails.
        overlay.setVisibility(View.VISIBLE);
        pDialog=new ProgressDialog(RegistrasiManual.this);
        pDialog.setMessage("Mohon Menunggu...");
        pDialog.setCancelable(false);
        pDialog.show();
        conn.getDesa(new Connector.OnCompletedListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void OnCompleted(Object p) {
                // Both lists are cleared before parsing, so a repeated callback does not duplicate
                // suggestions.
                data.clear();
                arrDesa.clear();
                try {
                    // A body that is not a JSON array throws here. The catch below only hides the
                    // overlay and dialog, leaving etDesa without suggestions.
                    final JSONArray array=new JSONArray(p.toString());
                    AsyncTask<Integer, Integer, Integer> async = new AsyncTask<Integer, Integer, Integer>() {
                        protected Integer doInBackground(Integer... properti) {
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    try {
                                        // An entry missing "desa_id" or "desa_nama" throws before
                                        // data.add, so it is logged and skipped in both lists.
                                        // Indexes in data and arrDesa stay aligned.
                                        JSONObject j = array.getJSONObject(i);
                                        HashMap<String, Object> child_data = new HashMap<String, Object>();
                                        child_data.put("id", j.getString("desa_id"));
                                        child_data.put("nama", j.getString("desa_nama"));
                                        data.add(child_data);
                                        arrDesa.add(j.getString("desa_nama"));
                                    } catch (JSONException ex) {
                                        Log.e("Connector JSON", ex.getMessage());
                                    }
                                }
                            }
                            // onPostExecute does not use this value.
                            return 0;
                        }

                        // Runs on the main thread after parsing, so it may touch the overlay, the
                        // dialog and etDesa.
                        protected void onPostExecute(Integer p) {
                            super.onPostExecute(p);
                            overlay.setVisibility(View.GONE);
                            pDialog.dismiss();

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(RegistrasiManual.this,android.R.layout.simple_list_item_1,arrDesa);
                            etDesa.setAdapter(adapter);
                            // A threshold of 1 shows suggestions after the first typed character.
                            etDesa.setThreshold(1);
                        }
                    };
                    async.execute();
                } catch (JSONException e) {
                    overlay.setVisibility(View.GONE);
                    pDialog.dismiss();
                }
            }

            @Override
            public void OnFailed(int errcode) {
                // On failure the form stays usable, just without village suggestions.
                overlay.setVisibility(View.GONE);
                pDialog.dismiss();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 1 from the status screen is passed up, as Registrasi does, so the whole chain
        // closes.
        if (resultCode==1) {
            // For example, when the status screen returns 1, this screen returns 1, then
            // Registrasi returns 1, and Login finishes.
            setResult(1);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // An explicit 0 keeps Registrasi open, because it reacts only to 1.
        setResult(0);
        super.onBackPressed();
    }
}
