/*
 * Lists SubAccountBean entries by nickname and marks the one whose uid matches the sub-user uid
 * held by the LoginSubUserModel singleton. setItems replaces the adapter's own copy of the beans
 * and notifies the bound view. getView builds a new row from xt_sub_account_item on every call and
 * never reuses convertView. It then picks the background, text color and login flag from that
 * match, so the marked row follows the singleton's value each time rows are bound again.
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

import com.ixtalor.paysdk.model.SubAccountBean;
import com.ixtalor.paysdk.model.account.LoginSubUserModel;
import com.ixtalor.paysdk.util.ResourceUtil;
import com.ixtalor.paysdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 小号账号列表适配器
 * <br> 包名: com.ixtalor.paysdk.adapter
 * <br> 类名: SubAccountAdapter
 */
public class SubAccountAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<SubAccountBean> items = new ArrayList<>();

    public SubAccountAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0..getCount()-1.
     */
    public SubAccountBean getSubAccount(int position) {
        return items.get(position);
    }

    /**
     * A null argument throws from addAll after clear, leaving the list empty with no notification.
     */
    public void setItems(List<SubAccountBean> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getSubAccount(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SubAccountBean item = items.get(position);
        // convertView is overwritten, so each bind pays for a full inflate and four lookups, but
        // no row state can carry over.
        convertView = inflater.inflate(
                ResourceUtil.getLayout(context, "xt_sub_account_item"), null);

        RelativeLayout rootLayout = (RelativeLayout) convertView.findViewById(ResourceUtil.getId(context, "xt_root_layout"));
        TextView tvAccountName = (TextView) convertView.findViewById(ResourceUtil.getId(context, "xt_tv_sub_account_name"));
        ImageView ivEdit = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "xt_iv_edit_sub_account"));
        ImageView ivLoginFlag = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "iv_login_flag"));

        // Read on every bind, so a change in the singleton shows once rows are bound again, for
        // example after notifyDataSetChanged.
        String subUserUid = LoginSubUserModel.getInstance().getSubUserUid();
        // A row is highlighted when the item's uid equals the value from getSubUserUid(). An
        // empty or null value highlights no row. A null uid throws here when a value is set.
        if (!StringUtils.isEmptyOrNull(subUserUid) && item.getUid().equals(subUserUid)) {
            rootLayout.setBackgroundResource(ResourceUtil.getDrawable(context, "xt_petite_sel"));
            tvAccountName.setTextColor(context.getResources().getColor(
                    ResourceUtil.getColor(context, "xt_color_white")));
            ivLoginFlag.setVisibility(View.VISIBLE);
        } else {
            rootLayout.setBackgroundResource(ResourceUtil.getDrawable(context, "xt_petite_del"));
            tvAccountName.setTextColor(context.getResources().getColor(
                    ResourceUtil.getColor(context, "xt_color_theme")));
            ivLoginFlag.setVisibility(View.GONE);
        }

        tvAccountName.setText(item.getNickname());


        return convertView;
    }

}
