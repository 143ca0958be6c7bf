/*
 * Stand-in for the bank branch's server, which can't be had here: a small working HTTP server on
 * this machine for the calls of the app's APIService, on the JDK's own HttpServer. Its data
 * (branches, customers, accounts, latest version and APK file) comes from a JSON file; tokens,
 * changed passwords and invoice requests with their status are kept in memory while it runs.
 * Start: mvn -q test-compile exec:java [-Dexec.args="PORT DATAFILE"] (defaults 8080 and
 * stubs/server/bank-data.json).
 */
package bankserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BankServer {

    /** Status titles by status code, as the app's history shows them. */
    static final String[] STATUS_TITLES = {"ذخیره شده", "ثبت شده", "در حال پیگیری", "واریز شده", "عدم واریز", "لغو شده"};

    public static class Data {
        public int latestVersion;
        String apk;
        List<Branch> branches;
        List<Customer> customers;
    }

    static class Branch {
        String code, name;
    }

    static class Customer {
        String branch, number, password, name;
        List<Account> accounts;
    }

    static class Account {
        int Key;
        String Value;
    }

    static class Invoice {
        String refId;
        int InvoiceRequestId;
        int Status;
        String StatusTitle;
        String Comment;
        transient Customer customer;
        transient JsonObject request;
    }

    public final Data data;
    private final File dataFile;
    private final Gson gson = new Gson();
    private final Map<String, Customer> tokens = new HashMap<>();
    private final Map<String, Invoice> invoicesByRefId = new HashMap<>();
    private final List<Invoice> invoices = new ArrayList<>();
    private HttpServer http;

    public BankServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File file = new File(args.length > 1 ? args[1] : "stubs/server/bank-data.json");
        new BankServer(file).start(port);
        System.out.println("bank server stand-in on http://localhost:" + port + "/");
    }

    /** Listens on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "\"" + e + "\"");
            }
        });
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The back office's one call: sets a request's status (with its title) and comment. */
    public synchronized boolean setStatus(int invoiceRequestId, int status, String comment) {
        for (Invoice invoice : invoices) {
            if (invoice.InvoiceRequestId == invoiceRequestId) {
                invoice.Status = status;
                invoice.StatusTitle = STATUS_TITLES[status];
                invoice.Comment = comment;
                return true;
            }
        }
        return false;
    }

    /** The request the app sent for this refId, as JSON, or null. */
    public synchronized JsonObject request(String refId) {
        Invoice invoice = invoicesByRefId.get(refId);
        return invoice == null ? null : invoice.request;
    }

    static int parity(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++)
            sum += (int) Math.pow(Character.getNumericValue(number.charAt(i)), i % 8);
        return sum;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = fields(exchange.getRequestURI().getRawQuery());
        Customer customer = tokens.get(query.get("token"));
        switch (path) {
            case "/Application/GetInstituteByCode": {
                Branch branch = branch(query.get("Code"));
                if (branch == null)
                    send(exchange, 404, "\"not found\"");
                else
                    send(exchange, 200, gson.toJson(branch.name));
                return;
            }
            case "/Application/login": {
                // the password comes as the JSON string body, the rest in the query
                String password = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), String.class);
                Customer found = null;
                for (Customer c : data.customers)
                    if (c.branch.equals(query.get("instituteCode")) && c.number.equals(query.get("customerNumber"))
                            && c.password.equals(password)
                            && String.valueOf(parity(c.number)).equals(query.get("parity")))
                        found = c;
                if (found == null) {
                    send(exchange, 401, "\"unauthorized\"");
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, found);
                Map<String, Object> login = new HashMap<>();
                login.put("Token", token);
                login.put("Name", found.name);
                login.put("Accounts", found.accounts);
                login.put("iHamiVersion", String.valueOf(data.latestVersion));
                send(exchange, 200, gson.toJson(login));
                return;
            }
            case "/BackOffice/SetStatus": {
                boolean done = setStatus(Integer.parseInt(query.get("invoiceRequestId")),
                        Integer.parseInt(query.get("status")), query.get("comment"));
                send(exchange, done ? 200 : 404, String.valueOf(done));
                return;
            }
        }
        if (customer == null) {
            send(exchange, 401, "\"unauthorized\"");
            return;
        }
        switch (path) {
            case "/Application/ChangePassword": {
                Map<String, String> form = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                boolean ok = customer.password.equals(form.get("oldpassword"));
                if (ok)
                    customer.password = form.get("newpassword");
                send(exchange, 200, String.valueOf(ok));
                return;
            }
            case "/Application/LastAPK": {
                byte[] apk = Files.readAllBytes(new File(dataFile.getParentFile(), data.apk).toPath());
                exchange.getResponseHeaders().set("content-type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, apk.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(apk);
                }
                return;
            }
            case "/Application/PostInvoiceRequest": {
                Invoice invoice = invoicesByRefId.get(query.get("refId"));
                if (invoice == null) {
                    invoice = new Invoice();
                    invoice.refId = query.get("refId");
                    invoice.InvoiceRequestId = invoices.size() + 1;
                    invoice.Status = 1;
                    invoice.StatusTitle = STATUS_TITLES[1];
                    invoice.customer = customer;
                    invoice.request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                    invoices.add(invoice);
                    invoicesByRefId.put(invoice.refId, invoice);
                }
                send(exchange, 200, gson.toJson(invoice));
                return;
            }
            case "/Application/InvoiceRequestStatus": {
                List<Integer> ids = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                        new TypeToken<List<Integer>>() {}.getType());
                List<Invoice> result = new ArrayList<>();
                for (Invoice invoice : invoices)
                    if (invoice.customer == customer && ids.contains(invoice.InvoiceRequestId))
                        result.add(invoice);
                send(exchange, 200, gson.toJson(result));
                return;
            }
            case "/Application/CancelInvoiceRequest": {
                boolean cancelled = false;
                for (Invoice invoice : invoices)
                    if (invoice.customer == customer && invoice.Status == 1
                            && String.valueOf(invoice.InvoiceRequestId).equals(query.get("invoiceRequestId")))
                        cancelled = setStatus(invoice.InvoiceRequestId, 5, invoice.Comment);
                send(exchange, 200, String.valueOf(cancelled));
                return;
            }
        }
        send(exchange, 404, "\"not found\"");
    }

    /** Decodes a query string or a form body into its fields. */
    private static Map<String, String> fields(String raw) {
        Map<String, String> fields = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private Branch branch(String code) {
        for (Branch branch : data.branches)
            if (branch.code.equals(code))
                return branch;
        return null;
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
