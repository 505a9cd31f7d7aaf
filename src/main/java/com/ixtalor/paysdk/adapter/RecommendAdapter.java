/*
 * Binds a list of ArticleBean items to list rows. Each row shows an icon, name, file size and
 * features text. Layout and view ids are found by name at runtime through ResourceUtil, and a
 * ViewHolder kept in the row's tag avoids repeated lookups. The toInfo text opens the item's url
 * with an ACTION_VIEW intent when the url is not empty.
 */
package com.ixtalor.paysdk.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.paysdk.model.ArticleBean;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.ResourceUtil;
import com.ixtalor.paysdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for ArticleBean rows. Each row shows an image and three text fields, plus a link
 * that opens the item's url in an outside viewer.
 */
public class RecommendAdapter extends BaseAdapter {
    /**
     * Starts as an empty list, so getCount returns 0 before setItems is called. setItems replaces
     * it with the caller's list, and a null list would make getCount throw.
     */
    private List<ArticleBean> items = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    public RecommendAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Passes the position straight to List.get, so a position outside the list throws
     * IndexOutOfBoundsException.
     */
    public ArticleBean getGame(int position) {
        return items.get(position);
    }



    public void setItems(List<ArticleBean> items) {
        this.items = items;
        // Tells the ListView to ask again for the count and the rows.
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getGame(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply its position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        final ArticleBean game = items.get(i);
        // Inflates and looks up the child views only when no recycled row is given. A recycled row
        // brings its holder back from the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(ResourceUtil.getLayoutId(context,"xt_adapter_recommend_list_item"),null);
            holder.icon = (ImageView) view.findViewById(ResourceUtil.getId(context,"xt_iv_icon"));
            holder.gameName = (TextView) view.findViewById(ResourceUtil.getId(context,"xt_tv_game_name"));
            holder.gameSize = (TextView) view.findViewById(ResourceUtil.getId(context,"xt_tv_game_size"));
            holder.synopsis = (TextView) view.findViewById(ResourceUtil.getId(context,"xt_tv_game_synopsis"));
            holder.toInfo = (TextView) view.findViewById(ResourceUtil.getId(context,"xt_tv_to_info"));
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        //把App装载到view里
        AppUtils.loadImage(holder.icon,game.getIcon());
        holder.gameName.setText(game.getName());
        holder.gameSize.setText(game.getFileSize());
        holder.synopsis.setText(game.getFeatures());
        // A new listener is set on each bind, holding the current item. This way a recycled row
        // opens its own item's url, not the old one.
        holder.toInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = game.getUrl();
                //链接不为空时才打开
                if (!StringUtils.isEmptyOrNull(url)) {
                    //创建一个Inten请求
                    Intent intent = new Intent();
                    //描述隐式intent要启动的动作
                    intent.setAction(Intent.ACTION_VIEW);
                    //创建URI内容内
                    intent.setData(Uri.parse(url));
                    //启动系统系统自带打开网页的Activity
                    context.startActivity(intent);
                }
            }
        });
        return view;
    }

    /**
     * Caches the five child views of one row. getView stores it in the row's tag.
     */
    public class ViewHolder {
        public ImageView icon;
        public TextView gameName;
        public TextView gameSize;
        public TextView synopsis;
        public TextView toInfo;
    }

}
