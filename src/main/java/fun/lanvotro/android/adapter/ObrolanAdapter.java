/*
 * Renders chat messages in a ListView, each map holding usr, msg, time and sometimes scope.
 * Messages whose usr matches the logged-in account name, ignoring case, use the own-message
 * layout; others use the player layout with the sender's name, initial and, for a scope other than
 * "0", a GM badge. A message from today shows only its time, while older ones show the full stored
 * value.
 */
package fun.lanvotro.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fun.lanvotro.android.AppConfig;
import fun.lanvotro.android.R;
import fun.lanvotro.android.model.m_auth;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ObrolanAdapter extends BaseAdapter {
    Context context;
    /**
     * Holds the caller's list itself, so getCount and getView see its current content.
     */
    ArrayList<HashMap<String, Object>> data;
    HashMap<String, Object> item;
    m_auth auth;

    public ObrolanAdapter(Context context,ArrayList<HashMap<String, Object>> mapKuis) {
        this.context = context;
        this.data = mapKuis;
        auth = new m_auth(context);
    }
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // Inflates a fresh row on every call and ignores the recycled view, so each row starts
        // from the layout's defaults.
        view = LayoutInflater.from(context).inflate(R.layout.obrolan_item,viewGroup,false);
        item = data.get(i);

        LinearLayout anda = (LinearLayout) view.findViewById(R.id.anda);
        LinearLayout player = (LinearLayout) view.findViewById(R.id.player);

        TextView lblTimeAnda = (TextView) view.findViewById(R.id.lblTimeA);
        EmojiconTextView lblAnda = (EmojiconTextView) view.findViewById(R.id.lblAnda);

        TextView lblTimePlayer = (TextView) view.findViewById(R.id.lblTimeP);
        EmojiconTextView lblPlayer = (EmojiconTextView) view.findViewById(R.id.lblPlayer);
        TextView imgPlayer = (TextView) view.findViewById(R.id.imgPlayer);
        TextView lblPlayerName = (TextView) view.findViewById(R.id.lblNamaPlayer);
        TextView lblGm = (TextView) view.findViewById(R.id.lblGM);

        String formattedTime = AppConfig.NullString(item.get("time"));
        // Compares the message's date, from formatDate, with today's from AppConfig.format of
        // getDate; only on a match is the value cut down with formatTime, otherwise it is shown as
        // stored.
        if (AppConfig.formatDate(formattedTime).equalsIgnoreCase(AppConfig.format(AppConfig.getDate()))){
            formattedTime = AppConfig.formatTime(formattedTime);
        }

        // usr must be present, since toString is called on it; the match against akun_nama ignores
        // case.
        if (item.get("usr").toString().equalsIgnoreCase(auth.getAkun().akun_nama)){
            anda.setVisibility(View.VISIBLE);
            player.setVisibility(View.GONE);
            lblAnda.setText(AppConfig.NullString(item.get("msg")));
            lblTimeAnda.setText(formattedTime);
        }else{
            player.setVisibility(View.VISIBLE);
            anda.setVisibility(View.GONE);
            lblGm.setVisibility(View.GONE);
            lblPlayer.setText(AppConfig.NullString(item.get("msg")));
            lblTimePlayer.setText(formattedTime);
            lblPlayerName.setText(AppConfig.NullString(item.get("usr")));
            // The avatar shows the first letter uppercased, so usr "zeta" shows "Z"; this needs a
            // non-empty usr.
            imgPlayer.setText(AppConfig.NullString(item.get("usr")).substring(0,1).toUpperCase());

            if (item.get("scope") != null) {
                // Any scope other than "0", such as "1", marks a game master: the badge appears
                // and the initial gives way to the gm drawable.
                if (!AppConfig.NullString(item.get("scope")).equalsIgnoreCase("0")){
                    lblGm.setVisibility(View.VISIBLE);
                    imgPlayer.setText("");
                    imgPlayer.setBackgroundResource(R.drawable.gm);
                }
            }
        }

        return view;
    }
}
