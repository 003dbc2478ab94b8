/*
 * Shows a list of Country entries as rows with a code and a combined name, using the same
 * region_item layout as the area list. getView inflates a row only when none is recycled. It keeps
 * the two text views in a RegionViewHolder set as the row's tag, then refills them from the
 * Country at that position.
 */
package com.pelmenia.lt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelmenia.lt.R;
import com.pelmenia.lt.addr.Country;

import java.util.ArrayList;

public class RegionAdapter extends BaseAdapter implements View.OnClickListener{
    Context mContext;
    ArrayList<Country> countries;
    public RegionAdapter(Context mContext, ArrayList<Country> countries) {
        this.mContext = mContext;
        this.countries = countries;
    }
    @Override
    public void onClick(View v) {
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are drawn.
        return countries == null ? 0 : countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RegionViewHolder holder = null;
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.region_item, null);
            holder = new RegionViewHolder();
            holder.regionIdView = (TextView)convertView.findViewById(R.id.tv_region_id);
            holder.addressView = (TextView)convertView.findViewById(R.id.tv_addr);
            convertView.setTag(holder);
        } else {
            holder = (RegionViewHolder)convertView.getTag();
        }
        holder.regionIdView.setText(countries.get(position).getCode());
        // The two names are joined with no separator, so the Chinese and English names run
        // together in one string.
        holder.addressView.setText(countries.get(position).getZh()+countries.get(position).getEn());
        return convertView;
    }
    class RegionViewHolder {
        public TextView regionIdView;
        public TextView addressView;
    }
}
