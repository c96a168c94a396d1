package com.ralnoro.merchant.util;

import com.ralnoro.merchant.model.BankCardItem;
import com.ralnoro.merchant.model.ChatSessionItem;
import com.ralnoro.merchant.model.CreatorItem;
import com.ralnoro.merchant.model.LedgerItem;
import com.ralnoro.merchant.model.MemberItem;
import com.ralnoro.merchant.model.OrderItem;
import com.ralnoro.merchant.model.SettlementRecordItem;
import com.ralnoro.merchant.model.TopGoodItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * 内存数据仓库（单例）
 * 每个列表只创建一次：populateXFromJson 就地重填，持有列表引用的 Adapter 随之看到新数据。
 */
public class DataRepository {

    private static DataRepository instance;

    private final List<MemberItem> members = new ArrayList<>();
    private final List<OrderItem> orders = new ArrayList<>();
    private final List<LedgerItem> ledger = new ArrayList<>();
    private final List<ChatSessionItem> sessions = new ArrayList<>();
    private final List<CreatorItem> creators = new ArrayList<>();
    private final List<SettlementRecordItem> settlements = new ArrayList<>();
    private final List<TopGoodItem> topGoods = new ArrayList<>();
    private final List<BankCardItem> bankCards = new ArrayList<>();

    public static synchronized DataRepository getInstance() {
        if (instance == null) instance = new DataRepository();
        return instance;
    }

    public List<MemberItem> getMembers() { return members; }
    public List<OrderItem> getOrders() { return orders; }
    public List<LedgerItem> getLedger() { return ledger; }
    public List<ChatSessionItem> getSessions() { return sessions; }
    public List<CreatorItem> getCreators() { return creators; }
    public List<SettlementRecordItem> getSettlements() { return settlements; }
    public List<TopGoodItem> getTopGoods() { return topGoods; }
    public List<BankCardItem> getBankCards() { return bankCards; }

    public void populateMembersFromJson(JSONArray rows) { refill(members, rows, MemberItem::fromJson); }
    public void populateOrdersFromJson(JSONArray rows) { refill(orders, rows, DataRepository::orderFromJson); }
    public void populateLedgerFromJson(JSONArray rows) { refill(ledger, rows, LedgerItem::fromJson); }
    public void populateSessionsFromJson(JSONArray rows) { refill(sessions, rows, ChatSessionItem::fromJson); }
    public void populateCreatorsFromJson(JSONArray rows) { refill(creators, rows, CreatorItem::fromJson); }
    public void populateSettlementsFromJson(JSONArray rows) { refill(settlements, rows, SettlementRecordItem::fromJson); }
    public void populateTopGoodsFromJson(JSONArray rows) { refill(topGoods, rows, TopGoodItem::fromJson); }
    public void populateBankCardsFromJson(JSONArray rows) { refill(bankCards, rows, BankCardItem::fromJson); }

    /** 订单模型没有 fromJson，按其构造器读取；缺省的买家与状态由构造器补齐 */
    public static OrderItem orderFromJson(JSONObject json) {
        return new OrderItem(json.optLong("orderId", 0L), json.optString("orderNo", ""),
                json.optString("spuName", ""), json.optDouble("totalAmount", 0.0),
                json.optString("buyerName", ""), json.optString("buyerEmail", ""),
                json.optString("payTime", ""), json.optString("status", null));
    }

    private static <T> void refill(List<T> list, JSONArray rows, Function<JSONObject, T> parser) {
        list.clear();
        for (int i = 0; i < rows.length(); i++) {
            list.add(parser.apply(rows.optJSONObject(i)));
        }
    }
}
