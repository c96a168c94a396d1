/*
 * Shows chat sessions as searchable rows with name, amount, a UID badge, avatar, last message and
 * time. fullList holds the caller's data, and displayList is the adapter's own copy that filter
 * rebuilds and that binding and getItemCount read. updateData replaces both lists and drops any
 * active filter. Row taps and long presses go to the listeners, and tapping the badge copies the
 * UID to the clipboard.
 */
package com.ralnoro.merchant.ui.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.merchant.R;
import com.ralnoro.merchant.model.ChatSessionItem;
import com.ralnoro.merchant.util.AvatarLoader;

import java.util.ArrayList;
import java.util.List;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ConvViewHolder> {

    private final Context context;
    private List<ChatSessionItem> displayList;
    private final OnConversationClickListener listener;
    private List<ChatSessionItem> fullList;

    private OnConversationLongClickListener longClickListener;

    // 长按事件回调接口
    public interface OnConversationLongClickListener {
        void onConversationLongClick(ChatSessionItem session, int position);
    }

    public interface OnConversationClickListener {
        void onConversationClick(ChatSessionItem session);
    }

    public ConversationAdapter(Context context, List<ChatSessionItem> list, OnConversationClickListener listener) {
        this.context = context;
        // A null list becomes empty, and displayList is a separate copy so filter can clear it
        // without touching the caller's list.
        this.fullList = list != null ? list : new ArrayList<>();
        this.displayList = new ArrayList<>(this.fullList);
        this.listener = listener;
    }

    // 替换数据并刷新列表
    public void updateData(List<ChatSessionItem> newList) {
        // The display list is copied again from the new full list, so any keyword applied before
        // is lost.
        this.fullList = newList != null ? newList : new ArrayList<>();
        this.displayList = new ArrayList<>(this.fullList);
        notifyDataSetChanged();
    }

    // 按关键字过滤会话列表
    public void filter(String keyword) {
        // The result is rebuilt from fullList each time, so a new keyword does not narrow an
        // already filtered list.
        displayList.clear();
        for (ChatSessionItem item : fullList) {
            // An empty or null keyword keeps every session. Otherwise a session stays when the
            // case-sensitive keyword appears in the name, product, order number, decimal UID or
            // last message, so "345" matches UID 123456.
            if (TextUtils.isEmpty(keyword) ||
                    (item.buyerName != null && item.buyerName.contains(keyword)) ||
                    (item.spuName != null && item.spuName.contains(keyword)) ||
                (item.orderNo != null && item.orderNo.contains(keyword)) ||
                (String.valueOf(item.buyerUid).contains(keyword)) ||
                (item.lastMessage != null && item.lastMessage.contains(keyword))) {
                displayList.add(item);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ConvViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_conversation, parent, false);
        return new ConvViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ConvViewHolder holder, int position) {
        ChatSessionItem item = displayList.get(position);

        // 名称与 UID 缺失时的兜底显示
        String displayName = TextUtils.isEmpty(item.buyerName) ? ("买家客户 " + (position + 1)) : item.buyerName;
        // The amount appears only when positive and is rounded to whole yuan, so 88.6 shows "
        // (¥89)".
        String amountStr = item.totalAmount > 0 ? (" (¥" + String.format("%.0f", item.totalAmount) + ")") : "";
        holder.tvConvName.setText(displayName + amountStr);

        // A UID of zero or below is replaced with the position plus 200001, so the first row gets
        // 200001. The badge, the clipboard and the avatar call all use this value.
        long finalBuyerUid = item.buyerUid > 0 ? item.buyerUid : (position + 200001L);
        holder.tvConvUidBadge.setText("UID:" + finalBuyerUid + " 📋");

        holder.tvConvUidBadge.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("BuyerUID", String.valueOf(finalBuyerUid));
            if (cm != null) cm.setPrimaryClip(clip);
            Toast.makeText(context, "✔ 已复制会员 UID: " + finalBuyerUid, Toast.LENGTH_SHORT).show();
        });

        // displayName is never empty here, since an empty buyer name was replaced by the numbered
        // fallback, so taking one character is in range.
        String firstChar = displayName.substring(0, 1);
        holder.tvConvAvatar.setText(firstChar);

        AvatarLoader.loadAvatar(holder.ivConvAvatar, holder.tvConvAvatar, item.buyerAvatar, String.valueOf(finalBuyerUid), false);

        // With no last message, the product name is shown after a consult prefix; a null spuName
        // appears as "null".
        String displayLastMsg = TextUtils.isEmpty(item.lastMessage) ? ("咨询标的: " + item.spuName) : item.lastMessage;

        // The text is treated as a notice if it has the bracketed notice tag, or if it starts with
        // the bell and mentions a write-off success. Style is set in both branches because holders
        // are recycled.
        if (displayLastMsg != null && (displayLastMsg.contains("【系统通知】") || (displayLastMsg.startsWith("🔔") && displayLastMsg.contains("核销成功")))) {
            String displaySysText = displayLastMsg.startsWith("🔔") ? displayLastMsg : ("🔔 " + displayLastMsg);
            holder.tvConvLastMsg.setText(displaySysText);
            holder.tvConvLastMsg.setTextColor(0xFF15803D);
            holder.tvConvLastMsg.setTypeface(null, android.graphics.Typeface.BOLD);
        } else {
            holder.tvConvLastMsg.setText(displayLastMsg);
            holder.tvConvLastMsg.setTextColor(0xFF64748B);
            holder.tvConvLastMsg.setTypeface(null, android.graphics.Typeface.NORMAL);
        }

        String formattedTime = item.lastMsgTime;
        // For values in "yyyy-MM-dd HH:mm:ss" form, characters 11 to 15 are "HH:mm", so only the
        // clock time shows. Shorter strings or ones without a space are shown as given, and null
        // or empty shows "刚刚".
        if (formattedTime != null && formattedTime.length() >= 16 && formattedTime.contains(" ")) {
            formattedTime = formattedTime.substring(11, 16);
        }
        holder.tvConvTime.setText(TextUtils.isEmpty(formattedTime) ? "刚刚" : formattedTime);

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onConversationClick(item);
        });

        // 为每条会话绑定长按事件
        holder.itemView.setOnLongClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            if (longClickListener != null) {
                // The position is read at press time, and without a listener returning false
                // leaves the long press unconsumed.
                longClickListener.onConversationLongClick(item, holder.getAdapterPosition());
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return displayList.size();
    }

    static class ConvViewHolder extends RecyclerView.ViewHolder {
        ImageView ivConvAvatar;
        TextView tvConvAvatar, tvConvName, tvConvLastMsg, tvConvTime, tvConvUidBadge;

        ConvViewHolder(@NonNull View itemView) {
            super(itemView);
            ivConvAvatar = itemView.findViewById(R.id.ivConvAvatar);
            tvConvAvatar = itemView.findViewById(R.id.tvConvAvatar);
            tvConvName = itemView.findViewById(R.id.tvConvName);
            tvConvLastMsg = itemView.findViewById(R.id.tvConvLastMsg);
            tvConvTime = itemView.findViewById(R.id.tvConvTime);
            tvConvUidBadge = itemView.findViewById(R.id.tvConvUidBadge);
        }
    }

    public void setOnConversationLongClickListener(OnConversationLongClickListener listener) {
        this.longClickListener = listener;
    }
}
