// Stand-in for the exchange-rate (query.yahooapis.com YQL) and weather (api.worldweatheronline.com)
// web services: an HTTP proxy on 127.0.0.1 that computes their XML answers and icons locally.
package webstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WebServicesStandIn {

    static final String RATES_HOST = "query.yahooapis.com";
    static final String WEATHER_HOST = "api.worldweatheronline.com";

    // Value of one unit in USD.
    private static final Map<String, Double> USD_VALUE = new HashMap<String, Double>();
    static {
        // The rates are fixed in this stub, so every answer quotes the same figures, unlike the
        // live rates service, whose figures move with the market.
        USD_VALUE.put("USD", 1.0);
        USD_VALUE.put("EUR", 1.09);
        USD_VALUE.put("GBP", 1.27);
        USD_VALUE.put("CHF", 1.13);
        USD_VALUE.put("JPY", 0.0067);
        USD_VALUE.put("PLN", 0.25);
        USD_VALUE.put("DKK", 0.146);
        USD_VALUE.put("CZK", 0.043);
        USD_VALUE.put("AUD", 0.66);
        USD_VALUE.put("CAD", 0.73);
    }

    // Weather kinds: code, description, icon name, icon colour (RGB), icon ellipse radii.
    private static final int[] CODES = {113, 116, 119, 296};
    private static final String[] DESCS = {"Sunny", "Partly Cloudy", "Cloudy", "Light rain"};
    private static final String[] ICONS = {"wsymbol_0001_sunny", "wsymbol_0002_sunny_intervals",
            "wsymbol_0003_white_cloud", "wsymbol_0017_cloudy_with_light_rain"};
    private static final int[] COLOURS = {0xFFD700, 0xFFA040, 0x9A9A9A, 0x3070E0};
    private static final int[][] RADII = {{12, 12}, {11, 11}, {14, 9}, {8, 13}};
    private static final String[] POINTS16 = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    private static final Pattern PAIR = Pattern.compile("\"([A-Za-z]{3})([A-Za-z]{3})\"");

    private final HttpServer server;
    private final ExecutorService executor;

    private WebServicesStandIn(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    public static WebServicesStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "web-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
        return new WebServicesStandIn(server, executor);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public static void main(String[] args) throws Exception {
        WebServicesStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Web services stand-in on 127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            // Proxy requests carry an absolute URI; otherwise the Host header names the host.
            String host = uri.getHost();
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host");
                if (host != null && host.indexOf(':') >= 0)
                    host = host.substring(0, host.indexOf(':'));
            }
            String path = uri.getPath();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            byte[] body = null;
            String type = "text/xml";
            if (RATES_HOST.equalsIgnoreCase(host) && "/v1/public/yql".equals(path) && query.containsKey("q")) {
                body = rates(query.get("q")).getBytes(StandardCharsets.UTF_8);
            } else if (WEATHER_HOST.equalsIgnoreCase(host) && "/free/v1/weather.ashx".equals(path)) {
                body = weather(query.get("q"), query.get("num_of_days"));
            } else if (WEATHER_HOST.equalsIgnoreCase(host) && path.startsWith("/images/")) {
                body = icon(path.substring("/images/".length()));
                type = "image/png";
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null)
            return map;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                map.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    // One <rate> per asked pair whose currencies are both known; rate = how many TO for 1 FROM.
    static String rates(String q) {
        Date now = new Date();
        String date = new SimpleDateFormat("M/d/yyyy", Locale.US).format(now);
        String time = new SimpleDateFormat("h:mma", Locale.US).format(now).toLowerCase(Locale.US);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><query><results>");
        Matcher m = PAIR.matcher(q);
        while (m.find()) {
            String from = m.group(1).toUpperCase(Locale.US);
            String to = m.group(2).toUpperCase(Locale.US);
            if (!USD_VALUE.containsKey(from) || !USD_VALUE.containsKey(to))
                continue;
            // Each rate is a cross rate through USD, with Ask and Bid set a fixed 0.05% either
            // side. For example, EUR to GBP gives 1.09 / 1.27 = 0.8583, Ask 0.8587 and Bid 0.8578.
            double rate = USD_VALUE.get(from) / USD_VALUE.get(to);
            sb.append("<rate id=\"").append(from).append(to).append("\"><Name>").append(from).append('/').append(to)
                    .append("</Name><Rate>").append(fmt4(rate)).append("</Rate><Date>").append(date)
                    .append("</Date><Time>").append(time).append("</Time><Ask>").append(fmt4(rate * 1.0005))
                    .append("</Ask><Bid>").append(fmt4(rate * 0.9995)).append("</Bid></rate>");
        }
        return sb.append("</results></query>").toString();
    }

    private static String fmt4(double d) {
        return String.format(Locale.US, "%.4f", d);
    }

    // Days from today, worked out from the latitude and the date. No whitespace between tags.
    static byte[] weather(String q, String numOfDays) {
        double lat;
        int days;
        try {
            // Only the number before the first comma is read as the latitude, so the longitude is
            // ignored. A place name fails to parse here, which gives null and therefore a 404.
            lat = Double.parseDouble(q.split(",")[0].trim());
            days = numOfDays == null ? 1 : Integer.parseInt(numOfDays.trim());
        } catch (RuntimeException e) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><data>");
        LocalDate day = LocalDate.now();
        for (int i = 0; i < days; i++, day = day.plusDays(1)) {
            int doy = day.getDayOfYear();
            double absLat = Math.min(Math.abs(lat), 80);
            // Coldest in mid-January in the north, mid-July in the south.
            double season = Math.cos(2 * Math.PI * (doy - 15) / 365.0) * (lat >= 0 ? 1 : -1);
            // The figures come from a formula of latitude and day of year, not a forecast. At
            // latitude 0 the season term drops out, so the mean is 28 to 32 depending on the day,
            // giving a max of 33 to 37 and a min of 24 to 28.
            double mean = 30 - 0.35 * absLat - 0.2 * absLat * season + (doy * 13) % 5 - 2;
            int maxC = (int) Math.round(mean + 5);
            int minC = (int) Math.round(mean - 4);
            int kmph = 5 + (doy * 7) % 15;
            int degree = (doy * 37) % 360;
            String point = POINTS16[(int) Math.round(degree / 22.5) % 16];
            int kind = doy % CODES.length;
            double precip = CODES[kind] == 296 ? 2.0 + (doy % 5) * 0.7 : 0.0;
            sb.append("<weather><date>").append(day).append("</date>")
                    .append("<tempMaxC>").append(maxC).append("</tempMaxC>")
                    .append("<tempMaxF>").append(Math.round(maxC * 9 / 5.0 + 32)).append("</tempMaxF>")
                    .append("<tempMinC>").append(minC).append("</tempMinC>")
                    .append("<tempMinF>").append(Math.round(minC * 9 / 5.0 + 32)).append("</tempMinF>")
                    .append("<windspeedMiles>").append(Math.round(kmph / 1.609)).append("</windspeedMiles>")
                    .append("<windspeedKmph>").append(kmph).append("</windspeedKmph>")
                    .append("<winddirection>").append(point).append("</winddirection>")
                    .append("<winddir16Point>").append(point).append("</winddir16Point>")
                    .append("<winddirDegree>").append(degree).append("</winddirDegree>")
                    .append("<weatherCode>").append(CODES[kind]).append("</weatherCode>")
                    .append("<weatherIconUrl>http://").append(WEATHER_HOST).append("/images/").append(ICONS[kind])
                    .append(".png</weatherIconUrl>")
                    .append("<weatherDesc>").append(DESCS[kind]).append("</weatherDesc>")
                    .append("<precipMM>").append(String.format(Locale.US, "%.1f", precip)).append("</precipMM></weather>");
        }
        return sb.append("</data>").toString().getBytes(StandardCharsets.UTF_8);
    }

    // A 32x32 PNG: one filled ellipse in the kind's colour on a transparent background.
    static byte[] icon(String fileName) throws IOException {
        for (int k = 0; k < ICONS.length; k++) {
            if (!(ICONS[k] + ".png").equals(fileName))
                continue;
            // Each icon is drawn here as a single coloured ellipse on a transparent background
            // rather than served as artwork.
            BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            double rx = RADII[k][0], ry = RADII[k][1];
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    double dx = (x + 0.5 - 16) / rx, dy = (y + 0.5 - 16) / ry;
                    if (dx * dx + dy * dy <= 1)
                        img.setRGB(x, y, 0xFF000000 | COLOURS[k]);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        }
        return null;
    }
}
