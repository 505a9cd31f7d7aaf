/*
 * Shows NamedItemBean entries, each as an icon and a name. setItems replaces the adapter's own
 * copy of the beans and notifies the bound view, and itemAt and getItem hand back a bean by
 * position. getView inflates xt_question_type_item only when no recycled view is given and keeps
 * the root layout, icon and name views in a ViewHolder tag. On every bind it then sets the name
 * and starts the icon load through AppUtils.loadImage.
 */
package com.ixtalor.paysdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.paysdk.model.NamedItemBean;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class QuestionTypeAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Filled only through setItems and never reassigned, so getCount reads its size directly.
     */
    private List<NamedItemBean> items = new ArrayList<>();

    public class ViewHolder {
        public RelativeLayout rootLayout;
        public ImageView icon;
        public TextView name;
    }

    public QuestionTypeAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Positions outside 0..getCount()-1 throw IndexOutOfBoundsException from the list.
     */
    public NamedItemBean itemAt(int position) {
        return items.get(position);
    }

    /**
     * Passing null throws from addAll after the old rows are cleared.
     */
    public void setItems(List<NamedItemBean> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        NamedItemBean bean = items.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    ResourceUtil.getLayout(context, "xt_question_type_item"), null);
            holder.rootLayout = (RelativeLayout) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_question_item_rl"));
            holder.icon = (ImageView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_question_item_icon"));
            holder.name = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_question_item_name"));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getIcon() goes to loadImage with no empty check, unlike the icon URL check in
        // PayTypeListAdapter.
        AppUtils.loadImage(holder.icon, bean.getIcon());
        // Both views are set on every bind, so a recycled row shows only this bean's name and icon
        // request.
        holder.name.setText(bean.getName());

        return convertView;
    }
}
