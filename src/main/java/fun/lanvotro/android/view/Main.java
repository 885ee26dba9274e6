package fun.lanvotro.android.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import fun.lanvotro.android.Launcher;
import fun.lanvotro.android.R;
import fun.lanvotro.android.WoloService;
import fun.lanvotro.android.model.m_auth;
import fun.lanvotro.android.view.authentication.Login;
import fun.lanvotro.android.view.harian.HarianHome;
import fun.lanvotro.android.view.statistik.Statistik;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Home screen. With no player logged in it opens Login and closes itself; otherwise it starts
 * WoloService, which follows the quiz schedule.
 */
public class Main extends AppCompatActivity {
    m_auth auth;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = new m_auth(this);
        if (!auth.isLogged()) {
            startActivity(new Intent(this, Login.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        Launcher.intent = new Intent(this, WoloService.class);
        startService(Launcher.intent);

        findViewById(R.id.btHarian).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Main.this, HarianHome.class));
            }
        });
        findViewById(R.id.btStatistik).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Main.this, Statistik.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Launcher.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Launcher.activityPaused();
    }
}
