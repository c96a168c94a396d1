/*
 * Shows ledger entries in a RecyclerView one page of PAGE_SIZE rows at a time, using three lists:
 * fullList holds every entry, filteredList holds the entries that pass the current keyword and
 * status filter, and displayList holds the current page's slice that rows bind to. filter and
 * updateData rebuild filteredList and go back to page 1, while prevPage and nextPage move between
 * pages. Each of these paths ends in updatePageDisplay, which clamps the page, refills displayList
 * and reports the totals to the page listener. Rows show a masked card number and a status pill,
 * and claim, view-order and menu gestures go to the two listener interfaces.
 */
package com.ralnoro.merchant.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.merchant.R;
import com.ralnoro.merchant.model.LedgerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LedgerAdapter extends RecyclerView.Adapter<LedgerAdapter.LedgerViewHolder> {

    /** 每页显示条数 */
    public static final int PAGE_SIZE = 10;

    private Context context;
    /**
     * Held by reference, so removeItemAt also removes entries from the list the caller passed in;
     * updateData replaces it wholesale.
     */
    private List<LedgerItem> fullList;
    /**
     * Entries from fullList that match lastKeyword and lastStatus, kept in fullList order; the
     * page math and the page listener's count both use this list.
     */
    private final List<LedgerItem> filteredList = new ArrayList<>();
    private final List<LedgerItem> displayList  = new ArrayList<>(); // 当前页数据
    private OnLedgerActionListener listener;

    /**
     * One-based; updatePageDisplay keeps it within 1 to getTotalPages().
     */
    private int currentPage = 1;

    // 当前筛选条件（更新数据时复用）
    private String lastKeyword = "";
    /**
     * Both "ALL" (in any case) and an empty string turn off the status condition in filter.
     */
    private String lastStatus  = "ALL";

    // 直接右键菜单回调
    private OnLedgerItemMenuListener menuListener;

    // 分页状态通知接口
    public interface OnPageChangeListener {
        /** @param page 当前页(从1起) @param totalPages 总页数 @param filteredCount 过滤后总条数 */
        void onPageChanged(int page, int totalPages, int filteredCount);
    }

    /**
     * Called with the page, total pages and filtered count after every page rebuild and after
     * removeItemAt.
     */
    private OnPageChangeListener pageChangeListener;

    public void setOnPageChangeListener(OnPageChangeListener l) {
        this.pageChangeListener = l;
        // 立即触发一次，初始化 UI
        notifyPageChanged();
    }

    public interface OnLedgerActionListener {
        void onClaim(LedgerItem item);       // 手动认领核销
        void onViewOrder(LedgerItem item);   // 查看关联订单
        void onEditPayer(LedgerItem item, int position); // 弹框编辑打款客户(Fallback)
        
        /**
         * Reached from long-press and context-click only when no OnLedgerItemMenuListener is set;
         * unless overridden, it falls through to onEditPayer with the same item and adapter
         * position.
         */
        default void onShowContextMenu(LedgerItem item, int position, View anchor) {
            onEditPayer(item, position);
        }
    }

    public interface OnLedgerItemMenuListener {
        void onShowMenu(LedgerItem item, int position, View anchor);
    }

    public LedgerAdapter(Context context, List<LedgerItem> list, OnLedgerActionListener listener) {
        this.context  = context;
        // A null list becomes an empty one; every entry starts out unfiltered and page 1 is built
        // at once, so getItemCount is valid before any filter call.
        this.fullList = list != null ? list : new ArrayList<>();
        this.listener = listener;
        filteredList.addAll(this.fullList);
        updatePageDisplay();
    }

    /** 更新数据源（保留当前筛选状态） */
    public void updateData(List<LedgerItem> newList) {
        this.fullList = newList != null ? newList : new ArrayList<>();
        // Re-running filter with the saved conditions rebuilds filteredList from the new source,
        // which also returns to page 1.
        filter(lastKeyword, lastStatus);
    }

    /**
     * 过滤列表并重置到第1页
     * @param keyword 匹配订单号、打款人姓名或银行名称
     * @param status  挂账状态，"ALL" 表示不限
     */
    public void filter(String keyword, String status) {
        lastKeyword = keyword != null ? keyword : "";
        lastStatus  = status  != null ? status  : "ALL";

        filteredList.clear();
        for (LedgerItem item : fullList) {
            // The keyword match is a case-sensitive substring test on orderNo, payerName or
            // bankName; an empty keyword matches every entry, and a null field never matches a
            // non-empty keyword.
            boolean matchKey = TextUtils.isEmpty(lastKeyword)
                    || (item.orderNo    != null && item.orderNo.contains(lastKeyword))
                    || (item.payerName  != null && item.payerName.contains(lastKeyword))
                    || (item.bankName   != null && item.bankName.contains(lastKeyword));

            // mountStatus is compared ignoring case, so "abc" matches "ABC"; an entry with a null
            // mountStatus appears only when no status is chosen.
            boolean matchStatus = TextUtils.isEmpty(lastStatus)
                    || "ALL".equalsIgnoreCase(lastStatus)
                    || (item.mountStatus != null && item.mountStatus.equalsIgnoreCase(lastStatus));

            if (matchKey && matchStatus) {
                filteredList.add(item);
            }
        }

        currentPage = 1; // 筛选后重置到第一页
        updatePageDisplay();
    }

    /** 根据当前页码从 filteredList 截取 PAGE_SIZE 条放入 displayList */
    private void updatePageDisplay() {
        displayList.clear();
        int total      = filteredList.size();
        int totalPages = getTotalPages();

        // 防页码越界
        if (currentPage > totalPages) currentPage = totalPages;
        if (currentPage < 1)           currentPage = 1;

        if (total > 0) {
            // For 23 entries on page 3, start is 20 and end is min(30, 23) = 23, so rows 20 to 22
            // are shown.
            int start = (currentPage - 1) * PAGE_SIZE;
            int end   = Math.min(start + PAGE_SIZE, total);
            for (int i = start; i < end; i++) {
                displayList.add(filteredList.get(i));
            }
        }

        // A full refresh is used because the whole slice may differ; notifyPageChanged runs after
        // it so the listener sees the clamped page.
        notifyDataSetChanged();
        notifyPageChanged();
    }

    private void notifyPageChanged() {
        if (pageChangeListener != null) {
            pageChangeListener.onPageChanged(currentPage, getTotalPages(), filteredList.size());
        }
    }

    /** 当前可用总页数 */
    public int getTotalPages() {
        // An empty list still counts as one page, so the listener reports page 1 of 1 rather than
        // 0 pages.
        if (filteredList.isEmpty()) return 1;
        // This is the ceiling of size over PAGE_SIZE: 20 entries give 2 pages and 21 give 3.
        return (int) Math.ceil(filteredList.size() / (double) PAGE_SIZE);
    }

    /** 当前页码（从1起） */
    public int getCurrentPage() { return currentPage; }

    /** 过滤后总条数 */
    public int getFilteredCount() { return filteredList.size(); }

    /** 上一页，返回是否成功 */
    public boolean prevPage() {
        if (currentPage > 1) {
            currentPage--;
            updatePageDisplay();
            return true;
        }
        return false;
    }

    /** 下一页，返回是否成功 */
    public boolean nextPage() {
        // The last page is the limit; at that page this returns false without rebuilding anything.
        if (currentPage < getTotalPages()) {
            currentPage++;
            updatePageDisplay();
            return true;
        }
        return false;
    }

    @NonNull
    @Override
    public LedgerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_ledger_card, parent, false);
        return new LedgerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LedgerViewHolder holder, int position) {
        // position indexes the current page's slice, not filteredList or fullList.
        LedgerItem item = displayList.get(position);

        // 渲染订单号
        holder.tvLedgerOrderNo.setText(item.orderNo != null ? item.orderNo : "--");

        // 渲染银行名称与掩码格式卡号
        holder.tvLedgerBankInfo.setText("🏦 " + (item.bankName != null ? item.bankName : "商业银行"));
        
        // A number longer than 8 characters keeps only its first and last four, so
        // 1234567890123456 becomes 1234 **** **** 3456; one of 8 characters or fewer stays
        // unmasked, and a null number shows as empty.
        String bc = item.bankCardNo != null ? item.bankCardNo : "";
        String maskedBc = bc;
        if (bc.length() > 8) {
            maskedBc = bc.substring(0, 4) + " **** **** " + bc.substring(bc.length() - 4);
        }
        holder.tvLedgerCardNo.setText("收款卡: " + maskedBc);

        // 入账金额
        holder.tvLedgerAmount.setText(String.format(Locale.CHINA, "+¥ %.2f", item.amount));

        // 渲染打款人姓名
        holder.tvLedgerPayer.setText("👤 打款客户: " + (item.payerName != null ? item.payerName : "匿名付款人"));

        // 交易时间
        holder.tvLedgerTime.setText(item.tradeTime != null ? item.tradeTime : "--");

        // 渲染状态药丸与功能按钮呈现
        if (item.isReconciled()) {
            // Each branch sets the visibility of btnClaimReconcile and tvMountOrderInfo
            // explicitly, because a recycled holder keeps whatever state its previous row left on
            // it.
            holder.tvLedgerStatus.setText("已核销");
            holder.tvLedgerStatus.setTextColor(context.getResources().getColor(R.color.pill_green_text));
            holder.tvLedgerStatus.setBackgroundResource(R.drawable.bg_badge_green);
            holder.btnClaimReconcile.setVisibility(View.GONE);

            // 渲染关联订单信息
            if (!TextUtils.isEmpty(item.mountOrderNo)) {
                holder.tvMountOrderInfo.setVisibility(View.VISIBLE);
                holder.tvMountOrderInfo.setText("✔ 关联订单: " + item.mountOrderNo);
                holder.tvMountOrderInfo.setOnClickListener(v -> {
                    if (listener != null) listener.onViewOrder(item);
                });
            } else {
                holder.tvMountOrderInfo.setVisibility(View.GONE);
            }

        } else {
            // 待认领状态
            holder.tvLedgerStatus.setText("待认领");
            holder.tvLedgerStatus.setTextColor(context.getResources().getColor(R.color.pill_amber_text));
            holder.tvLedgerStatus.setBackgroundResource(R.drawable.bg_badge_gold);
            holder.btnClaimReconcile.setVisibility(View.VISIBLE);
            holder.tvMountOrderInfo.setVisibility(View.GONE);

            holder.btnClaimReconcile.setOnClickListener(v -> {
                if (listener != null) listener.onClaim(item);
            });
        }

        // 长按或右键点击时弹出操作菜单
        View.OnLongClickListener longClickListener = v -> {
            // The item is captured at bind time, but the position is read from the holder when the
            // gesture fires, so it reflects any removals since binding; menuListener takes
            // priority over listener.
            v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            if (menuListener != null) {
                menuListener.onShowMenu(item, holder.getAdapterPosition(), v);
            } else if (listener != null) {
                // 未设置菜单回调时交由 listener 处理
                listener.onShowContextMenu(item, holder.getAdapterPosition(), v);
            }
            return true;
        };
        holder.itemView.setOnLongClickListener(longClickListener);
        // A context click, such as a mouse right-click, is routed the same way as a long press.
        holder.itemView.setOnContextClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            if (menuListener != null) {
                menuListener.onShowMenu(item, holder.getAdapterPosition(), v);
            } else if (listener != null) {
                listener.onShowContextMenu(item, holder.getAdapterPosition(), v);
            }
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return displayList.size();
    }

    /** 删除当前页指定位置的记录 */
    public void removeItemAt(int position) {
        // Ignores out-of-range positions, including the -1 that getAdapterPosition returns for a
        // holder no longer in the adapter.
        if (position < 0 || position >= displayList.size()) return;
        LedgerItem item = displayList.remove(position);
        // Notifying only this position lets RecyclerView animate the single removal instead of
        // rebinding the whole page.
        notifyItemRemoved(position);
        
        // 同时从全量列表和过滤列表中移除该记录
        if (fullList != null) {
            // remove(item) drops the first equal entry, and the loop then drops any other entries
            // with the same id; it runs from the end so removals don't shift indexes it has yet to
            // visit.
            fullList.remove(item);
            for (int i = fullList.size() - 1; i >= 0; i--) {
                if (fullList.get(i).id == item.id) fullList.remove(i);
            }
        }
        if (filteredList != null) {
            filteredList.remove(item);
            for (int i = filteredList.size() - 1; i >= 0; i--) {
                if (filteredList.get(i).id == item.id) filteredList.remove(i);
            }
        }
        // Reports the new totals and page count without rebuilding displayList, unless the last
        // page was emptied: then the new last page is shown.
        if (currentPage > getTotalPages()) updatePageDisplay(); else notifyPageChanged();
    }

    /** 修改当前页指定位置的打款客户姓名 */
    public void updatePayerNameAt(int position, String newName) {
        if (position < 0 || position >= displayList.size()) return;
        LedgerItem item = displayList.get(position);
        // The object is changed in place, and filteredList shares its objects with fullList; the
        // loop below also renames the first fullList entry with the same id. Nothing is
        // refiltered, so the row stays even if the new name no longer matches the keyword.
        item.payerName = newName;
        notifyItemChanged(position);

        // 同步更新全量列表中的同一记录
        if (fullList != null) {
            for (LedgerItem f : fullList) {
                if (f.id == item.id) {
                    f.payerName = newName;
                    break;
                }
            }
        }
    }

    public void setOnLedgerItemMenuListener(OnLedgerItemMenuListener menuListener) {
        // Once set, this listener receives long-press and context-click menus instead of
        // OnLedgerActionListener.onShowContextMenu.
        this.menuListener = menuListener;
    }

    static class LedgerViewHolder extends RecyclerView.ViewHolder {
        TextView tvLedgerOrderNo;
        TextView tvLedgerStatus;
        TextView tvLedgerBankInfo;
        TextView tvLedgerCardNo;
        TextView tvLedgerAmount;
        TextView tvLedgerPayer;
        TextView tvLedgerTime;
        TextView tvMountOrderInfo;
        Button btnClaimReconcile;
        LinearLayout llLedgerAction;

        LedgerViewHolder(@NonNull View itemView) {
            super(itemView);
            tvLedgerOrderNo      = itemView.findViewById(R.id.tvLedgerOrderNo);
            tvLedgerStatus       = itemView.findViewById(R.id.tvLedgerStatus);
            tvLedgerBankInfo     = itemView.findViewById(R.id.tvLedgerBankInfo);
            tvLedgerCardNo       = itemView.findViewById(R.id.tvLedgerCardNo);
            tvLedgerAmount       = itemView.findViewById(R.id.tvLedgerAmount);
            tvLedgerPayer        = itemView.findViewById(R.id.tvLedgerPayer);
            tvLedgerTime         = itemView.findViewById(R.id.tvLedgerTime);
            tvMountOrderInfo     = itemView.findViewById(R.id.tvMountOrderInfo);
            btnClaimReconcile    = itemView.findViewById(R.id.btnClaimReconcile);
            llLedgerAction       = itemView.findViewById(R.id.llLedgerAction);
        }
    }
}
