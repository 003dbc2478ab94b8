/*
 * Displays UserInfo entries as rows with an ID, a user name and a phone number. getView inflates
 * item_user only when no row is recycled and keeps the three text views in a UserViewHolder
 * attached as the row's tag. On each call it rebinds them from the list entry at the given
 * position.
 */
package com.pelmenia.lt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelmenia.lt.R;
import com.pelmenia.lt.config.UserInfo;

import java.util.ArrayList;

public class UserAdapter extends BaseAdapter implements View.OnClickListener{
    Context mContext;
    ArrayList<UserInfo> users;
    public UserAdapter(Context mContext, ArrayList<UserInfo> users) {
        this.mContext = mContext;
        this.users = users;
    }
    @Override
    public void onClick(View v) {
    }

    @Override
    public int getCount() {
        // Zero rows when the list is null; the list is read by reference, so changes show only
        // after notifyDataSetChanged.
        return users == null ? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserViewHolder holder = null;
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_user, null);
            holder = new UserViewHolder();
            holder.idView = (TextView)convertView.findViewById(R.id.tv_id);
            holder.nameView = (TextView)convertView.findViewById(R.id.tv_user_ali);
            holder.phoneView = (TextView)convertView.findViewById(R.id.tv_user_num);
            convertView.setTag(holder);
        } else {
            holder = (UserViewHolder) convertView.getTag();
        }
        // The ID line uses a literal prefix, while the name and phone lines start from string
        // resources; setText resets each view so the value appended for an earlier row is not
        // kept.
        holder.idView.setText("ID:"+users.get(position).getStrID());
        holder.nameView.setText(R.string.str_user_name);
        holder.nameView.append(" " +users.get(position).getStrUserName());
        holder.phoneView.setText(R.string.str_phone_num);
        holder.phoneView.append(" "+users.get(position).getStrNum());
        return convertView;
    }
    class UserViewHolder {
        public TextView nameView;
        public TextView idView;
        public TextView phoneView;
    }
}
