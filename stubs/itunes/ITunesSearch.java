// Stand-in for the iTunes Search API, a server that can't be had here: /search?term=T&entity=E gives the entries
// of catalog.txt (entity, colour, words) of entity E whose words hold T's; their art, /art/COLOUR/WxH.png, is that colour
// with a black band. Run from the project's root: java stubs/itunes/ITunesSearch.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class ITunesSearch
{
    public static void main(String[] args) throws IOException
    {
        String address = "http://127.0.0.1:" + args[0];
        List<String> catalog = Files.readAllLines(Paths.get("stubs/itunes/catalog.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

        server.createContext("/search", exchange ->
        {
            // Expects term first and entity second, as MIItunesScraper sends them; the real API
            // takes its parameters in any order.
            String[] query = exchange.getRequestURI().getRawQuery().split("[=&]");
            List<String> terms = Arrays.asList(URLDecoder.decode(query[1], StandardCharsets.UTF_8).toLowerCase().split(" "));
            StringBuilder results = new StringBuilder();
            int count = 0;

            for (String line : catalog)
            {
                String[] entry = line.split("\t");

                // Every matching entry is returned because limit is ignored, unlike the real
                // service, which caps results at limit; only artworkUrl100 is filled in.
                if (entry[0].equals(query[3])
                        && Arrays.asList(entry[2].toLowerCase().split(" ")).containsAll(terms))
                    results.append(count++ > 0 ? "," : "").append("{\"artworkUrl100\":\"" + address + "/art/" + entry[1] + "/100x100bb.png\"}");
            }

            send(exchange, ("{\"resultCount\":" + count + ",\"results\":[" + results + "]}").getBytes());
        });

        server.createContext("/art/", exchange ->
        {
            String[] path = exchange.getRequestURI().getPath().split("[/x]");
            int size = Integer.parseInt(path[3]);
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(new Color(Integer.parseInt(path[2], 16)));
            graphics.fillRect(0, 0, size * 3 / 4, size);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, png.toByteArray());
        });

        server.start();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
