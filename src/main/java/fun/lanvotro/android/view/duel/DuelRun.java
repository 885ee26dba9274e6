package fun.lanvotro.android.view.duel;

import android.support.v7.app.AppCompatActivity;

/**
 * The duel itself; DuelBuat opens it once the questions are in.
 */
public class DuelRun extends AppCompatActivity {
}
