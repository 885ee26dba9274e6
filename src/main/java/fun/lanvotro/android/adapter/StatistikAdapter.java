/*
 * Lists player standings in a ListView in the order given, each row showing the name, the W, D and
 * L counts and the points formatted by AppConfig.number. Positions 0 to 2 show the first, second
 * and third medal images, and later positions show the number position + 1 instead.
 */
package fun.lanvotro.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fun.lanvotro.android.AppConfig;
import fun.lanvotro.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class StatistikAdapter extends BaseAdapter {

    private Context context;
    /**
     * Starts empty so a null list from the caller still gives a count of 0.
     */
    private ArrayList<HashMap<String, Object>> data = new ArrayList<>();
    private HashMap<String, Object> item;

    public StatistikAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
        this.context = context;
        // A level that has not loaded stays an empty list.
        if (data != null) this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows hand out no item object; callers read the list they passed in.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // Inflate
        view = LayoutInflater.from(context).inflate(R.layout.statistik_item, viewGroup, false);
        TextView lblNama = (TextView) view.findViewById(R.id.lblNama);
        TextView lblStatus = (TextView) view.findViewById(R.id.lblStatus);
        TextView lblPoin = (TextView) view.findViewById(R.id.lblPoin);
        // Rank
        TextView lblRank = (TextView) view.findViewById(R.id.lblRank);
        ImageView imgRank = (ImageView) view.findViewById(R.id.imgRank);

        // nama must be present, since toString is called on it; the other fields go through
        // AppConfig's null helpers.
        item = data.get(position);

        // SET!
        lblNama.setText(item.get("nama").toString());
        // Tabs space the three counts apart on one line, such as W: 5, D: 1 and L: 2.
        lblStatus.setText("W: " + AppConfig.NullString(item.get("menang"))
                + "\t\t\tD: " + AppConfig.NullString(item.get("seri"))
                + "\t\t\tL: " + AppConfig.NullString(item.get("kalah")));
        lblPoin.setText(AppConfig.number(AppConfig.NullNumber(item.get("poin"))));

        // Each branch sets the visibility of both the image and the label, so exactly one of them
        // shows on every row.
        if (position == 0){
            // Image 1
            imgRank.setImageResource(R.drawable.ic_first);
            imgRank.setVisibility(View.VISIBLE);
            lblRank.setVisibility(View.GONE);
        }else if (position == 1){
            // Image 2
            imgRank.setImageResource(R.drawable.ic_second);
            imgRank.setVisibility(View.VISIBLE);
            lblRank.setVisibility(View.GONE);
        }else if (position == 2){
            // Image 3
            imgRank.setImageResource(R.drawable.ic_third);
            imgRank.setVisibility(View.VISIBLE);
            lblRank.setVisibility(View.GONE);
        }else if (position > 2){
            // The label holds the 1-based rank, so position 3 shows 4.
            lblRank.setText(String.valueOf(position + 1));
            lblRank.setVisibility(View.VISIBLE);
            imgRank.setVisibility(View.GONE);
        }

        return view;
    }
}
