/*
 * Renders a chat thread as three row kinds: system notices, merchant messages and buyer messages.
 * getItemViewType chooses the kind for each item, and onCreateViewHolder matches it to a layout
 * and holder. Binding decides whether each message is a product card, styles its text to match,
 * and loads that side's avatar from the values stored by setAvatars. Long presses and taps on
 * product cards go to optional listeners set through their setters, and the list is read by
 * reference from the caller.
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
import com.ralnoro.merchant.model.ChatMessage;
import com.ralnoro.merchant.util.AvatarLoader;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<ChatMessage> list;
    private final Context context;
    /**
     * View-type codes that getItemViewType returns and onCreateViewHolder tests, so the two
     * methods must agree on them.
     */
    private static final int TYPE_BUYER = 1;
    private static final int TYPE_MERCHANT = 2;
    private static final int TYPE_SYSTEM = 3;

    // 双方头像配置
    private String buyerAvatar = "";
    /**
     * These stay empty until setAvatars is called, and rows bound before then load with the empty
     * values.
     */
    private String buyerUid = "";
    private String merchantAvatar = "";
    private String merchantTenantId = "";

    // 消息长按监听器
    private OnChatMessageLongClickListener longClickListener;

    public interface OnChatMessageLongClickListener {
        void onChatMessageLongClick(ChatMessage message, int position);
    }

    public ChatAdapter(Context context, List<ChatMessage> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage item = list.get(position);
        // A system notice wins over the sender field; any sender other than "MERCHANT" (ignoring
        // case), including null, is drawn as the buyer.
        if (item.isSystemNotification()) return TYPE_SYSTEM;
        if ("MERCHANT".equalsIgnoreCase(item.sender)) return TYPE_MERCHANT;
        return TYPE_BUYER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_SYSTEM) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_chat_system, parent, false);
            return new SystemViewHolder(v);
        } else if (viewType == TYPE_MERCHANT) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_chat_merchant, parent, false);
            return new MerchantViewHolder(v);
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.item_chat_buyer, parent, false);
            return new BuyerViewHolder(v);
        }
    }

    // 设置买家与商家的头像数据并刷新列表
    public void setAvatars(String bAvatar, String bUid, String mAvatar, String mTenantId) {
        this.buyerAvatar = bAvatar;
        this.buyerUid = bUid;
        this.merchantAvatar = mAvatar;
        this.merchantTenantId = mTenantId;
        // Rebinding every row lets messages already on screen pick up the new avatars.
        notifyDataSetChanged();
    }

    private OnProductClickListener productClickListener;

    public interface OnProductClickListener {
        void onProductClick();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A message counts as a product card when its type is "product_card", or when its text has
        // the consult marker or any http/https link. So a plain message carrying a URL also gets
        // card styling and a tap action.
        ChatMessage msg = list.get(position);

        // 判断是否为商品卡片消息：依据消息类型，或按文本特征识别
        boolean isCardMsg = "product_card".equalsIgnoreCase(msg.type)
                || (msg.content != null && (msg.content.contains("咨询标的") || msg.content.contains("http://") || msg.content.contains("https://")));

        // 为当前消息项绑定长按事件
        View.OnLongClickListener longClickL = v -> {
            // Haptic feedback fires on every long press. With no listener set, returning false
            // leaves the press unconsumed.
            v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            if (longClickListener != null) {
                // The position is read from the holder at press time rather than captured at bind,
                // so it follows later inserts and removals.
                longClickListener.onChatMessageLongClick(msg, holder.getAdapterPosition());
                return true;
            }
            return false;
        };
        // The same listener is also put on each text view below, so a long press on the text
        // itself reaches it too.
        holder.itemView.setOnLongClickListener(longClickL);

        if (holder instanceof SystemViewHolder) {
            SystemViewHolder h = (SystemViewHolder) holder;
            String sysText = msg.content != null ? msg.content : "";
            // The bell is added only when it is missing, so text that already starts with it is
            // not doubled.
            if (!sysText.startsWith("🔔")) {
                sysText = "🔔 " + sysText;
            }
            h.tvContent.setText(sysText);
            // Size, weight and colour are set on every bind because system holders are reused for
            // other notices.
            h.tvContent.setTextSize(13);
            h.tvContent.setTypeface(null, android.graphics.Typeface.BOLD);
            h.tvContent.setTextColor(0xFF15803D);
            h.tvTime.setText(msg.time);
            h.tvTime.setTextColor(0xFF166534);
            h.tvContent.setOnLongClickListener(longClickL);
        }
        else if (holder instanceof MerchantViewHolder) {
            MerchantViewHolder h = (MerchantViewHolder) holder;
            h.tvContent.setText(msg.content);
            h.tvTime.setText(msg.time);

            // 加载商家头像
            AvatarLoader.loadAvatar(h.ivMerchantAvatar, h.tvMerchantAvatar, merchantAvatar, merchantTenantId, true);
            h.tvContent.setOnLongClickListener(longClickL);

            // Every style attribute and the click handler are set in both branches, because a
            // recycled holder may last have shown the other kind of message. Clearing the click
            // listener stops a plain message from triggering the product callback.
            if (isCardMsg) {
                h.tvContent.setTextSize(15);
                h.tvContent.setTypeface(null, android.graphics.Typeface.BOLD);
                h.tvContent.setTextColor(0xFFFEF08A);
                h.tvContent.setOnClickListener(v -> {
                    if (productClickListener != null) productClickListener.onProductClick();
                });
            } else {
                h.tvContent.setTextSize(13);
                h.tvContent.setTypeface(null, android.graphics.Typeface.NORMAL);
                h.tvContent.setTextColor(0xFFFFFFFF);
                h.tvContent.setOnClickListener(null);
            }
        }
        else if (holder instanceof BuyerViewHolder) {
            BuyerViewHolder h = (BuyerViewHolder) holder;
            h.tvContent.setText(msg.content);
            h.tvTime.setText(msg.time);

            // 加载买家头像，无图时显示兜底文字
            AvatarLoader.loadAvatar(h.ivBuyerAvatar, h.tvBuyerAvatar, buyerAvatar, buyerUid, false);
            h.tvContent.setOnLongClickListener(longClickL);

            // This is the same card/plain split as the merchant branch, using the buyer-side
            // colours.
            if (isCardMsg) {
                h.tvContent.setTextSize(15);
                h.tvContent.setTypeface(null, android.graphics.Typeface.BOLD);
                h.tvContent.setTextColor(0xFF1D4ED8);
                // The product listener is checked at tap time, so setting it after binding still
                // takes effect.
                h.tvContent.setOnClickListener(v -> {
                    if (productClickListener != null) productClickListener.onProductClick();
                });
            } else {
                h.tvContent.setTextSize(13);
                h.tvContent.setTypeface(null, android.graphics.Typeface.NORMAL);
                h.tvContent.setTextColor(0xFF1E293B);
                h.tvContent.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() { return list.size(); }

    public void setOnChatMessageLongClickListener(OnChatMessageLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setOnProductClickListener(OnProductClickListener l) { this.productClickListener = l; }

    static class MerchantViewHolder extends RecyclerView.ViewHolder {
        ImageView ivMerchantAvatar;
        TextView tvMerchantAvatar;
        TextView tvContent, tvTime;
        public MerchantViewHolder(@NonNull View v) {
            super(v);
            ivMerchantAvatar = v.findViewById(R.id.ivMerchantAvatar);
            tvMerchantAvatar = v.findViewById(R.id.tvMerchantAvatar);
            tvContent = v.findViewById(R.id.tvContent);
            tvTime = v.findViewById(R.id.tvTime);
        }
    }

    static class BuyerViewHolder extends RecyclerView.ViewHolder {
        ImageView ivBuyerAvatar;
        TextView tvBuyerAvatar;
        TextView tvContent, tvTime;
        public BuyerViewHolder(@NonNull View v) {
            super(v);
            ivBuyerAvatar = v.findViewById(R.id.ivBuyerAvatar);
            tvBuyerAvatar = v.findViewById(R.id.tvBuyerAvatar);
            tvContent = v.findViewById(R.id.tvContent);
            tvTime = v.findViewById(R.id.tvTime);
        }
    }
    static class SystemViewHolder extends RecyclerView.ViewHolder {
        TextView tvContent, tvTime;
        public SystemViewHolder(@NonNull View v) {
            super(v);
            tvContent = v.findViewById(R.id.tvContent);
            tvTime = v.findViewById(R.id.tvTime);
        }
    }
}
