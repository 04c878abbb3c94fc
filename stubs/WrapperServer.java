// A stand-in for the wrapper's portal server (the real one can't be had), for tests and local runs.
// Run: java stubs/WrapperServer.java PORT  -- answers on 127.0.0.1:PORT.
//   GET /community  a menu: a PNG whose headers carry Title, Text0..2, Uri0..2 (read by MenuCanvas.loadMenu)
//   GET /anything   a plain text page naming the path
//   POST /anything  a plain text answer listing the posted form fields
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
        byte[] body;
        if ("POST".equals(x.getRequestMethod())) {
            InputStream in = x.getRequestBody();
            String fields = new String(in.readAllBytes(), "UTF-8");
            body = ("Received " + URLDecoder.decode(fields.replace('&', ' '), "UTF-8")).getBytes("UTF-8");
            x.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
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
        } else {
            body = ("Page " + path).getBytes("UTF-8");
            x.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        }
        x.sendResponseHeaders(200, body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }
}
