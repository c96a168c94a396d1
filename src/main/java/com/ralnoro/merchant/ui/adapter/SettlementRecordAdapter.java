/*
 * Lists settlement records. Each card shows the creator and avatar, the settle time, the order
 * number, a negative formatted amount and a badge for the payment channel. The adapter keeps its
 * own copy of the records: setData replaces it wholesale, and removeItem drops one row with a
 * removal notification. Taps go to the click listener given at construction. Long presses go to an
 * optional listener set later, along with the row's position, which a caller can pass back to
 * removeItem.
 */
package com.ralnoro.merchant.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.merchant.R;
import com.ralnoro.merchant.model.SettlementRecordItem;
import com.ralnoro.merchant.util.AvatarLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 结算记录列表适配器
 */
public class SettlementRecordAdapter extends RecyclerView.Adapter<SettlementRecordAdapter.ViewHolder> {

    /**
     * The adapter owns this copy. setData copies the given records in, so later changes to the
     * caller's list do not appear until setData is called again.
     */
    private final List<SettlementRecordItem> list = new ArrayList<>();
    private final Context context;
    private final OnRecordClickListener listener;
    private OnRecordLongClickListener longClickListener;

    public interface OnRecordClickListener {
        void onClick(SettlementRecordItem item);
    }

    public interface OnRecordLongClickListener {
        void onLongClick(SettlementRecordItem item, int position);
    }

    public SettlementRecordAdapter(Context context, OnRecordClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * A null argument just empties the list.
     */
    public void setData(List<SettlementRecordItem> data) {
        list.clear();
        if (data != null) {
            list.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Ignores positions outside the list. For example, removing position 1 of 5 rows reports the
     * removal, then rebinds the 3 rows now at positions 1 to 3.
     */
    public void removeItem(int position) {
        if (position >= 0 && position < list.size()) {
            list.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, list.size() - position);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_settlement_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SettlementRecordItem item = list.get(position);

        holder.tvCreatorName.setText(item.creatorName != null ? item.creatorName : "创作者");
        AvatarLoader.loadAvatar(holder.ivCreatorAvatar, null,
                item.creatorAvatar, item.creatorTenantId, false);
        holder.tvSettleTime.setText(item.settleTime != null ? item.settleTime : "--");
        holder.tvOrderNo.setText("单号: " + (item.orderNo != null ? item.orderNo : "--"));
        // The minus sign is part of the pattern, and %,.2f groups thousands, so 1234.5 shows as
        // -1,234.50元.
        holder.tvAmount.setText(String.format(Locale.CHINA, "-%,.2f元", item.settleAmount));

        // 支付渠道角标
        if ("WECHAT".equalsIgnoreCase(item.channel)) {
            // Only a WECHAT channel, in any letter case, gets this badge. Every other value, null
            // included, falls to the Alipay badge below.
            holder.tvChannelBadge.setText("微信结算");
            holder.tvChannelBadge.setTextColor(Color.parseColor("#16A34A"));
            holder.tvChannelBadge.setBackgroundColor(Color.parseColor("#DCFCE7"));
        } else {
            holder.tvChannelBadge.setText("支付宝结算");
            holder.tvChannelBadge.setTextColor(Color.parseColor("#2563EB"));
            holder.tvChannelBadge.setBackgroundColor(Color.parseColor("#EFF6FF"));
        }

        // 核销状态
        holder.tvStatusBadge.setText("已核销");

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(item);
        });
        // Without a long-click listener this returns false, so the press is not consumed. With
        // one, the position is read at press time and can be RecyclerView.NO_POSITION (-1), which
        // removeItem ignores.
        holder.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onLongClick(item, holder.getAdapterPosition());
                return true;
            }
            return false;
        });
    }

    /**
     * Can be set or replaced at any time without a rebind, because each bound row reads this field
     * when it is pressed.
     */
    public void setOnRecordLongClickListener(OnRecordLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCreatorName, tvSettleTime, tvOrderNo, tvAmount, tvChannelBadge, tvStatusBadge;
        ImageView ivCreatorAvatar;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCreatorName = itemView.findViewById(R.id.tvRecordCreatorName);
            tvSettleTime = itemView.findViewById(R.id.tvRecordSettleTime);
            tvOrderNo = itemView.findViewById(R.id.tvRecordOrderNo);
            tvAmount = itemView.findViewById(R.id.tvRecordAmount);
            tvChannelBadge = itemView.findViewById(R.id.tvRecordChannelBadge);
            tvStatusBadge = itemView.findViewById(R.id.tvRecordStatusBadge);
            ivCreatorAvatar = itemView.findViewById(R.id.ivRecordCreatorAvatar);
        }
    }
}
