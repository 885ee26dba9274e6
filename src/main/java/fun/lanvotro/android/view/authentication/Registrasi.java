/*
 * First registration step: it takes a NIK and a phone number and sends them through
 * Connector.reg_nik. On success it opens RegistrasiStatus with the NIK. On error code 3 it opens
 * RegistrasiManual with both values prefilled, and on code 2 it reports that the NIK is already
 * registered. Both child screens are started for a result. A result of 1 from either is passed
 * upward with setResult(1), so Login also closes. The back key and the login link end this screen
 * without that result.
 */
package fun.lanvotro.android.view.authentication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fun.lanvotro.android.R;
import fun.lanvotro.android.lib.Connector;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Registrasi extends AppCompatActivity {
    EditText etNIK,etHP;
    LinearLayout btRegistrasi;
    TextView btLogin;
    Connector conn;
    ProgressDialog pDialog;
    /**
     * Hold the trimmed values captured at submit time. The callbacks read these fields, so they
     * must be set before reg_nik is called.
     */
    String NIK,HP;
    FrameLayout overlay;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrasi);
        conn=new Connector(this);
        overlay=(FrameLayout)findViewById(R.id.overlay);
        etNIK=(EditText)findViewById(R.id.etNIK);
        etHP=(EditText)findViewById(R.id.etHP);
        btLogin=(TextView)findViewById(R.id.btLogin);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() without setResult returns RESULT_CANCELED (0), which Login ignores, so
                // the user lands back on sign-in.
                finish();
            }
        });
        btRegistrasi=(LinearLayout)findViewById(R.id.btRegistrasi);
        btRegistrasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-blank after trimming. Input made only of spaces counts
                // as empty and goes to the else branch.
                if(!etNIK.getText().toString().trim().equalsIgnoreCase("")
                       && !etHP.getText().toString().trim().equalsIgnoreCase("")){
                    View viewlog = getCurrentFocus();
                    if (viewlog != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(viewlog.getWindowToken(), 0);
                    }
                    NIK=etNIK.getText().toString().trim();
                    HP=etHP.getText().toString().trim();
                    overlay.setVisibility(View.VISIBLE);
                    pDialog=new ProgressDialog(Registrasi.this);
                    pDialog.setMessage("Mengirim Verifikasi...");
                    pDialog.setIndeterminate(false);
                    pDialog.setCancelable(false);
                    pDialog.show();
                    conn.reg_nik(NIK, HP, new Connector.OnCompletedListener() {
                        @Override
                        public void OnCompleted(Object p) {
                            // Here the dismiss is guarded by isShowing. OnFailed dismisses without
                            // that check.
                            if(pDialog.isShowing()){
                                pDialog.dismiss();
                            }
                            overlay.setVisibility(View.GONE);
                            Intent i= new Intent(Registrasi.this,RegistrasiStatus.class);
                            i.putExtra("NIK", NIK);
                            // Registrasi stays under the status screen and closes only when that
                            // screen returns 1 through onActivityResult.
                            startActivityForResult(i,0);
                        }

                        @Override
                        public void OnFailed(int errcode) {
                            pDialog.dismiss();
                            overlay.setVisibility(View.GONE);
                            // Code 3 routes to the manual form and carries NIK and HP so they need
                            // not be retyped. Codes other than 2 and 3 show nothing.
                            if(errcode==3){
                                Intent i= new Intent(Registrasi.this,RegistrasiManual.class);
                                i.putExtra("NIK", NIK);
                                i.putExtra("HP", HP);
                                startActivityForResult(i,0);
                            }else if(errcode==2){
                                Toast.makeText(Registrasi.this, "NIK telah terdaftar!", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }else{
                    Toast.makeText(Registrasi.this, "isikan NIK dan No HP dengan benar!", Toast.LENGTH_LONG).show();
                    etNIK.requestFocus();
                }
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode==1) {
            // Forwarding 1 lets Login's onActivityResult finish as well, so the whole chain
            // closes: status returns 1, this screen returns 1, and Login finishes.
            setResult(1);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // An explicit 0 keeps Login open, because Login reacts only to 1.
        setResult(0);
        super.onBackPressed();
    }
}
