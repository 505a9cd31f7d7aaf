/*
 * Shows saved login usernames as rows, each with a delete icon. The records list is kept by
 * reference, not copied, so the caller's list is the one rebuilt when a row is removed. Deleting
 * reads the saved username-to-password map from PrefsStore, drops the row's username, rebuilds
 * records from what remains, refreshes the view and writes the map back.
 */
package com.ixtalor.paysdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.paysdk.model.UserInfoListBean;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.PrefsStore;
import com.ixtalor.paysdk.util.ResourceUtil;

import java.util.List;
import java.util.Map;

public class LoginRecordAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<UserInfoListBean> records;
    private PrefsStore cache;

    /**
     * Leaves every field null; getCount then reports 0 rows.
     */
    public LoginRecordAdapter() {
    }

    public LoginRecordAdapter(Context context, List<UserInfoListBean> records) {
        this.context = context;
        cache = new PrefsStore(context);
        this.records = records;
        inflater = LayoutInflater.from(context);
    }

    public UserInfoListBean getRecord(int i) {
        return records.get(i);
    }

    @Override
    public int getCount() {
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so a new row is inflated on every call.
        final View v = inflater.inflate(ResourceUtil.getLayoutId(context, "xt_popwind_login_record_item"), null);
        final UserInfoListBean userInfoListBean = records.get(position);

        ImageView ivClose = (ImageView) v.findViewById(ResourceUtil.getId(context, "iv_close"));
        final TextView loginIdView = (TextView) v.findViewById(ResourceUtil.getId(context, "tv_loginid"));
        loginIdView.setText(userInfoListBean.getUsername());

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //请求关闭按钮
                Map<String, String> loginMap = AppUtils.getLoginRecords(cache);
                // The trimmed text of the row's TextView is the map key that gets removed. records
                // is then rebuilt from all remaining map keys rather than having one entry
                // removed, so row order follows the map's iteration order.
                if (loginMap != null) {
                    loginMap.remove(loginIdView.getText().toString().trim());
                    records.clear();
                    for (String key : loginMap.keySet()) {
                        UserInfoListBean record = new UserInfoListBean();
                        record.setUsername(key);
                        record.setPassword(loginMap.get(key));
                        records.add(record);
                    }
                    notifyDataSetChanged();
                }
                AppUtils.saveLoginRecords(cache, loginMap);
            }
        });

        return v;
    }
}
