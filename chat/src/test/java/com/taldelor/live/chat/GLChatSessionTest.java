/*
 * Drives GLChatSession end to end against the StandIn service under Robolectric. Each test builds
 * sessions through chat(), which records them so tearDown can release them, then logs in and
 * issues calls whose results arrive through callbacks. The helpers turn each callback into a
 * blocking step: they store the result in an AtomicReference and poll with StandIn.await until it
 * is set. Observer collects what a session pushes to its observers, and its volatile flags let the
 * test thread see writes made on the callback thread.
 */
package com.taldelor.live.chat;

import static org.junit.Assert.assertEquals;

import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.StandIn;
import com.taldelor.live.core.model.RoomIdType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLChatSessionTest {
    /**
     * Holds every session made through chat() or added by hand, so tearDown releases it even when
     * an assertion fails partway through a test.
     */
    private final List<GLChatSession> sessions = new ArrayList<GLChatSession>();

    @Before
    public void setUp() {
        StandIn.register();
    }

    @After
    public void tearDown() {
        for (GLChatSession session : sessions) {
            session.release();
        }
    }

    @Test
    public void loginCountAndLogout() {
        // Two members join the same room, chat-1, so the count seen from bob is 2.
        GLChatSession ann = chat("chat-1", "ann");
        LoginAck login = login(ann);
        assertEquals("ann@chat-1", login.getAccount());
        assertEquals("ann", login.getNickname());
        GLChatSession bob = chat("chat-1", "bob");
        login(bob);

        assertEquals(2, count(bob));
        ann.logout();
        // The count is polled until it drops to 1 instead of being asserted at once, because the
        // effect of logout is only seen later through a fresh count query.
        StandIn.await(() -> count(bob) == 1);
        // After logout a send is refused with NOT_LOGIN through its ack instead of throwing.
        assertEquals(Code.NOT_LOGIN, send(ann, false, "after logout"));
    }

    @Test
    public void textAndNotifyReachTheOtherMember() {
        GLChatSession ann = chat("chat-2", "ann");
        GLChatSession bob = chat("chat-2", "bob");
        login(ann);
        login(bob);
        // The observer is attached after both logins, so it hears only the two messages sent
        // below.
        Observer bobHears = new Observer(bob);

        assertEquals(Code.SUCCESS, send(ann, false, "hello"));
        assertEquals(Code.SUCCESS, send(ann, true, "raise hand"));
        // Delivery to bob is pushed to him and is not part of ann's ack, so the test waits for
        // both messages; the list order then checks that they arrive in the order they were sent.
        StandIn.await(() -> bobHears.messages.size() == 2);

        Message text = bobHears.messages.get(0);
        assertEquals(Message.TEXT, text.getMessageType());
        assertEquals("hello", text.getText());
        assertEquals("ann@chat-2", text.getSenderId());
        assertEquals("ann", text.getSenderNickname());
        // recvId is bob's own account, the member the message was delivered to.
        assertEquals("bob@chat-2", text.getRecvId());
        Message notify = bobHears.messages.get(1);
        assertEquals(Message.NOTIFY, notify.getMessageType());
        assertEquals("raise hand", notify.getText());
    }

    @Test
    public void refusedBeforeLoginOrAuth() {
        GLChatSession ann = chat("chat-3", "ann");
        // Before login, both a send and a count query fail with NOT_LOGIN.
        assertEquals(Code.NOT_LOGIN, send(ann, false, "too early"));
        assertEquals(Code.NOT_LOGIN, countAck(ann).getCode());

        // This room session is made with new and is never passed to auth, and the chat login on it
        // must then yield VERIFY_FAILED.
        GLRoomSession unauthenticated = new GLRoomSession("chat-3", StandIn.VIEWER, "eve", RoomIdType.TALDELOR);
        GLChatSession eve = new GLChatSession(unauthenticated);
        sessions.add(eve);
        // login reports only through its callback, so the callback fills this reference and the
        // test polls it.
        AtomicReference<LoginAck> ack = new AtomicReference<LoginAck>();
        eve.login(ack::set);
        StandIn.await(() -> ack.get() != null);
        assertEquals(Code.VERIFY_FAILED, ack.get().getCode());
    }

    @Test
    public void sameAccountLoggingInAgainForcesTheFirstOut() {
        GLChatSession first = chat("chat-4", "ann");
        login(first);
        Observer firstHears = new Observer(first);

        // A second chat session over the same room session logs in with the same account. The
        // first session must then hear onForceLogout.
        GLChatSession second = new GLChatSession(first.getRoomSession());
        sessions.add(second);
        login(second);
        StandIn.await(() -> firstHears.forcedOut);
    }

    @Test
    public void serverDropFailsTheWaitingRequest() {
        GLChatSession ann = chat("chat-5", "ann");
        login(ann);
        Observer annHears = new Observer(ann);

        // Arms the chat server to drop the next packet. The send below must then fail with
        // NETWORK_DISCONNECT, and observers must hear onDisconnected.
        StandIn.service().chat().dropOnNextPacket();
        AtomicReference<SendMsgAck> ack = new AtomicReference<SendMsgAck>();
        ann.sendText("lost", ack::set);
        // Both conditions are awaited together because the ack and the disconnect event may come
        // in either order.
        StandIn.await(() -> ack.get() != null && annHears.disconnected);
        assertEquals(Code.NETWORK_DISCONNECT, ack.get().getCode());
    }

    @Test
    public void serverRestartRelogsIn() {
        GLChatSession ann = chat("chat-6", "ann");
        login(ann);
        Observer annHears = new Observer(ann);

        StandIn.service().chat().restart();
        // The flags prove only that each event happened, not in what order. The count of 1
        // afterwards shows that the session is back in the room exactly once.
        StandIn.await(() -> annHears.disconnected && annHears.relogining && annHears.reloggedIn);
        assertEquals(1, count(ann));
    }

    /**
     * Builds the session through StandIn.session with the viewer password and records it for
     * tearDown.
     */
    private GLChatSession chat(String roomId, String nickName) {
        GLChatSession chat = new GLChatSession(StandIn.session(roomId, StandIn.VIEWER, nickName, 1));
        sessions.add(chat);
        return chat;
    }

    /**
     * Blocks until the login callback fires, and fails the test unless the code is SUCCESS.
     */
    private static LoginAck login(GLChatSession chat) {
        AtomicReference<LoginAck> ack = new AtomicReference<LoginAck>();
        chat.login(ack::set);
        StandIn.await(() -> ack.get() != null);
        assertEquals(Code.SUCCESS, ack.get().getCode());
        return ack.get();
    }

    /**
     * Sends through sendNotify or sendText as notify says, and returns the ack's code unchecked so
     * that callers can assert failure codes.
     */
    private static int send(GLChatSession chat, boolean notify, String text) {
        AtomicReference<SendMsgAck> ack = new AtomicReference<SendMsgAck>();
        if (notify) {
            chat.sendNotify(text, ack::set);
        } else {
            chat.sendText(text, ack::set);
        }
        StandIn.await(() -> ack.get() != null);
        return ack.get().getCode();
    }

    /**
     * Returns the whole ack so callers can check a failure code; count() wraps it and insists on
     * SUCCESS.
     */
    private static GetMemberCountAck countAck(GLChatSession chat) {
        AtomicReference<GetMemberCountAck> ack = new AtomicReference<GetMemberCountAck>();
        chat.getRoomMemberCount(ack::set);
        StandIn.await(() -> ack.get() != null);
        return ack.get();
    }

    private static int count(GLChatSession chat) {
        GetMemberCountAck ack = countAck(chat);
        assertEquals(Code.SUCCESS, ack.getCode());
        return ack.getCount();
    }

    /**
     * Records session events. messages is a plain ArrayList written on the callback thread, and it
     * is read by the test only after await has seen the expected size.
     */
    static final class Observer implements ChatObserver {
        final List<Message> messages = new ArrayList<Message>();
        volatile boolean forcedOut;
        volatile boolean disconnected;
        volatile boolean relogining;
        volatile boolean reloggedIn;

        Observer(GLChatSession chat) {
            chat.addObserver(this);
        }

        @Override
        public void onDisconnected(GLChatSession client) {
            disconnected = true;
        }

        @Override
        public void onReloginSuccess(GLChatSession client) {
            reloggedIn = true;
        }

        @Override
        public void onReloginFailed(GLChatSession client) {
        }

        @Override
        public void onRelogining(GLChatSession client) {
            relogining = true;
        }

        @Override
        public void onForceLogout(GLChatSession client) {
            forcedOut = true;
        }

        @Override
        public void onReceiveMessage(GLChatSession client, Message message) {
            messages.add(message);
        }
    }
}
