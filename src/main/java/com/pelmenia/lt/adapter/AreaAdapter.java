/*
 * Feeds a list view with one row per Area, showing its id and name after localized labels. The
 * list given to the constructor is kept by reference and getCount reports its size. getView
 * inflates region_item only when no row is recycled, and keeps the two text views in an
 * AreaViewHolder stored as the row's tag.
 */
package com.pelmenia.lt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelmenia.lt.R;

import java.util.ArrayList;

import cn.qqtheme.framework.entity.Area;

public class AreaAdapter  extends BaseAdapter implements View.OnClickListener{
    Context mContext;
    ArrayList<Area> areas;
    public AreaAdapter(Context mContext, ArrayList<Area> areas) {
        this.mContext = mContext;
        this.areas = areas;
    }
    @Override
    public void onClick(View v) {
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the view draws nothing instead of calling size on
        // null.
        return areas == null ? 0 : areas.size();
    }

    @Override
    public Object getItem(int position) {
        return areas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AreaViewHolder holder = null;
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.region_item, null);
            holder = new AreaViewHolder();
            holder.areaIdView = (TextView)convertView.findViewById(R.id.tv_region_id);
            holder.areaNameView = (TextView)convertView.findViewById(R.id.tv_addr);
            convertView.setTag(holder);
        } else {
            holder = (AreaViewHolder)convertView.getTag();
        }
        // setText with the label resource clears the view before the append, so a recycled row
        // never keeps the previous area's value; the result is the label, a space, then the area
        // id.
        holder.areaIdView.setText(R.string.str_bat_district_code);
        holder.areaIdView.append(" "+areas.get(position).getAreaId());
        holder.areaNameView.setText(R.string.str_area_name);
        holder.areaNameView.append(" "+areas.get(position).getAreaName());
        return convertView;
    }
    class AreaViewHolder {
        public TextView areaIdView;
        public TextView areaNameView;
    }
}
