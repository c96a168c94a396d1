package com.ralnoro.merchant.model;

import org.json.JSONObject;

/**
 * 会员（买家客户）模型
 */
public class MemberItem {
    public long memberId;
    public String realName = "";    // 客户姓名
    public String email = "";       // 客户邮箱
    public String avatar = "";      // 头像地址
    public double totalSpend;       // 累计消费金额
    public int orderCount;          // 成单数

    public static MemberItem fromJson(JSONObject json) {
        MemberItem m = new MemberItem();
        if (json == null) return m;
        m.memberId = json.optLong("memberId", 0L);
        m.realName = json.optString("realName", "");
        m.email = json.optString("email", "");
        m.avatar = json.optString("avatar", "");
        m.totalSpend = json.optDouble("totalSpend", 0.0);
        m.orderCount = json.optInt("orderCount", 0);
        return m;
    }
}
