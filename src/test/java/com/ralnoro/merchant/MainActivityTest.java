package com.ralnoro.merchant;

import static com.ralnoro.merchant.StandIn.row;
import static com.ralnoro.merchant.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.ralnoro.merchant.model.OrderItem;
import com.ralnoro.merchant.ui.ChatActivity;
import com.ralnoro.merchant.ui.LoginActivity;
import com.ralnoro.merchant.ui.MembersActivity;
import com.ralnoro.merchant.ui.WebActivity;
import com.ralnoro.merchant.ui.adapter.OrderAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MerchantServer server;
    private MainActivity activity;

    @Before
    public void logInAndOpen() throws Exception {
        server = StandIn.start(186);
        StandIn.saveSession(RuntimeEnvironment.getApplication(), "100001", "merchant123");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> list(R.id.rvOrders).getAdapter().getItemCount() == 10 && list(R.id.rvLedger).getAdapter().getItemCount() == 10);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private RecyclerView list(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void ordersPageFilterBySearchAndPaidTab() {
        assertEquals("第 1/3 页 · (共 23 单)", text(R.id.tvOrderPageInfo));
        click(R.id.btnOrderNext);
        assertEquals("第 2/3 页 · (共 23 单)", text(R.id.tvOrderPageInfo));
        click(R.id.tabOrderPaid);
        assertEquals("第 1/2 页 · (共 20 单)", text(R.id.tvOrderPageInfo));
        ((EditText) activity.findViewById(R.id.etOrderSearch)).setText("buyer2.100001");
        assertEquals("第 1/1 页 · (共 2 单)", text(R.id.tvOrderPageInfo));
    }

    @Test
    public void paidTabLeavesOutUnpaidOrdersAndPayerEditSkipsNullRows() {
        List<OrderItem> orders = new ArrayList<>(Arrays.asList(null,
                new OrderItem(1, "DD1", "课程", 9.9, "甲", "a@example.com", "", "待支付"),
                new OrderItem(2, "DD2", "课程", 9.9, "乙", "b@example.com", "")));
        OrderAdapter adapter = new OrderAdapter(activity, orders, null);
        adapter.filter("", "PAID");
        assertEquals(1, adapter.getFilteredCount());
        adapter.updateBuyerInfoAt(0, "丙", "");
        assertEquals("丙", orders.get(2).buyerName);
    }

    @Test
    public void orderChatAndTimeline() {
        row(list(R.id.rvOrders), 0).findViewById(R.id.tvChatBtn).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("林晓", chat.getStringExtra("buyer_name"));

        row(list(R.id.rvOrders), 0).findViewById(R.id.layoutTimelineSummary).performClick();
        String steps = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(steps, steps.contains("buyer1.100001@example.com") && steps.contains("¥ 99.00"));

        // an unpaid order shows neither payment nor delivery
        ((EditText) activity.findViewById(R.id.etOrderSearch)).setText("DD1000010004");
        row(list(R.id.rvOrders), 0).findViewById(R.id.layoutTimelineSummary).performClick();
        steps = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertEquals(steps, 2, steps.split("\n").length);
        assertTrue(steps, steps.endsWith("② 当前状态: 待付款"));
    }

    @Test
    public void editOrderPayerShowsTheMatchedMembersEmail() {
        row(list(R.id.rvOrders), 0).performLongClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etNewPayerName)).setText("许诺");
        clickInDialog(R.id.btnConfirmEditPayer);
        waitFor(() -> ((TextView) row(list(R.id.rvOrders), 0).findViewById(R.id.tvBuyerInfo)).getText().toString()
                .equals("买家: 许诺 | buyer12.100001@example.com"));
    }

    @Test
    public void serverRefusalIsShownAndChangesNothing() {
        row(list(R.id.rvOrders), 0).performLongClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etNewPayerName)).setText(" ");
        clickInDialog(R.id.btnConfirmEditPayer);
        waitFor(() -> "打款客户姓名不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("买家: 林晓 | buyer1.100001@example.com",
                ((TextView) row(list(R.id.rvOrders), 0).findViewById(R.id.tvBuyerInfo)).getText().toString());
    }

    @Test
    public void ledgerTabsClaimAndViewOrder() {
        click(R.id.dockLedger);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.containerLedger).getVisibility());
        click(R.id.tabLedgerStandby);
        assertEquals("第 1/1 页 · (共 8 笔)", text(R.id.tvLedgerPageInfo));
        row(list(R.id.rvLedger), 0).findViewById(R.id.btnClaimReconcile).performClick();
        waitFor(() -> text(R.id.tvLedgerPageInfo).equals("第 1/1 页 · (共 7 笔)"));
        click(R.id.tabLedgerReconciled);
        assertEquals("第 1/1 页 · (共 7 笔)", text(R.id.tvLedgerPageInfo));

        TextView mounted = row(list(R.id.rvLedger), 0).findViewById(R.id.tvMountOrderInfo);
        assertEquals("✔ 关联订单: DD1000010001", mounted.getText().toString());
        mounted.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.containerOrders).getVisibility());
        assertEquals("第 1/1 页 · (共 1 单)", text(R.id.tvOrderPageInfo));
    }

    @Test
    public void ledgerMenuCopiesEditsAndDeletes() {
        click(R.id.dockLedger);
        row(list(R.id.rvLedger), 0).performLongClick();
        assertEquals("LS1000010001", dialogText(R.id.tvActionSheetTitle));
        clickInDialog(R.id.btnActionCopyNo);
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("LS1000010001", cm.getPrimaryClip().getItemAt(0).getText().toString());

        row(list(R.id.rvLedger), 0).performLongClick();
        clickInDialog(R.id.btnActionEditPayer);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etNewPayerName)).setText("韩梅梅");
        clickInDialog(R.id.btnConfirmEditPayer);
        waitFor(() -> ((TextView) row(list(R.id.rvLedger), 0).findViewById(R.id.tvLedgerPayer)).getText().toString()
                .equals("👤 打款客户: 韩梅梅"));

        row(list(R.id.rvLedger), 0).performLongClick();
        clickInDialog(R.id.btnActionDeleteLedger);
        waitFor(() -> text(R.id.tvLedgerPageInfo).equals("第 1/2 页 · (共 13 笔)"));
        // the server forgot it too: a fresh load keeps 13
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ((TextView) fresh.findViewById(R.id.tvLedgerPageInfo)).getText().toString().equals("第 1/2 页 · (共 13 笔)"));
    }

    @Test
    public void conversationsSearchAndOpenChat() {
        click(R.id.dockChat);
        RecyclerView conversations = list(R.id.rvConversations);
        waitFor(() -> conversations.getAdapter().getItemCount() == 5);
        ((EditText) activity.findViewById(R.id.etChatSearch)).setText("陈静");
        assertEquals(1, conversations.getAdapter().getItemCount());
        row(conversations, 0).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("陈静", chat.getStringExtra("buyer_name"));
        assertTrue(Long.parseLong(chat.getStringExtra("buyer_uid")) > 0);
    }

    @Test
    public void creatorSettlementSubmitDetailAndDelete() {
        click(R.id.dockSettlement);
        RecyclerView records = list(R.id.rvSettlementRecords);
        waitFor(() -> records.getAdapter().getItemCount() == 1);
        click(R.id.btnSettingCreatorSettlement);
        RecyclerView creators = ShadowDialog.getLatestDialog().findViewById(R.id.rvCreatorList);
        waitFor(() -> creators.getAdapter().getItemCount() == 3);
        row(creators, 1).findViewById(R.id.btnItemSelect).performClick();
        assertEquals("青木原创 · C2002", dialogText(R.id.tvSettlementCreatorName));

        Dialog form = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.btnSubmitSettlement).performClick();
        assertEquals("请输入有效的结算金额", ShadowToast.getTextOfLatestToast());
        assertEquals(1, records.getAdapter().getItemCount());

        ((EditText) form.findViewById(R.id.etSettlementAmount)).setText("66.5");
        form.findViewById(R.id.btnChannelWechat).performClick();
        form.findViewById(R.id.btnSubmitSettlement).performClick();
        waitFor(() -> records.getAdapter().getItemCount() == 2);
        View record = row(records, 0);
        assertEquals("-66.50元", ((TextView) record.findViewById(R.id.tvRecordAmount)).getText().toString());
        assertEquals("微信结算", ((TextView) record.findViewById(R.id.tvRecordChannelBadge)).getText().toString());

        record.performClick();
        String detail = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(detail, detail.contains("wx_qingmu") && detail.contains("王青木"));
        row(records, 0).performLongClick();
        waitFor(() -> records.getAdapter().getItemCount() == 1);
    }

    @Test
    public void salesRankingViewsThatGoodsOrders() {
        click(R.id.dockProfile);
        click(R.id.btnMenuDashboard);
        RecyclerView ranking = list(R.id.rvTopGoods);
        waitFor(() -> ranking.getAdapter().getItemCount() == 5);
        View top = row(ranking, 0);
        assertEquals("01", ((TextView) top.findViewById(R.id.tvRank)).getText().toString());
        String first = ((TextView) top.findViewById(R.id.tvPriceAndSales)).getText().toString();
        String last = ((TextView) row(ranking, 4).findViewById(R.id.tvPriceAndSales)).getText().toString();
        assertTrue(first + " / " + last, sold(first) >= sold(last) && sold(first) > 0);

        String good = ((TextView) top.findViewById(R.id.tvGoodName)).getText().toString();
        top.findViewById(R.id.btnQuickOrders).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.containerOrders).getVisibility());
        RecyclerView orders = list(R.id.rvOrders);
        assertTrue(orders.getAdapter().getItemCount() >= sold(first));
        for (int i = 0; i < orders.getAdapter().getItemCount(); i++) {
            assertEquals(good, ((TextView) row(orders, i).findViewById(R.id.tvSpuName)).getText().toString());
        }
    }

    private static int sold(String priceAndSales) {
        return Integer.parseInt(priceAndSales.replaceAll(".*已售 (\\d+) 笔", "$1"));
    }

    @Test
    public void bankCardSetAsDefault() {
        click(R.id.dockProfile);
        RecyclerView cards = list(R.id.rvBankCards);
        waitFor(() -> cards.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, row(cards, 0).findViewById(R.id.btnSetDefault).getVisibility());
        assertEquals("6217 0000 **** 0166", ((TextView) row(cards, 1).findViewById(R.id.tvCardNo)).getText().toString());
        row(cards, 1).findViewById(R.id.btnSetDefault).performClick();
        waitFor(() -> row(cards, 1).findViewById(R.id.tvDefaultBadge).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, row(cards, 0).findViewById(R.id.btnSetDefault).getVisibility());
    }

    @Test
    public void profileShowsTheSessionAndOpensMembersAndShopPreview() {
        click(R.id.dockProfile);
        assertEquals("RT创客代理 · 官方代销中心", text(R.id.tvProfileShopName));
        assertEquals("商户号: 100001", text(R.id.tvProfileShopCode));
        assertEquals("邮箱: shop@example.com", text(R.id.tvProfileEmail));
        assertEquals("结算卡: 中国工商银行 尾号 0188", text(R.id.tvProfileBankCard));
        click(R.id.btnMenuMembers);
        assertEquals(MembersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.containerShopFront);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.url() + "/shop/100001", web.getStringExtra("url"));

        WebActivity preview = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        ViewGroup page = (ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) page.getChildAt(1);
        assertEquals(server.url() + "/shop/100001", shadowOf(webView).getLastLoadedUrl());
        boolean[] cancelled = {false};
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue("a certificate error is refused", cancelled[0]);
        ((ViewGroup) page.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void logoutClearsTheTokenAndReturnsToLogin() {
        click(R.id.btnLogout);
        assertEquals("", activity.getSharedPreferences("merchant_auth", Context.MODE_PRIVATE).getString("token", ""));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
