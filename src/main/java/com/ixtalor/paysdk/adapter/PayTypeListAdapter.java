/*
 * Lists PayTypeBean payment options and tracks which of them the user ticked. The constructor
 * copies the initial beans and stores orderNumber. setItems replaces the beans but leaves
 * checkedItems as it is, so a ticked bean that appears again stays ticked. getView reuses rows
 * through a ViewHolder and, for each bean, shows either the tip text with a check image, when
 * has_choose counts above zero, or a checkbox whose state is read from and written back to
 * checkedItems. The icon is loaded from its URL through AppUtils.loadImage.
 */
package com.ixtalor.paysdk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalor.paysdk.model.PayTypeBean;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PayTypeListAdapter extends BaseAdapter {

    private static String TAG = "PayTypeListAdapter";

    private LayoutInflater inflater;
    private Context context;
    private List<PayTypeBean> items = new ArrayList<>();
    private String orderNumber;
    /**
     * Holds the ticked beans across rebinds and scrolling. Membership goes by PayTypeBean's equals
     * and hashCode, and only the checkbox listener and the disabled check in getView change it.
     */
    private Set<PayTypeBean> checkedItems = new HashSet<>();

    public class ViewHolder {
        public LinearLayout voucherLayout;
        public ImageView icon;
        public TextView payTypeName;
        public TextView voucherCount;
        public ImageView voucherCheck;
        public CheckBox voucherCheckbox;
    }

    public PayTypeListAdapter(Context context, List<PayTypeBean> items, String orderNumber) {
        this.context = context;
        this.orderNumber = orderNumber;
        this.items.addAll(items);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Returns the bean at position; an index outside 0..getCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public PayTypeBean itemAt(int position) {
        return items.get(position);
    }

    /**
     * A null list throws from addAll after clear has emptied the rows.
     */
    public void setItems(List<PayTypeBean> items) {
        this.items.clear();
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
        PayTypeBean bean = items.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    ResourceUtil.getLayout(context, "xt_pay_type_item"), null);
            holder.voucherLayout = (LinearLayout) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_order_ll_voucher"));
            holder.icon = (ImageView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_order_iv_icon"));
            holder.payTypeName = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_order_tv_pay_type"));
            holder.voucherCount = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_order_tv_voucher_count"));
            holder.voucherCheck = (ImageView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_order_iv_voucher_check"));
            holder.voucherCheckbox = (CheckBox) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_order_iv_voucher_checkbox"));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // has_choose holds a count as decimal text. Above 0 shows the voucher count and check
        // image, otherwise the checkbox. Null, empty or non-numeric text throws
        // NumberFormatException.
        if (Integer.parseInt(bean.getHasChoose()) > 0) {
            holder.voucherCount.setText(bean.getTip());
            holder.voucherCount.setVisibility(View.VISIBLE);
            holder.voucherCheck.setVisibility(View.VISIBLE);
            // The checkbox is hidden but keeps its space, while the count text in the other branch
            // is taken out of the layout with GONE.
            holder.voucherCheckbox.setVisibility(View.INVISIBLE);

        } else {
            holder.voucherCount.setText("");
            holder.voucherCount.setVisibility(View.GONE);
            holder.voucherCheck.setVisibility(View.INVISIBLE);
            holder.voucherCheckbox.setVisibility(View.VISIBLE);

            // The row shows this bean's own checked state, never one left on a recycled row;
            // disabled beans are unchecked.
            holder.voucherCheckbox.setOnCheckedChangeListener(null);
            // The removal happens only when the row is bound, so a disabled bean stays in
            // checkedItems until its row is shown.
            if (!bean.isEnabled()) {
                checkedItems.remove(bean);
            }
            // setChecked runs while no listener is attached. If the previous bean's listener were
            // still set, this call would add or remove that other bean in checkedItems.
            holder.voucherCheckbox.setChecked(checkedItems.contains(bean));
            // A new listener is created on each bind and captures this bean, so ticking toggles
            // the membership of the bean now shown in the row.
            holder.voucherCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (checked) {
                        checkedItems.add(bean);
                    } else {
                        checkedItems.remove(bean);
                    }
                }
            });
        }

        holder.payTypeName.setText(bean.getPayCodeName());

        String iconUrl = bean.getIcon();
        // An empty icon URL makes no image request, so the icon keeps whatever the inflated or
        // recycled view already showed.
        if (!TextUtils.isEmpty(iconUrl)) {
            AppUtils.loadImage(holder.icon, iconUrl);
        }

        return convertView;
    }
}
