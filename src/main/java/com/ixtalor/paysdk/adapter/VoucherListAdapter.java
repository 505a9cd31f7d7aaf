/*
 * Lists a fixed set of VoucherBean records as selectable rows with expiry, amount, name,
 * description and a check icon. The constructor copies the given list and no method here changes
 * it afterwards, so the set of rows stays the same for the adapter's life. Each getView call binds
 * a row through a ViewHolder stored in the row's tag.
 */
package com.ixtalor.paysdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.paysdk.model.VoucherBean;
import com.ixtalor.paysdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class VoucherListAdapter extends BaseAdapter {

    private static String TAG = "vouchertListAdapter";
    private List<VoucherBean> items;
    private LayoutInflater inflater;
    private Context context;

    /**
     * The list is copied, but the beans are shared with the caller, so changing a bean's selected
     * flag and then calling notifyDataSetChanged updates its check icon.
     */
    public VoucherListAdapter(Context context, List<VoucherBean> items) {
        this.context = context;
        this.items = new ArrayList<VoucherBean>();
        this.items.addAll(items);
        inflater = LayoutInflater.from(context);
    }

    public VoucherBean getVoucher(int i) {
        return items.get(i);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getVoucher(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is none to recycle, and its five views are cached
        // in the holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "xt_choose_voucher_item"), null);
            holder.surplusText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_voucher_tv_surplusbalance"));
            holder.balanceText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_voucher_tv_balance"));
            holder.nameText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_voucher_tv_name"));
            holder.validityText = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_voucher_tv_validity_period"));
            holder.checkIcon = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "xt_voucher_check_icon"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        VoucherBean voucherBean = items.get(position);
        // Expiry and money are shown behind fixed prefixes; a money value of 10 appears as "￥10".
        holder.validityText.setText("有效期："+voucherBean.getExpire());
        holder.surplusText.setText("￥"+voucherBean.getMoney());
        holder.nameText.setText(voucherBean.getName());
        holder.balanceText.setText(voucherBean.getDesc());
        // The selected state is set on every bind, so a recycled row never shows the previous
        // voucher's check.
        holder.checkIcon.setSelected(voucherBean.isSelected());
        return convertView;
    }


    public class ViewHolder {
        public TextView surplusText;
        public TextView balanceText;
        public TextView nameText;
        public TextView validityText;
        public ImageView checkIcon;
    }
}
