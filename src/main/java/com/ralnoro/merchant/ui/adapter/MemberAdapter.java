/*
 * Shows members in a RecyclerView one page of PAGE_SIZE rows at a time. allList is the source,
 * filteredList holds the members whose name or email contains the keyword, and displayList holds
 * the current page's slice that rows bind to. filter and refreshAll rebuild filteredList and go to
 * page 1, while prevPage and nextPage move between pages. Each of these paths ends in
 * updatePageDisplay, which clamps the page, refills displayList and reports the totals to the page
 * listener. Rows show an initial-letter avatar, spend totals and a tier badge chosen from total
 * spend.
 */
package com.ralnoro.merchant.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.merchant.R;
import com.ralnoro.merchant.model.MemberItem;
import com.ralnoro.merchant.util.AvatarLoader;

import java.util.ArrayList;
import java.util.List;

public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder> {

    /** 每页显示条数 */
    public static final int PAGE_SIZE = 10;

    private final Context context;
    private final List<MemberItem> allList;
    private final List<MemberItem> filteredList = new ArrayList<>();
    private final List<MemberItem> displayList  = new ArrayList<>(); // 当前页数据
    private final OnMemberActionListener listener;

    private int currentPage = 1;

    /** 分页变更监听 */
    public interface OnPageChangeListener {
        /** @param page 当前页(从1起) @param totalPages 总页数 @param totalCount 过滤后总条数 */
        void onPageChanged(int page, int totalPages, int totalCount);
    }

    private OnPageChangeListener pageChangeListener;

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.pageChangeListener = listener;
        notifyPageChanged();
    }

    public interface OnMemberActionListener {
        void onChat(MemberItem item);
    }

    public MemberAdapter(Context context, List<MemberItem> list, OnMemberActionListener listener) {
        this.context  = context;
        this.allList  = list;
        this.listener = listener;
        // list must not be null, because addAll(null) throws a NullPointerException; it is kept by
        // reference, so later changes to it appear only after the next filter call.
        filteredList.addAll(list);
        updatePageDisplay();
    }

    /**
     * 关键字过滤并重置到第1页
     * @param keyword 匹配姓名或邮箱
     */
    public void filter(String keyword) {
        filteredList.clear();
        // The keyword is trimmed and lowercased, and each field is lowercased too, so matching
        // ignores case; a null or blank keyword matches every member.
        String k = (keyword == null) ? "" : keyword.trim().toLowerCase();
        for (MemberItem item : allList) {
            if (k.isEmpty()
                    || (item.realName != null && item.realName.toLowerCase().contains(k))
                    || (item.email    != null && item.email.toLowerCase().contains(k))) {
                filteredList.add(item);
            }
        }
        currentPage = 1;
        updatePageDisplay();
    }

    /** 根据当前页码从 filteredList 截取 PAGE_SIZE 条放入 displayList */
    private void updatePageDisplay() {
        displayList.clear();
        int total      = filteredList.size();
        int totalPages = getTotalPages();

        // Clamping keeps the page valid after filtering shrinks the list; the page can't fall
        // below 1 because getTotalPages is always at least 1.
        if (currentPage > totalPages) currentPage = totalPages;
        if (currentPage < 1)          currentPage = 1;

        if (total > 0) {
            int start = (currentPage - 1) * PAGE_SIZE;
            int end   = Math.min(start + PAGE_SIZE, total);
            for (int i = start; i < end; i++) {
                displayList.add(filteredList.get(i));
            }
        }

        notifyDataSetChanged();
        notifyPageChanged();
    }

    private void notifyPageChanged() {
        if (pageChangeListener != null) {
            pageChangeListener.onPageChanged(currentPage, getTotalPages(), filteredList.size());
        }
    }

    /** 总页数 */
    public int getTotalPages() {
        // An empty result still counts as one page, so the listener sees page 1 of 1 with a count
        // of 0.
        if (filteredList.isEmpty()) return 1;
        // This is the ceiling of size over PAGE_SIZE: 10 members give 1 page and 11 give 2.
        return (int) Math.ceil(filteredList.size() / (double) PAGE_SIZE);
    }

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
        // Stops at the last page and returns false there without rebuilding anything.
        if (currentPage < getTotalPages()) {
            currentPage++;
            updatePageDisplay();
            return true;
        }
        return false;
    }

    /** 重置筛选回到全量列表（第1页） */
    public void refreshAll() {
        // An empty keyword matches every member, so this shows all of allList from page 1.
        filter("");
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_member, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        // position indexes the current page's slice, not allList.
        MemberItem item = displayList.get(position);

        // 渲染头像首字母并加载头像
        String name = item.realName == null ? "客" : item.realName;
        // A null realName falls back to 客 for both the avatar letter and the name; an empty name
        // leaves the letter blank.
        holder.tvAvatar.setText(name.isEmpty() ? name : name.substring(0, 1));
        AvatarLoader.loadAvatar(holder.ivAvatar, holder.tvAvatar, item.avatar, String.valueOf(item.memberId), false);

        // 渲染客户资料
        holder.tvMemberName.setText(name);
        holder.tvMemberEmail.setText(item.email);

        // 累计消费金额与成单数
        holder.tvSpendInfo.setText(String.format(
                java.util.Locale.CHINA, "累计消费: ¥ %.2f (%d 笔成单)",
                item.totalSpend, item.orderCount));

        // 根据累计消费金额显示会员等级标签
        if (item.totalSpend >= 800) {
            holder.tvVipBadge.setText("👑 钻石买家");
        } else if (item.totalSpend >= 300) {
            holder.tvVipBadge.setText("💎 核心买家");
        } else {
            holder.tvVipBadge.setText("⭐ 认证买家");
        }

        holder.btnChatMember.setOnClickListener(v -> {
            // The listener is checked when the click happens, because the constructor accepts a
            // null listener.
            if (listener != null) listener.onChat(item);
        });
    }

    @Override
    public int getItemCount() {
        return displayList.size();
    }

    static class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        TextView tvAvatar;
        TextView tvMemberName;
        TextView tvVipBadge;
        TextView tvMemberEmail;
        TextView tvSpendInfo;
        Button btnChatMember;

        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar         = itemView.findViewById(R.id.ivAvatar);
            tvAvatar         = itemView.findViewById(R.id.tvAvatar);
            tvMemberName     = itemView.findViewById(R.id.tvMemberName);
            tvVipBadge       = itemView.findViewById(R.id.tvVipBadge);
            tvMemberEmail    = itemView.findViewById(R.id.tvMemberEmail);
            tvSpendInfo      = itemView.findViewById(R.id.tvSpendInfo);
            btnChatMember    = itemView.findViewById(R.id.btnChatMember);
        }
    }
}
