/*
 * Holds an untyped list of locations that the host fills through add, remove, replaceData or
 * clear, and binds each row by casting the item to ExcludedLocation, so every item must be an
 * ExcludedLocation or a subclass such as MyLocation. Both row controls route through notifyClick,
 * which reads the holder's position when the tap happens rather than the position the row was
 * bound at.
 */
package eu.norvonia.adapters.rv;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.norvonia.R;
import eu.norvonia.db.entity.ExcludedLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists ExcludedLocation and MyLocation objects by address. Tapping the address reports a
 * completed address, tapping the fill-in control an address still to be completed.
 */
public class ExcludedLocationsRVAdapter extends RecyclerView.Adapter<ExcludedLocationsRVAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Object location, int position, boolean isAddressCompleted);
    }

    private final LayoutInflater inflater;
    /**
     * Items are stored as Object; onBindViewHolder casts each one, so an item that is not an
     * ExcludedLocation throws ClassCastException when its row is bound.
     */
    private final List<Object> locations = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public ExcludedLocationsRVAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void add(Object location) {
        locations.add(location);
        // The new item sits at the last index: after adding to an empty list, size minus one gives
        // 0.
        notifyItemInserted(locations.size() - 1);
    }

    public void remove(int position) {
        locations.remove(position);
        notifyItemRemoved(position);
    }

    public void clear() {
        locations.clear();
    }

    public void replaceData(List<Object> data) {
        locations.clear();
        locations.addAll(data);
        // Whole-list notification, so every visible row is bound again.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_location, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Object location = locations.get(position);
        holder.address.setText(((ExcludedLocation) location).getAddress());
        holder.address.setOnClickListener(v -> notifyClick(location, holder, true));
        holder.fillIn.setOnClickListener(v -> notifyClick(location, holder, false));
    }

    private void notifyClick(Object location, ViewHolder holder, boolean isAddressCompleted) {
        if (onItemClickListener != null) {
            // getAdapterPosition follows inserts and removals made after binding, and is
            // RecyclerView.NO_POSITION while the row is pending removal.
            onItemClickListener.onItemClick(location, holder.getAdapterPosition(), isAddressCompleted);
        }
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView address;
        final View fillIn;

        ViewHolder(View itemView) {
            super(itemView);
            address = itemView.findViewById(R.id.address);
            fillIn = itemView.findViewById(R.id.fill_in);
        }
    }
}
