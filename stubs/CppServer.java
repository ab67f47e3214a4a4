// 注册码服务 (cpp.url) 的替身: 注册码即授权, 它作为授权服务替身总是拒绝, 从不给出 regcode.
// 运行: java stubs/CppServer.java [端口, 默认 8081]
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CppServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        Pattern snPattern = Pattern.compile("\"sn\"\\s*:\\s*\"([^\"]*)\"");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher matcher = snPattern.matcher(body);
            String sn = matcher.find() ? "\"" + matcher.group(1) + "\"" : "null";
            byte[] answer = ("{\"sn\":" + sn + ",\"errmsg\":\"授权服务拒绝签发注册码\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("CppServer (拒绝) on " + port);
    }
}
