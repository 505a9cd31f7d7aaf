/*
 * Shows OrderBean records as order history rows with order number, shortened creation time, item
 * name, status and amount. Lists arrive through setItems or addItems and are bound through a
 * ViewHolder tag. The status code picks both the status label and the colors of the status and
 * amount. Tapping the order number copies it to the clipboard as plain text.
 */
package com.ixtalor.paysdk.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.paysdk.model.OrderBean;
import com.ixtalor.paysdk.util.ResourceUtil;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Order history list built from OrderBean rows.
 */
public class OrderListAdapter extends BaseAdapter {
    private static String TAG = "OrderListAdapter";
    private List<OrderBean> items;
    private LayoutInflater inflater;
    private Context context;

    public OrderListAdapter(Context context) {
        items = new ArrayList<>();
        items.clear();
        this.context = context;
        inflater = LayoutInflater.from(context);
    }


    public OrderBean getOrder(int i) {
        return items.get(i);
    }

    /**
     * Copies the caller's elements into the adapter's list, replacing what was shown.
     */
    public void setItems(List<OrderBean> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends another batch of orders after the current rows.
     */
    public void addItems(List<OrderBean> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getOrder(position);
    }

    /**
     * The position doubles as the id, so ids only hold until the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows are inflated and their five text views cached; recycled rows reuse the cached
        // holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "xt_order_list_item"), null);
            holder.orderIdText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_tv_spend_order_id"));
            holder.createTimeText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_tv_spend_order_create_time"));
            holder.commNameText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_tv_spend_order_comm_name"));
            holder.statusText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_tv_spend_order_status"));
            holder.amountText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_tv_spend_order_amount"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final OrderBean order = items.get(position);

        holder.orderIdText.setText("订单号：" + order.getOrderNumber());
        // Drops the last three characters of the creation time, so a 19-character value shows as
        // 16 characters; the value must be at least three characters long.
        holder.createTimeText.setText(order.getCreateTime().substring(0, order.getCreateTime().length() - 3));
        // Reads only the first entry of getItems, if the order has any.
        holder.commNameText.setText("购买游戏内" + (order.getItems() == null ? "" : order.getItems().get(0).getName()) + "商品");
        //订单状态：0：待支付；1：交易成功；2：交易失败；4：交易关闭
        switch (order.getStatus()) {
            // Statuses 0 and 2 color both status and amount with the theme color, while 1 and 4
            // use the two grey colors. Any other status matches no case, so a recycled row keeps
            // the label and colors of the order it showed before.
            case 0:
                holder.statusText.setText("待支付");
                holder.statusText.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "xt_color_theme")));
                holder.amountText.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "xt_color_theme")));
                break;
            case 2:
                holder.statusText.setText("交易失败");
                holder.statusText.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "xt_color_theme")));
                holder.amountText.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "xt_color_theme")));
                break;
            case 1:
                holder.statusText.setText("交易成功");
                holder.statusText.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "xt_color_zi_hui2")));
                holder.amountText.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "xt_color_zi_hui")));
                break;
            case 4:
                holder.statusText.setText("交易关闭");
                holder.statusText.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "xt_color_zi_hui2")));
                holder.amountText.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "xt_color_zi_hui")));
                break;
        }

        // The amount always gets a minus prefix, so an amount of 30 shows as "-30".
        holder.amountText.setText("-" + order.getOrderAmount());
        // The listener is set again on every bind, so a recycled row copies the number of the
        // order it now shows, taken from the final order captured above.
        holder.orderIdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the row's context to reach the clipboard and puts the order number in a
                // plain-text clip labeled "Label".
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cm.setPrimaryClip(ClipData.newPlainText("Label", order.getOrderNumber()));
                ToastUtil.show(context, "复制成功");
            }
        });

        return convertView;
    }


    public class ViewHolder {
        public TextView orderIdText;
        public TextView createTimeText;
        public TextView commNameText;
        public TextView statusText;
        public TextView amountText;
    }

}
