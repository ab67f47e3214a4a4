/*
 * Boots the whole application on a random port, against an embedded Kafka broker and one local
 * HTTP server that imitates both the registration-code service and the cache service. Each test
 * drives the app from outside, through the page, the /send and /get endpoints, direct
 * IndexController calls or a WebSocket client. It then checks what the imitating server recorded,
 * or what came back.
 */
package uml.tech.webservicezhongchuang;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.io.IoUtil;
import cn.hutool.json.JSONUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import uml.tech.webservicezhongchuang.controller.IndexController;
import uml.tech.webservicezhongchuang.service.WebSocketServer;

/**
 * With earliest, a consumer that has no committed offset reads records sent before it joined, so
 * the first Kafka message in the socket test is not skipped.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.kafka.consumer.auto-offset-reset=earliest")
@EmbeddedKafka(topics = "device-approve", bootstrapServersProperty = "spring.kafka.bootstrap-servers")
class WebServiceZhongchuangApplicationTests {

    /** 注册码服务 (/cpp, 总是拒绝) 和缓存服务 (/redis/del, 键含 broken 时应答不是 JSON) 的替身收到的请求, 按路径 */
    static final Map<String, String> received = new ConcurrentHashMap<>();
    /**
     * Tests compare JsonNode trees, not strings, so key order and spacing do not matter, but an
     * extra or missing key fails.
     */
    static final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    TestRestTemplate rest;
    @Autowired
    IndexController indexController;
    @Autowired
    KafkaTemplate<String, String> kafkaTemplate;
    @Value("${spring.kafka.consumer.topic}")
    String topic;
    @LocalServerPort
    int port;

    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = IoUtil.read(exchange.getRequestBody(), StandardCharsets.UTF_8);
            // put overwrites, so each path keeps only its latest body, which is the request the
            // current test just caused.
            received.put(path, body);
            // /cpp always refuses, echoing sn with errmsg refused. Other paths answer
            // {"status":0}, or the plain text Bad Gateway when the body contains broken, with
            // status 200 in every case.
            String answer = path.equals("/cpp")
                    ? JSONUtil.createObj().set("sn", JSONUtil.parseObj(body).getStr("sn")).set("errmsg", "refused").toString()
                    : body.contains("broken") ? "Bad Gateway" : "{\"status\":0}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so Content-Length
            // matches the bytes written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort();
        registry.add("cpp.url", () -> url + "/cpp");
        // Only the base is given; the delete request arrives under /redis/del.
        registry.add("redis.url", () -> url);
    }

    static JsonNode json(String text) {
        try {
            return objectMapper.readTree(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void pageHoldsTheSendForm() {
        assertThat(rest.getForObject("/", String.class))
                .contains("action=\"/send\"", "name=\"ptype\"", "name=\"did\"", "name=\"expireDate\"", "name=\"pwd\"");
    }

    @Test
    void sendPostsTheCppParamOfItsPtypeAndAnswersTheRefusal() {
        // ptype 1 sends mode 1 with the date. ptype 3 sends mode 3 with no date key, and ptype 9
        // gives the same mode 3 request.
        assertThat(send("1")).isEqualTo(json("{\"mode\":1,\"date\":\"20271231\",\"sn\":\"d1\",\"passwd\":\"p\"}"));
        assertThat(send("3")).isEqualTo(json("{\"mode\":3,\"sn\":\"d1\",\"passwd\":\"p\"}"));
        assertThat(send("9")).isEqualTo(json("{\"mode\":3,\"sn\":\"d1\",\"passwd\":\"p\"}"));
    }

    /** 提交表单, 检查拒绝的应答, 返回注册码服务收到的 JSON */
    JsonNode send(String ptype) {
        // A MultiValueMap is posted as form fields, like the page's form; the /get test posts a
        // Map, which goes as JSON.
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("ptype", ptype);
        form.add("did", "d1");
        form.add("expireDate", "20271231");
        form.add("pwd", "p");
        JsonNode answer = json(rest.postForObject("/send", form, String.class));
        assertThat(answer.get("status").asInt()).isEqualTo(1);
        assertThat(answer.get("message").asText()).isEqualTo("refused");
        return json(received.get("/cpp"));
    }

    @Test
    void getAsksForTheDidAndAnswersTheRefusalOr400WithoutDid() {
        JsonNode answer = json(rest.postForObject("/get", Map.of("did", "d2"), String.class));
        assertThat(answer.get("status").asInt()).isEqualTo(1);
        assertThat(answer.get("message").asText()).isEqualTo("refused");
        assertThat(json(received.get("/cpp")).get("sn").asText()).isEqualTo("d2");
        // With no did the app answers 400.
        assertThat(rest.postForEntity("/get", Map.of(), String.class).getStatusCodeValue()).isEqualTo(400);
    }

    @Test
    void delCacheInfoPostsTheDeviceKeyAndBearsAnAnswerThatIsNotJson() {
        // The key is the did after the prefix zdjs_register_device_. For broken the imitating
        // server answers Bad Gateway, so the test passes only if delCacheInfo returns on that
        // non-JSON answer without throwing.
        indexController.delCacheInfo("d3");
        assertThat(json(received.get("/redis/del"))).isEqualTo(json("{\"keys\":[\"zdjs_register_device_d3\"]}"));
        indexController.delCacheInfo("broken");
        assertThat(json(received.get("/redis/del"))).isEqualTo(json("{\"keys\":[\"zdjs_register_device_broken\"]}"));
    }

    @Test
    void msgBuildsTheSubmitLine() {
        // Expected: SUBMIT, sid, did and CONTROL joined by $, then TIME followed by 14 digits,
        // then F603:123456 after a comma.
        assertThat(indexController.msg("s1", "d4", Map.of("F603", "123456")))
                .matches("SUBMIT\\$s1\\$d4\\$CONTROL\\$TIME:\\d{14},F603:123456");
    }

    @Test
    void kafkaAnswersReachTheSocketOfTheirSid() throws Exception {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        WebSocketSession session = new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                messages.add(message.getPayload());
            }
        }, "ws://localhost:" + port + "/websocket/sid1").get(10, TimeUnit.SECONDS);
        // After APPROVE: sid1 picks the socket, 8d99847f9346 becomes did, F601 fills both
        // expireDate and currentExpireDate, F603 becomes code, and RESULT is passed on.
        kafkaTemplate.send(topic, "APPROVE$sid1$8d99847f9346$CONTROL$F601:20271231,F603:123456,RESULT:0");
        assertThat(json(messages.poll(60, TimeUnit.SECONDS))).isEqualTo(json("{\"did\":\"8d99847f9346\","
                + "\"expireDate\":\"20271231\",\"currentExpireDate\":\"20271231\",\"code\":\"123456\",\"RESULT\":\"0\"}"));
        // A message with no device fields yields only RESULT 3, checked as the exact string.
        kafkaTemplate.send(topic, "APPROVE$sid1$CONTROL");
        assertThat(messages.poll(60, TimeUnit.SECONDS)).isEqualTo("{\"RESULT\":\"3\"}");
        session.close();
        // The session is not removed the moment the socket closes, so this checks up to 50 times
        // at 100 ms, about 5 seconds.
        for (int i = 0; i < 50 && WebSocketServer.sidSession.containsKey("sid1"); i++) {
            Thread.sleep(100);
        }
        assertThat(WebSocketServer.sidSession).doesNotContainKey("sid1");
    }
}
