/*
 * Shows the merchant's member list. The tenantId comes from the preferences saved at login. An
 * adapter is built over DataRepository's member list, then one fetch from the API follows. On
 * success that fetch refills the repository and calls refreshAll. Paging and text search are
 * handled inside the adapter, which reports page changes back to the page label. The chat action
 * opens ChatActivity with the member's details. initViews must run before setupList and
 * bindEvents, since both use the views it binds.
 */
package com.ralnoro.merchant.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.merchant.R;
import com.ralnoro.merchant.api.ApiClient;
import com.ralnoro.merchant.model.MemberItem;
import com.ralnoro.merchant.ui.adapter.MemberAdapter;
import com.ralnoro.merchant.util.DataRepository;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会员列表页
 * 负责：VIP 客户列表展示 + 分页 + 搜索过滤 + 调起聊天
 */
public class MembersActivity extends AppCompatActivity {

    private TextView tvMembersTitle, btnBackMembers;
    private TextView btnMemberPrev, btnMemberNext, tvMemberPageInfo;
    private EditText etMemberSearch;
    private RecyclerView rvMembers;
    private MemberAdapter memberAdapter;
    /**
     * The field is overwritten in onCreate with the stored tenantId, or with this same value when
     * none was saved.
     */
    private String tenantId = "000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_members);

        SharedPreferences sp = getSharedPreferences("merchant_auth", MODE_PRIVATE);
        tenantId = sp.getString("tenantId", "000000");

        initViews();
        setupList();
        bindEvents();
        // This is the only API call. It passes an empty email, and later typing in the search box
        // filters locally through the adapter instead of calling this method again.
        loadRealMembers("");
    }

    private void initViews() {
        btnBackMembers  = findViewById(R.id.btnBackMembers);
        tvMembersTitle  = findViewById(R.id.tvMembersTitle);
        btnMemberPrev   = findViewById(R.id.btnMemberPrev);
        btnMemberNext   = findViewById(R.id.btnMemberNext);
        tvMemberPageInfo= findViewById(R.id.tvMemberPageInfo);
        etMemberSearch  = findViewById(R.id.etMemberSearch);
        rvMembers       = findViewById(R.id.rvMembers);

        tvMembersTitle.setText("👥 我的客户 (加载中...)");
    }

    private void setupList() {
        rvMembers.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is built with the list getMembers() returns at this point, before any fetch.
        // After a fetch, refreshAll is what makes it show the new data.
        memberAdapter = new MemberAdapter(this, DataRepository.getInstance().getMembers(), new MemberAdapter.OnMemberActionListener() {
            @Override
            public void onChat(MemberItem member) {
                Intent intent = new Intent(MembersActivity.this, ChatActivity.class);
                intent.putExtra("buyer_name", member.realName);
                intent.putExtra("spu_name", "VIP 客户专属服务咨询");
                intent.putExtra("buyer_avatar", member.avatar);
                // The numeric memberId is passed as a string extra, next to the name and avatar.
                intent.putExtra("buyer_uid", String.valueOf(member.memberId));
                startActivity(intent);
            }
        });
        rvMembers.setAdapter(memberAdapter);

        btnMemberPrev.setOnClickListener(v -> memberAdapter.prevPage());
        btnMemberNext.setOnClickListener(v -> memberAdapter.nextPage());

        // Formats the adapter's numbers into the label. For example, page 2 of 5 with 43 members
        // reads "第 2/5 页 · (共 43 位)".
        memberAdapter.setOnPageChangeListener((currentPage, totalPages, totalCount) -> {
            if (tvMemberPageInfo != null) {
                tvMemberPageInfo.setText(String.format(Locale.CHINA,
                    "第 %d/%d 页 · (共 %d 位)", currentPage, totalPages, totalCount));
            }
        });
    }

    private void loadRealMembers(String email) {
        ApiClient.getInstance().getMembers(tenantId, email, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray rows = response.optJSONArray("rows");
                // Without a "rows" array nothing is updated, and the title keeps its loading text.
                if (rows != null) {
                    DataRepository.getInstance().populateMembersFromJson(rows);
                    memberAdapter.refreshAll();
                    // A missing "total" falls back to the number of rows received. For example, 12
                    // rows and no total gives a title of 12.
                    int total = response.optInt("total", rows.length());
                    tvMembersTitle.setText("👥 我的客户 (" + total + " 位)");
                }
            }
            @Override
            public void onError(String message) {
                // On failure the title shows however many members the repository already holds,
                // which may be zero or data from an earlier load.
                tvMembersTitle.setText("👥 我的客户 (" + DataRepository.getInstance().getMembers().size() + " 位)");
            }
        });
    }

    private void bindEvents() {
        btnBackMembers.setOnClickListener(v -> finish());

        etMemberSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A null sequence is treated as empty text, so the adapter always receives a
                // string.
                String text = s == null ? "" : s.toString();
                memberAdapter.filter(text);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }
}
