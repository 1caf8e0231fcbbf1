/*
 * Binds each meterailInfo to an item_material cell, setting the image resource and the name on
 * every bind because cells are reused. The click listener goes on the image only, so taps on the
 * name do nothing. The list is held by reference, so its owner updates it and notifies the
 * adapter.
 */
package evbenor.com.mkslaser.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.meterailInfo;
import evbenor.com.mkslaser.R;

/**
 * Grid cells of the material screen: image and name; a tap on the image hands its resource id
 * (as a string) to the listener.
 */
public class MeterailListAdapter extends RecyclerView.Adapter<MeterailListAdapter.ViewHolder> {

    private List<meterailInfo> mList;
    /**
     * Null means taps on the image are ignored.
     */
    private OnRecyclerViewOnClickListener listener;

    public MeterailListAdapter(List<meterailInfo> list) {
        this.mList = list;
    }

    public void setOnItemClick(OnRecyclerViewOnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_material, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final meterailInfo info = mList.get(position);
        holder.tv_image.setImageResource(info.getImageId());
        holder.tv_name.setText(info.getName());
        holder.tv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The id is sent as decimal text through the String overload, so an id of 42
                    // arrives as "42" and the receiver must parse it back.
                    listener.onItemClick(v, String.valueOf(info.getImageId()), holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView tv_image;
        TextView tv_name;

        ViewHolder(View itemView) {
            super(itemView);
            tv_image = (ImageView) itemView.findViewById(R.id.tv_image);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
