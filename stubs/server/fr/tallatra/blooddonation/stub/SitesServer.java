// Stand-in for the blood donation sites server (carte.dondusang.com) that NetworkManager asks; the
// app reaches it through the http.proxyHost/http.proxyPort system properties.
package fr.tallatra.blooddonation.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers gmap_regionchanged.php with the sites of a data file inside the requested bounds. Each
 * row holds one time range; its date is a day offset from today, in Paris time.
 */
public class SitesServer {
    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");

    private final List<String[]> sites = new ArrayList<>();
    private final HttpServer server;

    private SitesServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#"))
                sites.add(line.split("\\|", -1));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/gmap_regionchanged.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    /**
     * Serves stubs/server/sites.csv, found from the working directory.
     */
    public static SitesServer start() throws IOException {
        return new SitesServer(Paths.get("stubs/server/sites.csv"));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(String query) {
        double neLat = param(query, "nelat"), neLon = param(query, "nelon");
        double swLat = param(query, "swlat"), swLon = param(query, "swlon");
        StringBuilder json = new StringBuilder();
        int n = 0;
        for (String[] s : sites) {
            double lat = Double.parseDouble(s[3]), lon = Double.parseDouble(s[4]);
            if (lat < swLat || lat > neLat || lon < swLon || lon > neLon)
                continue;
            long date = s[1].isEmpty() ? 0
                    : LocalDate.now(PARIS).plusDays(Integer.parseInt(s[1])).atStartOfDay(PARIS).toEpochSecond();
            // The two forms NetworkManager cuts: with lp_ad3, or with the site name in a first div
            String details = "de " + s[7] + " &agrave; " + s[8] + "<br>";
            String text = (s[12].isEmpty() ? "<div><span style=\"color:#C62B2B\">" + s[6] + "</span></div><div>"
                    : "<div class=\"gbinfo\">") + details + "</div><div id=\"gbadresse\">" + s[9] + "</div>";
            json.append(",\"").append(n++).append("\":{\"lat\":").append(lat).append(",\"lon\":").append(lon)
                    .append(",\"c_id\":").append(s[0]).append(",\"c_date\":").append(date)
                    .append(field("text", text)).append(field("icon", s[2])).append(field("ville", s[5]))
                    .append(field("lp_libconv", s[6])).append(field("num_tel", s[10]))
                    .append(field("adr_mail", s[11])).append(field("lp_ad3", s[12])).append('}');
        }
        return "{\"num_results\":" + n + json + "}";
    }

    private static double param(String query, String name) {
        Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query);
        m.find();
        return Double.parseDouble(m.group(1));
    }

    /**
     * Left out when empty.
     */
    private static String field(String name, String value) {
        return value.isEmpty() ? "" : ",\"" + name + "\":\"" + value.replace("\"", "\\\"") + "\"";
    }
}
