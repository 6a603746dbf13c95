/*
 * Manages one chat connection for a room session over a SocketIOClient. login looks up the chat
 * server address through GLConfig when none is cached, then opens a client with this object as
 * listener, and onConnected sends the token-bearing login request. The connected flag turns true
 * only after the login reply, and getRoomMemberCount and sendMessage answer NOT_LOGIN until then.
 * Every Ack and ChatObserver call is posted to the main looper. Outstanding request callbacks are
 * kept in pendingAcks so that a disconnect can answer them with NETWORK_DISCONNECT. Call login
 * before other requests, and call release when done.
 */
package com.taldelor.live.chat;

import android.os.Handler;
import android.os.Looper;

import com.taldelor.live.chat.packet.CountAck;
import com.taldelor.live.chat.packet.CountReq;
import com.taldelor.live.chat.packet.MessageNotify;
import com.taldelor.live.chat.packet.SendMessageAck;
import com.taldelor.live.chat.packet.SendMessageReq;
import com.taldelor.live.chat.util.StringUtil;
import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.ServerUrl;
import com.taldelor.live.core.socketIO.SocketIOClient;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.LoginReq;
import com.taldelor.live.core.socketIO.packet.PacketFactory;
import com.taldelor.live.core.utils.TaldelorLog;
import com.taldelor.live.core.utils.StatisticManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GLChatSession implements SocketIOClient.Listener {
    private static final String TAG = GLChatSession.class.getName();
    private GLRoomSession roomSession;
    private SocketIOClient socketClient;
    private String chatServerUrl;

    private String nickname;
    private String account;
    /**
     * Incremented for each server-address lookup; a lookup callback whose captured value no longer
     * matches belongs to a superseded login and is ignored.
     */
    private int loginSeq = 0;

    /**
     * True only once the server has accepted the login request, not when the socket merely
     * connects; it gates sending and member-count requests.
     */
    private boolean connected = false;
    /**
     * Set by login and cleared by logout; an address lookup that finishes while it is false is
     * discarded.
     */
    private boolean loggingIn = false;
    private boolean loggedIn = false;
    /**
     * Shared by all sessions; tasks posted here run on the Android main thread in posting order.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the caller's login callback while a login is outstanding and is null afterwards, which
     * makes later login replies and connection failures reach observers as relogin events instead.
     */
    private Ack<LoginAck> pendingLoginAck;
    /**
     * Reset to zero by login and raised by each successful connect, and by each connect failure or
     * disconnect while a login is pending; once it has reached 10, the next such failure ends the
     * pending login.
     */
    private int reconnectCount = 0;
    private StatisticManager statisticManager;
    private final List<ChatObserver> observers;
    /**
     * Maps outstanding request callbacks to the reply class used to build their failure result; an
     * entry is removed when its reply arrives, or all entries are answered at once on disconnect.
     */
    private final Map<Ack<GetMemberCountAck>, Class> pendingAcks = new HashMap<Ack<GetMemberCountAck>, Class>();
    static{
        // Registers MessageNotify as the packet class for notify id 2002 once per class load, so
        // onReceiveNotify receives that packet already typed.
        PacketFactory.addNotifyPacketMapping(2002, MessageNotify.class);
    }

    public GLChatSession(GLRoomSession roomSession) {
        this.roomSession = roomSession;
        statisticManager = new StatisticManager(roomSession);
        observers = new ArrayList<ChatObserver>();
    }

    public GLRoomSession getRoomSession() {
        return roomSession;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAccount() {
        return account;
    }

    /**
     * Completes asynchronously through callback on the main thread; an invalid or released room
     * session is answered with VERIFY_FAILED and nothing is started.
     */
    public void login(final Ack<LoginAck> callback) {
        if(roomSession == null || !roomSession.isValid()) {
            if(callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoginAck ack = new LoginAck();
                        ack.setCode(Code.VERIFY_FAILED);
                        callback.ack(ack);
                    }
                });
            }
            return;
        }
        try {
            TaldelorLog.d(TAG, "start login");
            loggingIn = true;
            reconnectCount = 0;
            // A null callback is replaced by an empty one, so a caller-less login still counts as
            // a first login rather than a relogin in the non-null checks of the socket handlers.
            pendingLoginAck = callback;
            if(pendingLoginAck == null) {
                pendingLoginAck = new Ack<LoginAck>() {
                    @Override
                    public void ack(LoginAck loginAck) {

                    }
                };
            }
            // With no cached address, fetch one and re-enter login with the same callback; once a
            // non-blank address is cached, that second pass takes the connect branch.
            if(StringUtil.isBlank(chatServerUrl)) {
                loginSeq ++;
                GLConfig.getServerUrl(getRoomSession(), new GLConfig.Callback<ServerUrl>() {
                    // Captures the sequence at request time; example: two logins in a row without
                    // a cached address raise loginSeq to 2, so the first lookup's callback holds 1
                    // and returns early.
                    int seq = loginSeq;

                    @Override
                    public void onCallback(ServerUrl data, int code) {
                        if(!loggingIn || seq != loginSeq) {//已经取消登陆 或者 新的请求发起
                            return;
                        }
                        if (data == null) {
                            LoginAck ack = new LoginAck();
                            ack.setCode(Code.GET_SERVER_URL_FAILED);
                            // A failed lookup ends the login with GET_SERVER_URL_FAILED, and the
                            // field is cleared so later socket events are not taken as belonging
                            // to this login.
                            pendingLoginAck.ack(ack);
                            pendingLoginAck = null;
                            return;
                        }
                        chatServerUrl = data.getChatWebServerUrl();
                        TaldelorLog.d(TAG, "use new url : " + chatServerUrl);
                        // Re-entering login resets reconnectCount and sets loggingIn again, then
                        // connects to the newly cached address.
                        login(pendingLoginAck);
                    }
                });
            }else{
                // A previous client is disconnected and dropped before a new one is created for
                // the same address.
                if(socketClient != null) {
                    socketClient.disconnect();
                    socketClient = null;
                }
                socketClient = new SocketIOClient(chatServerUrl);
                socketClient.setListener(this);
                // The socket connect is timed here; the login request is timed in onConnected.
                statisticManager.beginLoadTimeStatistic(StatisticManager.LOAD_TYPE_SOCKET_CONNECT, chatServerUrl);
                socketClient.connect();
                TaldelorLog.d(TAG,"start connect");
            }


        }catch(Exception e){
            // Exceptions are printed and not rethrown; the callback is not answered from here.
            e.printStackTrace();
        }
    }

    /**
     * Closes the socket and clears login state and the cached address, so the next login fetches
     * the address again; pendingAcks and pendingLoginAck are not touched here.
     */
    public void logout(){
        if(socketClient != null) {
            socketClient.disconnect();
            socketClient = null;
        }

        synchronized (this){
            connected = false;
            loggedIn = false;
            loggingIn = false;
            chatServerUrl = null;
            nickname = null;
            account = null;
        }
    }

    /**
     * Ends the session for good: afterwards roomSession is null, so login answers VERIFY_FAILED,
     * and callbacks still in pendingAcks are dropped without being called.
     */
    public void release(){
        this.logout();

        observers.clear();
        pendingAcks.clear();

        roomSession = null;
        pendingLoginAck = null;
        statisticManager = null;
    }

    /**
     * Runs inside the posted reply handler; once the callback is removed, a later
     * failAllPendingAcks pass skips it.
     */
    private void removePendingAck(Ack ack){
        synchronized (pendingAcks) {
            if (pendingAcks.containsKey(ack)) {
                pendingAcks.remove(ack);
            }
        }
    }

    /**
     * Null callbacks are not tracked, and a callback that is already present keeps its first
     * class; example: reusing one Ack for two sends stores it once, and the first reply removes
     * it.
     */
    private void addPendingAck(Ack ack, Class cls) {
        synchronized (pendingAcks) {
            if(ack != null && !pendingAcks.containsKey(ack)) {
                pendingAcks.put(ack, cls);
            }
        }
    }

    /**
     * Posted to the main thread so the failure answers run there under the pendingAcks lock; each
     * entry gets a fresh instance of its stored class, created reflectively through its
     * no-argument constructor and given code NETWORK_DISCONNECT, and then the map is emptied.
     */
    private void failAllPendingAcks() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (pendingAcks) {
                    Set<Ack<GetMemberCountAck>> ackset = pendingAcks.keySet();
                    for (Ack ack : ackset) {
                        Class cls = pendingAcks.get(ack);

                        Data data = null;
                        try {
                            data = (Data) cls.newInstance();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        data.setCode(Code.NETWORK_DISCONNECT);
                        ack.ack(data);
                    }
                    pendingAcks.clear();
                }
            }
        });
    }

    /**
     * Answers on the main thread: NOT_LOGIN before a successful login, otherwise SUCCESS with the
     * server's count, or the failure code reported by SocketIOClient.
     */
    public void getRoomMemberCount(final Ack<GetMemberCountAck> callback){
        synchronized (this) {
            if (!connected) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        GetMemberCountAck ack = new GetMemberCountAck();
                        ack.setCode(Code.NOT_LOGIN);
                        callback.ack(ack);
                    }
                });
                return;
            }
        }
        // Tracked before emitting, so a disconnect while the request is in flight still answers
        // the callback.
        addPendingAck(callback, GetMemberCountAck.class);
        CountReq countReq = new CountReq();
        socketClient.emitPacket(countReq, new SocketIOClient.SocketClientCallback<CountAck>() {

            public void handleSuccess(SocketIOClient client, final CountAck countAck) {
                // With no callback nothing is posted; addPendingAck did not track it either.
                if (callback == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removePendingAck(callback);
                        GetMemberCountAck ack = new GetMemberCountAck();
                        ack.setCode(Code.SUCCESS);
                        ack.setCount(countAck.getCount());
                        callback.ack(ack);
                    }
                });
            }

            @Override
            public void onSuccess(SocketIOClient client, CountAck ack) {
                handleSuccess(client,ack);
            }

            @Override
            public void onFailure(SocketIOClient client, final int code, String errorMsg) {
                if (callback == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removePendingAck(callback);
                        GetMemberCountAck ack = new GetMemberCountAck();
                        ack.setCode(code);
                        callback.ack(ack);
                    }
                });
            }
        });
    }

    /**
     * Requires a non-null message, whose extra, receiver id, text and type are copied into the
     * request; sender fields, nicknames and status are not sent. Answers follow the same rules as
     * getRoomMemberCount: NOT_LOGIN before login, then SUCCESS or the reported failure code.
     */
    public void sendMessage(final Message message, final Ack<SendMsgAck> callback) {
        synchronized (this) {
            if (!connected) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        SendMsgAck ack = new SendMsgAck();
                        ack.setCode(Code.NOT_LOGIN);
                        callback.ack(ack);
                    }
                });
                return;
            }
        }
        addPendingAck(callback, SendMsgAck.class);
        SendMessageReq sendReq = new SendMessageReq();
        sendReq.setExtra(message.getExtra());
        sendReq.setRecvId(message.getRecvId());
        sendReq.setText(message.getText());
        sendReq.setType(message.getMessageType());
        socketClient.emitPacket(sendReq, new SocketIOClient.SocketClientCallback<SendMessageAck>() {

            public void handleSuccess(SocketIOClient client, SendMessageAck sendAck) {
                if (callback == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removePendingAck(callback);
                        SendMsgAck ack = new SendMsgAck();
                        ack.setCode(Code.SUCCESS);
                        callback.ack(ack);
                    }
                });
            }

            @Override
            public void onSuccess(SocketIOClient client, SendMessageAck ack) {
                handleSuccess(client,ack);
            }

            @Override
            public void onFailure(SocketIOClient client, final int code, String errorMsg) {
                if (callback == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removePendingAck(callback);
                        SendMsgAck ack = new SendMsgAck();
                        ack.setCode(code);
                        callback.ack(ack);
                    }
                });
            }
        });
    }

    /**
     * Wraps the text in a TextMessage with no receiver id or extra set, then sends it.
     */
    public void sendText(final String text,final Ack<SendMsgAck> ack){
        Message message = new TextMessage();
        message.setText(text);
        sendMessage(message, ack);
    }

    /**
     * Works like sendText but uses a NotifyMessage, so the request carries that subclass's type.
     */
    public void sendNotify(final String text,final Ack<SendMsgAck> ack){
        Message message = new NotifyMessage();
        message.setText(text);
        sendMessage(message,ack);
    }

    /**
     * Runs when SocketIOClient reports a connection and logs in with the room session's access
     * token; socket-connect timing ends as successful here and login timing starts.
     */
    @Override
    public void onConnected(SocketIOClient client) {
        TaldelorLog.d(TAG, "connect success");
        reconnectCount ++;
        LoginReq req = new LoginReq();
        req.token = roomSession.getAuthToken().getAccessToken();
        statisticManager.endLoadTimeStatistic(StatisticManager.LOAD_TYPE_SOCKET_CONNECT, chatServerUrl, true);
        statisticManager.beginLoadTimeStatistic(StatisticManager.LOAD_TYPE_SOCKET_LOGIN, chatServerUrl);
        socketClient.emitPacket(req, new SocketIOClient.SocketClientCallback<com.taldelor.live.core.socketIO.packet.LoginAck>() {
            public void handleSuccess(SocketIOClient client, com.taldelor.live.core.socketIO.packet.LoginAck loginAck) {
                statisticManager.endLoadTimeStatistic(StatisticManager.LOAD_TYPE_SOCKET_LOGIN, chatServerUrl, true);
                // The flags are set on the reply thread before posting, so requests made right
                // afterwards are accepted even before the login callback runs.
                connected = true;
                loggedIn = true;
                nickname = loginAck.getNickname();
                account = loginAck.getAccount();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a login pending, the caller gets SUCCESS plus account and nickname;
                        // with none pending, the reply is reported to observers as a relogin
                        // success.
                        if (loggedIn && pendingLoginAck != null) {
                            LoginAck ack = new LoginAck();
                            ack.setCode(Code.SUCCESS);
                            ack.setAccount(account);
                            ack.setNickname(nickname);
                            pendingLoginAck.ack(ack);
                            pendingLoginAck = null;
                        }else{
                            synchronized (observers) {
                                for (ChatObserver observer : observers) {
                                    observer.onReloginSuccess(GLChatSession.this);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onSuccess(SocketIOClient client, com.taldelor.live.core.socketIO.packet.LoginAck ack) {
                handleSuccess(client,ack);
            }

            @Override
            public void onFailure(final SocketIOClient client, final int code, String errorMsg) {
                // A failed first login is answered with the server's code and then logged out;
                // without a pending login, observers get onReloginFailed.
                statisticManager.endLoadTimeStatistic(StatisticManager.LOAD_TYPE_SOCKET_LOGIN, chatServerUrl, false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingLoginAck != null) {
                            LoginAck ack = new LoginAck();
                            ack.setCode(code);
                            pendingLoginAck.ack(ack);
                            pendingLoginAck = null;
                            logout();
                        } else {
                            synchronized (observers) {
                                for (ChatObserver observer : observers) {
                                    observer.onReloginFailed(GLChatSession.this);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onConnectFailed(final SocketIOClient client) {
        // Marks the session unusable and records connect timing as failed. With a login pending,
        // that login fails with NETWORK_DISCONNECT if login had already succeeded or
        // reconnectCount has reached 10, and otherwise the count grows; with no login pending,
        // observers get onReloginFailed.
        connected  = false;
        TaldelorLog.d(TAG, "connect error");
        statisticManager.endLoadTimeStatistic(StatisticManager.LOAD_TYPE_SOCKET_CONNECT, chatServerUrl, false);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pendingLoginAck != null) {
                    synchronized (this) {
                        // Example: login sets the count to 0 and each failure while pending adds
                        // one, so with no connects in between, the eleventh failure sees 10 and
                        // ends the login.
                        if (loggedIn || reconnectCount >= 10) {
                            LoginAck ack = new LoginAck();
                            ack.setCode(Code.NETWORK_DISCONNECT);
                            pendingLoginAck.ack(ack);
                            pendingLoginAck = null;
                            logout();
                            return;
                        }
                    }
                    reconnectCount++;
                }else{
                    synchronized (observers) {
                        for (ChatObserver observer : observers) {
                            observer.onReloginFailed(GLChatSession.this);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onReconnecting(final SocketIOClient client) {
        TaldelorLog.d(TAG, "reconnect");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (observers) {
                    // Observers hear about reconnect attempts only after a login has succeeded.
                    if(loggedIn) {
                        for (ChatObserver observer : observers) {
                            observer.onRelogining(GLChatSession.this);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onReconnectError(SocketIOClient client, String errorMsg) {

    }

    /**
     * Answers all outstanding requests with NETWORK_DISCONNECT first, then applies the same
     * pending-login rule as onConnectFailed; with no login pending, observers get onDisconnected.
     */
    @Override
    public void onDisconnected(final SocketIOClient client, String errorMsg) {
        TaldelorLog.d(TAG, "disconnect");
        // failAllPendingAcks posts before the task below on the same handler, so request callbacks
        // are answered before the login callback or the observers.
        failAllPendingAcks();
        connected = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pendingLoginAck != null) {
                    synchronized (this) {
                        if (loggedIn || reconnectCount >= 10) {
                            LoginAck ack = new LoginAck();
                            ack.setCode(Code.NETWORK_DISCONNECT);
                            pendingLoginAck.ack(ack);
                            pendingLoginAck = null;
                            logout();
                            return;
                        }
                    }
                    reconnectCount++;
                }else{
                    synchronized (observers) {
                        for (ChatObserver observer : observers) {
                            observer.onDisconnected(GLChatSession.this);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onForceLogout(SocketIOClient client) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (observers) {
                    for (ChatObserver observer : observers) {
                        observer.onForceLogout(GLChatSession.this);
                    }
                }
            }
        });
    }

    @Override
    public void onReceiveNotify(SocketIOClient client, BaseSocketNotify notify) {
        TaldelorLog.d(TAG, "on new msg");
        if (!(notify instanceof MessageNotify)) {
            return;
        }
        final Message message = toMessage((MessageNotify) notify);
        if(message == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (observers) {
                    for (ChatObserver observer : observers) {
                        observer.onReceiveMessage(GLChatSession.this, message);
                    }
                }
            }
        });
    }

    /**
     * Observers are compared with equals, so adding one twice keeps a single entry, which is
     * called once per event.
     */
    public void addObserver(ChatObserver observer) {
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    /**
     * Null is ignored, and removing an observer that is not registered does nothing.
     */
    public void removeObserver(ChatObserver observer) {
        synchronized (observers) {
            if (observer == null) {
                return;
            }
            if (observers.contains(observer)) {
                observers.remove(observer);
            }
        }
    }

    /**
     * Maps TEXT to TextMessage and NOTIFY to NotifyMessage and returns null for any other type.
     * Receiver id and nickname come from this session's own login rather than the notify; sender
     * id and name come from the notify.
     */
    private Message toMessage(MessageNotify msgNotify) {
        Message message = null;
        switch (msgNotify.getType()) {
            case Message.TEXT:
                message = new TextMessage();
                break;
            case Message.NOTIFY:
                message = new NotifyMessage();
                break;
            default:
                return null;
        }
        message.setText(msgNotify.getText());
        message.setExtra(msgNotify.getExtra());
        message.setRecvId(account);
        message.setRecvNickname(nickname);
        message.setSenderId(msgNotify.getSendId());
        message.setSenderNickname(msgNotify.getSendName());
        return message;
    }
}
