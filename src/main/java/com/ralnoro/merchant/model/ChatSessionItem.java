/*
 * Holds one row of the conversation list, parsed from JSON with zero or empty defaults; a null
 * object yields an item with every default.
 */
package com.ralnoro.merchant.model;

import org.json.JSONObject;

/**
 * 会话列表项模型
 */
public class ChatSessionItem {
    public long buyerUid;
    public String buyerName = "";
    public String buyerAvatar = "";
    public String spuName = "";      // 咨询的商品
    public String orderNo = "";      // 关联订单号
    public double totalAmount;       // 订单金额
    public String lastMessage = "";  // 最后一条消息
    public String lastMsgTime = "";  // 最后消息时间

    public static ChatSessionItem fromJson(JSONObject json) {
        ChatSessionItem s = new ChatSessionItem();
        if (json == null) return s;
        // A missing uid reads as 0, which MainActivity passes to the chat screen as "0".
        s.buyerUid = json.optLong("buyerUid", 0L);
        s.buyerName = json.optString("buyerName", "");
        s.buyerAvatar = json.optString("buyerAvatar", "");
        s.spuName = json.optString("spuName", "");
        s.orderNo = json.optString("orderNo", "");
        s.totalAmount = json.optDouble("totalAmount", 0.0);
        s.lastMessage = json.optString("lastMessage", "");
        s.lastMsgTime = json.optString("lastMsgTime", "");
        return s;
    }
}
