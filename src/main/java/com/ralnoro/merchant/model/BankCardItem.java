/*
 * Holds one receiving bank card from the back end, built by fromJson with a zero, false or empty
 * default for each absent key and for a null object.
 */
package com.ralnoro.merchant.model;

import org.json.JSONObject;

/**
 * 收款银行卡模型
 */
public class BankCardItem {
    public long cardId;
    public String bankName = "";
    public String bankCard = "";     // 卡号
    public String cardHolder = "";   // 持卡人
    public boolean isDefault;        // 是否默认收款卡
    public double todayInflow;       // 今日已收
    public double dailyLimit;        // 单日额度
    public double limitProgress;     // 今日额度使用百分比

    /**
     * Returns a new object even for null input, so callers never get null; {"cardId":7} gives card
     * 7 with empty names and zero amounts.
     */
    public static BankCardItem fromJson(JSONObject json) {
        BankCardItem c = new BankCardItem();
        if (json == null) return c;
        c.cardId = json.optLong("cardId", 0L);
        c.bankName = json.optString("bankName", "");
        c.bankCard = json.optString("bankCard", "");
        c.cardHolder = json.optString("cardHolder", "");
        c.isDefault = json.optBoolean("isDefault", false);
        c.todayInflow = json.optDouble("todayInflow", 0.0);
        c.dailyLimit = json.optDouble("dailyLimit", 0.0);
        c.limitProgress = json.optDouble("limitProgress", 0.0);
        return c;
    }
}
