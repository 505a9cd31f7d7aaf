/*
 * Feeds MovableBean records to a ListView: setItems replaces and addItems appends, each followed
 * by notifyDataSetChanged. getView binds cover, title, introduction, game name and label onto a
 * recycled or newly inflated row. Each row's child views are found once and kept in a ViewHolder
 * stored as the row's tag.
 */
package com.ixtalor.paysdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.paysdk.model.MovableBean;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs a ListView with MovableBean rows, using the same row field layout as
 * AdvisoryListAdapter. Callers' lists are copied into the adapter's own list.
 */
public class MovableListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<MovableBean> items;

    /**
     * Starts with an empty list, so nothing shows until data is supplied.
     */
    public MovableListAdapter(Context context) {
        items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public MovableBean getMovable(int i) {
        return items.get(i);
    }

    /**
     * Clearing first makes this a full replacement; an empty list leaves the view with no rows.
     */
    public void setItems(List<MovableBean> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Existing rows stay, and new ones go after them in the given order.
     */
    public void addItems(List<MovableBean> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMovable(position);
    }

    /**
     * Returns the position, so a row's id changes whenever rows before it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated; views handed back by the ListView already carry their
        // holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "xt_adapter_movable_list_item"), null);
            holder.icon = convertView.findViewById(ResourceUtil.getId(context, "xt_iv_game_icon"));
            holder.titleText = convertView.findViewById(ResourceUtil.getId(context, "xt_tv_title"));
            holder.contentText = convertView.findViewById(ResourceUtil.getId(context, "xt_tv_content"));
            holder.gameNameText = convertView.findViewById(ResourceUtil.getId(context, "xt_tv_game_name"));
            holder.labelText = convertView.findViewById(ResourceUtil.getId(context, "xt_tv_label"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Every field of the holder is set here, so a recycled row carries nothing over from the
        // item it showed before.
        final MovableBean movable = items.get(position);
        AppUtils.loadImage(holder.icon, movable.getCover());//图标
        holder.titleText.setText(movable.getTitle());
        holder.contentText.setText(movable.getIntroduce());
        holder.gameNameText.setText(movable.getGameName());
        holder.labelText.setText(movable.getLabel());
        return convertView;
    }

    public class ViewHolder {
        public ImageView icon;
        public TextView titleText;
        public TextView contentText;
        public TextView gameNameText;
        public TextView labelText;

    }
}
