/*
 * Maps one settlement or withdrawal record from JSON into public fields. The field initialisers
 * use the same defaults as the fromJson fallbacks. As a result, a null object and an object
 * missing every key produce the same item: empty strings, settleId 0, settleAmount 0.0, status "0"
 * and auditStatus "2".
 */
package com.ralnoro.merchant.model;

import org.json.JSONObject;

/**
 * 佣金结算提现记录模型
 */
public class SettlementRecordItem {
    public long settleId;                 // 结算流水ID
    
    // --- 申请人与关联订单 ---
    public String orderNo = "";           // 关联的业务订单流水号
    public String creatorTenantId = "";   // 申请人（创客）的商户 ID
    public String creatorName = "";       // 申请人（创客）的昵称
    public String creatorAvatar = "";     // 申请人（创客）的头像地址
    public String settleTime = "";        // 结算时间
    
    // --- 收款方式信息 ---
    public String channel = "";           // 支付通道
    public String payeeAccount = "";      // 收款账号
    public String payeeName = "";         // 收款人姓名
    public String qrCodeUrl = "";         // 收款二维码地址
    public String externalOrderNo = "";   // 外部交易流水号
    
    // --- 金额与审核状态 ---
    public double settleAmount;           // 结算金额
    /**
     * This value is read as supplied by the JSON. Nothing here derives it from settleAmount, so
     * the two can disagree if the source sends mismatched values.
     */
    public String settleAmountCapital = ""; // 结算金额大写
    /**
     * These defaults repeat the fromJson fallbacks for status and auditStatus. Change both places
     * together, or a null object and an object missing the key will give different states.
     */
    public String status = "0";           // 结算状态，默认 "0"
    public String auditStatus = "2";      // 审核状态，默认 "2"
    public String paymentProofUrl = "";   // 打款凭证地址
    public String auditRemark = "";       // 审核备注
    public String createTime = "";        // 创建时间
    public String remark = "";            // 款项备注

    public static SettlementRecordItem fromJson(JSONObject json) {
        SettlementRecordItem item = new SettlementRecordItem();
        // A null object returns the defaults set by the initialisers, because none of the reads
        // below run.
        if (json == null) return item;
        // optLong also parses a numeric string. A missing or unparseable value gives 0, which is
        // indistinguishable from a real id of 0.
        item.settleId = json.optLong("settleId", 0L);
        item.orderNo = json.optString("orderNo", "");
        item.creatorTenantId = json.optString("creatorTenantId", "");
        item.creatorName = json.optString("creatorName", "");
        item.creatorAvatar = json.optString("creatorAvatar", "");
        item.settleTime = json.optString("settleTime", "");
        
        item.channel = json.optString("channel", "");
        item.payeeAccount = json.optString("payeeAccount", "");
        item.payeeName = json.optString("payeeName", "");
        item.qrCodeUrl = json.optString("qrCodeUrl", "");
        item.externalOrderNo = json.optString("externalOrderNo", "");
        
        // optDouble gives 0.0 for a missing or unparseable amount, so a record without an amount
        // shows as zero rather than failing.
        item.settleAmount = json.optDouble("settleAmount", 0.0);
        item.settleAmountCapital = json.optString("settleAmountCapital", "");
        item.status = json.optString("status", "0");
        item.auditStatus = json.optString("auditStatus", "2");
        item.paymentProofUrl = json.optString("paymentProofUrl", "");
        item.auditRemark = json.optString("auditRemark", "");
        
        item.createTime = json.optString("createTime", "");
        item.remark = json.optString("remark", "");
        return item;
    }
}
