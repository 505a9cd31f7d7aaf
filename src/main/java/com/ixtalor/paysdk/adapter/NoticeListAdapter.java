/*
 * Backs a list of PcenterNoticeBean rows: setItems replaces and addItems appends to the adapter's
 * own list, and each then notifies the bound view. getView inflates xt_notice_list_item only when
 * no recycled view is passed, and caches the title, description, time and status views in a
 * ViewHolder stored as the view's tag. Every call rewrites all four texts, the title color and the
 * status background, so no state leaks between the recycled rows. Read state is an int where 1
 * means read and any other value is handled as unread.
 */
package com.ixtalor.paysdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.paysdk.model.PcenterNoticeBean;
import com.ixtalor.paysdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class NoticeListAdapter extends BaseAdapter {

    private static String TAG = "PecenterNoticeAdapter";

    private LayoutInflater inflater;
    private Context context;
    /**
     * Filled only by copying through addAll, so a caller's list can change afterwards without
     * affecting the rows shown.
     */
    private List<PcenterNoticeBean> items = new ArrayList<>();

    public class ViewHolder {
        public TextView status;
        public TextView title;
        public TextView time;
        public TextView description;
    }

    public NoticeListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * A null argument throws from addAll after clear, leaving no rows and no notification.
     */
    public void setItems(List<PcenterNoticeBean> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void addItems(List<PcenterNoticeBean> items) {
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
        // Ids equal positions, so they do not stay with a bean when setItems reorders the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        PcenterNoticeBean bean = items.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    ResourceUtil.getLayout(context, "xt_notice_list_item"), null);
            holder.title = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_notice_tv_title"));
            holder.description = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_notice_tv_desc"));
            holder.time = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_notice_tv_time"));
            holder.status = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_notice_tv_status"));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(bean.getTitle());
        holder.description.setText(bean.getDescription());
        holder.time.setText(bean.getCreateTime());
        //1为已读、0为未读
        if (bean.getIsRead() == 1) {
            holder.title.setTextColor(context.getResources().getColor(
                    ResourceUtil.getColor(context, "xt_color_zi_hui4")));
        } else {
            holder.title.setTextColor(context.getResources().getColor(
                    ResourceUtil.getColor(context, "xt_color_zi_black")));
        }

        //1为已读、0为未读
        if (bean.getIsRead() == 1) {
            holder.status.setText("已读");
            holder.status.setBackgroundResource(ResourceUtil.getDrawable(context, "xt_feedback_unreply"));
        } else {
            holder.status.setText("未读");
            holder.status.setBackgroundResource(ResourceUtil.getDrawable(context, "xt_feedback_reply"));
        }

        // The returned view is the recycled one when one was given, otherwise the newly inflated
        // row that is now tagged with its holder.
        return convertView;
    }
}
