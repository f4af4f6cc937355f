// Stand-in for the app's API server (can't be had): the app's form POSTs, each answer
// computed from the seed data file; edits live in memory until it stops.
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private final JSONObject data;
    private final HttpServer server;

    /** Serves on localhost at the given port (0: a free one), from the given seed file. */
    public ApiServer(int port, String seedFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/api/seed.json");
        System.out.println("API stand-in at " + api.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) form.put(URLDecoder.decode(field[0], UTF_8), URLDecoder.decode(field[1], UTF_8));
        }
        String answer;
        try {
            answer = answer(form);
        } catch (JSONException e) {
            answer = error(e.getMessage());
        }
        byte[] body = answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String answer(Map<String, String> form) throws JSONException {
        JSONObject client = null;
        JSONArray clients = data.getJSONArray("clients");
        for (int i = 0; i < clients.length(); i++) {
            JSONObject c = clients.getJSONObject(i);
            if (c.getString("mobile").equals(form.get("login_mobile")) && c.getString("pass").equals(form.get("login_pass"))) {
                client = c;
            }
        }
        if (client == null) {
            return error("شماره موبایل یا رمز عبور اشتباه است");
        }
        switch (form.getOrDefault("ac", "")) {
            case "login":
                return new JSONObject().put("error", false).put("client", profile(client))
                        .put("prices", data.getJSONArray("prices")).put("new_version", data.getInt("new_version")).toString();
            case "invoices":
                JSONArray invoices = data.getJSONArray("invoices"), list = new JSONArray();
                long totalDebit = 0;
                for (int i = 0; i < invoices.length(); i++) {
                    if (invoices.getJSONObject(i).getInt("client") == client.getInt("id")) {
                        list.put(summary(invoices.getJSONObject(i)));
                        totalDebit += list.getJSONObject(list.length() - 1).getLong("debit");
                    }
                }
                return new JSONArray().put(list).put(totalDebit).toString();
            case "invoice":
                return invoice(client, form.get("id"));
            case "edit_profile":
                String name = form.getOrDefault("name", ""), mobile = form.getOrDefault("mobile", "");
                if (name.isEmpty() || mobile.isEmpty()) {
                    return error("نام و شماره موبایل را وارد کنید");
                }
                client.put("name", name).put("mobile", mobile)
                        .put("phone", form.getOrDefault("phone", "")).put("address", form.getOrDefault("address", ""));
                if (!form.getOrDefault("pass", "").isEmpty()) {
                    client.put("pass", form.get("pass"));
                }
                return profile(client).toString();
            default:
                return error("درخواست نامعتبر است");
        }
    }

    private String invoice(JSONObject client, String id) throws JSONException {
        JSONArray invoices = data.getJSONArray("invoices");
        for (int i = 0; i < invoices.length(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (!invoice.getString("id").equals(id)) {
                continue;
            }
            if (invoice.getInt("client") != client.getInt("id")) {
                return "فاکتور " + id + " از آن شما نیست";
            }
            StringBuilder text = new StringBuilder("فاکتور " + id + " - " + invoice.getString("register") + "\n");
            JSONArray lines = invoice.getJSONArray("lines");
            for (int j = 0; j < lines.length(); j++) {
                JSONObject line = lines.getJSONObject(j);
                long count = line.getLong("count"), price = line.getLong("price");
                text.append(line.getString("title") + ": " + count + " × " + price + " = " + count * price + " تومان\n");
            }
            JSONObject summary = summary(invoice);
            return text.append("مبلغ کل: " + summary.get("total") + "، تخفیف: " + summary.get("discount")
                    + "، پرداختی: " + summary.get("payment") + "، مانده: " + summary.get("debit") + " تومان").toString();
        }
        return "فاکتوری با شماره " + id + " پیدا نشد";
    }

    /** id, register, total (the sum of the lines), discount, payment and debit (total - discount - payment). */
    private static JSONObject summary(JSONObject invoice) throws JSONException {
        long total = 0;
        JSONArray lines = invoice.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            total += lines.getJSONObject(i).getLong("count") * lines.getJSONObject(i).getLong("price");
        }
        long discount = invoice.getLong("discount"), payment = invoice.getLong("payment");
        return new JSONObject().put("id", invoice.get("id")).put("register", invoice.get("register")).put("total", total)
                .put("discount", discount).put("payment", payment).put("debit", total - discount - payment);
    }

    private static JSONObject profile(JSONObject client) throws JSONException {
        return new JSONObject(client, new String[] {"id", "name", "mobile", "phone", "address"});
    }

    private static String error(String message) {
        return "{\"error\":true,\"message\":" + JSONObject.quote(message) + "}";
    }
}
