/*
 * Shows a flat list of search results, each SortModel becoming a row with an avatar, name, content
 * text and a badge that appears only for students. updateListView swaps in a new result list and
 * refreshes the view; getView reuses rows through a holder kept in the view's tag.
 */
package com.velvivo.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.bean.SortModel;
import com.velvivo.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索联系人数据适配器
 */
public class SearchContactsAdapter extends BaseAdapter {
    /**
     * The list passed to the constructor or to updateListView is stored as given, not copied, so
     * later changes by the caller show up here.
     */
    private List<SortModel> datas = new ArrayList<SortModel>();
    private Context context;

    public SearchContactsAdapter() {
    }

    public SearchContactsAdapter(Context context) {
        this.context = context;
    }

    public SearchContactsAdapter(List<SortModel> contacts, Context context) {
        this.datas = contacts;
        this.context = context;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are positions, so they change when updateListView replaces the data.
        return position;
    }

    public void updateListView(List<SortModel> list) {
        this.datas = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ContactsShow h;
        SortModel hh = datas.get(position);
        // The holder is created only for newly inflated rows; recycled rows take it back from
        // their tag instead of calling findViewById for each field again.
        if (view == null) {
            h = new ContactsShow();
            view = LayoutInflater.from(context).inflate(R.layout.search_contacts_list_item, parent, false);
            h.pic = (ImageView) view.findViewById(R.id.right_contacts_user_icon);
            h.name = (TextView) view.findViewById(R.id.right_contacts_user_name);
            h.content = (TextView) view.findViewById(R.id.right_contacts_user_content);
            view.setTag(h);
        } else {
            h = (ContactsShow) view.getTag();
        }
        // The badge is looked up on every call because the holder does not keep it.
        if (!hh.isStudent()) {
            view.findViewById(R.id.icon_show_relatives).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.icon_show_relatives).setVisibility(View.VISIBLE);
        }
        // Resetting to the default avatar first clears the previous image of a recycled row before
        // any new image is loaded.
        h.pic.setImageResource(R.drawable.avatar_default);
        h.name.setText(hh.getName());
        h.content.setText(hh.getContent());

        if (!StringUtil.isEmptyOrCharNull(hh.getImage())) {
            String imageUrl = "http://images.photohost.example/" + hh.getImage();
            ImageLoader.getInstance().displayImage(imageUrl, h.pic);
        } else {
            h.pic.setImageResource(R.drawable.avatar_default);
        }
        return view;
    }

    class ContactsShow {
        ImageView pic;
        TextView name, content;
    }

    /**
     * observer 为空时什么都不做
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
