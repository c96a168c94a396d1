/*
 * Holds one chat message parsed from JSON, with empty strings and type text as defaults, and tells
 * system notices apart by their sender.
 */
package com.ralnoro.merchant.model;

import org.json.JSONObject;

/**
 * 聊天消息模型
 */
public class ChatMessage {
    public String sender = "";   // BUYER / MERCHANT / SYSTEM
    public String content = "";  // 消息内容
    public String time = "";     // 发送时间
    public String type = "text"; // text / product_card

    public boolean isSystemNotification() {
        // Case is ignored, so "system" and "SYSTEM" both count.
        return "SYSTEM".equalsIgnoreCase(sender);
    }

    public static ChatMessage fromJson(JSONObject json) {
        ChatMessage m = new ChatMessage();
        if (json == null) return m;
        m.sender = json.optString("sender", "");
        m.content = json.optString("content", "");
        m.time = json.optString("time", "");
        m.type = json.optString("type", "text");
        return m;
    }
}
