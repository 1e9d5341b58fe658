package backend;

import backend.StubBackend.Multipart;
import backend.StubBackend.Req;
import backend.StubBackend.Res;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The stand-in's routes and state (users, sessions, favourites, carts, uploads), computed from data.json and the request. */
final class Backend {
    private static final String BASE = "https://backend.example", V1 = "/api/v1/android/", V2 = "/api/v2/android/";
    private static final Map<String, String> API_PREFIX = Map.ofEntries(
            Map.entry("cms.example", V1), Map.entry("backend.example", V1), Map.entry("api.example", V1), Map.entry("shop.example", V1),
            Map.entry("api.newsapp.example", V1), Map.entry("publisher-panel.example", V1), Map.entry("publisher.example", V1),
            Map.entry("publisher-one.example", V1), Map.entry("publisher-two.example", V2), Map.entry("publisher-three.example", V2),
            Map.entry("publisher-four.example", V2));
    /** Retrofit's host: failures carry a non-2xx status and result.message */
    private static final String RETROFIT = "api.newsapp.example";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String[] MENUS = {"left_menu", "top_menu", "header_menu"};

    private final JsonObject data;
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, List<CartLine>> carts = new HashMap<>();
    private final Map<String, Set<String>> claims = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    static final class User {
        String email, password, username, firstName, lastName, googleId;
        boolean admin;
        final Set<Integer> favouriteArticles = new LinkedHashSet<>(), favouriteCategories = new LinkedHashSet<>();
        final List<Upload> content = new ArrayList<>();
        final Map<String, Integer> subscriptions = new LinkedHashMap<>();
        Upload profileImage;
    }

    static final class Upload {
        String title, type, url;
        byte[] bytes;
    }

    static final class CartLine {
        JsonObject product, option;
        int quantity;
    }

    /** A failure: the message goes into the error envelope, sent with this HTTP status. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    Backend(String json) {
        data = JsonParser.parseString(json).getAsJsonObject();
        for (JsonObject u : each("users")) {
            User user = new User();
            user.email = str(u, "email");
            user.password = str(u, "password");
            user.username = str(u, "username");
            user.firstName = str(u, "first_name");
            user.lastName = str(u, "last_name");
            user.admin = u.has("admin") && u.get("admin").getAsBoolean();
            users.add(user);
        }
    }

    synchronized Res handle(Req r) {
        try {
            return route(r);
        } catch (Fail f) {
            return Res.json(f.status, GSON.toJson(obj("success", false, "error", obj("message", f.getMessage()),
                    "result", RETROFIT.equals(r.host) ? obj("message", f.getMessage()) : null)));
        }
    }

    private Res route(Req r) {
        String p = r.path;
        if (r.host.equals("radio.example") && p.startsWith("/;stream/")) return new Res(200, "audio/wav", Media.wav(p, 3));
        if (r.host.equals("backend.example")) {
            if (p.startsWith("/images/")) return image(p.substring(8));
            if (p.startsWith("/files/")) return epub(p.substring(7));
            if (p.startsWith("/stream/") && p.length() > 8) return new Res(200, "audio/wav", Media.wav(p, 3));
            if (p.startsWith("/pages/")) return page(p.substring(7));
            if (p.startsWith("/uploads/")) {
                Upload up = uploads.get(BASE + p);
                if (up == null) throw new Fail(404, "No upload " + p);
                return new Res(200, up.type, up.bytes);
            }
        }
        String prefix = API_PREFIX.get(r.host);
        if (prefix == null || !p.startsWith(prefix) || p.length() == prefix.length()) throw unknown(r);
        String[] s = p.substring(prefix.length()).split("/", -1);
        switch (r.host) {
            case "cms.example":
                return cms(r, s);
            case "publisher-panel.example":
                if (s[0].equals("getArticleId")) return articleId(r, s);
                if (s[0].equals("getSearch")) return search(r, s);
                throw unknown(r);
            case "api.example":
                if (s[0].equals("logout")) return logout(r, s);
                throw unknown(r);
            case "shop.example": {
                if (!s[0].equals("cart")) throw unknown(r);
                expect(r, s, "POST", 0);
                boolean in = user(r) != null;
                return ok(obj("success", in, "message", in ? "" : "Log in to see your cart", "html", in ? cartHtml(r.header("x-authorized")) : null));
            }
            case "publisher.example":
                if (s[0].equals("checkTimeSubscription")) return subscribe(r, s);
                throw unknown(r);
            case RETROFIT:
                return retrofit(r, s);
            case "backend.example":
                return backend(r, s);
            default: // publisher-one..four serve only the issue endpoint
                if (s[0].equals("getIssue")) return issue(r, s);
                throw unknown(r);
        }
    }

    // ---------------------------------------------------------------- hosts

    private Res cms(Req r, String[] s) {
        switch (s[0]) {
            case "getSettings":
            case "getSettingsMapApp":
                expect(r, s, "GET", 0);
                return ok(data.get("settings"));
            case "getArticle": {
                expect(r, s, "GET", 1);
                JsonObject a = find("articles", s[1], "Article");
                return ok(obj("id", a.get("id"), "title", a.get("title"), "url", a.get("url")));
            }
            case "getArticleId":
                return articleId(r, s);
            default:
                throw unknown(r);
        }
    }

    private Res retrofit(Req r, String[] s) {
        switch (s[0]) {
            case "getRelatedArticles": {
                expect(r, s, "GET", 1);
                JsonObject a = lookup("articles", s[1]);
                if (a == null) throw new Fail(404, "Article " + s[1] + " not found");
                return Res.json(200, GSON.toJson(obj("result", a.has("related") ? a.get("related") : new JsonArray())));
            }
            case "uploadContent": {
                expect(r, s, "POST", 0);
                User user = uploader(r);
                String title = r.param("title"), text = r.param("text");
                if (empty(title) || empty(text)) throw new Fail(400, "A title and a text are required");
                Multipart.Part file = r.file("image") != null ? r.file("image") : r.file("video");
                if (file == null || file.data.length == 0) throw new Fail(400, "Attach an image or a video");
                Upload up = store(file, "content" + (user.content.size() + 1));
                up.title = title;
                user.content.add(up);
                return ok(obj("message", "\"" + title + "\"" + (user.admin ? " is published" : " was sent for review")));
            }
            case "uploadUserProfileImage": {
                expect(r, s, "POST", 0);
                User user = uploader(r);
                Multipart.Part image = r.file("image");
                if (image == null || image.data.length == 0) throw new Fail(400, "Choose an image first");
                user.profileImage = store(image, "profile");
                return ok(obj("message", "Your profile image was updated"));
            }
            default:
                throw unknown(r);
        }
    }

    private Res backend(Req r, String[] s) {
        switch (s[0]) {
            case "login": {
                expect(r, s, "POST", 0);
                String id = !empty(r.param("email")) ? r.param("email") : r.param("username"), password = r.params.get("password");
                if (empty(id) || empty(password)) throw new Fail(200, "E-mail and password are required");
                User user = byLogin(id);
                if (user == null || user.password == null || !user.password.equals(password)) throw new Fail(200, "Wrong e-mail or password");
                return ok(login(user, ("me".equalsIgnoreCase(r.param("lang")) ? "Dobrodošli, " : "Welcome, ") + display(user)));
            }
            case "register":
                expect(r, s, "POST", 0);
                return register(r);
            case "passwordForgot": {
                expect(r, s, "POST", 0);
                String email = r.param("email");
                if (empty(email)) throw new Fail(200, "Enter your e-mail address");
                User user = byLogin(email);
                if (user == null) throw new Fail(200, "No account found for " + email);
                return ok(obj("message", "Instructions to reset your password were sent to " + user.email));
            }
            case "signInGoogle":
                expect(r, s, "POST", 0);
                return google(r);
            case "userProfile":
            case "subscriptionsOfUser": { // success false makes the app log out, so no error envelope here
                expect(r, s, "GET", 0);
                User user = user(r);
                String message = user != null ? "" : r.header("x-authorized") == null ? "Please log in" : "Your session has expired, please log in again";
                return ok(obj("success", user != null, "message", message,
                        "html", user == null ? null : s[0].equals("userProfile") ? profileHtml(user) : subscriptionsHtml(user)));
            }
            case "getMenu": {
                expect(r, s, "GET", 1);
                JsonObject menu = menu(s[1]);
                if (menu == null) throw new Fail(200, "Menu " + s[1] + " not found");
                return ok(menu);
            }
            case "getIssue":
                return issue(r, s);
            case "getIssues": { // the app toasts any non-null message instead of showing the page
                expect(r, s, "POST", 1);
                JsonObject c = lookup("categories", s[1]);
                return ok(obj("success", c != null, "message", c == null ? "Category " + s[1] + " not found" : null, "html", c == null ? null : issuesHtml(c)));
            }
            case "favoriteArticles":
                return favouriteArticles(r, s);
            case "favorites": {
                expect(r, s, "POST", 0);
                User user = needUser(r);
                JsonObject c = find("categories", required(r, "category_id"), "Category");
                String action = String.valueOf(r.param("action")), name = str(c, "name");
                if (action.equals("favourite"))
                    return ok(obj("message", name + (user.favouriteCategories.add(c.get("id").getAsInt()) ? " was added to" : " is already in") + " your categories"));
                if (action.equals("unfavourite"))
                    return ok(obj("message", name + (user.favouriteCategories.remove(c.get("id").getAsInt()) ? " was removed from" : " was not in") + " your categories"));
                throw new Fail(200, "Unknown action " + action);
            }
            case "getCategory":
                expect(r, s, "GET", 1);
                return ok(obj("url", str(find("categories", s[1], "Category"), "url")));
            case "openMatch":
            case "openGamePlayer":
            case "openBoxScore":
                expect(r, s, "GET", 1);
                return ok(obj("html", matchHtml(find("matches", s[1], "Match"), s[0])));
            case "openRoster": {
                expect(r, s, "GET", 1);
                JsonObject roster = find("rosters", s[1], "Roster");
                StringBuilder rows = new StringBuilder();
                for (JsonElement e : roster.getAsJsonArray("players")) {
                    JsonObject pl = e.getAsJsonObject();
                    rows.append(row(str(pl, "number"), str(pl, "name"), str(pl, "position")));
                }
                return ok(obj("html", page(str(roster, "team"), "<table class=\"roster\">" + rows + "</table>")));
            }
            case "addToCart":
            case "addToCartNew":
                expect(r, s, "POST", s[0].equals("addToCart") ? 1 : 2);
                return addToCart(r, s);
            case "subscriptionOffers": {
                expect(r, s, "POST", 0);
                boolean in = user(r) != null;
                return ok(obj("success", in, "message", in ? "" : "Log in to see the subscription offers", "html", in ? offersHtml() : null));
            }
            case "couponForm": {
                expect(r, s, "GET", 1);
                JsonObject coupon = find("coupons", s[1], "Coupon");
                StringBuilder form = new StringBuilder("<form method=\"post\" action=\"" + BASE + V1 + "couponForm/" + esc(s[1]) + "\">");
                for (JsonElement f : coupon.getAsJsonArray("fields"))
                    form.append("<label>").append(esc(f.getAsString())).append(" <input name=\"").append(esc(f.getAsString())).append("\"></label>");
                form.append("<button type=\"submit\">Get ").append(esc(str(coupon, "discount"))).append("</button></form>");
                return ok(obj("html", page(str(coupon, "title"), form.toString()), "message", ""));
            }
            case "claimDiscount": { // claims are kept per user, or per device for anonymous users
                expect(r, s, "GET", 1);
                JsonObject discount = find("discounts", s[1], "Discount");
                User user = user(r);
                String who = user != null ? user.email : String.valueOf(r.header("x-android-uuid"));
                boolean first = claims.computeIfAbsent(who, w -> new LinkedHashSet<>()).add(s[1]);
                return ok(obj("message", (first ? "You claimed: " : "You have already claimed: ") + str(discount, "title")));
            }
            case "showDiscount": { // the result is a prize index or the prize's text
                expect(r, s, "GET", 2);
                JsonObject discount = find("discounts", s[1], "Discount");
                JsonArray prizes = discount.getAsJsonArray("prizes");
                String prize = s[2].matches("\\d{1,6}") && Integer.parseInt(s[2]) < prizes.size() ? prizes.get(Integer.parseInt(s[2])).getAsString() : s[2];
                return ok(obj("success", true, "message", "", "html", page(str(discount, "title"), "<p class=\"prize\">Your prize: " + esc(prize)
                        + "</p><button onclick=\"WAI.claimDiscount('" + esc(s[1]) + "')\">Claim</button>")));
            }
            case "gridReels": {
                expect(r, s, "GET", 1);
                JsonObject reel = find("reels", s[1], "Reel");
                StringBuilder grid = new StringBuilder("<div class=\"grid\">");
                for (JsonElement e : reel.getAsJsonArray("videos")) {
                    JsonObject v = e.getAsJsonObject();
                    grid.append("<figure><video src=\"").append(esc(str(v, "url"))).append("\" controls></video><figcaption>")
                            .append(esc(str(v, "title"))).append("</figcaption></figure>");
                }
                return ok(obj("success", true, "message", "", "html", page(str(reel, "title"), grid + "</div>")));
            }
            case "isAdmin":
                expect(r, s, "GET", 0);
                return ok(obj("success", true, "isAdmin", needUser(r).admin, "message", ""));
            case "qr": { // the scanned URL .../qr/<categoryId>; the app's fallback loads .../qr/<categoryId>/html
                if (s.length == 3 && s[2].equals("html")) {
                    expect(r, s, "GET", 2);
                    return Res.html(200, categoryPage(find("categories", s[1], "Category")));
                }
                expect(r, s, "GET", 1);
                JsonObject c = lookup("categories", s[1]);
                if (c == null) return ok(obj("message", "QR code " + s[1] + " does not belong to any category")); // no url: the app shows the message
                return ok(obj("url", c.get("url"), "message", str(c, "name"), "type", c.get("type"), "featuredImage", c.get("featuredImage")));
            }
            case "apiCall": // a push's apiCallUrl: the call itself is what counts (see StubBackend.requests())
                if (s.length < 2 || s[1].isEmpty()) throw unknown(r);
                if (!r.method.equals("GET")) throw new Fail(200, "apiCall expects GET, got " + r.method);
                return ok(obj("message", "ok"));
            case "push": { // a push's jsonUrl: the article's title and summary
                expect(r, s, "GET", 1);
                JsonObject a = lookup("articles", s[1]);
                if (a == null) throw new Fail(200, "Push " + s[1] + " not found");
                return ok(obj("title", a.get("title"), "description", a.get("summary")));
            }
            default:
                throw unknown(r);
        }
    }

    // ---------------------------------------------------------------- longer endpoints

    private Res articleId(Req r, String[] s) {
        expect(r, s, "POST", 0);
        String url = normalise(required(r, "url"));
        for (JsonObject a : each("articles")) {
            if (normalise(str(a, "url")).equals(url)) return ok(obj("found", true, "articleId", a.get("id")));
        }
        return ok(obj("found", false, "articleId", 0));
    }

    private Res search(Req r, String[] s) {
        expect(r, s, "GET", 0);
        String q = r.param("search") == null ? "" : r.param("search");
        StringBuilder list = new StringBuilder();
        for (JsonObject a : each("articles")) {
            if (str(a, "title").toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT)))
                list.append("<li><a href=\"").append(esc(str(a, "url"))).append("\">").append(esc(str(a, "title"))).append("</a></li>");
        }
        return Res.html(200, page("Search: " + q, list.length() == 0 ? "<p>Nothing found</p>" : "<ul>" + list + "</ul>"));
    }

    private Res logout(Req r, String[] s) {
        expect(r, s, "POST", 0);
        String token = r.header("x-authorized");
        if (empty(token)) throw new Fail(200, "Not logged in");
        User user = sessions.remove(token);
        if (user == null) throw new Fail(200, "Unknown session, already logged out");
        carts.remove(token);
        return ok(obj("message", "Goodbye, " + display(user)));
    }

    private Res subscribe(Req r, String[] s) {
        expect(r, s, "PUT", 2);
        JsonObject issue = find("issues", s[1], "Issue");
        if (!s[2].matches("\\d{1,3}") || Integer.parseInt(s[2]) == 0) throw new Fail(200, "Subscription period " + s[2] + " is not a number of months");
        User user = user(r);
        if (user != null) user.subscriptions.merge(str(issue, "id"), Integer.parseInt(s[2]), Integer::sum);
        return ok(obj("success", true, "message", "", "html", null));
    }

    private Res issue(Req r, String[] s) { // the app toasts a non-null message, so it is null on success
        expect(r, s, "POST", 1);
        JsonObject issue = lookup("issues", s[1]);
        if (issue == null) return ok(obj("message", "Issue " + s[1] + " not found", "issue", null));
        return ok(obj("message", null, "issue", obj("id", issue.get("id"), "name", issue.get("name"), "cover", issue.get("cover"),
                "pdf_url", issue.get("pdf_url"), "ebook", issue.get("ebook"), "pages", issue.get("pages"))));
    }

    private Res register(Req r) { // answers LoginResponse: a refusal is success false with a message
        String email = r.param("email"), password = r.params.get("password"), repeat = r.params.get("repeat_password");
        String username = r.param("username"), birth = r.param("date_of_birth");
        String problem = null;
        if (empty(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) problem = "A valid e-mail address is required";
        else if (empty(password) || password.length() < 6) problem = "The password must have at least 6 characters";
        else if (repeat != null && !repeat.equals(password)) problem = "The passwords do not match";
        else if (byLogin(email) != null) problem = "The e-mail " + email + " is already registered";
        else if (!empty(username) && byLogin(username) != null) problem = "The username " + username + " is taken";
        else if (!empty(birth) && !birth.matches("\\d{4}-\\d{2}-\\d{2}")) problem = "The date of birth must be written yyyy-MM-dd";
        if (problem != null) return ok(obj("success", false, "message", problem, "html", null));
        User user = new User();
        user.email = email;
        user.password = password;
        user.username = empty(username) ? null : username;
        user.firstName = r.param("first_name");
        user.lastName = r.param("last_name");
        users.add(user);
        return ok(obj("success", true, "message", "Registration complete for " + email, "html", null));
    }

    private Res google(Req r) { // a JWT names its user by the payload's e-mail; any other token is the key itself
        String token = r.param("gToken");
        if (empty(token)) throw new Fail(200, "Google sign-in failed: no token");
        JsonObject claims = new JsonObject();
        String[] jwt = token.split("\\.");
        if (jwt.length == 3) {
            try {
                claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException notJwt) {
                claims = new JsonObject();
            }
        }
        String email = claims.has("email") ? claims.get("email").getAsString() : null;
        User user = null;
        for (User u : users) if (email != null ? email.equalsIgnoreCase(u.email) : token.equals(u.googleId)) user = u;
        if (user == null) {
            user = new User();
            user.googleId = token;
            user.email = email != null ? email : "google-" + UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString().substring(0, 8) + "@users.example";
            user.firstName = claims.has("given_name") ? claims.get("given_name").getAsString() : "Google";
            user.lastName = claims.has("family_name") ? claims.get("family_name").getAsString() : "User";
            users.add(user);
        }
        return ok(login(user, "Signed in with Google as " + user.email));
    }

    private Res favouriteArticles(Req r, String[] s) {
        if (r.method.equals("GET")) {
            expect(r, s, "GET", 0);
            StringBuilder list = new StringBuilder();
            for (int id : needUser(r).favouriteArticles)
                list.append("<li><a href=\"javascript:WAI.openArticle(").append(id).append(")\">").append(esc(str(lookup("articles", "" + id), "title"))).append("</a></li>");
            return ok(obj("success", true, "message", "", "html", page("Favourite articles", list.length() == 0 ? "<p>No favourite articles yet</p>" : "<ul>" + list + "</ul>")));
        }
        expect(r, s, "POST", 0);
        User user = needUser(r);
        JsonObject a = find("articles", required(r, "article_id"), "Article");
        String action = String.valueOf(r.param("action")), title = "\"" + str(a, "title") + "\"";
        if (action.equals("favorite"))
            return ok(obj("message", title + (user.favouriteArticles.add(a.get("id").getAsInt()) ? " was added to your favourites" : " is already a favourite")));
        if (action.equals("unfavorite"))
            return ok(obj("message", title + (user.favouriteArticles.remove(a.get("id").getAsInt()) ? " was removed from your favourites" : " was not a favourite")));
        throw new Fail(200, "Unknown action " + action);
    }

    private Res addToCart(Req r, String[] s) {
        User user = needUser(r);
        JsonObject product = find("products", s[1], "Product"), option = null;
        if (s.length > 2 && (option = lookupIn(product.getAsJsonArray("options"), s[2])) == null)
            throw new Fail(200, "Product " + s[1] + " has no option " + s[2]);
        String token = r.header("x-authorized");
        List<CartLine> cart = carts.computeIfAbsent(token, t -> new ArrayList<>());
        CartLine line = null;
        for (CartLine l : cart) if (l.product == product && l.option == option) line = l;
        if (line == null) {
            cart.add(line = new CartLine());
            line.product = product;
            line.option = option;
        }
        line.quantity++;
        return ok(obj("message", itemName(line) + " was added to your cart, " + display(user), "triggerCart", cartHtml(token)));
    }

    // ---------------------------------------------------------------- files and pages

    private Res image(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (dot <= 0 || name.contains("/") || !ext.matches("png|jpe?g")) throw new Fail(404, "No image " + name);
        boolean png = ext.equals("png");
        return new Res(200, png ? "image/png" : "image/jpeg", Media.image(name.substring(0, dot), png ? "png" : "jpg"));
    }

    private Res epub(String name) { // only the e-books of the data have a file
        for (JsonObject issue : each("issues")) {
            if (issue.get("ebook").getAsBoolean() && str(issue, "pdf_url").equals(BASE + "/files/" + name))
                return new Res(200, "application/epub+zip", Media.epub(str(issue, "id"), str(issue, "name")));
        }
        throw new Fail(404, "No file " + name);
    }

    private Res page(String id) { // the pages of the menu items' and categories' URLs
        if (id.startsWith("category/")) return Res.html(200, categoryPage(find("categories", id.substring(9), "Category")));
        JsonObject m = menu(id);
        if (m == null) return Res.html(404, page("Not found", "<p>No page " + esc(id) + "</p>"));
        return Res.html(200, page(str(m, "title"), "<p>Page of menu item " + esc(id) + " (" + esc(str(m, "type")) + ")</p>"));
    }

    private Upload store(Multipart.Part part, String kind) {
        Upload up = new Upload();
        String type = part.type == null ? "" : part.type, name = part.filename.toLowerCase(Locale.ROOT);
        if (type.isEmpty() || type.contains("*")) // OkHttp sends image/* or video/*
            up.type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") || type.startsWith("video") ? "video/mp4" : "image/jpeg";
        else up.type = type;
        up.bytes = part.data;
        up.url = BASE + "/uploads/" + (uploads.size() + 1) + "/" + kind + "-" + part.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        uploads.put(up.url, up);
        return up;
    }

    // ---------------------------------------------------------------- html

    private String profileHtml(User u) {
        StringBuilder b = new StringBuilder("<p class=\"email\">" + esc(u.email) + "</p>");
        b.append(u.profileImage == null ? "<p class=\"no-image\">No profile image</p>" : "<img id=\"profile-image\" src=\"" + esc(u.profileImage.url) + "\" alt=\"Profile image\">");
        b.append("<button onclick=\"WAI.uploadProfileImage()\">Change image</button><p class=\"uploads\">Uploaded content: ").append(u.content.size()).append("</p><ul>");
        for (Upload up : u.content) b.append("<li><a href=\"").append(esc(up.url)).append("\">").append(esc(up.title)).append("</a></li>");
        List<String> names = new ArrayList<>();
        for (int id : u.favouriteCategories) names.add(str(lookup("categories", "" + id), "name"));
        b.append("</ul><p class=\"favourites\">Favourite articles: ").append(u.favouriteArticles.size()).append("</p><p class=\"categories\">Favourite categories: ")
                .append(esc(names.isEmpty() ? "none" : String.join(", ", names))).append("</p><button onclick=\"WAI.logout()\">Log out</button>");
        return page(display(u), b.toString());
    }

    private String subscriptionsHtml(User u) {
        StringBuilder b = new StringBuilder();
        u.subscriptions.forEach((id, months) -> b.append("<li>").append(esc(str(lookup("issues", id), "name"))).append(": ").append(months(months)).append("</li>"));
        return page("Subscriptions", b.length() == 0 ? "<p>No subscriptions</p>" : "<ul>" + b + "</ul>");
    }

    private String issuesHtml(JsonObject category) {
        StringBuilder b = new StringBuilder("<ul class=\"issues\">");
        for (JsonObject i : each("issues")) {
            if (str(i, "category").equals(str(category, "id")))
                b.append("<li><a href=\"javascript:WAI.openIssue('").append(esc(str(i, "id"))).append("')\"><img src=\"").append(esc(str(i, "cover")))
                        .append("\" alt=\"\">").append(esc(str(i, "name"))).append("</a></li>");
        }
        return page(str(category, "name"), b + "</ul>");
    }

    private String matchHtml(JsonObject m, String view) {
        String home = str(m, "home"), away = str(m, "away"), body;
        if (view.equals("openMatch")) {
            body = "<p class=\"score\">" + esc(str(m, "score")) + "</p>";
        } else if (view.equals("openGamePlayer")) {
            StringBuilder b = new StringBuilder("<ul class=\"players\">");
            for (JsonElement pl : m.getAsJsonArray("players")) b.append("<li>").append(esc(pl.getAsString())).append("</li>");
            body = b + "</ul>";
        } else {
            StringBuilder b = new StringBuilder("<table class=\"box-score\">" + row("Period", home, away));
            int period = 0;
            for (JsonElement e : m.getAsJsonArray("box_score")) b.append(row("" + ++period, e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray().get(1).getAsString()));
            body = b + "</table>";
        }
        return page(home + " – " + away, body);
    }

    private String cartHtml(String token) {
        List<CartLine> cart = carts.getOrDefault(token, List.of());
        if (cart.isEmpty()) return page("Cart", "<p>Your cart is empty</p>");
        StringBuilder b = new StringBuilder("<table class=\"cart\">");
        double total = 0;
        for (CartLine l : cart) {
            double sum = l.product.get("price").getAsDouble() * l.quantity;
            total += sum;
            b.append(row(itemName(l), "" + l.quantity, money(sum)));
        }
        return page("Cart", b + "</table><p class=\"total\">Total: " + money(total) + "</p>");
    }

    private String offersHtml() {
        StringBuilder b = new StringBuilder("<ul class=\"offers\">");
        for (JsonObject o : each("offers"))
            b.append("<li>").append(esc(str(o, "name"))).append(": ").append(money(o.get("price").getAsDouble())).append(" for ").append(months(o.get("months").getAsInt())).append("</li>");
        return page("Subscription offers", b + "</ul>");
    }

    private String categoryPage(JsonObject c) {
        return issuesHtml(c).replaceFirst("</h1>", "</h1><img src=\"" + esc(str(c, "featuredImage")) + "\" alt=\"\">");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String row(String... cells) {
        StringBuilder b = new StringBuilder("<tr>");
        for (String c : cells) b.append("<td>").append(esc(c)).append("</td>");
        return b + "</tr>";
    }

    // ---------------------------------------------------------------- helpers

    private static Res ok(JsonElement result) {
        return Res.json(200, GSON.toJson(obj("success", true, "error", null, "result", result)));
    }

    /** A JSON object from key, value pairs (values: strings, numbers, booleans, JSON elements or null). */
    private static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
        return o;
    }

    /** Checks the method and that the path holds exactly `args` non-empty segments after the endpoint name. */
    private static void expect(Req r, String[] s, String method, int args) {
        if (s.length != args + 1) throw unknown(r);
        for (String seg : s) if (seg.isEmpty()) throw unknown(r);
        if (!r.method.equals(method)) throw new Fail(RETROFIT.equals(r.host) ? 405 : 200, s[0] + " expects " + method + ", got " + r.method);
    }

    private static Fail unknown(Req r) {
        return new Fail(404, "No such endpoint: " + r.method + " " + r.host + r.path);
    }

    private static String required(Req r, String name) {
        if (empty(r.param(name))) throw new Fail(200, name + " is required");
        return r.param(name);
    }

    private User user(Req r) {
        String token = r.header("x-authorized");
        return token == null ? null : sessions.get(token);
    }

    private User needUser(Req r) {
        User user = user(r);
        if (user == null) throw new Fail(200, r.header("x-authorized") == null ? "Please log in first" : "Your session has expired, please log in again");
        return user;
    }

    private User uploader(Req r) {
        User user = user(r);
        if (user == null) throw new Fail(401, r.header("x-authorized") == null ? "Log in to upload" : "Your session has expired, please log in again");
        return user;
    }

    private User byLogin(String id) {
        for (User u : users) if (id.equalsIgnoreCase(u.email) || id.equalsIgnoreCase(u.username)) return u;
        return null;
    }

    private JsonObject login(User user, String message) { // a new random token per login
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, user);
        return obj("token", token, "email", user.email, "first_name", user.firstName, "last_name", user.lastName, "message", message);
    }

    /** The item of data[array] with this id, or a Fail "<what> <id> not found". */
    private JsonObject find(String array, String id, String what) {
        JsonObject o = lookup(array, id);
        if (o == null) throw new Fail(200, what + " " + id + " not found");
        return o;
    }

    private JsonObject lookup(String array, String id) {
        return lookupIn(data.getAsJsonArray(array), id);
    }

    private static JsonObject lookupIn(JsonArray items, String id) {
        if (items != null) for (JsonElement e : items) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** The menu item with this id in any language's left, top or header menu, their sub menus and right menus. */
    private JsonObject menu(String id) {
        for (JsonElement lang : data.getAsJsonObject("settings").getAsJsonArray("languages")) {
            for (String key : MENUS) {
                JsonObject m = findMenu(lang.getAsJsonObject().getAsJsonArray(key), id);
                if (m != null) return m;
            }
        }
        return null;
    }

    private static JsonObject findMenu(JsonArray menus, String id) {
        if (menus == null) return null;
        for (JsonElement e : menus) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("id").getAsString().equals(id)) return m;
            for (String key : new String[]{"sub_menus", "right_menu"}) {
                JsonObject inner = m.has(key) && m.get(key).isJsonArray() ? findMenu(m.getAsJsonArray(key), id) : null;
                if (inner != null) return inner;
            }
        }
        return null;
    }

    private List<JsonObject> each(String array) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(array)) out.add(e.getAsJsonObject());
        return out;
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static String itemName(CartLine l) {
        return str(l.product, "name") + (l.option == null ? "" : " (" + str(l.option, "name") + ")");
    }

    private static String display(User u) {
        String name = ((u.firstName == null ? "" : u.firstName) + " " + (u.lastName == null ? "" : u.lastName)).trim();
        return name.isEmpty() ? u.email : name;
    }

    private static String normalise(String url) {
        String u = url.trim().toLowerCase(Locale.ROOT).replaceFirst("^https?://", "").replaceFirst("^www\\.", "").replaceFirst("[?#].*$", "");
        return u.replaceFirst("/+$", "");
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f EUR", v);
    }

    private static String months(int n) {
        return n + (n == 1 ? " month" : " months");
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
