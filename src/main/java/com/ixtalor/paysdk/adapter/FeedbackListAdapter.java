/*
 * Turns FeedBackBean records into list rows showing message, creation time and a replied or
 * unreplied badge. Data comes in through setItems, which replaces, or addItems, which appends, and
 * each one notifies the ListView. getView binds rows through a ViewHolder kept in each row's tag.
 * The read flag picks the message color, and the status field picks the badge text and background.
 */
package com.ixtalor.paysdk.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.paysdk.model.FeedBackBean;
import com.ixtalor.paysdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class FeedbackListAdapter extends BaseAdapter {
    private static String TAG = "FeedBackAdapter";
    private Context context;
    private LayoutInflater inflater;
    private List<FeedBackBean> items;

    public FeedbackListAdapter(Context context) {
        items = new ArrayList<>();
        this.context = context;
        inflater = LayoutInflater.from(context);
    }


    /**
     * Copies the caller's list into the adapter's own list, so later changes to the caller's list
     * are not seen until setItems is called again.
     */
    public void setItems(List<FeedBackBean> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends to the current rows, leaving earlier ones in place.
     */
    public void addItems(List<FeedBackBean> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // On first use of a row, it is inflated and its three text views are cached; recycled rows
        // reuse the cached holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "xt_feedback_list_item"), null);
            holder.messageText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_feedback_tv_message"));
            holder.statusText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_feedback_tv_status"));
            holder.timeText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_feedback_tv_time"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FeedBackBean feedBackBean = items.get(position);
        holder.messageText.setText(feedBackBean.getMessage());
        holder.timeText.setText(feedBackBean.getCreateTime());

        // Any isRead other than 1 counts as unread and gets the black color; both branches set a
        // color, so a recycled row never keeps the previous row's color.
        if (feedBackBean.getIsRead() == 1) {
            //已阅读，设置字体颜色为灰色
            holder.messageText.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "xt_color_zi_hui4")));
        } else {
            holder.messageText.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "xt_color_zi_black")));
        }

        // Only status 1 is treated as replied; every other value, including 0 and unknown codes,
        // shows the unreplied text and background.
        if (feedBackBean.getStatus() == 1) {//已回复
            holder.statusText.setText("已回复");
            holder.statusText.setBackgroundResource(ResourceUtil.getDrawableId(context, "xt_feedback_reply"));
        } else {
            holder.statusText.setText("未回复");
            holder.statusText.setBackgroundResource(ResourceUtil.getDrawableId(context, "xt_feedback_unreply"));
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView messageText;
        public TextView statusText;
        public TextView timeText;
    }

}
