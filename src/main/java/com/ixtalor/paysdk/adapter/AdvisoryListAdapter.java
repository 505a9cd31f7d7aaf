/*
 * Turns AdvisoryBean records into list rows: callers push data with setItems or addItems, each of
 * which notifies the ListView, which then calls getCount and getView to build rows. Each row shows
 * a cover image loaded through AppUtils plus title, introduction, game name and label text. A
 * ViewHolder stored in each row's tag means the five child lookups happen once per inflated row,
 * not once per bind.
 */
package com.ixtalor.paysdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.paysdk.model.AdvisoryBean;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs a ListView with AdvisoryBean rows. The adapter owns its own list, so callers' lists are
 * copied in rather than kept.
 */
public class AdvisoryListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<AdvisoryBean> items;

    /**
     * The list starts empty, so getCount is 0 until setItems or addItems is called.
     */
    public AdvisoryListAdapter(Context context) {
        items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public AdvisoryBean getAdvisory(int i) {
        return items.get(i);
    }

    /**
     * Clears before copying, so a later change to the caller's list does not reach the adapter;
     * passing an empty list empties the view.
     */
    public void setItems(List<AdvisoryBean> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends after the existing rows, for loading further pages; duplicates are kept as separate
     * rows.
     */
    public void addItems(List<AdvisoryBean> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getAdvisory(position);
    }

    /**
     * Ids are positions, so they are not stable across setItems calls.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are cached in a ViewHolder tag; otherwise the tag set here is read back.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "xt_adapter_advisory_list_item"), null);
            holder.icon = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "xt_iv_game_icon"));
            holder.title = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_tv_title"));
            holder.content = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_tv_content"));
            holder.gameName = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_tv_game_name"));
            holder.label = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_tv_label"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // All five fields are rewritten on each bind, so a recycled row shows nothing left over
        // from its previous item.
        final AdvisoryBean advisory = items.get(position);
        AppUtils.loadImage(holder.icon, advisory.getCover());//图标
        holder.title.setText(advisory.getTitle());
        holder.content.setText(advisory.getIntroduce());
        holder.gameName.setText(advisory.getGameName());
        holder.label.setText(advisory.getLabel());
        return convertView;
    }

    public class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView content;
        public TextView gameName;
        public TextView label;

    }
}
