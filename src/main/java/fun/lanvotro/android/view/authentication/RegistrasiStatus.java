/*
 * Collects a username, password and code for the NIK passed in by the caller, rejects blank
 * entries locally, and sends the rest to Connector.reg_verifikasi. While the request runs, an
 * overlay and a progress dialog that cannot be cancelled block input, and either callback clears
 * both. On success the screen opens RegistrasiSukses with the username, sets result 1 and
 * finishes. A back press sets result 0, so the calling activity can tell the two outcomes apart.
 */
package fun.lanvotro.android.view.authentication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fun.lanvotro.android.R;
import fun.lanvotro.android.lib.Connector;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RegistrasiStatus extends AppCompatActivity {

    TextView lblNIK;
    EditText etUSR, etPWD, etKode;
    ImageView btShowP;
    /**
     * Each tap flips PassState and sets the matching transformation and icon in the same branch,
     * so the flag and the field stay in step.
     */
    boolean PassState = false;
    LinearLayout btRegistrasi;

    FrameLayout overlay;
    ProgressDialog pDialog;

    String NIK, USERNAME, PASSWORD, KODE;
    Connector conn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrasi_status);

        // NIK comes only from the launching intent. If the extra is missing, the label reads "NIK
        // : null" and null is passed on to reg_verifikasi.
        NIK = getIntent().getStringExtra("NIK");

        // One Connector is built here and reused for every submit.
        conn = new Connector(RegistrasiStatus.this);

        overlay = (FrameLayout)findViewById(R.id.overlay);
        lblNIK = (TextView)findViewById(R.id.lblNIK);
        lblNIK.setText("NIK : "+NIK);
        etUSR = (EditText)findViewById(R.id.etUSR);
        etPWD = (EditText)findViewById(R.id.etPWD);
        etKode = (EditText)findViewById(R.id.etKode);
        btShowP = (ImageView)findViewById(R.id.btShowP);
        btShowP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!PassState){
                    PassState = true;
                    // A null transformation shows the raw characters. The else branch restores
                    // masking with a new PasswordTransformationMethod.
                    etPWD.setTransformationMethod(null);
                    btShowP.setImageResource(R.drawable.ic_password_unshow);
                }else{
                    PassState = false;
                    etPWD.setTransformationMethod(new PasswordTransformationMethod());
                    btShowP.setImageResource(R.drawable.ic_password_show);
                }
            }
        });

        btRegistrasi = (LinearLayout)findViewById(R.id.btRegistrasi);
        btRegistrasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each field is trimmed before the check, so input made only of spaces counts as
                // empty. Focus always returns to the username field, whichever field was blank.
                if(etUSR.getText().toString().trim().equalsIgnoreCase("")||
                        etPWD.getText().toString().trim().equalsIgnoreCase("")||
                        etKode.getText().toString().trim().equalsIgnoreCase("")
                        ){
                    Toast.makeText(RegistrasiStatus.this,"Semua Rincian Akun belum diisi dengan benar!",Toast.LENGTH_LONG).show();
                    etUSR.requestFocus();
                }else{
                    // Hiding the keyboard needs the window token of the focused view. With no
                    // focus there is nothing to hide, so the step is skipped.
                    View view1 = getCurrentFocus();
                    if (view1 != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                    }

                    // The trimmed values are kept in fields because the success callback reads
                    // USERNAME after onClick has returned.
                    USERNAME = etUSR.getText().toString().trim();
                    PASSWORD = etPWD.getText().toString().trim();
                    KODE = etKode.getText().toString().trim();

                    // The overlay together with setCancelable(false) stops a second submit while
                    // the request is in flight.
                    overlay.setVisibility(View.VISIBLE);
                    pDialog = new ProgressDialog(RegistrasiStatus.this);
                    pDialog.setMessage("Verifikasi Akun...");
                    pDialog.setIndeterminate(false);
                    pDialog.setCancelable(false);
                    pDialog.show();
                    conn.reg_verifikasi(NIK, USERNAME, PASSWORD, KODE, new Connector.OnCompletedListener() {
                        @Override
                        public void OnCompleted(Object o) {
                            pDialog.dismiss();
                            overlay.setVisibility(View.GONE);
                            Intent i = new Intent(RegistrasiStatus.this,RegistrasiSukses.class);
                            i.putExtra("USERNAME",USERNAME);
                            startActivity(i);
                            // RegistrasiSukses is started first, then result 1 is set before
                            // finish so the caller receives it.
                            setResult(1);
                            finish();
                        }

                        @Override
                        public void OnFailed(int errcode) {
                            pDialog.dismiss();
                            overlay.setVisibility(View.GONE);
                            // Per the messages, code 2 is a wrong verification code and code 3 a
                            // username already taken. Any other code only closes the dialog and
                            // overlay, with no message, leaving the form filled for another try.
                            if(errcode==2){
                                Toast.makeText(RegistrasiStatus.this,"Kode Verfikasi tidak sesuai!",Toast.LENGTH_LONG).show();
                            }else if(errcode==3){
                                Toast.makeText(RegistrasiStatus.this,"Username telah digunakan!",Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });



    }

    @Override
    public void onBackPressed() {
        // Result 0 is set before super, so it is already in place when the activity finishes.
        setResult(0);
        super.onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its font handling apply to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
