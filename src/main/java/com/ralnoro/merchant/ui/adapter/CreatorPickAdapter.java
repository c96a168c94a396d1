/*
 * Lists creators to choose from, and a tap on a row or on its select button passes that creator to
 * the listener. setData copies incoming items into the adapter's own list, so later changes to the
 * caller's list do not appear until setData runs again.
 */
package com.ralnoro.merchant.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.merchant.R;
import com.ralnoro.merchant.model.CreatorItem;
import com.ralnoro.merchant.util.AvatarLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 原创创作者选择列表适配器
 */
public class CreatorPickAdapter extends RecyclerView.Adapter<CreatorPickAdapter.ViewHolder> {

    private final Context context;
    /**
     * This list is owned by the adapter and changed only through setData, where a null argument
     * just clears it.
     */
    private final List<CreatorItem> list = new ArrayList<>();
    private final OnCreatorSelectedListener listener;

    public interface OnCreatorSelectedListener {
        void onSelected(CreatorItem creator);
    }

    public CreatorPickAdapter(Context context, OnCreatorSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setData(List<CreatorItem> newList) {
        list.clear();
        if (newList != null) {
            list.addAll(newList);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_creator_pick, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder h, int position) {
        CreatorItem item = list.get(position);
        // The company name is shown when it is present and non-empty; otherwise the contact user
        // is shown.
        h.tvName.setText(item.companyName != null && !item.companyName.isEmpty() ? item.companyName : item.contactUser);
        h.tvId.setText("编号: " + item.tenantId + " · 原创创作者");

        // No fallback text view is passed here, unlike the chat and conversation rows, so only the
        // image view is handed over.
        AvatarLoader.loadAvatar(h.ivAvatar, null, item.avatar, item.tenantId, false);

        // 列表项与选择按钮共用同一点击事件
        View.OnClickListener clickL = v -> {
            // The listener is checked at tap time, and when it is null the taps do nothing.
            if (listener != null) {
                listener.onSelected(item);
            }
        };

        h.itemView.setOnClickListener(clickL);
        h.btnSelect.setOnClickListener(clickL);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvName, tvId, btnSelect;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.ivItemCreatorAvatar);
            tvName = itemView.findViewById(R.id.tvItemCreatorName);
            tvId = itemView.findViewById(R.id.tvItemCreatorId);
            btnSelect = itemView.findViewById(R.id.btnItemSelect);
        }
    }
}
