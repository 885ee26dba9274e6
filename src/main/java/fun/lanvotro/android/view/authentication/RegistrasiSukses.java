/*
 * Shows the USERNAME extra after an @. A missing extra prints as @null, since string concatenation
 * turns null into "null". Tapping btLogin opens Login.
 */
package fun.lanvotro.android.view.authentication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import fun.lanvotro.android.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shown once an account is verified: names the new username and leads back to Login.
 */
public class RegistrasiSukses extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrasi_sukses);
        ((TextView) findViewById(R.id.lblUsername)).setText("@" + getIntent().getStringExtra("USERNAME"));
        findViewById(R.id.btLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RegistrasiSukses.this, Login.class));
                // Finishing takes this screen off the back stack, so Back from Login does not
                // return here.
                finish();
            }
        });
    }
}
