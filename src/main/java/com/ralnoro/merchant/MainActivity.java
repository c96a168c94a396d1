/*
 * Drives the merchant's main screen, where six content panels share one layout and showTab keeps
 * exactly one of them visible. The dock buttons switch among five panels; the sales ranking panel
 * is reached only from the profile panel. Each panel pairs a setup method with a load method. The
 * setup method binds views, builds an adapter over a list from the DataRepository singleton and
 * wires clicks; the load method asks ApiClient for data, refills the repository from the reply
 * rows and pushes the result to the adapter. Every server call goes through call(), so replies run
 * on the main thread, and a business code other than 200 or a network failure ends in a toast.
 */
package com.ralnoro.merchant;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.merchant.api.ApiClient;
import com.ralnoro.merchant.model.CreatorItem;
import com.ralnoro.merchant.model.LedgerItem;
import com.ralnoro.merchant.model.OrderItem;
import com.ralnoro.merchant.model.SettlementRecordItem;
import com.ralnoro.merchant.ui.ChatActivity;
import com.ralnoro.merchant.ui.LoginActivity;
import com.ralnoro.merchant.ui.MembersActivity;
import com.ralnoro.merchant.ui.WebActivity;
import com.ralnoro.merchant.ui.adapter.BankCardAdapter;
import com.ralnoro.merchant.ui.adapter.ConversationAdapter;
import com.ralnoro.merchant.ui.adapter.CreatorPickAdapter;
import com.ralnoro.merchant.ui.adapter.LedgerAdapter;
import com.ralnoro.merchant.ui.adapter.OrderAdapter;
import com.ralnoro.merchant.ui.adapter.SettlementRecordAdapter;
import com.ralnoro.merchant.ui.adapter.TopGoodAdapter;
import com.ralnoro.merchant.util.DataRepository;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * 商户主界面
 * 底部导航切换：订单 / 挂账 / 会话 / 创客结算 / 我的；销量榜从"我的"进入。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Panels swapped by showTab; containerHome holds the sales ranking and has no dock button of
     * its own.
     */
    private View containerOrders, containerLedger, containerChat, containerSettlement, containerProfile, containerHome;
    private EditText etOrderSearch, etLedgerSearch, etChatSearch;
    private TextView tabOrderAll, tabOrderPaid, tabLedgerAll, tabLedgerStandby, tabLedgerReconciled;
    private TextView tvOrderPageInfo, tvLedgerPageInfo;

    private OrderAdapter orderAdapter;
    private LedgerAdapter ledgerAdapter;
    private ConversationAdapter conversationAdapter;
    private SettlementRecordAdapter settlementAdapter;
    private TopGoodAdapter topGoodAdapter;
    private BankCardAdapter bankCardAdapter;

    /**
     * Selected order tab, "ALL" or "PAID", kept so typing in the search box refilters with the
     * same tab.
     */
    private String orderFilterType = "ALL";
    /**
     * Selected ledger tab, "ALL" or one of the LedgerItem status constants, reused whenever the
     * search text changes.
     */
    private String ledgerStatus = "ALL";
    /**
     * Preferences holding the logged-in merchant's profile; setupProfile reads it and logout wipes
     * it.
     */
    private SharedPreferences sp;
    /**
     * Shared cache that each load method refills from server rows before handing its list to an
     * adapter.
     */
    private final DataRepository repo = DataRepository.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sp = getSharedPreferences("merchant_auth", MODE_PRIVATE);

        // The setup calls create every adapter and view field that the load callbacks later touch,
        // so they run first.
        initDock();
        setupOrders();
        setupLedger();
        setupConversations();
        setupSettlement();
        setupHome();
        setupProfile();
        // Orders is the panel shown at start.
        showTab(containerOrders);

        // Each load is an independent request, so their replies can arrive in any order.
        loadOrders();
        loadLedger();
        loadConversations();
        loadSettlements();
        loadTopGoods();
        loadBankCards();
    }

    // ---------------- 底部导航 ----------------

    private void initDock() {
        containerOrders     = findViewById(R.id.containerOrders);
        containerLedger     = findViewById(R.id.containerLedger);
        containerChat       = findViewById(R.id.containerChat);
        containerSettlement = findViewById(R.id.containerSettlement);
        containerProfile    = findViewById(R.id.containerProfile);
        containerHome       = findViewById(R.id.containerHome);

        findViewById(R.id.dockOrders).setOnClickListener(v -> showTab(containerOrders));
        findViewById(R.id.dockLedger).setOnClickListener(v -> showTab(containerLedger));
        findViewById(R.id.dockChat).setOnClickListener(v -> showTab(containerChat));
        findViewById(R.id.dockSettlement).setOnClickListener(v -> showTab(containerSettlement));
        findViewById(R.id.dockProfile).setOnClickListener(v -> showTab(containerProfile));
    }

    private void showTab(View shown) {
        // Makes the given panel visible and hides the other five; a view outside this array would
        // hide all six.
        for (View c : new View[]{containerOrders, containerLedger, containerChat, containerSettlement, containerProfile, containerHome}) {
            c.setVisibility(c == shown ? View.VISIBLE : View.GONE);
        }
    }

    // ---------------- 订单 ----------------

    private void setupOrders() {
        etOrderSearch   = findViewById(R.id.etOrderSearch);
        tabOrderAll     = findViewById(R.id.tabOrderAll);
        tabOrderPaid    = findViewById(R.id.tabOrderPaid);
        tvOrderPageInfo = findViewById(R.id.tvOrderPageInfo);
        RecyclerView rvOrders = findViewById(R.id.rvOrders);
        rvOrders.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts from the repository's current order list, which loadOrders replaces
        // when the server replies.
        orderAdapter = new OrderAdapter(this, repo.getOrders(), new OrderAdapter.OnOrderActionListener() {
            // 补发邮件与提取卡密按钮在订单卡片上不存在，这两个回调不会被调用
            @Override public void onResendEmail(OrderItem order) {}
            @Override public void onExtractKey(OrderItem order) {}

            @Override
            public void onChat(OrderItem order) {
                openChat(order.buyerName, order.spuName, "", null);
            }

            @Override
            public void onViewTimeline(OrderItem order) {
                showTimeline(order);
            }

            @Override
            public void onEditPayer(OrderItem order, int position) {
                // Opens the name dialog prefilled with the buyer name; on confirm it posts the new
                // payer and, on a 200 reply, patches the row at the bound position with the name
                // and the buyer email from the reply data, or an empty email when data is absent.
                askPayerName(order.buyerName, name -> ApiClient.getInstance().updateOrderPayer(order.orderId, name, call(r -> {
                    JSONObject data = r.optJSONObject("data");
                    orderAdapter.updateBuyerInfoAt(position, name, data != null ? data.optString("buyerEmail", "") : "");
                    toast("✔ 打款客户已更新");
                })));
            }
        });
        rvOrders.setAdapter(orderAdapter);
        // Page label example: page 2 of 5 with 37 orders reads 第 2/5 页 · (共 37 单).
        orderAdapter.setOnPageChangeListener((page, totalPages, totalCount) -> tvOrderPageInfo.setText(
                String.format(Locale.CHINA, "第 %d/%d 页 · (共 %d 单)", page, totalPages, totalCount)));

        findViewById(R.id.btnOrderPrev).setOnClickListener(v -> orderAdapter.prevPage());
        findViewById(R.id.btnOrderNext).setOnClickListener(v -> orderAdapter.nextPage());
        // Each keystroke refilters with the current tab; setOrderFilter does the reverse and keeps
        // the typed text.
        onTextChanged(etOrderSearch, text -> orderAdapter.filter(text, orderFilterType));
        tabOrderAll.setOnClickListener(v -> setOrderFilter("ALL"));
        tabOrderPaid.setOnClickListener(v -> setOrderFilter("PAID"));
        // Matches the initial orderFilterType of ALL.
        tabOrderAll.setSelected(true);
    }

    /**
     * Records the tab, moves the selected state to the matching tab view and refilters with the
     * current search text; a type other than ALL or PAID leaves both tabs unselected.
     */
    private void setOrderFilter(String type) {
        orderFilterType = type;
        tabOrderAll.setSelected("ALL".equals(type));
        tabOrderPaid.setSelected("PAID".equals(type));
        orderAdapter.filter(etOrderSearch.getText().toString(), type);
    }

    /** 切到订单页并按关键字筛选（挂账关联订单、销量榜查看订单共用） */
    private void showOrdersFor(String keyword) {
        // Setting the text fires the search watcher, so the filter runs with the current order tab
        // without a separate call.
        showTab(containerOrders);
        etOrderSearch.setText(keyword);
    }

    /**
     * Pending orders show two steps, buyer and status; other orders show four, with the amount at
     * two decimals, so 12.5 reads ¥ 12.50.
     */
    private void showTimeline(OrderItem order) {
        String steps = "① 买家下单: " + order.buyerName + "\n";
        if (order.isPending()) {
            steps += "② 当前状态: " + order.status;
        } else {
            steps += "② 支付完成: " + String.format(Locale.CHINA, "¥ %.2f", order.totalAmount) + " · " + order.payTime + "\n"
                    + "③ 商品发放: " + order.spuName + " → " + order.buyerEmail + "\n"
                    + "④ 当前状态: " + order.status;
        }
        showInfo("订单轨迹 · " + order.orderNo, steps);
    }

    private void loadOrders() {
        // Replaces the repository's orders with the reply rows and gives the new list to the
        // adapter; an absent rows array yields an empty list.
        ApiClient.getInstance().getOrders(call(r -> {
            repo.populateOrdersFromJson(rows(r));
            orderAdapter.updateData(repo.getOrders());
        }));
    }

    // ---------------- 挂账流水 ----------------

    private void setupLedger() {
        etLedgerSearch      = findViewById(R.id.etLedgerSearch);
        tabLedgerAll        = findViewById(R.id.tabLedgerAll);
        tabLedgerStandby    = findViewById(R.id.tabLedgerStandby);
        tabLedgerReconciled = findViewById(R.id.tabLedgerReconciled);
        tvLedgerPageInfo    = findViewById(R.id.tvLedgerPageInfo);
        RecyclerView rvLedger = findViewById(R.id.rvLedger);
        rvLedger.setLayoutManager(new LinearLayoutManager(this));

        ledgerAdapter = new LedgerAdapter(this, repo.getLedger(), new LedgerAdapter.OnLedgerActionListener() {
            @Override
            public void onClaim(LedgerItem item) {
                // Claims on the server, shows the linked order number from the reply data (empty
                // when data is absent), then reloads the whole ledger so the row shows its new
                // state.
                ApiClient.getInstance().claimLedger(item.id, call(r -> {
                    JSONObject data = r.optJSONObject("data");
                    toast("✔ 已核销，关联订单: " + (data != null ? data.optString("mountOrderNo") : ""));
                    loadLedger();
                }));
            }

            @Override
            public void onViewOrder(LedgerItem item) {
                // Jumps to the orders panel filtered by this entry's linked order number.
                showOrdersFor(item.mountOrderNo);
            }

            @Override
            public void onEditPayer(LedgerItem item, int position) {
                editLedgerPayer(item, position);
            }
        });
        // A row's menu opens the bottom action sheet for copy, payer edit and delete.
        ledgerAdapter.setOnLedgerItemMenuListener(this::showLedgerMenu);
        rvLedger.setAdapter(ledgerAdapter);
        ledgerAdapter.setOnPageChangeListener((page, totalPages, count) -> tvLedgerPageInfo.setText(
                String.format(Locale.CHINA, "第 %d/%d 页 · (共 %d 笔)", page, totalPages, count)));

        findViewById(R.id.btnLedgerPrev).setOnClickListener(v -> ledgerAdapter.prevPage());
        findViewById(R.id.btnLedgerNext).setOnClickListener(v -> ledgerAdapter.nextPage());
        onTextChanged(etLedgerSearch, text -> ledgerAdapter.filter(text, ledgerStatus));
        tabLedgerAll.setOnClickListener(v -> setLedgerStatus("ALL"));
        tabLedgerStandby.setOnClickListener(v -> setLedgerStatus(LedgerItem.STATUS_STANDBY));
        tabLedgerReconciled.setOnClickListener(v -> setLedgerStatus(LedgerItem.STATUS_RECONCILED));
        tabLedgerAll.setSelected(true);
    }

    /**
     * Same pattern as setOrderFilter, spread over three tabs.
     */
    private void setLedgerStatus(String status) {
        ledgerStatus = status;
        tabLedgerAll.setSelected("ALL".equals(status));
        tabLedgerStandby.setSelected(LedgerItem.STATUS_STANDBY.equals(status));
        tabLedgerReconciled.setSelected(LedgerItem.STATUS_RECONCILED.equals(status));
        ledgerAdapter.filter(etLedgerSearch.getText().toString(), status);
    }

    /**
     * Builds the action sheet over this entry; each button dismisses the sheet before it acts.
     */
    private void showLedgerMenu(LedgerItem item, int position, View anchor) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_bottom_card_action, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        ((TextView) view.findViewById(R.id.tvActionSheetTitle)).setText(item.orderNo);
        view.findViewById(R.id.btnActionCopyNo).setOnClickListener(v -> {
            dialog.dismiss();
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Puts the order number on the clipboard as plain text.
            cm.setPrimaryClip(ClipData.newPlainText("LedgerOrderNo", item.orderNo));
            toast("✔ 已复制单号: " + item.orderNo);
        });
        view.findViewById(R.id.btnActionEditPayer).setOnClickListener(v -> {
            dialog.dismiss();
            editLedgerPayer(item, position);
        });
        view.findViewById(R.id.btnActionDeleteLedger).setOnClickListener(v -> {
            dialog.dismiss();
            // The row is removed only after a 200 reply; on failure the list stays as it was and a
            // toast shows.
            ApiClient.getInstance().deleteLedger(item.id, call(r -> {
                ledgerAdapter.removeItemAt(position);
                toast("✔ 流水已删除");
            }));
        });
        view.findViewById(R.id.btnActionCancel).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Shared by the row's payer button and the action sheet; after the server accepts, only the
     * name at that position changes and the ledger is not reloaded.
     */
    private void editLedgerPayer(LedgerItem item, int position) {
        askPayerName(item.payerName, name -> ApiClient.getInstance().updateLedgerPayer(item.id, name, call(r -> {
            ledgerAdapter.updatePayerNameAt(position, name);
            toast("✔ 打款客户已更新");
        })));
    }

    private void loadLedger() {
        // Mirrors loadOrders for ledger rows.
        ApiClient.getInstance().getLedger(call(r -> {
            repo.populateLedgerFromJson(rows(r));
            ledgerAdapter.updateData(repo.getLedger());
        }));
    }

    // ---------------- 会话 ----------------

    private void setupConversations() {
        etChatSearch = findViewById(R.id.etChatSearch);
        RecyclerView rvConversations = findViewById(R.id.rvConversations);
        rvConversations.setLayoutManager(new LinearLayoutManager(this));
        // Tapping a session opens chat with its avatar and its numeric buyer uid as text, so 1024
        // becomes "1024".
        conversationAdapter = new ConversationAdapter(this, repo.getSessions(), session ->
                openChat(session.buyerName, session.spuName, session.buyerAvatar, String.valueOf(session.buyerUid)));
        rvConversations.setAdapter(conversationAdapter);
        onTextChanged(etChatSearch, text -> conversationAdapter.filter(text));
    }

    private void loadConversations() {
        ApiClient.getInstance().getConversations(call(r -> {
            repo.populateSessionsFromJson(rows(r));
            conversationAdapter.updateData(repo.getSessions());
            // Reapplies the current search text to the new data, so a reply that arrives after the
            // user typed stays filtered.
            conversationAdapter.filter(etChatSearch.getText().toString());
        }));
    }

    /**
     * Hands the buyer details to ChatActivity as extras; chats opened from an order card carry an
     * empty avatar and a null uid.
     */
    private void openChat(String buyerName, String spuName, String buyerAvatar, String buyerUid) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("buyer_name", buyerName);
        intent.putExtra("spu_name", spuName);
        intent.putExtra("buyer_avatar", buyerAvatar);
        intent.putExtra("buyer_uid", buyerUid);
        startActivity(intent);
    }

    // ---------------- 创客结算 ----------------

    private void setupSettlement() {
        RecyclerView rvRecords = findViewById(R.id.rvSettlementRecords);
        rvRecords.setLayoutManager(new LinearLayoutManager(this));
        // Starts with no rows until loadSettlements fills it; tapping a row opens the detail
        // dialog.
        settlementAdapter = new SettlementRecordAdapter(this, this::showSettlementDetail);
        // A long press deletes the record on the server and, on a 200 reply, removes that row.
        settlementAdapter.setOnRecordLongClickListener((item, position) ->
                ApiClient.getInstance().deleteSettlement(item.settleId, call(r -> {
                    settlementAdapter.removeItem(position);
                    toast("✔ 结算记录已删除");
                })));
        rvRecords.setAdapter(settlementAdapter);
        findViewById(R.id.btnSettingCreatorSettlement).setOnClickListener(v -> showCreatorPicker());
    }

    /**
     * Shows the dialog at once with an empty list, then fetches creators into the repository and
     * the picker; picking one closes the dialog and opens the settlement form.
     */
    private void showCreatorPicker() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_select_creator, null);
        RecyclerView rvCreatorList = view.findViewById(R.id.rvCreatorList);
        rvCreatorList.setLayoutManager(new LinearLayoutManager(this));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        CreatorPickAdapter adapter = new CreatorPickAdapter(this, creator -> {
            dialog.dismiss();
            showSettlementForm(creator);
        });
        rvCreatorList.setAdapter(adapter);
        view.findViewById(R.id.btnCloseCreatorDialog).setOnClickListener(v -> dialog.dismiss());
        ApiClient.getInstance().getCreators(call(r -> {
            repo.populateCreatorsFromJson(rows(r));
            adapter.setData(repo.getCreators());
        }));
    }

    /**
     * The header shows the company name, or the contact user when the company name is empty,
     * followed by the tenant id.
     */
    private void showSettlementForm(CreatorItem creator) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_creator_settlement, null);
        ((TextView) view.findViewById(R.id.tvSettlementCreatorName)).setText(
                (creator.companyName.isEmpty() ? creator.contactUser : creator.companyName) + " · " + creator.tenantId);
        EditText etAmount = view.findViewById(R.id.etSettlementAmount);
        TextView btnAlipay = view.findViewById(R.id.btnChannelAlipay);
        TextView btnWechat = view.findViewById(R.id.btnChannelWechat);
        // A one-element array lets the click lambdas change the chosen channel; it starts as
        // ALIPAY to match the preselected button.
        String[] channel = {"ALIPAY"};
        btnAlipay.setSelected(true);
        btnAlipay.setOnClickListener(v -> {
            channel[0] = "ALIPAY";
            btnAlipay.setSelected(true);
            btnWechat.setSelected(false);
        });
        btnWechat.setOnClickListener(v -> {
            channel[0] = "WECHAT";
            btnWechat.setSelected(true);
            btnAlipay.setSelected(false);
        });
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        view.findViewById(R.id.btnSubmitSettlement).setOnClickListener(v -> {
            double amount;
            // Blank or non-numeric input becomes 0, so "abc", "" and "-5" all fail the positive
            // check below and the dialog stays open.
            try {
                amount = Double.parseDouble(etAmount.getText().toString().trim());
            } catch (NumberFormatException e) {
                amount = 0;
            }
            if (amount <= 0) {
                toast("请输入有效的结算金额");
                return;
            }
            // The dialog closes and the record list reloads only on a 200 reply; otherwise the
            // form stays open for another try.
            ApiClient.getInstance().submitSettlement(creator.tenantId, amount, channel[0], call(r -> {
                dialog.dismiss();
                toast("✔ 结算已提交");
                loadSettlements();
            }));
        });
    }

    private void showSettlementDetail(SettlementRecordItem item) {
        // Any channel other than WECHAT, compared ignoring case, is labelled 支付宝.
        String detail = "创作者: " + item.creatorName + " (" + item.creatorTenantId + ")\n"
                + "单号: " + item.orderNo + "\n"
                + String.format(Locale.CHINA, "金额: ¥ %.2f", item.settleAmount) + "\n"
                + "通道: " + ("WECHAT".equalsIgnoreCase(item.channel) ? "微信" : "支付宝") + "\n"
                + "收款人: " + item.payeeName + "\n"
                + "收款账号: " + item.payeeAccount + "\n"
                + "结算时间: " + item.settleTime;
        showInfo("结算详情", detail);
    }

    private void loadSettlements() {
        ApiClient.getInstance().getSettlements(call(r -> {
            repo.populateSettlementsFromJson(rows(r));
            // Replaces the adapter's records with the refilled repository list.
            settlementAdapter.setData(repo.getSettlements());
        }));
    }

    // ---------------- 销量榜 ----------------

    private void setupHome() {
        RecyclerView rvTopGoods = findViewById(R.id.rvTopGoods);
        rvTopGoods.setLayoutManager(new LinearLayoutManager(this));
        // Tapping a ranked good switches to the orders panel filtered by its product name.
        topGoodAdapter = new TopGoodAdapter(this, repo.getTopGoods(), good -> showOrdersFor(good.spuName));
        rvTopGoods.setAdapter(topGoodAdapter);
        // Back returns to the profile panel, the only place that opens this panel.
        findViewById(R.id.btnBackFromDashboard).setOnClickListener(v -> showTab(containerProfile));
    }

    private void loadTopGoods() {
        ApiClient.getInstance().getTopGoods(call(r -> {
            repo.populateTopGoodsFromJson(rows(r));
            // Only notifies the adapter; unlike loadOrders, no new list is passed in.
            topGoodAdapter.notifyDataSetChanged();
        }));
    }

    // ---------------- 我的 ----------------

    private void setupProfile() {
        // Values come from the login preferences, and a missing key gives an empty string.
        String tenantId = sp.getString("tenantId", "");
        String email = sp.getString("contactEmail", "");
        String phone = sp.getString("contactPhone", "");
        // The card shows only its last four characters, so 6222021234567890 shows 7890; four or
        // fewer characters are shown whole.
        String bankCard = sp.getString("bankCard", "");
        ((TextView) findViewById(R.id.tvProfileShopName)).setText(sp.getString("shopName", ""));
        ((TextView) findViewById(R.id.tvProfileShopCode)).setText("商户号: " + tenantId);
        ((TextView) findViewById(R.id.tvProfileRealName)).setText("收款人: " + sp.getString("payeeName", ""));
        ((TextView) findViewById(R.id.tvProfileEmail)).setText("邮箱: " + (email.isEmpty() ? "未绑定" : email));
        ((TextView) findViewById(R.id.tvProfilePhone)).setText("手机: " + (phone.isEmpty() ? "未绑定" : phone));
        ((TextView) findViewById(R.id.tvProfileBankCard)).setText("结算卡: " + sp.getString("bankName", "")
                + " 尾号 " + (bankCard.length() > 4 ? bankCard.substring(bankCard.length() - 4) : bankCard));

        RecyclerView rvBankCards = findViewById(R.id.rvBankCards);
        rvBankCards.setLayoutManager(new LinearLayoutManager(this));
        // Tapping a card makes it the default on the server, then reloads the card list so the
        // default flag moves.
        bankCardAdapter = new BankCardAdapter(this, repo.getBankCards(), card ->
                ApiClient.getInstance().setDefaultBankCard(card.cardId, call(r -> {
                    toast("✔ 默认收款卡已切换为 " + card.bankName);
                    loadBankCards();
                })));
        rvBankCards.setAdapter(bankCardAdapter);

        findViewById(R.id.btnMenuDashboard).setOnClickListener(v -> showTab(containerHome));
        findViewById(R.id.btnMenuMembers).setOnClickListener(v -> startActivity(new Intent(this, MembersActivity.class)));
        findViewById(R.id.containerShopFront).setOnClickListener(v -> {
            Intent intent = new Intent(this, WebActivity.class);
            // The storefront address is the server URL plus /shop/ and the tenant id read above.
            intent.putExtra("url", ApiClient.getServerUrl() + "/shop/" + tenantId);
            startActivity(intent);
        });
        findViewById(R.id.btnLogout).setOnClickListener(v -> {
            // Clears stored login data and the client token, then starts login in a fresh task so
            // Back cannot return here.
            sp.edit().clear().apply();
            ApiClient.getInstance().setAuthToken("");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }

    private void loadBankCards() {
        ApiClient.getInstance().getBankCards(call(r -> {
            repo.populateBankCardsFromJson(rows(r));
            // As in loadTopGoods, the adapter is only notified.
            bankCardAdapter.notifyDataSetChanged();
        }));
    }

    // ---------------- 公共 ----------------

    /** 打款客户编辑框：确认后把新姓名交给 onConfirm */
    private void askPayerName(String current, Consumer<String> onConfirm) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_payer_name, null);
        EditText etNewPayerName = view.findViewById(R.id.etNewPayerName);
        etNewPayerName.setText(current);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        view.findViewById(R.id.btnCancelEditPayer).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btnConfirmEditPayer).setOnClickListener(v -> {
            dialog.dismiss();
            // The name is trimmed and passed on even when it ends up empty; Cancel never calls
            // onConfirm.
            onConfirm.accept(etNewPayerName.getText().toString().trim());
        });
    }

    private void showInfo(String title, String message) {
        // A null listener means the button simply closes the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("关闭", null).show();
    }

    /** 业务码为 200 时交给 onOk；其余业务码提示服务器的 msg，网络错误提示原因 */
    private ApiClient.ApiCallback call(Consumer<JSONObject> onOk) {
        return new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A reply with no code counts as success; code 401, for example, shows the server
                // msg, or 操作失败 when msg is absent.
                if (response.optInt("code", 200) == 200) onOk.accept(response);
                else toast(response.optString("msg", "操作失败"));
            }

            @Override
            public void onError(String message) {
                // Covers transport errors and the non-200 HTTP statuses that ApiClient reports.
                toast("网络异常: " + message);
            }
        };
    }

    private static JSONArray rows(JSONObject response) {
        // Missing or non-array rows become an empty array, so the repository populate calls never
        // receive null.
        JSONArray rows = response.optJSONArray("rows");
        return rows != null ? rows : new JSONArray();
    }

    private static void onTextChanged(EditText editText, Consumer<String> onChange) {
        // Only onTextChanged acts, and it fires on every edit, including setText from
        // showOrdersFor.
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                onChange.accept(s == null ? "" : s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
