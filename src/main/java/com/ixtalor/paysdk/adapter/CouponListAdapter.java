/*
 * Shows CouponItem rows: the constructor copies the initial list and addItems appends more with a
 * change notification, and no method replaces or clears rows. getView reuses rows through a
 * ViewHolder tag and writes the amount, name and description. From the item's expire text it
 * derives the end date shown after the validity label. It also parses that end date with pattern
 * yyyy.MM.dd HH:mm:ss and compares it with the current time to decide whether the near-expiry tip
 * is visible.
 */
package com.ixtalor.paysdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.paysdk.model.pay.CouponItem;
import com.ixtalor.paysdk.util.ResourceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CouponListAdapter extends BaseAdapter {

    private static String TAG = "PecenterCouponListAdapter";

    private LayoutInflater inflater;
    private Context context;
    private List<CouponItem> items = new ArrayList<>();

    public class ViewHolder {
        public TextView surplusBalance;
        public TextView validityPeriod;
        public TextView balance;
        public TextView name;
        public TextView expiration;
    }

    public CouponListAdapter(Context context, List<CouponItem> items) {
        this.context = context;
        // A null list throws here from addAll.
        this.items.addAll(items);
        inflater = LayoutInflater.from(context);
    }

    public CouponItem itemAt(int position) {
        return items.get(position);
    }

    public void addItems(List<CouponItem> items) {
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
        return itemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        CouponItem bean = items.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    ResourceUtil.getLayout(context, "xt_coupon_list_item"), null);
            holder.surplusBalance = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_Coupon_tv_surplusbalance"));
            holder.balance = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_coupon_tv_balance"));
            holder.name = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_coupon_tv_name"));
            holder.validityPeriod = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_coupon_tv_validity_period"));

            holder.expiration = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_coupon_tv_expiration"));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // expire holds a range "start-end"; the end is the text after the last "-", or the whole
        // value when it has no "-".
        String expire = bean.getExpire();
        //有效期至：x
        String expire_after = expire.substring(expire.lastIndexOf("-") + 1);
        String expire_before = expire.substring(0, Math.max(expire.indexOf("-"), 0));
        holder.validityPeriod.setText("有效期至：" + expire_after);

        // A new formatter is built on each call and uses the device's default locale and time
        // zone. The pattern holds only dots, spaces and colons, which lets a single hyphen in
        // expire separate the start from the end.
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        // Formatting and then reparsing the current time drops its milliseconds.
        String nowDate = simpleDate.format(new Date(System.currentTimeMillis()));

        Date endDate = null;
        Date date = null;
        try {
            endDate = simpleDate.parse(expire_after);
            date = simpleDate.parse(nowDate);

            // 剩余不足7天时显示即将过期提示
            long day = (endDate.getTime() - date.getTime()) / (24 * 60 * 60 * 1000);
            // day is a count of whole days, truncated toward zero. An end 6 days 23 hours ahead
            // gives 6 and shows the tip, exactly 7 days gives 7 and hides it, and any past end
            // gives zero or less and shows it.
            if (day >= 7) {
                holder.expiration.setVisibility(View.INVISIBLE);
            } else {
                holder.expiration.setVisibility(View.VISIBLE);
            }
        } catch (ParseException e) {
            // On a ParseException, such as an end text that does not match the pattern, the tip's
            // visibility is left untouched while the validity text still shows that raw end text.
            e.printStackTrace();
        }

        // Appending an empty string turns whatever getMoney returns into its text form.
        holder.surplusBalance.setText(bean.getMoney() + "");
        holder.name.setText(bean.getName());
        holder.balance.setText(bean.getDesc());
        return convertView;
    }
}
