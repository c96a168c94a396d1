/*
 * Holds one order card's data. The eight-argument constructor replaces null or empty inputs with
 * placeholders. The seven-argument one fills in the default paid status. isPending classifies the
 * order only by looking for characters in the status text.
 */
package com.ralnoro.merchant.model;

/**
 * 订单模型卡片
 */
public class OrderItem {
    public long orderId;
    public String orderNo;      // 订单号
    public String spuName;      // 绑定的秒发商品名
    public double totalAmount;  // 订单实收单笔金额
    public String buyerName;    // 下单买客姓名
    public String buyerEmail;   // 买客邮箱
    public String payTime;      // 下单支付时间
    public String status;       // 订单当前状态，默认 "已支付 · 秒发"

    public OrderItem(long id, String ordNo, String spu, double amount, String buyer, String email, String pTime, String ordStatus) {
        this.orderId = id;
        this.orderNo = ordNo;
        this.spuName = spu;
        this.totalAmount = amount;
        // Both null and empty buyer names or emails become a fixed placeholder. For payTime only
        // null is replaced, so an empty string is kept as given.
        this.buyerName = buyer == null || buyer.isEmpty() ? "匿名买家" : buyer;
        this.buyerEmail = email == null || email.isEmpty() ? "client@163.com" : email;
        this.payTime = pTime == null ? "" : pTime;
        // A null status takes the default paid status, which isPending reports as false. An empty
        // status string is kept and is also not pending.
        this.status = ordStatus == null ? "已支付 · 秒发" : ordStatus;
    }

    /** 待支付：状态含"待"或"未"（订单卡片显示橙色待支付标签，订单轨迹只到下单，"已支付"筛选不计入） */
    public boolean isPending() {
        // Null gives false. Otherwise a match on either character is enough, so a status
        // containing "未" anywhere counts as pending.
        return status != null && (status.contains("待") || status.contains("未"));
    }

    // 默认状态：已支付 · 秒发
    public OrderItem(long id, String ordNo, String spu, double amount, String buyer, String email, String pTime) {
        this(id, ordNo, spu, amount, buyer, email, pTime, "已支付 · 秒发");
    }
}
