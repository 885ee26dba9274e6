/*
 * Shows the text passed in the launching intent's "KET" extra and offers only a way out. The exit
 * button and the back key run the same two steps: Launcher.activityPaused() and then
 * finishAffinity(), which finishes this activity together with the activities below it that share
 * its task affinity.
 */
package fun.lanvotro.android.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import fun.lanvotro.android.Launcher;
import fun.lanvotro.android.R;

public class Maintenance extends AppCompatActivity {
    String KET="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_maintenance);
        KET=getIntent().getStringExtra("KET");
        ((TextView)findViewById(R.id.lblKet)).setText(KET);
        findViewById(R.id.btKeluar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Launcher.activityPaused();
                finishAffinity();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does not just pop this screen: it repeats the exit button's steps, so going back
        // never reveals the activities underneath.
        Launcher.activityPaused();
        finishAffinity();
    }
}
