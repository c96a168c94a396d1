/*
 * Shows merchant orders one page at a time, using three lists: every order handed in, the orders
 * that pass the current keyword and status filter, and the slice of that filtered list for the
 * current page. filter, updateData and refreshAll all rebuild the filtered list through
 * applyFilter, which resets to page 1 and calls updatePageDisplay. prevPage and nextPage change
 * the page and call updatePageDisplay directly. updatePageDisplay is the only method that fills
 * the page slice, and it notifies both RecyclerView and the page listener. Card actions go out to
 * the OnOrderActionListener, and a payer edit comes back through updateBuyerInfoAt with a position
 * relative to the page.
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
import com.ralnoro.merchant.model.OrderItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 订单列表适配器 — 支持本地分页与搜索筛选
 * 全量数据存于 allList，过滤结果存于 filteredList，每页显示 PAGE_SIZE 条
 */
public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    /**
     * Rows per page. With 23 filtered orders, getTotalPages gives ceil(23 / 10) = 3 pages, and the
     * last page holds 3 rows.
     */
    public static final int PAGE_SIZE = 10; // 每页显示条数
    private final List<OrderItem> allList = new ArrayList<>();      // 全量原始数据缓存
    private final List<OrderItem> filteredList = new ArrayList<>();  // 过滤后的缓存（分页基础）
    /**
     * Entries here are the same objects held in allList, so an edit made through a page row also
     * changes the cached order.
     */
    private final List<OrderItem> displayList = new ArrayList<>();   // 当前页显示的数据
    private final Context context;
    private final OnOrderActionListener listener;
    /**
     * Optional and can be set later. notifyPageChanged skips the callback while it is null, so
     * constructing the adapter reports nothing.
     */
    private OnPageChangeListener pageChangeListener;

    /** 当前页码（从1开始） */
    private int currentPage = 1;
    /** 当前搜索关键字（小写） */
    private String currentKeyword = "";
    /** 当前状态筛选类型 */
    private String currentFilterType = "ALL";

    /**
     * 翻页状态变更回调
     */
    public interface OnPageChangeListener {
        /**
         * 页码变更时回调
         *
         * @param currentPage 当前页（从1开始）
         * @param totalPages  总页数
         * @param totalCount  过滤后数据总条数
         */
        void onPageChanged(int currentPage, int totalPages, int totalCount);
    }

    /**
     * Callbacks for the actions on an order card. onEditPayer receives the row's position within
     * the current page, which is the position updateBuyerInfoAt expects.
     */
    public interface OnOrderActionListener {
        void onResendEmail(OrderItem order);
        void onExtractKey(OrderItem order);
        void onChat(OrderItem order);
        void onViewTimeline(OrderItem order);

        void onEditPayer(OrderItem order, int position);
    }

    /**
     * Copies initialData into both the full and filtered lists with no keyword and the ALL filter
     * in effect, so page 1 shows its first PAGE_SIZE orders. A null list gives an empty adapter.
     */
    public OrderAdapter(Context context, List<OrderItem> initialData, OnOrderActionListener listener) {
        this.context = context;
        this.listener = listener;
        if (initialData != null) {
            allList.addAll(initialData);
            filteredList.addAll(initialData);
        }
        // 首页显示全量过滤数据的前 PAGE_SIZE 条
        updatePageDisplay();
    }

    /**
     * 注册翻页状态变更监听器
     */
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // The new listener receives the current state at once, for example (1, 1, 0) for an empty
        // adapter.
        this.pageChangeListener = listener;
        // 立即通知一次当前分页状态
        notifyPageChanged();
    }

    /**
     * 应用搜索与状态筛选（本地缓存过滤）
     * 过滤结果存储于 filteredList，分页从第1页重新开始
     *
     * @param query      搜索关键字（订单号/SPU名/邮箱/昵称）
     * @param filterType 状态筛选类型：ALL / PAID 等
     */
    public void filter(String query, String filterType) {
        // Lowercasing once here lets applyFilter compare the keyword against lowercased fields. A
        // null query clears the search, and a null type falls back to ALL.
        this.currentKeyword = query == null ? "" : query.trim().toLowerCase();
        this.currentFilterType = filterType == null ? "ALL" : filterType;
        applyFilter();
    }

    /**
     * 应用过滤逻辑，构建 filteredList 并触发分页重置
     */
    private void applyFilter() {
        // Rebuilds from allList every time, so the result depends only on the cached orders and
        // the stored keyword and type. Null entries are skipped.
        filteredList.clear();
        for (OrderItem item : allList) {
            if (item == null) continue;

            // 1. 关键字匹配：未输入搜索词时全部命中
            boolean keywordMatch = currentKeyword.isEmpty()
                    || (item.orderNo != null && item.orderNo.toLowerCase().contains(currentKeyword))
                    || (item.spuName != null && item.spuName.toLowerCase().contains(currentKeyword))
                    || (item.buyerEmail != null && item.buyerEmail.toLowerCase().contains(currentKeyword))
                    || (item.buyerName != null && item.buyerName.toLowerCase().contains(currentKeyword));
            // PAID keeps only orders whose status text contains 支付 or 秒发 and is not pending
            // (待/未, as in 待支付). A null status is dropped.
            if (!keywordMatch) continue;

            // 2. 状态 Chip 筛选
            if ("ALL".equalsIgnoreCase(currentFilterType)) {
                // 全部状态：全量放入
                filteredList.add(item);
            } else if ("PAID".equalsIgnoreCase(currentFilterType)) {
                // 已支付：仅保留"支付"或"秒发"相关订单，待支付/未支付除外
                if (item.status != null && !item.isPending() && (item.status.contains("支付") || item.status.contains("秒发"))) {
                    filteredList.add(item);
                }
            } else {
                // 其余状态兼容：按原始列表全量放入
                filteredList.add(item);
            }
        }

        // 过滤结果变更后，分页重置为第1页
        currentPage = 1;
        // Because the page resets to 1, any re-filter, including updateData and refreshAll, moves
        // the user off the page they were on.
        updatePageDisplay();
    }

    /**
     * 根据当前过滤结果与当前页码，刷新 displayList 显示子列表
     */
    private void updatePageDisplay() {
        displayList.clear();
        int total = filteredList.size();
        int totalPages = getTotalPages();

        // 边界校验：当前页不超过总页数
        if (currentPage > totalPages) {
            // getTotalPages is at least 1, so after these two checks currentPage lies in
            // 1..totalPages. For example, with 12 orders and currentPage 3, it drops to 2.
            currentPage = totalPages;
        }
        if (currentPage < 1) {
            currentPage = 1;
        }

        if (total > 0) {
            // Page 3 of 23 orders covers indices 20 up to min(30, 23) = 23, which is three rows.
            int startIndex = (currentPage - 1) * PAGE_SIZE;
            int endIndex = Math.min(startIndex + PAGE_SIZE, total);
            for (int i = startIndex; i < endIndex; i++) {
                displayList.add(filteredList.get(i));
            }
        }

        // The whole page slice is replaced, so a full data-set change is reported instead of item
        // ranges.
        notifyDataSetChanged();
        notifyPageChanged();
    }

    /**
     * 通知翻页状态变更（空状态刷新等）
     */
    private void notifyPageChanged() {
        if (pageChangeListener != null) {
            pageChangeListener.onPageChanged(currentPage, getTotalPages(), filteredList.size());
        }
    }

    /**
     * 获取过滤后数据总页数
     */
    public int getTotalPages() {
        // An empty result still counts as one page, so callers see page 1 of 1 with a total of 0
        // instead of zero pages.
        if (filteredList.isEmpty()) {
            return 1;
        }
        return (int) Math.ceil(filteredList.size() / (double) PAGE_SIZE);
    }

    /**
     * 获取过滤后数据总条数
     */
    public int getFilteredCount() {
        return filteredList.size();
    }

    /**
     * 向前翻页，翻页成功返回 true
     */
    public boolean prevPage() {
        // On the first page nothing changes, and no refresh or page callback happens. The false
        // return lets the caller react.
        if (currentPage > 1) {
            currentPage--;
            updatePageDisplay();
            return true;
        }
        return false;
    }

    /**
     * 向后翻页，翻页成功返回 true
     */
    public boolean nextPage() {
        // The bound comes from getTotalPages, so on an empty or single-page result this returns
        // false without refreshing.
        if (currentPage < getTotalPages()) {
            currentPage++;
            updatePageDisplay();
            return true;
        }
        return false;
    }

    /**
     * Replaces the cached orders and re-filters with the stored keyword and type, landing on page
     * 1. A null list empties the cache.
     */
    public void updateData(List<OrderItem> newList) {
        if (newList == null) {
            allList.clear();
        } else if (newList != allList) {
            allList.clear();
            allList.addAll(newList);
        }
        // 数据更新后重新应用当前过滤条件（保持搜索/筛选状态）
        applyFilter();
    }

    /**
     * 刷新当前过滤结果（外部数据变更后调用）
     */
    public void refreshAll() {
        // Re-filtering picks up field changes made to the cached order objects, such as a new
        // status, and it also returns to page 1.
        applyFilter();
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_order_card, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        // position indexes the current page slice, not the filtered or full list.
        OrderItem item = displayList.get(position);

        holder.tvOrderNo.setText(item.orderNo);

        // Pending orders always show the fixed awaiting-payment label on the orange badge. Every
        // other order shows its own status text on the green badge, or a default paid label when
        // status is null.
        if (item.isPending()) {
            holder.tvStatus.setText("待买家支付");
            holder.tvStatus.setTextColor(0xFFB45309);
            holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_orange);
        } else {
            holder.tvStatus.setText(item.status != null ? item.status : "已支付 · 秒发");
            holder.tvStatus.setTextColor(0xFF16A34A);
            holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_green);
        }

        holder.tvSpuName.setText(item.spuName);
        // Locale.CHINA with %.2f always gives two decimals, so 59.9 becomes ¥ 59.90.
        holder.tvAmount.setText(String.format(Locale.CHINA, "¥ %.2f", item.totalAmount));
        holder.tvBuyerInfo.setText("买家: " + item.buyerName + " | " + item.buyerEmail);
        holder.tvPayTime.setText(item.payTime);

        // Listeners are attached only when the view exists. OrderViewHolder leaves the resend,
        // extract-key and timeline buttons null, so those branches attach nothing.
        if (holder.btnResendEmail != null) {
            holder.btnResendEmail.setOnClickListener(v -> {
                if (listener != null) listener.onResendEmail(item);
            });
        }
        if (holder.btnExtractKey != null) {
            holder.btnExtractKey.setOnClickListener(v -> {
                if (listener != null) listener.onExtractKey(item);
            });
        }

        if (holder.btnChat != null) {
            holder.btnChat.setOnClickListener(v -> {
                if (listener != null) listener.onChat(item);
            });
        }
        if (holder.btnViewTimeline != null) {
            holder.btnViewTimeline.setOnClickListener(v -> {
                if (listener != null) listener.onViewTimeline(item);
            });
        }
        // Tapping the timeline summary area fires the same onViewTimeline callback as the timeline
        // button.
        if (holder.layoutTimelineSummary != null) {
            holder.layoutTimelineSummary.setOnClickListener(v -> {
                if (listener != null) listener.onViewTimeline(item);
            });
        }

        holder.itemView.setOnLongClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            if (listener != null) {
                // getAdapterPosition is read at press time and gives the row's current index in
                // the page. It can be RecyclerView.NO_POSITION (-1), which the range check in
                // updateBuyerInfoAt ignores.
                listener.onEditPayer(item, holder.getAdapterPosition());
            }
            // Returning true consumes the long press.
            return true;
        });

        // 外接键盘/触控笔 右键响应
        holder.itemView.setOnContextClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            if (listener != null) {
                listener.onEditPayer(item, holder.getAdapterPosition());
            }
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return displayList.size();
    }

    /**
     * 编辑付款方后更新当前页指定行的买家信息并局部刷新
     *
     * @param position  当前显示页中的相对位置
     * @param newName   新买家昵称
     * @param newEmail  新匹配到的买家邮箱
     */
    public void updateBuyerInfoAt(int position, String newName, String newEmail) {
        // Positions outside the page, including -1, are ignored. The name is always overwritten,
        // even with null, while the existing email is kept when the new one is null or empty.
        if (position >= 0 && position < displayList.size()) {
            OrderItem order = displayList.get(position);
            order.buyerName = newName;
            if (newEmail != null && !newEmail.isEmpty()) {
                order.buyerEmail = newEmail;
            }
            // 精准单行局部刷新
            notifyItemChanged(position);

            // 同步更新全量缓存 allList 中的对应数据，保证一致性
            for (OrderItem item : allList) {
                // Rows on the page are the same instances taken from allList. Only the first row
                // with the same orderId or orderNo is updated. Null rows are skipped.
                if (item != null && (item.orderId == order.orderId || (item.orderNo != null && item.orderNo.equals(order.orderNo)))) {
                    item.buyerName = newName;
                    if (newEmail != null && !newEmail.isEmpty()) {
                        item.buyerEmail = newEmail;
                    }
                    break;
                }
            }
        }
    }

    /**
     * 获取当前页码
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Looks up the card's views once per inflated row. The resend, extract-key and timeline
     * buttons are left null here, so onBindViewHolder attaches no handlers to them.
     */
    static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView tvOrderNo, tvStatus, tvSpuName, tvAmount, tvBuyerInfo, tvPayTime;
        Button btnResendEmail, btnExtractKey;
        TextView btnChat;
        Button btnViewTimeline;
        View layoutTimelineSummary;

        public OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvOrderNo = itemView.findViewById(R.id.tvOrderNo);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvSpuName = itemView.findViewById(R.id.tvSpuName);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvBuyerInfo = itemView.findViewById(R.id.tvBuyerInfo);
            tvPayTime = itemView.findViewById(R.id.tvPayTime);
            btnResendEmail = null;
            btnExtractKey = null;
            btnChat = itemView.findViewById(R.id.tvChatBtn);
            btnViewTimeline = null;
            layoutTimelineSummary = itemView.findViewById(R.id.layoutTimelineSummary);
        }
    }
}
