/*
 * Encodes requests into the {code, data} envelope, and builds acks and notifies from reply data by
 * reflection. Ack classes come from each request's ackClass, so they need no registration. Notify
 * classes must be registered under their code with addNotifyPacketMapping before a notify with
 * that code arrives; otherwise createNotify yields null. A later mapping for the same code
 * replaces the earlier one.
 */
package com.taldelor.live.core.socketIO.packet;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns packets into the wire's envelope {"code", "data"} and back.
 */
public class PacketFactory {
    /**
     * Both the put and the get lock on this map's own monitor, since mappings may be added from
     * any thread while socket threads read them.
     */
    private static final Map<Integer, Class<? extends BaseSocketNotify>> notifyClasses =
            new HashMap<Integer, Class<? extends BaseSocketNotify>>();

    public static void addNotifyPacketMapping(int code, Class<? extends BaseSocketNotify> cls) {
        synchronized (notifyClasses) {
            notifyClasses.put(code, cls);
        }
    }

    public static JSONObject encode(BaseSocketReq<?> req) throws JSONException {
        JSONObject packet = new JSONObject();
        packet.put("code", req.getCode());
        JSONObject data = req.encodeData();
        // A null body leaves the envelope as just {code}, which is what CountReq sends.
        if (data != null) {
            packet.put("data", data);
        }
        return packet;
    }

    public static <T extends BaseSocketACK> T createAck(BaseSocketReq<T> req, JSONObject data)
            throws ReflectiveOperationException {
        // Needs a no-argument constructor that reflection can call. The packet's fixed code comes
        // from that constructor; CountAck, for example, passes 1003.
        T ack = req.ackClass.getDeclaredConstructor().newInstance();
        // data is passed as it is, which may be null when the reply had no data object.
        ack.decodeData(data);
        return ack;
    }

    /**
     * Null for a code that no class is mapped to.
     */
    public static BaseSocketNotify createNotify(int code, JSONObject data)
            throws ReflectiveOperationException {
        Class<? extends BaseSocketNotify> cls;
        synchronized (notifyClasses) {
            cls = notifyClasses.get(code);
        }
        if (cls == null) {
            return null;
        }
        // Like an ack, a notify class needs a no-argument constructor that reflection can call,
        // and its fields are then filled from data.
        BaseSocketNotify notify = cls.getDeclaredConstructor().newInstance();
        notify.decodeData(data);
        return notify;
    }
}
