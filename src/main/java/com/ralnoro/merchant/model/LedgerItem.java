package com.ralnoro.merchant.model;

import org.json.JSONObject;

/**
 * 银行入账挂账流水模型
 */
public class LedgerItem {
    public static final String STATUS_STANDBY = "STANDBY";       // 待认领
    public static final String STATUS_RECONCILED = "RECONCILED"; // 已核销

    public long id;
    public String orderNo = "";       // 流水号
    public String bankName = "";      // 收款银行
    public String bankCardNo = "";    // 收款卡号
    public double amount;             // 入账金额
    public String payerName = "";     // 打款客户姓名
    public String tradeTime = "";     // 交易时间
    public String mountStatus = STATUS_STANDBY; // 挂账状态
    public String mountOrderNo = "";  // 核销关联的订单号

    public boolean isReconciled() {
        return STATUS_RECONCILED.equalsIgnoreCase(mountStatus);
    }

    public static LedgerItem fromJson(JSONObject json) {
        LedgerItem l = new LedgerItem();
        if (json == null) return l;
        l.id = json.optLong("id", 0L);
        l.orderNo = json.optString("orderNo", "");
        l.bankName = json.optString("bankName", "");
        l.bankCardNo = json.optString("bankCardNo", "");
        l.amount = json.optDouble("amount", 0.0);
        l.payerName = json.optString("payerName", "");
        l.tradeTime = json.optString("tradeTime", "");
        l.mountStatus = json.optString("mountStatus", STATUS_STANDBY);
        l.mountOrderNo = json.optString("mountOrderNo", "");
        return l;
    }
}
