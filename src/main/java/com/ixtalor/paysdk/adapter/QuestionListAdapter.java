/*
 * Backs a list of QuestionInfoBean rows kept in the adapter's own list. setItems replaces and
 * addItems appends, both copying the given beans and then notifying the bound view. getView
 * inflates xt_question_list_item only when no recycled view is passed, caching the root layout and
 * two text views in a ViewHolder set as the view's tag. It rewrites both texts on every call.
 */
package com.ixtalor.paysdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalor.paysdk.model.QuestionInfoBean;
import com.ixtalor.paysdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over QuestionInfoBean rows. Each row shows the title, and the description as the
 * content.
 */
public class QuestionListAdapter extends BaseAdapter {

    private static String TAG = "QuestionListAdapter";

    private LayoutInflater inflater;
    private Context context;
    /**
     * Never reassigned, so getCount reads its size without a null check.
     */
    private List<QuestionInfoBean> items = new ArrayList<>();

    public class ViewHolder {
        public LinearLayout rootLayout;
        public TextView title;
        public TextView content;
    }

    public QuestionListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public QuestionInfoBean itemAt(int position) {
        return items.get(position);
    }

    /**
     * A null list throws from addAll once clear has run, leaving no rows and no change
     * notification.
     */
    public void setItems(List<QuestionInfoBean> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void addItems(List<QuestionInfoBean> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift when setItems replaces the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        QuestionInfoBean bean = this.items.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    ResourceUtil.getLayout(context, "xt_question_list_item"), null);

            holder.rootLayout = (LinearLayout) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_root_layout"));

            holder.title = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_question_list_item_title"));
            holder.content = (TextView) convertView.findViewById(
                    ResourceUtil.getId(context, "xt_question_list_item_content"));

            convertView.setTag(holder);
        } else {
            // A recycled view is taken to come from this adapter, since its tag is cast to this
            // ViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(bean.getTitle());

        holder.content.setText(bean.getDescription());

        return convertView;
    }
}
