package com.ralnoro.merchant.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.merchant.R;
import com.ralnoro.merchant.api.ApiClient;
import com.ralnoro.merchant.model.ChatMessage;
import com.ralnoro.merchant.ui.adapter.ChatAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 与单个买家的聊天页
 * 负责：加载历史消息（系统通知 / 商家 / 买家）+ 发送消息
 * 买家优先按 buyer_uid 识别，没有时按 buyer_name。
 */
public class ChatActivity extends AppCompatActivity {

    private final List<ChatMessage> messages = new ArrayList<>();
    private ChatAdapter chatAdapter;
    private RecyclerView rvChatMessages;
    private EditText etChatInput;
    private String buyerName, buyerUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        buyerName = getIntent().getStringExtra("buyer_name");
        buyerUid = getIntent().getStringExtra("buyer_uid");
        String spuName = getIntent().getStringExtra("spu_name");
        String buyerAvatar = getIntent().getStringExtra("buyer_avatar");
        SharedPreferences sp = getSharedPreferences("merchant_auth", MODE_PRIVATE);

        TextView btnBack = findViewById(R.id.btnBack);
        TextView tvChatTitle = findViewById(R.id.tvChatTitle);
        TextView tvChatSubtitle = findViewById(R.id.tvChatSubtitle);
        rvChatMessages = findViewById(R.id.rvChatMessages);
        etChatInput = findViewById(R.id.etChatInput);
        TextView btnSendChat = findViewById(R.id.btnSendChat);

        tvChatTitle.setText(buyerName);
        tvChatSubtitle.setText(spuName);
        btnBack.setOnClickListener(v -> finish());

        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setStackFromEnd(true);
        rvChatMessages.setLayoutManager(lm);
        chatAdapter = new ChatAdapter(this, messages);
        chatAdapter.setAvatars(buyerAvatar != null ? buyerAvatar : "", buyerUid != null ? buyerUid : "",
                "", sp.getString("tenantId", ""));
        rvChatMessages.setAdapter(chatAdapter);

        btnSendChat.setOnClickListener(v -> sendMessage());
        loadHistory();
    }

    private void loadHistory() {
        ApiClient.getInstance().getChatMessages(buyerUid, buyerName, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray rows = response.optJSONArray("rows");
                if (rows == null) {
                    Toast.makeText(ChatActivity.this, response.optString("msg", "加载聊天记录失败"), Toast.LENGTH_SHORT).show();
                    return;
                }
                messages.clear();
                for (int i = 0; i < rows.length(); i++) {
                    messages.add(ChatMessage.fromJson(rows.optJSONObject(i)));
                }
                chatAdapter.notifyDataSetChanged();
                scrollToBottom();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(ChatActivity.this, "加载聊天记录失败: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendMessage() {
        String content = etChatInput.getText().toString().trim();
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入消息内容", Toast.LENGTH_SHORT).show();
            return;
        }
        ApiClient.getInstance().sendChatMessage(buyerUid, buyerName, content, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                if (response.optInt("code", 200) != 200 || data == null) {
                    Toast.makeText(ChatActivity.this, response.optString("msg", "发送失败"), Toast.LENGTH_SHORT).show();
                    return;
                }
                messages.add(ChatMessage.fromJson(data));
                chatAdapter.notifyItemInserted(messages.size() - 1);
                etChatInput.setText("");
                scrollToBottom();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(ChatActivity.this, "发送失败: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void scrollToBottom() {
        if (!messages.isEmpty()) rvChatMessages.scrollToPosition(messages.size() - 1);
    }
}
