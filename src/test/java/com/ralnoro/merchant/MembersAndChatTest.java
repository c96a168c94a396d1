package com.ralnoro.merchant;

import static com.ralnoro.merchant.StandIn.row;
import static com.ralnoro.merchant.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralnoro.merchant.ui.ChatActivity;
import com.ralnoro.merchant.ui.MembersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.MerchantServer;

@RunWith(RobolectricTestRunner.class)
public class MembersAndChatTest {

    private MerchantServer server;

    @Before
    public void logIn() throws Exception {
        server = StandIn.start(186);
        StandIn.saveSession(RuntimeEnvironment.getApplication(), "100001", "merchant123");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void membersListPagesSearchesAndOpensChat() {
        MembersActivity activity = Robolectric.buildActivity(MembersActivity.class).setup().get();
        RecyclerView members = activity.findViewById(R.id.rvMembers);
        waitFor(() -> members.getAdapter().getItemCount() == 10);
        assertEquals("👥 我的客户 (12 位)", text(activity.findViewById(R.id.tvMembersTitle)));
        assertEquals("第 1/2 页 · (共 12 位)", text(activity.findViewById(R.id.tvMemberPageInfo)));
        assertEquals("林晓", text(row(members, 0).findViewById(R.id.tvMemberName)));
        assertEquals("累计消费: ¥ 398.00 (2 笔成单)", text(row(members, 0).findViewById(R.id.tvSpendInfo)));
        assertEquals("💎 核心买家", text(row(members, 0).findViewById(R.id.tvVipBadge)));

        activity.findViewById(R.id.btnMemberNext).performClick();
        assertEquals(2, members.getAdapter().getItemCount());
        assertEquals("第 2/2 页 · (共 12 位)", text(activity.findViewById(R.id.tvMemberPageInfo)));

        ((EditText) activity.findViewById(R.id.etMemberSearch)).setText("BUYER3.");
        assertEquals(1, members.getAdapter().getItemCount());
        assertEquals("陈静", text(row(members, 0).findViewById(R.id.tvMemberName)));

        row(members, 0).findViewById(R.id.btnChatMember).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("陈静", chat.getStringExtra("buyer_name"));
        assertTrue(Long.parseLong(chat.getStringExtra("buyer_uid")) > 0);

        activity.findViewById(R.id.btnBackMembers).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chatShowsHistoryAndSendsAMessage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("buyer_name", "王磊").putExtra("spu_name", "VIP 客户专属服务咨询");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        RecyclerView messages = activity.findViewById(R.id.rvChatMessages);
        waitFor(() -> messages.getAdapter().getItemCount() == 3);
        assertEquals("王磊", text(activity.findViewById(R.id.tvChatTitle)));
        assertTrue(text(row(messages, 0).findViewById(R.id.tvContent)).startsWith("🔔 【系统通知】"));
        assertTrue(row(messages, 1).findViewById(R.id.ivBuyerAvatar) != null);
        assertTrue(row(messages, 2).findViewById(R.id.ivMerchantAvatar) != null);

        EditText input = activity.findViewById(R.id.etChatInput);
        activity.findViewById(R.id.btnSendChat).performClick();
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());

        input.setText("激活码已补发，请查收");
        activity.findViewById(R.id.btnSendChat).performClick();
        waitFor(() -> messages.getAdapter().getItemCount() == 4);
        assertEquals("激活码已补发，请查收", text(row(messages, 3).findViewById(R.id.tvContent)));
        assertEquals("", input.getText().toString());

        // the stand-in kept it: the history read again has it as the merchant's last message
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        RecyclerView reread = again.findViewById(R.id.rvChatMessages);
        waitFor(() -> reread.getAdapter().getItemCount() == 4);
        assertTrue(row(reread, 3).findViewById(R.id.ivMerchantAvatar) != null);
    }
}
