/*
 * Shows each AdvDevice as a row with its name, MAC, signal strength and a checked or unchecked
 * marker, plus optional default, rename, share and delete buttons. getView inflates
 * item_devices_list only when no row is recycled and keeps its views in a DeviceViewHolder set as
 * the row's tag. Every button uses this adapter as its click listener and carries its row position
 * as its tag. onClick passes the clicked view straight to the OnItemClickListener given to the
 * constructor.
 */
package com.pelmenia.lt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmenia.lt.R;
import com.pelmenia.lt.bluetooth.AdvDevice;

import java.util.List;

public class DeviceAdapter extends BaseAdapter implements View.OnClickListener{
    Context mContext;
    List<AdvDevice> devices;
    /**
     * Set once by the constructor's showButton flag; when false, every row hides all four buttons.
     */
    private boolean showActions = true;
    public DeviceAdapter(Context mContext, List<AdvDevice> devices, OnItemClickListener listener, boolean showButton) {
        this.mContext = mContext;
        this.devices = devices;
        this.listener = listener;
        this.showActions = showButton;
    }
    @Override
    public void onClick(View v) {
        // The listener must be non-null whenever a button is visible, because each click goes
        // straight to it.
        listener.onItemClick(v);
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder = null;
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_devices_list, null);
            holder = new DeviceViewHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.tv_name);
            holder.macView = (TextView)convertView.findViewById(R.id.tv_mac);
            holder.rssiView = (TextView)convertView.findViewById(R.id.tv_rssi);
            holder.defaultView = (TextView)convertView.findViewById(R.id.tv_default2);
            holder.defaultButton = (LinearLayout)convertView.findViewById(R.id.ll_default);
            holder.deleteButton = (LinearLayout)convertView.findViewById(R.id.ll_delete);
            holder.shareButton = (LinearLayout)convertView.findViewById(R.id.ll_share);
            holder.renameButton = (LinearLayout)convertView.findViewById(R.id.ll_rename);

            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder)convertView.getTag();
        }
        // Labels are built in code, so name "Lock" gives "Name:Lock" and rssi -60 gives "-60db".
        holder.nameView.setText("Name:"+devices.get(position).deviceName);
        holder.macView.setText("Mac:"+devices.get(position).mac);
        holder.rssiView.setText(devices.get(position).rssi+"db");
        // The marker bitmap is decoded again on each bind; inSampleSize 2 halves width and height,
        // so the decoded image has a quarter of the source pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = 2;
        // Only the two low bits of advType choose the marker: advType 7 gives 7&3 = 3 and shows
        // checked, while 1 or 2 give less than 3 and show the unchecked image.
        if((devices.get(position).advType&0x03)==0x03){
            Bitmap bitmap = BitmapFactory.decodeStream(mContext.getResources()
                    .openRawResource(R.drawable.checked), null, options);
            BitmapDrawable bd = new BitmapDrawable(mContext.getResources(), bitmap);
            holder.defaultView.setBackground(bd);
        } else {
            Bitmap bitmap = BitmapFactory.decodeStream(mContext.getResources()
                    .openRawResource(R.drawable.check), null, options);
            BitmapDrawable bd = new BitmapDrawable(mContext.getResources(), bitmap);
            holder.defaultView.setBackground(bd);
        }
        // Listeners and tags are set on every bind, not only at inflation, because a recycled row
        // must report its new position; the listener can read it back with (Integer) v.getTag().
        holder.defaultButton.setOnClickListener(this);
        holder.defaultButton.setTag(position);
        holder.renameButton.setOnClickListener(this);
        holder.renameButton.setTag(position);
        holder.shareButton.setOnClickListener(this);
        holder.shareButton.setTag(position);
        holder.deleteButton.setOnClickListener(this);
        holder.deleteButton.setTag(position);
        // The share button also needs canShare to equal 1; any other value hides it with GONE,
        // which also removes its space from the row.
        if(showActions){
            holder.defaultButton.setVisibility(View.VISIBLE);
            holder.renameButton.setVisibility(View.VISIBLE);
            if(devices.get(position).canShare==1)
                holder.shareButton.setVisibility(View.VISIBLE);
            else
                holder.shareButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.VISIBLE);
        }else{
            holder.defaultButton.setVisibility(View.GONE);
            holder.renameButton.setVisibility(View.GONE);
            holder.shareButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
        }
        return convertView;
    }
    class DeviceViewHolder {
        public TextView nameView;
        public TextView macView;
        public TextView rssiView;
        public TextView defaultView;
        public LinearLayout defaultButton;
        public LinearLayout deleteButton;
        public LinearLayout shareButton;
        public LinearLayout renameButton;
    }
    /**
     * Set only through the constructor and read only by onClick.
     */
    private OnItemClickListener listener;
    
    /**
     * Receives the clicked button view; the implementer tells the buttons apart by the view's id
     * and finds the row from its Integer tag.
     */
    public interface OnItemClickListener{
        public void onItemClick(View v);
    }
}
