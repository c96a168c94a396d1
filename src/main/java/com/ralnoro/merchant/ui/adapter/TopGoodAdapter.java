/*
 * Shows a ranked list of best-selling goods with rank, name, category, price and sales count, plus
 * a button that hands the item to a listener so its orders can be viewed. The constructor keeps
 * the caller's list object itself rather than a copy, so the caller owns it, and changes to it
 * appear only after the caller notifies the adapter.
 */
package com.ralnoro.merchant.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.merchant.R;
import com.ralnoro.merchant.model.TopGoodItem;

import java.util.List;
import java.util.Locale;

/**
 * 销量热力榜 Adapter
 */
public class TopGoodAdapter extends RecyclerView.Adapter<TopGoodAdapter.TopGoodViewHolder> {

    private final Context context;
    private final List<TopGoodItem> list;
    private final OnTopGoodActionListener listener;

    public interface OnTopGoodActionListener {
        void onViewOrders(TopGoodItem item);
    }

    public TopGoodAdapter(Context context, List<TopGoodItem> list, OnTopGoodActionListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public TopGoodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_top_good, parent, false);
        return new TopGoodViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TopGoodViewHolder holder, int position) {
        TopGoodItem item = list.get(position);
        
        // Rank comes only from the row position, so the list must already be in rank order.
        // Position 0 shows 01 and position 11 shows 12, and past 99 the rank grows to three
        // digits.
        holder.tvRank.setText(String.format(Locale.CHINA, "%02d", position + 1));
        holder.tvGoodName.setText(item.spuName);
        holder.tvCategory.setText(item.categoryName);
        // Formats a two-decimal price followed by the sales count, for example ¥ 19.90 | 已售 5 笔.
        holder.tvPriceAndSales.setText(String.format(Locale.CHINA, "¥ %.2f | 已售 %d 笔", 
                item.spuPrice, item.salesCount));
        
        // 配置快速关联订单按钮
        holder.btnQuickOrders.setOnClickListener(v -> {
            // The listener may be null, in which case the button does nothing.
            if (listener != null) listener.onViewOrders(item);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class TopGoodViewHolder extends RecyclerView.ViewHolder {
        TextView tvRank, tvGoodName, tvCategory, tvPriceAndSales;
        Button btnQuickOrders;

        public TopGoodViewHolder(@NonNull View itemView) {
            super(itemView);
            tvRank = itemView.findViewById(R.id.tvRank);
            tvGoodName = itemView.findViewById(R.id.tvGoodName);
            tvCategory = itemView.findViewById(R.id.tvCategory);
            tvPriceAndSales = itemView.findViewById(R.id.tvPriceAndSales);
            btnQuickOrders = itemView.findViewById(R.id.btnQuickOrders);
        }
    }
}
