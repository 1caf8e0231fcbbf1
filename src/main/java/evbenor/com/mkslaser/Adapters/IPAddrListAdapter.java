/*
 * Binds each address string of the given list to an item_ip_addr row. The list is held by
 * reference, so its owner changes it and notifies the adapter. The click listener is set again on
 * every bind, sends the address that was bound, and reads the position only at tap time.
 */
package evbenor.com.mkslaser.Adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.R;

/**
 * Lists the addresses found by the SSDP search; a tap hands the address to the listener.
 */
public class IPAddrListAdapter extends RecyclerView.Adapter<IPAddrListAdapter.ViewHolder> {
    private static final String TAG = "IPAddrListAdapter";
    private List<String> mList;
    /**
     * May stay null; taps are then only logged.
     */
    private OnRecyclerViewOnClickListener onItemClick;

    public IPAddrListAdapter(List<String> list) {
        mList = list;
    }

    public void setOnItemClick(OnRecyclerViewOnClickListener listener) {
        onItemClick = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ip_addr, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String ip = mList.get(position);
        holder.ip_addr.setText(ip);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: " + ip);
                if (onItemClick != null) {
                    // getAdapterPosition is read at tap time and is NO_POSITION (-1) if the row
                    // was removed before the tap.
                    onItemClick.onItemClick(v, ip, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView ip_addr;

        ViewHolder(View itemView) {
            super(itemView);
            ip_addr = itemView.findViewById(R.id.ip_addr);
        }
    }
}
