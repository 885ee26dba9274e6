/*
 * Sign-in screen that checks the two fields, then sends the trimmed credentials to Connector.login
 * behind an overlay and a non-cancelable progress dialog. On success it opens the activity whose
 * class is taken from AppConfig.MainApp and closes itself. On failure it maps error codes 2 and 3
 * to user messages. The sign-up link starts Registrasi for a result, and a result code of 1 coming
 * back closes Login as well. A boolean flag tracks whether the password field currently shows
 * plain text.
 */
package fun.lanvotro.android.view.authentication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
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

import fun.lanvotro.android.AppConfig;
import fun.lanvotro.android.R;
import fun.lanvotro.android.lib.Connector;
import fun.lanvotro.android.lib.PromptInfo;
import fun.lanvotro.android.model.m_auth;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Login extends AppCompatActivity {
    m_auth auth;
    Connector conn;
    EditText etUSR,etPWD;
    LinearLayout btLogin;
    FrameLayout overlay;
    ImageView btShowP;
    TextView btDaftar;
    /**
     * False at start, so the first tap on btShowP reveals the password.
     */
    boolean PassState=false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that library's font settings apply to views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // permitAll lifts every StrictMode thread check for this thread from here on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_login);
        auth=new m_auth(this);
        conn=new Connector(this);
        overlay=(FrameLayout)findViewById(R.id.overlay);
        etUSR=(EditText) findViewById(R.id.etUSR);
        etPWD=(EditText)findViewById(R.id.etPWD);
        btShowP=(ImageView)findViewById(R.id.btShowP);
        btShowP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null transformation shows the raw characters, and a new
                // PasswordTransformationMethod masks them again. The icon is swapped each time so
                // it always offers the opposite action.
                if(!PassState) {
                    PassState=true;
                    etPWD.setTransformationMethod(null);
                    btShowP.setImageResource(R.drawable.ic_password_unshow);
                }else{
                    PassState=false;
                    etPWD.setTransformationMethod(new PasswordTransformationMethod());
                    btShowP.setImageResource(R.drawable.ic_password_show);
                }
            }
        });

        btDaftar=(TextView)findViewById(R.id.btDaftar);
        btDaftar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Login.this, Registrasi.class);
                // Request code 0 is never checked. onActivityResult looks only at the result code.
                startActivityForResult(i,0);
            }
        });
        btLogin =(LinearLayout) findViewById(R.id.btLogin);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are checked as they are sent, trimmed.
                if(etUSR.getText().toString().trim().equalsIgnoreCase("") || etPWD.getText().toString().trim().equalsIgnoreCase("")){
                    Toast.makeText(getWindow().getContext(),"Username atau Password Tidak Boleh Kosong",Toast.LENGTH_SHORT).show();
                    etUSR.requestFocus();
                }else{
                    // getCurrentFocus can return null, so the keyboard is hidden only when some
                    // view holds focus.
                    View viewlog = getCurrentFocus();
                    if (viewlog != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(viewlog.getWindowToken(), 0);
                    }
                    USERNAME=etUSR.getText().toString().trim();
                    PASSWORD=etPWD.getText().toString().trim();
                    // The overlay and the non-cancelable dialog block the screen until a listener
                    // method runs. Both OnCompleted and OnFailed remove them.
                    overlay.setVisibility(View.VISIBLE);
                    pDialog=new ProgressDialog(Login.this);
                    pDialog.setMessage("Masuk Ke Akun Anda...");
                    pDialog.setIndeterminate(false);
                    pDialog.setCancelable(false);
                    pDialog.show();
                    conn.login(USERNAME, PASSWORD, new Connector.OnCompletedListener() {
                        @Override
                        public void OnCompleted(Object p) {
                            pDialog.dismiss();
                            overlay.setVisibility(View.GONE);
                            // The target class comes from the object stored in AppConfig.MainApp
                            // at run time. finish() then removes Login from the back stack.
                            Intent i = new Intent(Login.this, AppConfig.MainApp.getClass());
                            startActivity(i);
                            finish();
                        }

                        @Override
                        public void OnFailed(int errcode) {
                            pDialog.dismiss();
                            overlay.setVisibility(View.GONE);
                            // Only codes 2 and 3 give feedback. Any other code just clears the
                            // dialog and overlay with no message.
                            if(errcode==2) Toast.makeText(getWindow().getContext(),"Username atau Password Anda Salah",Toast.LENGTH_SHORT).show();
                            else if(errcode==3)  new PromptInfo(Login.this,"Akun Anda telah dinon-aktifkan\nSilahkan hubungi Administrator EXAMPLE APP").show();
                        }
                    });
                }
            }
        });
    }

    /**
     * These are ordinary instance fields even though they are declared after onCreate. The click
     * handler writes them on each submit.
     */
    ProgressDialog pDialog;
    String USERNAME, PASSWORD;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result 1 acts. Registrasi returns 0 on back or on its login link, which leaves
        // Login open; for example, when the status screen returns 1, Registrasi forwards 1 and
        // Login finishes too.
        if (resultCode==1) {
            finish();
        }
    }
}
