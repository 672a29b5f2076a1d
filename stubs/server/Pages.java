// Stand-in for the shop's server, used by runs and tests on this machine: the shop's HTML pages.
package server;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The few pages the app opens, built from the shop's data and the signed-in user (autologin cookie). */
class Pages {
    private final Shop shop;

    Pages(Shop shop) {
        this.shop = shop;
    }

    /** The page for a path, or null when there is none. */
    String render(String path, Map<String, String> p, JSONObject user) throws JSONException {
        String[] part = path.replaceAll("^/+|/+$", "").split("/");
        String page = part[0].isEmpty() ? "panel" : part[0];
        String id = part.length > 1 ? part[part.length - 1] : "";
        JSONObject data = shop.data;
        switch (page) {
            case "panel":
                return wrap("Beranda", user == null ? "<p>Silakan login untuk melihat akun kamu.</p>"
                        : "<p>Halo, " + esc(user.getString("name")) + ".</p><p>Saldo: <b>" + Shop.rupiah(user.getLong("balance")) + "</b></p>"
                        + list(shop.mine(data.getJSONArray("transactions"), user), "produk", "status"));
            case "tos": return wrap("Syarat dan Ketentuan", data.getString("tos"));
            case "privacy-policy": return wrap("Kebijakan Privasi", data.getString("privacy_policy"));
            case "info": return article("Info", data.getJSONArray("info"), "info", id);
            case "blog": return article("Blog", data.getJSONArray("blog"), "blog", id);
            case "faq": {
                StringBuilder sb = new StringBuilder();
                JSONArray faq = data.getJSONArray("faq");
                for (int i = 0; i < faq.length(); i++) {
                    sb.append("<h3>").append(esc(faq.getJSONObject(i).getString("q"))).append("</h3><p>")
                            .append(esc(faq.getJSONObject(i).getString("a"))).append("</p>");
                }
                return wrap("FAQ", sb.toString());
            }
            case "contact": return wrap("Hubungi Kami", data.getString("contact"));
            case "notifications": {
                if (user == null) return wrap("Notifikasi", "<p>Silakan login.</p>");
                for (JSONObject n : shop.mine(data.getJSONArray("notifications"), user)) {
                    if (String.valueOf(n.getInt("id")).equals(id)) {
                        return wrap(n.getString("title"), "<p>" + esc(n.getString("message")) + "</p><p>" + n.getString("date") + "</p>");
                    }
                }
                return null;
            }
            case "deposit": {
                if (user == null) return wrap("Deposit", "<p>Silakan login untuk deposit.</p>");
                if (!id.isEmpty()) {
                    for (JSONObject h : shop.mine(data.getJSONArray("balance_history"), user)) {
                        if (String.valueOf(h.getInt("id")).equals(id) && h.getLong("kredit") > 0) {
                            return wrap("Deposit #" + id, "<p>" + esc(h.getString("keterangan")) + ": <b>"
                                    + Shop.rupiah(h.getLong("kredit")) + "</b></p><p>" + h.getString("tanggal") + "</p>");
                        }
                    }
                    return null;
                }
                JSONObject deposit = data.getJSONObject("deposit");
                StringBuilder banks = new StringBuilder("<ul>");
                for (int i = 0; i < deposit.getJSONArray("banks").length(); i++) {
                    banks.append("<li>").append(esc(deposit.getJSONArray("banks").getString(i))).append("</li>");
                }
                return wrap("Deposit", "<p>Saldo kamu: <b>" + Shop.rupiah(user.getLong("balance")) + "</b></p><p>Deposit minimal "
                        + Shop.rupiah(deposit.getLong("min")) + " ke salah satu rekening:</p>" + banks + "</ul>");
            }
            case "order": {
                JSONObject product = shop.product(p.getOrDefault("product_id", id));
                if (product == null) return wrap("Order", "<p>Pilih produk terlebih dahulu.</p>");
                String body = "<p>" + esc(product.getString("name")) + ": <b>" + product.getString("price_str") + "</b></p>"
                        + "<p>Nomor tujuan: " + esc(p.getOrDefault("phone", "-")) + "</p>";
                if (user != null) {
                    body += user.getLong("balance") >= product.getLong("price") ? "<p>Saldo cukup.</p>"
                            : "<p>Saldo tidak mencukupi, silakan deposit.</p>";
                }
                return wrap("Order", body);
            }
            case "verifications": {
                if (user == null) return wrap("Verifikasi", "<p>Silakan login.</p>");
                JSONObject v = user.getJSONObject("verification");
                return wrap("Verifikasi Akun", "<p>KTP: " + (v.getBoolean("ktp") ? "terkirim" : "belum") + "</p>"
                        + "<button onclick=\"w38s.takePhotoKTP()\">Foto KTP</button>"
                        + "<p>Selfie: " + (v.getBoolean("selfie") ? "terkirim" : "belum") + "</p>"
                        + "<button onclick=\"w38s.takePhotoSelfie()\">Foto selfie</button>");
            }
            case "account": case "settings": case "password": case "pin-trx": case "pin-app": {
                String what = page.equals("account") || page.equals("settings") ? id : page;
                String title = what.equals("password") ? "Ganti Password" : what.equals("pin-trx") ? "PIN Transaksi"
                        : what.equals("pin-app") ? "PIN Aplikasi" : what.isEmpty() ? "Akun" : null;
                if (title == null) return null;
                return wrap(title, user == null ? "<p>Silakan login.</p>" : "<p>Akun: " + esc(user.getString("username")) + "</p>");
            }
            case "product": {
                JSONObject product = shop.product(id);
                if (product == null) return null;
                return wrap(product.getString("name"), "<p><b>" + product.getString("price_str") + "</b></p>" + product.getString("description")
                        + (product.getString("status").equals("available") ? "<p><a href=\"/order?product_id=" + id + "\">Beli</a></p>" : "<p>Stok habis.</p>"));
            }
            case "produk": return category(part.length > 1 ? "/produk/" + id : "");
            default:
                return null;
        }
    }

    /** A category tile's page (by its url in product_categories): the products whose name starts with the tile's title. */
    private String category(String url) throws JSONException {
        JSONArray sections = shop.data.getJSONArray("product_categories");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray tiles = sections.getJSONObject(i).getJSONArray("contents");
            for (int j = 0; j < tiles.length(); j++) {
                if (!tiles.getJSONObject(j).getString("url").equals(url)) continue;
                String title = tiles.getJSONObject(j).getString("title");
                StringBuilder sb = new StringBuilder("<ul>");
                JSONArray products = shop.data.getJSONArray("products");
                for (int k = 0; k < products.length(); k++) {
                    JSONObject product = products.getJSONObject(k);
                    if (!product.getString("name").toLowerCase().startsWith(title.toLowerCase())) continue;
                    sb.append("<li><a href=\"/product/").append(product.getInt("id")).append("\">").append(esc(product.getString("name")))
                            .append("</a> ").append(Shop.rupiah(product.getLong("price"))).append("</li>");
                }
                return wrap(title, sb.length() > 4 ? sb + "</ul>" : "<p>Belum ada produk untuk kategori ini.</p>");
            }
        }
        return null;
    }

    /** A list page of {id, title, content, date} items, or one item's page when id is given. */
    private String article(String title, JSONArray items, String path, String id) throws JSONException {
        StringBuilder sb = new StringBuilder("<ul>");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (String.valueOf(item.getInt("id")).equals(id)) {
                return wrap(item.getString("title"), item.getString("content") + "<p><small>" + item.getString("date") + "</small></p>");
            }
            sb.append("<li><a href=\"/").append(path).append('/').append(item.getInt("id")).append("\">")
                    .append(esc(item.getString("title"))).append("</a></li>");
        }
        return id.isEmpty() ? wrap(title, sb + "</ul>") : null;
    }

    private static String list(List<JSONObject> rows, String name, String status) throws JSONException {
        StringBuilder sb = new StringBuilder("<ul>");
        for (JSONObject row : rows) {
            sb.append("<li>").append(esc(row.getString(name))).append(" (").append(esc(row.getString(status))).append(")</li>");
        }
        return sb.append("</ul>").toString();
    }

    static String wrap(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
