/*
 * Accepts browser WebSocket connections at /websocket/{sid} and tracks which session belongs to
 * which sid, so KafkaConsumer can push replies to the right page. onOpen records the session under
 * both its container session id and its sid, and onClose removes both entries. Incoming page
 * messages and errors are only logged.
 */
package uml.tech.webservicezhongchuang.service;

import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.springframework.stereotype.Component;

@Component
@ServerEndpoint("/websocket/{sid}")
public class WebSocketServer {

    Log log = LogFactory.get();
    /**
     * Maps container session id to sid, so onClose can find the sid it has to remove.
     */
    Map<String, String> sessionIdSid = new ConcurrentHashMap<>();
    /**
     * Static and concurrent, so one map is shared by every endpoint instance and by KafkaConsumer,
     * which reads it from Kafka listener threads.
     */
    public static Map<String, Session> sidSession = new ConcurrentHashMap<>();

    @OnOpen
    public void onOpen(Session session, @PathParam("sid") String sid) {
        log.info("{} {} 建立连接", session.getId(), sid);
        sessionIdSid.put(session.getId(), sid);
        // A second connection with the same sid replaces the earlier session in this map.
        sidSession.put(sid, session);
    }

    @OnClose
    public void onClose(Session session) {
        String sessionId = session.getId();
        log.info("{} {} 断开连接", sessionId, sessionIdSid.get(sessionId));
        String sid = sessionIdSid.get(sessionId);
        sessionIdSid.remove(sessionId);
        // A close for a session that onOpen never recorded has no sid, so sidSession is left
        // untouched.
        if (StrUtil.isNotBlank(sid)) {
            sidSession.remove(sid);
        }
    }

    @OnMessage
    public void onMessage(String message, Session session) {
        log.info("{} 收到页面消息 {}", session.getId(), message);
    }

    @OnError
    public void onError(Session session, Throwable throwable) {
        log.error("{} {}", session.getId(), throwable.getMessage());
    }
}
