// 缓存服务 (redis.url) 的替身: POST /redis/del {"keys":[...]} 从本机 Redis (localhost:6379) 删除这些 key.
// Redis 协议直接走 socket, 不用客户端库. 运行: java stubs/RedisCacheServer.java [端口, 默认 8082]
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RedisCacheServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/redis/del", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status;
            try {
                System.out.println("del " + del(keys(body)));
                status = 0;
            } catch (IOException e) {
                System.out.println("redis: " + e.getMessage());
                status = 1;
            }
            byte[] answer = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("RedisCacheServer on " + port);
    }

    static List<String> keys(String body) {
        List<String> keys = new ArrayList<>();
        Matcher array = Pattern.compile("\"keys\"\\s*:\\s*\\[([^\\]]*)]").matcher(body);
        if (array.find()) {
            Matcher key = Pattern.compile("\"([^\"]*)\"").matcher(array.group(1));
            while (key.find()) {
                keys.add(key.group(1));
            }
        }
        return keys;
    }

    /** DEL key...; 返回 Redis 的应答行, 如 ":1" */
    static String del(List<String> keys) throws IOException {
        if (keys.isEmpty()) {
            return ":0";
        }
        StringBuilder command = new StringBuilder("*").append(keys.size() + 1).append("\r\n$3\r\nDEL\r\n");
        for (String key : keys) {
            command.append('$').append(key.getBytes(StandardCharsets.UTF_8).length).append("\r\n").append(key).append("\r\n");
        }
        try (Socket socket = new Socket("localhost", 6379)) {
            socket.getOutputStream().write(command.toString().getBytes(StandardCharsets.UTF_8));
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (reply == null || reply.startsWith("-")) {
                throw new IOException(String.valueOf(reply));
            }
            return reply;
        }
    }
}
