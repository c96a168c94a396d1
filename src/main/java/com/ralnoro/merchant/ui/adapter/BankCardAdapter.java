/*
 * Binds bank-card items into rows that show the bank, a masked card number, the holder, the
 * default status and the day's takings against the daily limit. The adapter reads the caller's
 * list by reference, so changes to it appear only after the caller notifies the adapter. On a
 * non-default row, the set-default button hands that card to the single listener given at
 * construction; the default row hides the button and shows a badge instead.
 */
package com.ralnoro.merchant.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.merchant.R;
import com.ralnoro.merchant.model.BankCardItem;

import java.util.List;
import java.util.Locale;

public class BankCardAdapter extends RecyclerView.Adapter<BankCardAdapter.BankCardViewHolder> {

    private final List<BankCardItem> list;
    private final Context context;
    private final OnCardActionListener listener;

    /**
     * Called with the tapped row's item when set-default is pressed on a non-default card.
     */
    public interface OnCardActionListener {
        void onSetDefault(BankCardItem card);
    }

    public BankCardAdapter(Context context, List<BankCardItem> list, OnCardActionListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public BankCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_bank_card, parent, false);
        return new BankCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BankCardViewHolder h, int position) {
        BankCardItem item = list.get(position);

        // 1. 赋值基础信息
        h.tvBankName.setText("🏦 " + item.bankName);

        // A null number becomes empty text, and numbers under eight characters are shown unmasked.
        // For 6222021234567890 the result is "6222 0212 **** 7890": the first four, the next four,
        // a fixed mask, then the last four.
        String maskedCard = item.bankCard != null ? item.bankCard : "";
        if (maskedCard.length() >= 8) {
            maskedCard = maskedCard.substring(0, 4) + " " + maskedCard.substring(4, 8) + " **** " + maskedCard.substring(maskedCard.length() - 4);
        }
        h.tvCardNo.setText(maskedCard);
        h.tvCardHolder.setText("持卡人: " + item.cardHolder);

        // 2. 设定默认状态与按钮点击
        if (item.isDefault) {
            h.tvDefaultBadge.setVisibility(View.VISIBLE);
            h.btnSetDefault.setVisibility(View.GONE);
        } else {
            h.tvDefaultBadge.setVisibility(View.GONE);
            h.btnSetDefault.setVisibility(View.VISIBLE);

            // A holder recycled into a default row keeps this listener, but the button is GONE
            // there, so it cannot be tapped.
            h.btnSetDefault.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSetDefault(item);
                }
            });
        }

        // 3. 额度进度与收款数据渲染
        h.pbCardLimit.setProgress((int) Math.round(item.limitProgress));
        h.tvProgressPercent.setText(String.format(Locale.CHINA, "%.1f%%", item.limitProgress));
        h.tvInflowInfo.setText(String.format(Locale.CHINA, "今日已收: ¥ %.2f / 单日额度 ¥ %.2f", item.todayInflow, item.dailyLimit));

    }

    @Override
    public int getItemCount() { return list.size(); }

    static class BankCardViewHolder extends RecyclerView.ViewHolder {
        TextView tvBankName, tvDefaultBadge, tvCardNo, tvCardHolder, tvInflowInfo, tvProgressPercent;
        Button btnSetDefault;
        ProgressBar pbCardLimit;

        public BankCardViewHolder(@NonNull View itemView) {
            super(itemView);
            tvBankName = itemView.findViewById(R.id.tvBankName);
            tvDefaultBadge = itemView.findViewById(R.id.tvDefaultBadge);
            btnSetDefault = itemView.findViewById(R.id.btnSetDefault);
            tvCardNo = itemView.findViewById(R.id.tvCardNo);
            tvCardHolder = itemView.findViewById(R.id.tvCardHolder);
            pbCardLimit = itemView.findViewById(R.id.pbCardLimit);
            tvInflowInfo = itemView.findViewById(R.id.tvInflowInfo);
            tvProgressPercent = itemView.findViewById(R.id.tvProgressPercent);
        }
    }
}
