/*
 * Backs a list of PcenterActiveBean rows: setItems replaces and addItems appends to the adapter's
 * own list, and each then calls notifyDataSetChanged so the bound list view asks again for
 * getCount and getView. getView inflates xt_active_list_item only when no recycled view is passed,
 * and caches its four text views in a ViewHolder kept as the view's tag. On every call it rewrites
 * the title, description, time, title color and status label, so a recycled row carries nothing
 * over from its previous item. Read state is an int where 1 means read and any other value is
 * handled as unread.
 */
package com.ixtalor.paysdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.paysdk.model.PcenterActiveBean;
import com.ixtalor.paysdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class ActiveListAdapter extends BaseAdapter {

    private static String TAG = "PecenterActiveAdapter";

    private LayoutInflater inflater;
    private Context context;
    /**
     * Owned list: callers' lists are copied in with addAll, so later changes to a passed list do
     * not reach the adapter until setItems or addItems is called again.
     */
    private List<PcenterActiveBean> items = new ArrayList<>();

    public class ViewHolder {
        public TextView status;
        public TextView title;
        public TextView time;
        public TextView description;
    }

    public ActiveListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * A null argument throws from addAll after clear has run, leaving the adapter empty with no
     * change notification.
     */
    public void setItems(List<PcenterActiveBean> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void addItems(List<PcenterActiveBean> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so after setItems the same id can name a different bean.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        PcenterActiveBean bean = items.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    ResourceUtil.getLayout(context, "xt_active_list_item"), null);
            holder.title = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_active_tv_title"));
            holder.description = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_active_tv_desc"));
            holder.time = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_active_tv_time"));
            holder.status = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_active_tv_status"));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(bean.getTitle());
        holder.description.setText(bean.getDescription());
        holder.time.setText(bean.getCreateTime());

        //0未读 //1已读
        if (bean.getIsRead() == 1) {
            holder.title.setTextColor(context.getResources().getColor(
                    ResourceUtil.getColor(context, "xt_color_zi_hui4")));
        } else {
            holder.title.setTextColor(context.getResources().getColor(
                    ResourceUtil.getColor(context, "xt_color_zi_black")));
        }

        // Both branches set the label and the background, so a reused row never shows the other
        // state's status.
        if (bean.getIsRead() == 1) {
            holder.status.setText("已读");
            holder.status.setBackgroundResource(ResourceUtil.getDrawable(context, "xt_feedback_unreply"));
        } else {
            holder.status.setText("未读");
            holder.status.setBackgroundResource(ResourceUtil.getDrawable(context, "xt_feedback_reply"));
        }

        return convertView;
    }
}
