/*
 * Holds a creator's account and payout details and builds them from JSON. Every field starts as an
 * empty string, and fromJson reads each one by key with an empty-string fallback. A null object or
 * missing keys therefore give an all-empty item, never null fields.
 */
package com.ralnoro.merchant.model;

import org.json.JSONObject;

/**
 * 创客账号与收款信息模型
 */
public class CreatorItem {
    public String tenantId = "";       // 创客归属的商户
    public String companyName = "";    // 店铺名称
    public String contactUser = "";    // 联系人名称
    public String avatar = "";         // 创客头像
    
    // --- 支付宝收款属性 ---
    public String payeeName = "";       // 支付宝账户开户人
    public String alipayAccount = "";   // 支付宝结算账号
    public String alipayQrCode = "";    // 支付宝收款码图片地址
    
    public String wechatQrCode = "";    // 微信支付二维码地址

    public static CreatorItem fromJson(JSONObject json) {
        CreatorItem c = new CreatorItem();
        // A null object returns the untouched new instance, so callers always get an item, just
        // with every field empty.
        if (json == null) return c;
        c.tenantId = json.optString("tenantId", "");
        c.companyName = json.optString("companyName", "");
        c.contactUser = json.optString("contactUser", "");
        c.avatar = json.optString("avatar", "");
        
        c.payeeName = json.optString("payeeName", "");
        c.alipayAccount = json.optString("alipayAccount", "");
        c.alipayQrCode = json.optString("alipayQrCode", "");
        
        c.wechatQrCode = json.optString("wechatQrCode", "");
        return c;
    }
}
