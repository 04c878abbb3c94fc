// A stand-in for the wrapper's portal server (the real one can't be had), for tests and local runs.
// Run: java stubs/WrapperServer.java PORT  -- answers on 127.0.0.1:PORT.
//   GET /community  a menu: a PNG whose headers carry Title, Text0..2, Uri0..2 (read by MenuCanvas.loadMenu)
//   GET /login      a page with the login form; GET /help a page with a link to it; else 404
//   POST            the login form: a login and a password that are not empty are accepted ("login NAME")
// Pages are text, one item a line, as GameController.handleStream reads them:
//   "link URL LABEL", "form METHOD URL", "field NAME LABEL", "login NAME", anything else is text.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class WrapperServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", WrapperServer::answer);
        server.start();
        System.out.println("ready");
    }

    static void answer(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getPath();
        String base = "http://" + x.getRequestHeaders().getFirst("Host") + "/";
        String loginForm = "Login\nform post " + base + "login\nfield login Login\nfield password Password";
        int code = 200;
        byte[] body;
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        if ("POST".equals(x.getRequestMethod())) {
            InputStream in = x.getRequestBody();
            Map<String, String> fields = new HashMap<>();
            for (String field : new String(in.readAllBytes(), "UTF-8").split("&")) {
                String[] pair = field.split("=", 2);
                fields.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length < 2 ? "" : URLDecoder.decode(pair[1], "UTF-8"));
            }
            String login = fields.getOrDefault("login", "");
            body = (login.isEmpty() || fields.getOrDefault("password", "").isEmpty()
                    ? "Login and password are needed.\n" + loginForm
                    : "login " + login + "\nWelcome " + login).getBytes("UTF-8");
        } else if (path.equals("/community")) {
            BufferedImage image = new BufferedImage(160, 80, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x499bd5));
            g.fillRect(0, 0, 160, 80);
            g.setColor(Color.WHITE);
            g.fillOval(10, 15, 50, 50);
            g.drawString("Community", 70, 45);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
            x.getResponseHeaders().set("Content-Type", "image/png");
            x.getResponseHeaders().set("Title", "Community");
            x.getResponseHeaders().set("Text0", "Play");
            x.getResponseHeaders().set("Uri0", "cmd:start");
            x.getResponseHeaders().set("Text1", "Help");
            x.getResponseHeaders().set("Uri1", "cmd:help");
            x.getResponseHeaders().set("Text2", "Exit");
            x.getResponseHeaders().set("Uri2", "cmd:exit");
        } else if (path.equals("/login")) {
            body = loginForm.getBytes("UTF-8");
        } else if (path.equals("/help")) {
            body = ("Help\nPick Play on the start menu to play; log in to be greeted by name.\nlink " + base + "login Login").getBytes("UTF-8");
        } else {
            code = 404;
            body = ("No page " + path).getBytes("UTF-8");
        }
        x.sendResponseHeaders(code, body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }
}
