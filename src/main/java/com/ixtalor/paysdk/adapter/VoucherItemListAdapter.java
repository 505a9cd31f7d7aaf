/*
 * Shows VoucherItem rows: the constructor copies the initial vouchers, addItems appends more with
 * a change notification, and getView reuses rows through a ViewHolder tag. From each voucher's
 * expire text it takes the end date and shows it after the validity label. It also parses that end
 * date with pattern yyyy.MM.dd HH:mm:ss to decide whether the near-expiry tip is visible. Each
 * bind writes the computed day count, the current time text and the end text to Logger.error under
 * TAG.
 */
package com.ixtalor.paysdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixtalor.paysdk.model.pay.VoucherItem;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.ResourceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VoucherItemListAdapter extends BaseAdapter {

    private static String TAG = "PecenterVoucherListAdapter";

    private LayoutInflater inflater;
    private Context context;
    private List<VoucherItem> items = new ArrayList<>();

    public class ViewHolder {
        public TextView surplusBalance;
        public TextView validityPeriod;
        public TextView balance;
        public TextView name;
        public TextView expiration;
    }

    public VoucherItemListAdapter(Context context, List<VoucherItem> items) {
        this.context = context;
        // A null list throws here from addAll.
        this.items.addAll(items);
        inflater = LayoutInflater.from(context);
    }

    public VoucherItem itemAt(int position) {
        return items.get(position);
    }

    public void addItems(List<VoucherItem> items) {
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
        VoucherItem bean = items.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    ResourceUtil.getLayout(context, "xt_voucher_list_item"), null);
            holder.surplusBalance = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_voucher_tv_surplusbalance"));
            holder.balance = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_voucher_tv_balance"));
            holder.name = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_voucher_tv_name"));
            holder.validityPeriod = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_voucher_tv_validity_period"));
            holder.expiration = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_voucher_tv_expiration"));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // expire is split on "-", and the text after the last "-" is the end date shown and
        // parsed. A value without "-" is taken whole as the end date.
        String expire = bean.getExpire();
        //有效期至：x
        String expire_after = expire.substring(expire.lastIndexOf("-") + 1);
        String expire_before = expire.substring(0, Math.max(expire.indexOf("-"), 0));
        holder.validityPeriod.setText("有效期至：" + expire_after);

        // Hyphens never occur in this pattern, which lets expire use one as the separator between
        // start and end. The formatter is new on each bind and uses the device's default locale
        // and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        // Formatting and then reparsing the current time drops its milliseconds.
        String nowDate = sdf.format(new Date(System.currentTimeMillis()));

        Date endDate = null;
        Date date = null;
        try {
            endDate = sdf.parse(expire_after);
            date = sdf.parse(nowDate);

            // 剩余不足7天时显示即将过期提示
            long day = (endDate.getTime() - date.getTime()) / (24 * 60 * 60 * 1000);
            Logger.error(TAG, "day:" + day);
            // day is a count of whole days, truncated toward zero. An end 6 days 23 hours away
            // gives 6 and shows the tip, 7 full days gives 7 and hides it, and a past end gives
            // zero or less and shows it.
            if (day >= 7) {
                holder.expiration.setVisibility(View.INVISIBLE);
            } else {
                holder.expiration.setVisibility(View.VISIBLE);
            }
        } catch (ParseException e) {
            // If either parse fails, the day log and the visibility change are skipped, but the
            // two logs below still run.
            e.printStackTrace();
        }

        Logger.error(TAG, "nowDate:" + nowDate);
        Logger.error(TAG, "expire_after:" + expire_after);

        // Appending an empty string turns getMoney's result into text whatever its type.
        holder.surplusBalance.setText(bean.getMoney() + "");
        holder.name.setText(bean.getName());
        holder.balance.setText(bean.getDesc());
        return convertView;
    }
}
