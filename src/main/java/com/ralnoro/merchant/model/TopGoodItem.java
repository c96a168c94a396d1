package com.ralnoro.merchant.model;

import org.json.JSONObject;

/**
 * 销量排行商品模型
 */
public class TopGoodItem {
    public String spuName = "";
    public String categoryName = "";
    public double spuPrice;
    public int salesCount;

    public static TopGoodItem fromJson(JSONObject json) {
        TopGoodItem g = new TopGoodItem();
        if (json == null) return g;
        g.spuName = json.optString("spuName", "");
        g.categoryName = json.optString("categoryName", "");
        g.spuPrice = json.optDouble("spuPrice", 0.0);
        g.salesCount = json.optInt("salesCount", 0);
        return g;
    }
}
