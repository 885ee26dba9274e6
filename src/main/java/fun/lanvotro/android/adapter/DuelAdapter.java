/*
 * Shows a list of m_duel entries in a RecyclerView, each row giving the duel number, the @nick and
 * the location, and passes a tap on a row's detail area back to the caller's listener with that
 * row's entry and position.
 */
package fun.lanvotro.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fun.lanvotro.android.R;
import fun.lanvotro.android.model.m_duel;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class DuelAdapter extends RecyclerView.Adapter<DuelAdapter.ViewHolder> {

    /**
     * Scratch field shared by all holders; each bind and each click overwrite it, so it holds the
     * row touched last.
     */
    private m_duel item;
    private Context context;
    /**
     * Holds the caller's list itself, so changes to it show after the caller notifies the adapter.
     */
    private ArrayList<m_duel> data = new ArrayList<>();
    private Calendar c = Calendar.getInstance();
    private OnItemClickListener listener;

    public DuelAdapter(Context context, ArrayList<m_duel> data, OnItemClickListener listener) {
        this.context = context;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.duel_item, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // A ParseException from binding is only logged, and the row keeps whatever it showed
            // before.
            holder.onBind(position, listener);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface OnItemClickListener{
        /**
         * Receives the entry and its adapter position when a row's detail area is tapped.
         */
        void onItemClick(m_duel item, int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        protected LinearLayout btDetail;
        protected TextView lblNomor, lblNick, lblLokasi;

        public ViewHolder(View v) {
            super(v);
            btDetail = (LinearLayout) v.findViewById(R.id.btDetail);
            lblNomor = (TextView) v.findViewById(R.id.lblNoDuel);
            lblNick = (TextView) v.findViewById(R.id.lblNick);
            lblLokasi = (TextView) v.findViewById(R.id.lblLokasi);
        }

        public void onBind(final int position, final OnItemClickListener listener) throws ParseException {
            item = data.get(position);
            lblNomor.setText("Duel " + String.valueOf(item.getNomor()));
            lblNick.setText("@" + item.getNick());
            lblLokasi.setText(item.getLokasi());
            btDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads data again at the captured position when tapped, so the listener gets
                    // the entry that sits there at click time.
                    item = data.get(position);
                    listener.onItemClick(item, position);
                }
            });
        }
    }
}
