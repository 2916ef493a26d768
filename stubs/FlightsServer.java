// Stand-in for the flights web site's upload page, which can't be had here. Run it as
// java stubs/FlightsServer.java PORT FOLDER USER:PASSWORD... (PORT 0: any free one, printed).
// It answers FlightsUpload's form with 403 unless USER:PASSWORD was given, else stores the text
// as FOLDER/USER/FILE.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlightsServer {

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[1]);
        List<String> accounts = Arrays.asList(args).subList(2, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            int code = 403;
            String answer = "WRONG USERNAME OR PASSWORD";
            if (accounts.contains(form.get("user") + ":" + form.get("pass"))) {
                Path file = folder.resolve(form.get("user")).resolve(Path.of(form.get("file")).getFileName());
                Files.createDirectories(file.getParent());
                Files.writeString(file, form.get("text"));
                code = 200;
                answer = "STORED " + file;
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("FlightsServer on http://127.0.0.1:" + server.getAddress().getPort() + "/app_upload.php");
    }
}
