/*
 * Reads replies from the configured Kafka topic and pushes each one, as JSON, to the browser
 * WebSocket whose sid appears in the message. Messages are $-separated, and the second field names
 * the WebSocket sid. response turns the reply into a flat map such as did, expiry date, code and
 * RESULT. If no socket is registered for that sid, the message is dropped.
 */
package uml.tech.webservicezhongchuang.service;

import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.websocket.Session;

import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

@Component
public class KafkaConsumer {

    Log log = LogFactory.get();
    final WebSocketServer webSocketServer;

    public KafkaConsumer(WebSocketServer webSocketServer) {
        this.webSocketServer = webSocketServer;
    }

    /**
     * 应答信息  APPROVE$6$8d99847f9346$CONTROL$RESULT:0
     */
    @KafkaListener(topics = "${spring.kafka.consumer.topic}")
    public void processMessage(String content) {
        log.info("收到kafka消息 {}", content);
        // Field 1 is the sid; in the example above that is 6.
        String sessionId = content.split("\\$")[1];
        //根据sessionId找到WebSocketServer的session
        Session session = webSocketServer.sidSession.get(sessionId);
        // The page may already have closed its socket, and in that case the reply is discarded
        // without any retry.
        if (session == null) {
            return;
        }
        try {
            session.getBasicRemote().sendText(JSONUtil.toJsonStr(response(content)));
        } catch (IOException e) {
            log.error(e);
        }
    }

    /**
     * 响应转换
     */
    public Map<String, String> response(String content) {
        // Tracing the example APPROVE$6$8d99847f9346$CONTROL$RESULT:0 gives five parts,
        // did=8d99847f9346, and parts[4] RESULT:0, so the result is {did=8d99847f9346, RESULT=0}.
        Map<String, String> response = new HashMap<>();
        String[] parts = content.split("\\$");
        if (parts.length == 5) {
            response.put("did", parts[2]);
            String[] fields = parts[4].split(",");
            for (String field : fields) {
                // Fields with no colon or with more than one colon split into something other than
                // two pieces and are skipped, as are keys not listed below.
                String[] keyValue = field.split(":");
                if (keyValue.length == 2) {
                    switch (keyValue[0]) {
                        case "F601":
                            // F601 is exposed under two names so the page can read either
                            // expireDate or currentExpireDate, the same key send returns.
                            response.put("expireDate", keyValue[1]);
                            response.put("currentExpireDate", keyValue[1]);
                            break;
                        case "F603":
                            response.put("code", keyValue[1]);
                            break;
                        case "RESULT":
                            response.put("RESULT", keyValue[1]);
                            break;
                    }
                }
            }
        } else {//消息结构不对
            // Any message without exactly five $-separated parts yields only RESULT=3, with no
            // did.
            response.put("RESULT", "3");
        }
        return response;
    }
}
