/*
 * Shows a ranking screen with three levels, kelurahan, kecamatan and kota, each with a ranked list
 * and the user's own entry. onCreate shows a loading dialog and an overlay, then setData passes a
 * listener to the Connector. Its reply is parsed as JSON on a background AsyncTask into arrData
 * (the list for each level) and myRank (the own entry for each level), both keyed by the level
 * name. When parsing ends, the header and list are rebuilt for the level held in STATE. The three
 * tab handlers change STATE and redraw from those stored maps without reloading, while
 * pull-to-refresh runs setData again.
 */
package fun.lanvotro.android.view.statistik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fun.lanvotro.android.AppConfig;
import fun.lanvotro.android.Launcher;
import fun.lanvotro.android.R;
import fun.lanvotro.android.adapter.StatistikAdapter;
import fun.lanvotro.android.lib.Connector;
import fun.lanvotro.android.lib.PromptLoading;
import fun.lanvotro.android.model.m_auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Statistik extends AppCompatActivity {

    m_auth auth;
    Connector conn;
    PromptLoading pDialog;

    /**
     * Scratch holders reused by the parser. data gets a new list before each level and item a new
     * map before each row, so the lists and maps stored in arrData and myRank never share an
     * instance.
     */
    HashMap<String, Object> item;
    ArrayList<HashMap<String, Object>> data;

    SwipeRefreshLayout layout;

    TextView lblNama, lblRank, lblStatus, lblPoin;
    ImageView imgRank;
    FrameLayout btKelurahan, btKecamatan, btKota, overlay;
    ListView lvData;
    StatistikAdapter adapter;

    /**
     * Level currently displayed, always one of the three keys used in arrData and myRank; it
     * starts at kelurahan, so the first load shows that level.
     */
    String STATE = "kelurahan";
    /**
     * Both maps are written only inside the background parse; the tab handlers and onPostExecute
     * read them on the main thread.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> arrData = new HashMap<>();
    HashMap<String, HashMap<String, Object>> myRank = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fades this screen in over the previous one.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_statistik);

        auth = new m_auth(this);
        conn = new Connector(this);

        overlay = (FrameLayout) findViewById(R.id.overlay);
        lblRank = (TextView) findViewById(R.id.lblRank);
        lblNama = (TextView) findViewById(R.id.lblNama);
        lblStatus = (TextView) findViewById(R.id.lblStatus);
        lblPoin = (TextView) findViewById(R.id.lblPoin);
        imgRank = (ImageView) findViewById(R.id.imgRank);
        btKelurahan = (FrameLayout) findViewById(R.id.btKelurahan);
        btKecamatan = (FrameLayout) findViewById(R.id.btKecamatan);
        btKota = (FrameLayout) findViewById(R.id.btKota);
        lvData = (ListView) findViewById(R.id.lvData);

        // The overlay stays up until the load ends. onPostExecute, a JSON error in OnCompleted and
        // OnFailed each hide it.
        overlay.setVisibility(View.VISIBLE);

        pDialog = new PromptLoading(this);
        pDialog.setMessage("Menghitung Statistik...");
        // Marked not cancelable; it is closed by the two listeners below or by the load callbacks.
        pDialog.setCancelable(false);

        pDialog.setOnTrueListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relaunches this screen with the same intent, so a retry runs the whole of
                // onCreate again rather than calling setData in place.
                pDialog.dismiss();
                finish();
                startActivity(getIntent());
            }
        });

        pDialog.setOnFalseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The other choice simply closes the screen.
                pDialog.dismiss();
                finish();
            }
        });

        pDialog.show();
        setData();

        layout = (SwipeRefreshLayout) findViewById(R.id.layout);
        layout.setColorSchemeResources(R.color.mainPrimary, R.color.mainPrimary, android.R.color.white);

        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setData();
                // The spinner is stopped after a fixed 2000 ms, whether or not the reload has
                // finished by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layout.setRefreshing(false);
                    }
                }, 2000);

            }
        });

    }

    /**
     * Switching tabs only changes STATE and rebinds from the stored maps; no request is made. The
     * chosen tab gets mainPrimaryDark and the other two get colorAccent. The View parameter fits
     * the signature Android expects for click handlers.
     */
    public void showKelurahan(View v) {
        btKota.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        btKecamatan.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        btKelurahan.setBackgroundColor(getResources().getColor(R.color.mainPrimaryDark));
        STATE = "kelurahan";
        setMyRank(myRank.get(STATE));
        // arrData.get(STATE) is null while a reload runs or after a failed one; the adapter then
        // shows an empty list.
        adapter = new StatistikAdapter(Statistik.this, arrData.get(STATE));
        lvData.setAdapter(adapter);
    }

    /**
     * Same pattern as showKelurahan, for the kecamatan level.
     */
    public void showKecamatan(View v) {
        btKota.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        btKelurahan.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        btKecamatan.setBackgroundColor(getResources().getColor(R.color.mainPrimaryDark));
        STATE = "kecamatan";
        setMyRank(myRank.get(STATE));
        adapter = new StatistikAdapter(Statistik.this, arrData.get(STATE));
        lvData.setAdapter(adapter);
    }

    /**
     * Same pattern as showKelurahan, for the kota level.
     */
    public void showKota(View v) {
        btKelurahan.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        btKecamatan.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        btKota.setBackgroundColor(getResources().getColor(R.color.mainPrimaryDark));
        STATE = "kota";
        setMyRank(myRank.get(STATE));
        adapter = new StatistikAdapter(Statistik.this, arrData.get(STATE));
        lvData.setAdapter(adapter);
    }

    private void setData(){
        // Emptying arrData first means a tab opened during the reload shows no rows. myRank is not
        // cleared, so the header keeps the previous values until the new ones arrive.
        arrData.clear();

        conn.statistik(new Connector.OnCompletedListener() {
            @Override
            @SuppressLint("StaticFieldLeak")
            public void OnCompleted(Object result) {
                try {
                    // The whole reply must be a JSON object. If it is not, the outer catch hides
                    // the loading UI without rebinding the list or header.
                    final JSONObject obj = new JSONObject(result.toString());

                    // Parsing runs off the main thread; only onPostExecute touches views.
                    new AsyncTask<Boolean, Boolean, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Boolean... args) {

                            try {
                                data = new ArrayList<>();
                                // getJSONArray throws if a level key is missing, which ends the
                                // parse there. Levels stored before that point stay in arrData.
                                JSONArray arr = obj.getJSONArray("kelurahan");
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject json = arr.getJSONObject(i);
                                    Iterator<String> keys = json.keys();
                                    item = new HashMap<>();

                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        // Every value is stored as its string form. For example,
                                        // {"nama":"A","poin":120} becomes nama="A" and poin="120",
                                        // and a JSON null becomes the text "null".
                                        item.put(key, json.get(key).toString());
                                    }
                                    data.add(item);
                                }
                                arrData.put("kelurahan", data);

                                data = new ArrayList<>();
                                arr = obj.getJSONArray("kecamatan");
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject json = arr.getJSONObject(i);
                                    Iterator<String> keys = json.keys();
                                    item = new HashMap<>();

                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        item.put(key, json.get(key).toString());
                                    }
                                    data.add(item);
                                }
                                arrData.put("kecamatan", data);

                                data = new ArrayList<>();
                                arr = obj.getJSONArray("kota");
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject json = arr.getJSONObject(i);
                                    Iterator<String> keys = json.keys();
                                    item = new HashMap<>();

                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        item.put(key, json.get(key).toString());
                                    }
                                    data.add(item);
                                }
                                arrData.put("kota", data);

                                // The m-prefixed objects hold the user's own row for each level
                                // and go into myRank under the plain level name; for example,
                                // mkota is stored under kota.
                                JSONObject json = obj.getJSONObject("mkelurahan");
                                Iterator<String> keys = json.keys();
                                item = new HashMap<>();

                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    item.put(key, json.get(key).toString());
                                }
                                myRank.put("kelurahan", item);

                                json = obj.getJSONObject("mkecamatan");
                                keys = json.keys();
                                item = new HashMap<>();

                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    item.put(key, json.get(key).toString());
                                }
                                myRank.put("kecamatan", item);

                                json = obj.getJSONObject("mkota");
                                keys = json.keys();
                                item = new HashMap<>();

                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    item.put(key, json.get(key).toString());
                                }
                                myRank.put("kota", item);

                                return true;

                            } catch (JSONException e) {
                                Log.e("Connector JSON", e.getMessage());
                                return false;
                            }
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            // Runs for both outcomes because result is never checked. After a
                            // parse error, the header and list show whatever was stored before the
                            // exception.
                            super.onPostExecute(result);

                            // The check matters on the pull-to-refresh path, where the dialog is
                            // not shown again.
                            if (pDialog.isShowing())
                                pDialog.dismiss();

                            overlay.setVisibility(View.GONE);
                            setMyRank(myRank.get(STATE));
                            adapter = new StatistikAdapter(Statistik.this, arrData.get(STATE));
                            lvData.setAdapter(adapter);
                        }

                    }.execute();

                } catch (JSONException e) {
                    Log.e("CONVERT JSON", e.getMessage());

                    if (pDialog.isShowing())
                        pDialog.dismiss();

                    overlay.setVisibility(View.GONE);
                }
            }

            @Override
            public void OnFailed(int code) {
                // The adapter only exists after a successful load
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                pDialog.dismiss();
                // After a failed request the screen keeps whatever list and header were last
                // bound.
                overlay.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A level with no rank of its own, as after a failed load, leaves the header as it is.
     */
    private void setMyRank(HashMap<String, Object> data) {
        if (data == null) return;
        // Set Data To Layout
        lblNama.setText(AppConfig.NullString(data.get("nama")));
        // Wins, draws and losses come from menang, seri and kalah, separated by three tab
        // characters each.
        lblStatus.setText("W: "+AppConfig.NullString(data.get("menang"))+"\t\t\tD: "+AppConfig.NullString(data.get("seri"))+"\t\t\tL: "+AppConfig.NullString(data.get("kalah")));
        lblPoin.setText(AppConfig.number(AppConfig.NullNumber(data.get("poin"))));
        // Ranks 1 to 3 replace the number with a medal image, and above 3 the number is shown. A
        // rank of 0 or below changes neither view; for example, 0 keeps what the previously shown
        // level displayed.
        int rank = AppConfig.NullNumber(data.get("rank"));

        if (rank == 1) {
            imgRank.setImageResource(R.drawable.ic_first);
            imgRank.setVisibility(View.VISIBLE);
            lblRank.setVisibility(View.GONE);

        } else if (rank == 2) {
            imgRank.setImageResource(R.drawable.ic_second);
            imgRank.setVisibility(View.VISIBLE);
            lblRank.setVisibility(View.GONE);

        } else if (rank == 3) {
            imgRank.setImageResource(R.drawable.ic_third);
            imgRank.setVisibility(View.VISIBLE);
            lblRank.setVisibility(View.GONE);

        } else if (rank > 3) {
            lblRank.setText(String.valueOf(rank));
            lblRank.setVisibility(View.VISIBLE);
            imgRank.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause, so Launcher is told each time this screen comes
        // to the front and each time it leaves.
        Launcher.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Launcher.activityPaused();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so its font handling applies to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void back(View v) {
        finish();
        // Sets the exit animation: the incoming screen uses R.anim.nothing and this one fades out.
        overridePendingTransition(R.anim.nothing, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same exit animation as back, applied after the default back handling has finished the
        // activity.
        overridePendingTransition(R.anim.nothing, android.R.anim.fade_out);
    }

}
