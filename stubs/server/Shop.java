// Stand-in for the shop's server, used by runs and tests on this machine: the API jobs over the data file.
package server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The shop's state (loaded from data.json, changed in memory by the jobs) and its API actions. */
class Shop {
    static final int PAGE_SIZE = 10;
    private static final Pattern REQUEST = Pattern.compile("^requests\\[([^\\]]+)\\](?:\\[([^\\]]+)\\])?$");
    /** Request names on `get` that need a signed-in user. */
    private static final List<String> PRIVATE = List.of("account", "unread_notification_count", "balance",
            "balance_history", "transactions", "transaction", "notifications", "account_details", "settings");

    final JSONObject data;
    final String base;
    private final Map<String, String> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Shop(JSONObject data, String base) {
        this.data = data;
        this.base = base;
    }

    /** The data file: -Dstandin.data, else stubs/server/data.json under the working directory, else the classpath. */
    static JSONObject loadData() throws IOException, JSONException {
        File file = new File(System.getProperty("standin.data", "stubs/server/data.json"));
        if (file.isFile()) {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        try (InputStream in = Shop.class.getResourceAsStream("/server/data.json")) {
            if (in == null) throw new IOException("data.json not found: " + file.getAbsolutePath());
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    synchronized JSONObject api(String action, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        if (action.equals("login")) return login(p);
        if (action.equals("get")) return get(p);
        JSONObject user = auth(p);
        if (user == null) return fail("Sesi login tidak valid, silakan login kembali.");
        switch (action) {
            case "send-balance": return sendBalance(user, p);
            case "delete-notifications": return deleteNotifications(user, p.getOrDefault("type", ""));
            case "notifications-mark-as-read": return markRead(user, p.get("id"));
            case "update-security": return updateSecurity(user, p);
            case "transaction-pay": return payTransaction(user, p);
            case "transaction-redirect": return redirectTransaction(user, p.getOrDefault("id", ""));
            case "transaction-pick-item": return pickItem(user, p);
            case "order": return order(user, p);
            case "verification/send/ktp": return upload(user, "ktp", files.get("image"));
            case "verification/send/selfie": return upload(user, "selfie", files.get("image"));
            default: return fail("Aksi tidak dikenal: " + action);
        }
    }

    // ---- sessions ----

    private JSONObject login(Map<String, String> p) throws JSONException {
        String name = p.getOrDefault("username", "").trim();
        JSONObject user = findUser(name);
        if (user == null || !user.getString("password").equals(p.getOrDefault("password", ""))) {
            return fail("Username atau password salah.");
        }
        if (!user.optBoolean("activated", true)) return activation(user);
        String token = newToken(), refresh = newToken();
        sessions.put(token, user.getString("username"));
        JSONObject results = new JSONObject().put("user_id", user.getInt("id")).put("username", user.getString("username"))
                .put("name", user.getString("name")).put("access_token", token).put("refresh_token", refresh);
        return new JSONObject().put("success", true).put("message", "Login berhasil.").put("results", results);
    }

    /** The answer for an account not activated yet: a fresh code to send to the shop's number from the config. */
    private JSONObject activation(JSONObject user) throws JSONException {
        JSONObject config = data.getJSONObject("config").getJSONObject("activation");
        String code = "AKTIVASI " + user.getString("username").toUpperCase(Locale.ROOT) + " " + String.format("%06d", random.nextInt(1000000));
        JSONObject content = new JSONObject().put("heading", "Kirim kode ini ke <b>" + config.getString("phone") + "</b> untuk mengaktifkan akun kamu.")
                .put("note", "Kode berlaku " + config.getInt("expiry") + " menit.").put("expiry", config.getInt("expiry")).put("state", 0)
                .put("phone", config.getString("phone")).put("channel", config.getString("channel")).put("message", code);
        return fail("Akun kamu belum diaktifkan.").put("activation", content);
    }

    /** The user whose session token is auth_token (and whose name is auth_username, when sent). */
    JSONObject auth(Map<String, String> p) throws JSONException {
        JSONObject user = userByToken(p.get("auth_token"));
        String name = p.get("auth_username");
        if (user != null && name != null && !name.isEmpty() && !name.equalsIgnoreCase(user.getString("username"))) return null;
        return user;
    }

    JSONObject userByToken(String token) throws JSONException {
        String name = token == null ? null : sessions.get(token);
        return name == null ? null : findUser(name);
    }

    private String newToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    /** By user name, phone (08… or 628…) or email. */
    JSONObject findUser(String key) throws JSONException {
        String phone = normalPhone(key);
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("username").equalsIgnoreCase(key) || u.getString("email").equalsIgnoreCase(key)
                    || (!phone.isEmpty() && normalPhone(u.getString("phone")).equals(phone))) return u;
        }
        return null;
    }

    private static String normalPhone(String s) {
        String d = s.replaceAll("[^0-9]", "");
        return d.startsWith("62") ? "0" + d.substring(2) : d;
    }

    // ---- the get multiplexer ----

    private JSONObject get(Map<String, String> p) throws Exception {
        Map<String, Map<String, String>> requests = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            Matcher m = REQUEST.matcher(e.getKey());
            if (!m.matches()) continue;
            if (m.group(2) == null && m.group(1).matches("\\d+")) {
                requests.computeIfAbsent(e.getValue(), k -> new HashMap<>());
            } else {
                requests.computeIfAbsent(m.group(1), k -> new HashMap<>()).put(m.group(2) == null ? "" : m.group(2), e.getValue());
            }
        }
        if (requests.isEmpty()) return fail("Tidak ada permintaan.");
        JSONObject user = auth(p);
        // a session token the shop no longer knows (expired, or lost with a restart) fails the whole request
        if (user == null && !p.getOrDefault("auth_token", "").isEmpty()) return fail("Sesi login tidak valid, silakan login kembali.");
        for (String name : requests.keySet()) {
            if (user == null && PRIVATE.contains(name)) return fail("Sesi login tidak valid, silakan login kembali.");
        }
        JSONObject out = new JSONObject().put("success", true);
        for (Map.Entry<String, Map<String, String>> r : requests.entrySet()) {
            out.put(r.getKey(), request(r.getKey(), r.getValue(), user));
        }
        return out;
    }

    private JSONObject request(String name, Map<String, String> a, JSONObject user) throws Exception {
        switch (name) {
            case "products": return ok(data.getJSONArray("product_categories"));
            case "main_page": return ok(absolute(data.getJSONArray("main_page")));
            case "navigation_menu": return ok(data.getJSONArray("navigation_menu")).put("override", false);
            case "config": return ok(new JSONObject(data.getJSONObject("config").toString())
                    .put("info_url", url(data.getJSONObject("config").getString("info_url"))));
            case "payments": return ok(data.getJSONArray("payments"));
            case "popup": return user != null && user.has("popup") ? ok(user.get("popup")) : new JSONObject().put("success", false);
            case "top_menu": case "top_menu_v5": case "bottom_menu": case "other_menu":
                return data.isNull(name) ? new JSONObject().put("success", false) : ok(data.get(name));
            case "tos": return new JSONObject().put("success", true).put("content", data.getString("tos"));
            case "privacy_policy": return new JSONObject().put("success", true).put("content", data.getString("privacy_policy"));
            case "account": return ok(account(user));
            case "account_details": return ok(account(user).put("security", user.getJSONObject("security"))
                    .put("verification", user.getJSONObject("verification")));
            case "unread_notification_count":
                return new JSONObject().put("success", true).put("result", notifications(user, "0").size());
            case "balance": return ok(new JSONObject().put("balance", user.getLong("balance")).put("balance_str", rupiah(user.getLong("balance"))));
            case "balance_history": return balanceHistory(user, a);
            case "transactions": return transactions(user, a);
            case "transaction": return transaction(user, a.getOrDefault("id", ""));
            case "notifications": return page(notificationRows(notifications(user, a.getOrDefault("status", ""))), a);
            case "testimonial": return testimonials(user, a);
            case "vouchers_by_id": return vouchers(a.getOrDefault("id", ""));
            case "settings": return settings(user, a);
            default: return new JSONObject().put("success", false).put("message", "Permintaan tidak dikenal: " + name);
        }
    }

    private JSONObject account(JSONObject user) throws JSONException {
        return new JSONObject().put("user_id", user.getInt("id")).put("username", user.getString("username"))
                .put("name", user.getString("name")).put("phone", user.getString("phone")).put("email", user.getString("email"))
                .put("balance", user.getLong("balance")).put("balance_str", rupiah(user.getLong("balance")));
    }

    private JSONObject balanceHistory(JSONObject user, Map<String, String> a) throws JSONException {
        String kind = a.getOrDefault("jenis", "");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject h : newestFirst(mine(data.getJSONArray("balance_history"), user))) {
            if (kind.equals("debet") && h.getLong("debet") == 0 || kind.equals("kredit") && h.getLong("kredit") == 0) continue;
            if (!inRange(h.getString("tanggal"), a)) continue;
            rows.add(new JSONObject().put("id", h.getInt("id")).put("debet", number(h.getLong("debet")))
                    .put("kredit", number(h.getLong("kredit"))).put("saldo_akhir", number(h.getLong("saldo_akhir")))
                    .put("keterangan", h.getString("keterangan")).put("tanggal", h.getString("tanggal")));
        }
        return page(rows, a);
    }

    private JSONObject transactions(JSONObject user, Map<String, String> a) throws JSONException {
        String status = a.getOrDefault("status", ""), product = a.getOrDefault("produk", "").toLowerCase(Locale.ROOT);
        String sid = a.getOrDefault("sid", "");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : newestFirst(mine(data.getJSONArray("transactions"), user))) {
            if (!status.isEmpty() && !status.equals("all") && !t.getString("status").equalsIgnoreCase(status)) continue;
            if (!t.getString("produk").toLowerCase(Locale.ROOT).contains(product) || !t.getString("sid").contains(sid)) continue;
            if (inRange(t.getString("tanggal"), a)) rows.add(transactionRow(t));
        }
        return page(rows, a);
    }

    private JSONObject transaction(JSONObject user, String id) throws JSONException {
        for (JSONObject t : mine(data.getJSONArray("transactions"), user)) {
            if (String.valueOf(t.getInt("id")).equals(id)) return ok(transactionDetails(t));
        }
        return new JSONObject().put("success", false).put("message", "Transaksi tidak ditemukan.");
    }

    /** The row plus what the user can do with it: pay (pending, unpaid), redirect (failed), pick an item. */
    private JSONObject transactionDetails(JSONObject t) throws JSONException {
        boolean unpaid = t.getString("status").equals("pending") && !t.optBoolean("paid");
        JSONObject row = transactionRow(t).put("can_pay", unpaid).put("can_redirect", t.getString("status").equals("gagal"));
        if (unpaid) row.put("payment_methods", data.getJSONArray("payments"));
        JSONObject picker = t.optJSONObject("item_picker");
        if (picker == null) return row;
        JSONArray items = new JSONArray();
        for (int i = 0; i < picker.getJSONArray("items").length(); i++) {
            JSONObject item = picker.getJSONArray("items").getJSONObject(i);
            items.put(new JSONObject().put("id", item.getString("id")).put("name", item.getString("name"))
                    .put("description", item.getString("description")).put("price", rupiah(item.getLong("price"))));
        }
        return row.put("item_picker", new JSONObject().put("title", picker.getString("title")).put("message", picker.optString("message"))
                .put("url", base + "/api/v2/transaction-pick-item").put("items", items)
                .put("button", new JSONObject().put("show_list", "PILIH PAKET").put("order_negative", "Batal").put("order_positive", "Pilih")));
    }

    private JSONObject myTransaction(JSONObject user, String id) throws JSONException {
        for (JSONObject t : mine(data.getJSONArray("transactions"), user)) {
            if (String.valueOf(t.getInt("id")).equals(id)) return t;
        }
        return null;
    }

    /** Pays a pending transaction: "balance" takes price plus fee from the balance, other methods are recorded. */
    private JSONObject payTransaction(JSONObject user, Map<String, String> p) throws JSONException {
        JSONObject t = myTransaction(user, p.getOrDefault("id", ""));
        if (t == null) return fail("Transaksi tidak ditemukan.");
        if (!t.getString("status").equals("pending") || t.optBoolean("paid")) return fail("Transaksi ini tidak menunggu pembayaran.");
        JSONObject method = null;
        for (int i = 0; i < data.getJSONArray("payments").length(); i++) {
            JSONObject m = data.getJSONArray("payments").getJSONObject(i);
            if (String.valueOf(m.getInt("id")).equals(p.get("method")) || m.getString("code").equals(p.get("method"))) method = m;
        }
        if (method == null) return fail("Metode pembayaran tidak dikenal.");
        long total = t.getLong("harga") + method.getLong("fee");
        if (method.getString("code").equals("balance")) {
            if (user.getLong("balance") < total) return fail("Saldo tidak mencukupi.");
            user.put("balance", user.getLong("balance") - total);
            addHistory(user, total, 0, "Pembayaran " + t.getString("invoice"), now());
        }
        t.put("paid", true).put("paid_method", method.getString("code"));
        return new JSONObject().put("success", true)
                .put("message", "Pembayaran " + t.getString("invoice") + " " + rupiah(total) + " via " + method.getString("name") + " berhasil.");
    }

    /** An order of product_id for phone (and name), paid from the balance: a new successful transaction. */
    private JSONObject order(JSONObject user, Map<String, String> p) throws JSONException {
        JSONObject product = product(p.getOrDefault("product_id", ""));
        String phone = p.getOrDefault("phone", "").replaceAll("[^0-9]", "");
        if (product == null) return fail("Produk tidak ditemukan.");
        if (!product.getString("status").equals("available")) return fail("Stok " + product.getString("name") + " habis.");
        if (phone.length() < 8) return fail("Nomor tujuan tidak valid.");
        long price = product.getLong("price");
        if (user.getLong("balance") < price) return fail("Saldo tidak mencukupi.");
        user.put("balance", user.getLong("balance") - price);
        addHistory(user, price, 0, "Pembelian " + product.getString("name") + " ke " + phone, now());
        int id = nextId(data.getJSONArray("transactions"));
        String name = p.getOrDefault("name", "").trim();
        data.getJSONArray("transactions").put(new JSONObject().put("id", id).put("user", user.getString("username"))
                .put("invoice", String.format("INV-%04d", id)).put("voucher_id", product.getInt("id")).put("produk", product.getString("name"))
                .put("sid", phone).put("customer_name", name.isEmpty() ? user.getString("name") : name).put("customer_phone", phone)
                .put("harga", price).put("status", "sukses").put("sn", String.format("%016d", id)).put("tanggal", now()));
        return new JSONObject().put("success", true).put("message", "Pesanan " + product.getString("name") + " berhasil.").put("transaction_id", id);
    }

    /** Sends a failed transaction again: it becomes pending. */
    private JSONObject redirectTransaction(JSONObject user, String id) throws JSONException {
        JSONObject t = myTransaction(user, id);
        if (t == null) return fail("Transaksi tidak ditemukan.");
        if (!t.getString("status").equals("gagal")) return fail("Hanya transaksi gagal yang dapat dialihkan.");
        t.put("status", "pending").put("redirected", true);
        return new JSONObject().put("success", true).put("message", "Transaksi " + t.getString("invoice") + " dialihkan dan diproses ulang.");
    }

    /**
     * The item chosen for a transaction's item_picker: out of stock gives a message, a price above the balance the
     * deposit page, otherwise a new paid transaction for the item (the picker is then used up).
     */
    private JSONObject pickItem(JSONObject user, Map<String, String> p) throws JSONException {
        JSONObject t = myTransaction(user, p.getOrDefault("transaction_id", ""));
        JSONObject picker = t == null ? null : t.optJSONObject("item_picker");
        if (picker == null) return fail("Transaksi tidak memiliki pilihan item.");
        JSONObject item = null;
        for (int i = 0; i < picker.getJSONArray("items").length(); i++) {
            if (picker.getJSONArray("items").getJSONObject(i).getString("id").equals(p.get("id"))) item = picker.getJSONArray("items").getJSONObject(i);
        }
        if (item == null) return fail("Item tidak ditemukan.");
        if (item.getInt("stock") <= 0) {
            return new JSONObject().put("success", true).put("message", new JSONArray().put("Stok " + item.getString("name") + " habis.").put(3));
        }
        long price = item.getLong("price");
        if (user.getLong("balance") < price) return new JSONObject().put("success", true).put("redirect_url", base + "/deposit");
        user.put("balance", user.getLong("balance") - price);
        addHistory(user, price, 0, "Pembelian " + t.getString("produk") + " " + item.getString("name"), now());
        item.put("stock", item.getInt("stock") - 1);
        int id = nextId(data.getJSONArray("transactions"));
        data.getJSONArray("transactions").put(new JSONObject(t.toString()).put("id", id).put("invoice", String.format("INV-%04d", id))
                .put("produk", t.getString("produk") + " " + item.getString("name")).put("harga", price).put("status", "sukses")
                .put("paid", true).put("tanggal", now()));
        data.getJSONArray("transactions").getJSONObject(data.getJSONArray("transactions").length() - 1).remove("item_picker");
        t.remove("item_picker");
        return new JSONObject().put("success", true).put("transaction_id", id);
    }

    private JSONObject transactionRow(JSONObject t) throws JSONException {
        JSONObject row = new JSONObject(t.toString());
        row.remove("user");
        row.remove("item_picker");
        return row.put("harga_str", rupiah(t.getLong("harga")));
    }

    /** status 0: unread, 1: read, anything else: all. */
    private List<JSONObject> notifications(JSONObject user, String status) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject n : newestFirst(mine(data.getJSONArray("notifications"), user))) {
            boolean read = n.getBoolean("is_already_read");
            if (status.equals("0") && read || status.equals("1") && !read) continue;
            rows.add(n);
        }
        return rows;
    }

    private List<JSONObject> notificationRows(List<JSONObject> list) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject n : list) {
            rows.add(new JSONObject().put("id", n.getInt("id")).put("title", n.getString("title")).put("message", n.getString("message"))
                    .put("link", url(n.getString("link"))).put("is_already_read", n.getBoolean("is_already_read"))
                    .put("is_feedback", n.optBoolean("is_feedback")).put("is_for_admin", n.optBoolean("is_for_admin"))
                    .put("date", n.getString("date")));
        }
        return rows;
    }

    private JSONObject testimonials(JSONObject user, Map<String, String> a) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = data.getJSONArray("testimonials");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject t = all.getJSONObject(i);
            String phone = t.getString("phone");
            rows.add(new JSONObject().put("is_user", user != null && t.getString("user").equals(user.getString("username")))
                    .put("name", t.getString("name")).put("message", t.getString("message")).put("date", t.getString("date"))
                    .put("phone", phone.length() > 7 ? phone.substring(0, 4) + "****" + phone.substring(phone.length() - 3) : phone));
        }
        return page(rows, a);
    }

    private JSONObject vouchers(String ids) throws JSONException {
        JSONArray results = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject product = product(id.trim());
            if (product != null) results.put(product);
        }
        if (results.length() == 0) return new JSONObject().put("success", false).put("message", "Produk tidak ditemukan.");
        return ok(results);
    }

    JSONObject product(String id) throws JSONException {
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (String.valueOf(p.getInt("id")).equals(id)) {
                return new JSONObject(p.toString()).put("price_str", rupiah(p.getLong("price"))).put("image", url(p.getString("image")));
            }
        }
        return null;
    }

    // ---- settings and PIN ----

    private JSONObject settings(JSONObject user, Map<String, String> a) throws JSONException {
        String action = a.getOrDefault("action", "get");
        if (action.equals("get")) return ok(layout(user));
        if (!action.equals("set")) return new JSONObject().put("success", false).put("message", "Aksi pengaturan tidak dikenal.");
        String key = a.getOrDefault("key", ""), value = a.getOrDefault("value", "");
        if (key.equals("request_pin_verification_code")) {
            String code = String.format("%06d", random.nextInt(1000000));
            user.put("pin_reset_code", code);
            System.err.println("[stand-in] PIN reset code for " + user.getString("username") + ": " + code);
            String email = user.getString("email");
            return new JSONObject().put("success", true)
                    .put("message", "Kode verifikasi telah dikirim ke email " + email.charAt(0) + "***" + email.substring(email.indexOf('@')) + ".");
        }
        JSONObject item = settingItem(key);
        if (item == null) return new JSONObject().put("success", false).put("message", "Pengaturan tidak dikenal.");
        if (!item.getBoolean("enable")) return new JSONObject().put("success", false).put("message", "Pengaturan ini tidak dapat diubah.");
        if (item.optBoolean("pinVerification") && !user.getString("pin").equals(a.getOrDefault("pin", ""))) {
            return new JSONObject().put("success", false).put("message", "PIN salah.");
        }
        String type = item.getString("type");
        if (type.equals("switch") || type.equals("checkbox")) {
            value = String.valueOf(Boolean.parseBoolean(value.trim()));
        } else if (type.equals("multiSelectList")) {
            value = value.replaceAll("^\\[|\\]$", "").replaceAll("\\s*,\\s*", ",").trim();
        } else if (item.has("items") && !optionValues(item).contains(value)) {
            return new JSONObject().put("success", false).put("message", "Pilihan tidak valid.");
        }
        user.getJSONObject("settings").put(key, value);
        JSONObject out = new JSONObject().put("success", true).put("message", "Pengaturan disimpan.");
        return a.getOrDefault("refresh", "0").equals("1") ? out.put("results", layout(user)) : out;
    }

    /** The settings layout with the user's stored values as each item's defaultValue. */
    private JSONArray layout(JSONObject user) throws JSONException {
        JSONArray layout = new JSONArray(data.getJSONArray("settings_layout").toString());
        JSONObject values = user.getJSONObject("settings");
        for (int i = 0; i < layout.length(); i++) {
            JSONArray items = layout.get(i) instanceof JSONObject ? layout.getJSONObject(i).getJSONArray("items") : new JSONArray();
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                String key = item.optString("key");
                if (!values.has(key)) continue;
                boolean flag = item.getString("type").equals("switch") || item.getString("type").equals("checkbox");
                item.put("defaultValue", flag ? (Object) Boolean.parseBoolean(values.getString(key)) : values.getString(key));
            }
        }
        return layout;
    }

    private JSONObject settingItem(String key) throws JSONException {
        JSONArray layout = data.getJSONArray("settings_layout");
        for (int i = 0; i < layout.length(); i++) {
            JSONArray items = layout.get(i) instanceof JSONObject ? layout.getJSONObject(i).getJSONArray("items") : new JSONArray();
            for (int j = 0; j < items.length(); j++) {
                if (items.getJSONObject(j).optString("key").equals(key) && !key.isEmpty()) return items.getJSONObject(j);
            }
        }
        return null;
    }

    private static List<String> optionValues(JSONObject item) throws JSONException {
        List<String> values = new ArrayList<>();
        JSONArray options = item.getJSONArray("items");
        for (int i = 0; i < options.length(); i++) values.add(options.getJSONObject(i).getString("value"));
        return values;
    }

    // ---- other actions ----

    private JSONObject sendBalance(JSONObject user, Map<String, String> p) throws JSONException {
        JSONObject receiver = findUser(p.getOrDefault("receiver", "").trim());
        String digits = p.getOrDefault("amount", "").replaceAll("[^0-9]", "");
        long amount = digits.isEmpty() ? 0 : Long.parseLong(digits);
        String pin = p.getOrDefault("pin", ""), password = p.getOrDefault("user_password", "");
        if (receiver == null) return fail("Penerima tidak ditemukan.");
        if (receiver.getInt("id") == user.getInt("id")) return fail("Tidak dapat transfer ke akun sendiri.");
        long min = data.getJSONObject("config").optLong("min_transfer", 1000);
        if (amount < min) return fail("Jumlah transfer minimal " + rupiah(min) + ".");
        if (!pin.isEmpty()) {
            if (!pin.equals(user.getString("pin"))) return fail("PIN salah.");
        } else if (!password.isEmpty()) {
            if (!password.equals(user.getString("password"))) return fail("Password salah.");
        } else {
            return fail("Masukkan password atau PIN.");
        }
        if (user.getLong("balance") < amount) return fail("Saldo tidak mencukupi.");
        String note = p.getOrDefault("note", "").trim(), now = now();
        user.put("balance", user.getLong("balance") - amount);
        receiver.put("balance", receiver.getLong("balance") + amount);
        String suffix = note.isEmpty() ? "" : " (" + note + ")";
        addHistory(user, amount, 0, "Transfer saldo ke " + receiver.getString("name") + suffix, now);
        addHistory(receiver, 0, amount, "Transfer saldo dari " + user.getString("name") + suffix, now);
        int id = nextId(data.getJSONArray("notifications"));
        data.getJSONArray("notifications").put(new JSONObject().put("id", id).put("user", receiver.getString("username"))
                .put("title", "Saldo masuk").put("message", user.getString("name") + " mengirim saldo " + rupiah(amount) + "." + suffix)
                .put("link", "/notifications/" + id).put("is_already_read", false).put("date", now));
        return new JSONObject().put("success", true)
                .put("message", "Transfer saldo " + rupiah(amount) + " ke " + receiver.getString("name") + " berhasil.");
    }

    private void addHistory(JSONObject user, long debet, long kredit, String note, String date) throws JSONException {
        JSONArray history = data.getJSONArray("balance_history");
        history.put(new JSONObject().put("id", nextId(history)).put("user", user.getString("username")).put("debet", debet)
                .put("kredit", kredit).put("saldo_akhir", user.getLong("balance")).put("keterangan", note).put("tanggal", date));
    }

    private JSONObject deleteNotifications(JSONObject user, String type) throws JSONException {
        if (!type.equals("all") && !type.equals("already_read")) return fail("Jenis hapus tidak dikenal.");
        JSONArray all = data.getJSONArray("notifications"), kept = new JSONArray();
        int removed = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            boolean drop = n.getString("user").equals(user.getString("username")) && (type.equals("all") || n.getBoolean("is_already_read"));
            if (drop) removed++; else kept.put(n);
        }
        data.put("notifications", kept);
        return new JSONObject().put("success", true).put("message", removed + " notifikasi dihapus.");
    }

    private JSONObject markRead(JSONObject user, String id) throws JSONException {
        int marked = 0;
        for (JSONObject n : mine(data.getJSONArray("notifications"), user)) {
            if (id != null && !id.isEmpty() && !String.valueOf(n.getInt("id")).equals(id)) continue;
            n.put("is_already_read", true);
            marked++;
        }
        if (marked == 0 && id != null && !id.isEmpty()) return fail("Notifikasi tidak ditemukan.");
        return new JSONObject().put("success", true).put("message", marked + " notifikasi ditandai sudah dibaca.");
    }

    private JSONObject updateSecurity(JSONObject user, Map<String, String> p) throws JSONException {
        String otp = p.getOrDefault("otp", "none");
        if (!List.of("email", "sms", "none").contains(otp)) return fail("Metode OTP tidak dikenal.");
        user.getJSONObject("security").put("otp", otp).put("login_notify", "1".equals(p.get("login_notify")))
                .put("order_verify", "yes".equals(p.get("password_verify")));
        return new JSONObject().put("success", true).put("message", "Pengaturan keamanan disimpan.");
    }

    private JSONObject upload(JSONObject user, String kind, byte[] image) throws IOException, JSONException {
        if (image == null || image.length == 0) return fail("Foto tidak ditemukan.");
        File dir = new File(System.getProperty("standin.uploads", System.getProperty("java.io.tmpdir") + "/standin-uploads"));
        dir.mkdirs();
        Files.write(new File(dir, user.getString("username") + "-" + kind + ".jpg").toPath(), image);
        user.getJSONObject("verification").put(kind, true);
        return new JSONObject().put("success", true)
                .put("message", "Foto " + (kind.equals("ktp") ? "KTP" : "selfie") + " berhasil dikirim. Tim kami akan memeriksanya.");
    }

    // ---- helpers ----

    private static JSONObject ok(Object results) throws JSONException {
        return new JSONObject().put("success", true).put("results", results);
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    private static JSONObject page(List<JSONObject> rows, Map<String, String> a) throws JSONException {
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(a.getOrDefault("page", "1").trim()));
        } catch (NumberFormatException ignored) {
        }
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) results.put(rows.get(i));
        return new JSONObject().put("success", true).put("page", page)
                .put("pages", Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE)).put("results", results);
    }

    List<JSONObject> mine(JSONArray all, JSONObject user) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("user").equals(user.getString("username"))) rows.add(all.getJSONObject(i));
        }
        return rows;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> rows) {
        rows.sort((x, y) -> Integer.compare(y.optInt("id"), x.optInt("id")));
        return rows;
    }

    private static int nextId(JSONArray rows) throws JSONException {
        int max = 0;
        for (int i = 0; i < rows.length(); i++) max = Math.max(max, rows.getJSONObject(i).getInt("id"));
        return max + 1;
    }

    /** dari_tanggal / ke_tanggal (dd-MM-yyyy, inclusive; empty means open) against a "dd-MM-yyyy HH:mm" date. */
    private static boolean inRange(String date, Map<String, String> a) {
        String day = dayKey(date), from = dayKey(a.getOrDefault("dari_tanggal", "")), to = dayKey(a.getOrDefault("ke_tanggal", ""));
        return (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0);
    }

    /** "dd-MM-yyyy…" as "yyyyMMdd", which sorts by date; "" when it is no date. */
    private static String dayKey(String date) {
        Matcher m = Pattern.compile("^(\\d{2})-(\\d{2})-(\\d{4})").matcher(date.trim());
        return m.find() ? m.group(3) + m.group(2) + m.group(1) : "";
    }

    private static String now() {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ROOT).format(new Date());
    }

    static String number(long n) {
        return String.format(Locale.ROOT, "%,d", n).replace(',', '.');
    }

    static String rupiah(long n) {
        return "Rp " + number(n);
    }

    /** A path on this server ("/info/1") as an absolute URL; absolute URLs stay. */
    String url(String path) {
        return path.startsWith("/") ? base + path : path;
    }

    /** Section data with the image and link paths made absolute (the app's page URLs work either way). */
    private JSONArray absolute(JSONArray sections) throws JSONException {
        JSONArray out = new JSONArray(sections.toString());
        for (int i = 0; i < out.length(); i++) {
            JSONObject s = out.getJSONObject(i);
            JSONArray items = s.optJSONArray("data");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                if (item == null) continue;
                if (item.has("image")) item.put("image", url(item.getString("image")));
                if (item.has("url")) item.put("url", url(item.getString("url")));
            }
        }
        return out;
    }
}
