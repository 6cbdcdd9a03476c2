// Stand-in for the weather server that LoadClass reads (weather.xml), which cannot be reached here.
// Run: java stubs/WeatherServer.java PORT READING
// It answers every request with a weather.xml whose <current> holds READING; point the app's
// http.proxyHost/http.proxyPort at 127.0.0.1:PORT.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WeatherServer {
    public static void main(String[] args) throws Exception {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weather><current>" + args[1]
                + "</current></weather>\n").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Weather server on 127.0.0.1:" + args[0] + ", current " + args[1]);
    }
}
