// Stand-in for the Game Lobby server, run from the command line (plain Java SE, never in the MIDlet):
// `java lobby.LobbyServer PORT` answers every POST on 127.0.0.1:PORT in the lobby's line format,
// a "message" line, then one key=value line for each posted (url-encoded form) parameter.
package lobby;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class LobbyServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) body.write(b);
            StringBuilder answer = new StringBuilder("message\n");
            for (String pair : body.toString("UTF-8").split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) answer.append(URLDecoder.decode(kv[0], "UTF-8")).append('=').append(URLDecoder.decode(kv[1], "UTF-8")).append('\n');
            }
            byte[] bytes = answer.toString().getBytes("UTF-8");
            ex.sendResponseHeaders(200, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
    }
}
