/*
 * Backs a list of strings in which the row at the position given to the constructor shows a
 * selection marker, and each row can show a play control. Rows are recycled through a ViewHolder
 * kept in the view's tag. Taps on a row's text or play control are reported with the row position
 * to one static listener, so the most recent listener set applies to every instance.
 */
package eu.norvonia.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.norvonia.R;

import java.util.Vector;

public class ChoiseAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private Context context;

    private Vector<String> values;
    private int posisionChoise;
    private boolean isPlay;

    /**
     * Static, so setOnItemClickListener on any instance replaces the listener for all of them.
     */
    public static OnClickItemChoiseListener listener;

    public ChoiseAdapter(Activity activity, Vector<String> values, int choise, boolean isPlay) {
        layoutInflater = activity.getLayoutInflater();
        context = activity;

        this.values = values;
        this.posisionChoise = choise;
        this.isPlay = isPlay;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewGroup vg = null;
        ViewHolder holder;

        // A recycled row already carries its holder in its tag; a newly inflated row gets one
        // created and attached.
        if (convertView != null) {
            vg = (ViewGroup) convertView;
            holder = (ViewHolder) convertView.getTag();
        } else {

            vg = (ViewGroup) layoutInflater.inflate(R.layout.item_choise, parent, false);
            holder = new ViewHolder(vg);
            vg.setTag(holder);
        }

        // INVISIBLE keeps the marker's space so unselected rows stay aligned, while GONE below
        // removes the play control's space entirely.
        if (position == posisionChoise) {
            holder.choise.setVisibility(View.VISIBLE);
        } else {
            holder.choise.setVisibility(View.INVISIBLE);
        }

        holder.play.setVisibility(isPlay ? View.VISIBLE : View.GONE);
        // Listeners are set on every bind because a recycled row would otherwise report the
        // position it was first bound to; the listener field is read at tap time, so one set later
        // still applies.
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(holder.play, position);
            }
        });
        holder.name.setText(values.get(position));
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(holder.name, position);
            }
        });

        return vg;
    }

    private static class ViewHolder {
        public TextView name;
        public View choise;
        public View play;

        public ViewHolder(ViewGroup vg) {
            this.name = vg.findViewById(R.id.name);
            this.choise = vg.findViewById(R.id.choise);
            this.play = vg.findViewById(R.id.play);
        }
    }

    public void setOnItemClickListener(OnClickItemChoiseListener listener) {
        this.listener = listener;
    }

    public interface OnClickItemChoiseListener {
        void onItemClick(View view, int position);
    }
}
