package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Everything the stand-in for the app's PHP service ({@link StubServer}) holds, in memory: members
 * and guests, the seed's countries, categories, businesses and offers, and what members do (posts,
 * likes, comments, follows, requests, messages, check-ins, clubs, redemptions, bookmarks, addresses,
 * activity). Requests run one at a time (the server locks this object), and a test may read the
 * public fields.
 */
public class Store {

    public static class Member {
        public String id, uniq, email, username, password, fname = "", lname = "", gender = "-", mobile = "",
                avatar = "", status = "", level = "1", key, fbid = "", confirmed = "0", device = "";
        public boolean viewedOffers, viewedOrders;
        public Set<String> mutedPushes = new LinkedHashSet<>();
    }

    public static class Guest {
        public String id, device;
    }

    public static class Country {
        public String code, name, nameAr, icon;
    }

    public static class Category {
        public String id, name, parent, icon;
        public boolean popular;
    }

    public static class Offer {
        public String uid, compId, title, text, details, image, value;
        public int points;
        public boolean isNew;
    }

    public static class Company {
        public String id, uniq, name, area, address, tel, tel2 = "", email = "", web = "", image, header = "",
                country = "bh", branch = "", open = "08:00", close = "23:00", addedBy = "", qr = "",
                orderTitle = "", orderSubtitle = "", orderDiscount = "";
        public List<String> cats = new ArrayList<>();
        public List<String> menu = new ArrayList<>();
        public List<Offer> offers = new ArrayList<>();
        public double lat, lng;
        public boolean hasOrder, hasDelivery, cash, debit, wallet, approved = true, closed;
        public int pointsPerCheckIn = 10;
        public JSONObject mainButton;
        /** the delivery apps' order buttons: {text, package, url} */
        public JSONObject talabat = new JSONObject(), carriage = new JSONObject();
        /** films showing at the business: {name, imdb_rate, new, poster} */
        public JSONArray movies = new JSONArray();
        /** what can be ordered online: {name, price} */
        public JSONArray items = new JSONArray();
        public long created;
    }

    public static class Comment {
        public String id, postId, memberId, text;
        public long created;
    }

    public static class Post {
        public String id, uniq, memberId, compId, caption = "", review = "", image = "", privacy = "0",
                postType = "normal";
        public int rating, width = 0, height = 0, views;
        public boolean allFriends;
        public List<String> friends = new ArrayList<>();
        public Set<String> likes = new LinkedHashSet<>(), flags = new LinkedHashSet<>();
        public List<Comment> comments = new ArrayList<>();
        public Set<String> hashtags = new LinkedHashSet<>();
        public long created;
    }

    public static class RevealRequest {
        public String id, from, to, revid, status = "pending";
        public long created;
    }

    public static class Message {
        public String id, pcuid, from, text;
        public long created;
        public boolean read;
    }

    public static class Chat {
        public String pcuid, a, b, compId = "";
        public List<Message> messages = new ArrayList<>();
    }

    public static class CheckIn {
        public String id, memberId, compId, comment, qr;
        public boolean share;
        public int points;
        public long created;
    }

    public static class Club {
        public String id, memberId, compId;
    }

    public static class Redemption {
        public String uid, memberId, compId, offerUid;
        public int points;
        public boolean shown;
        public long created;
    }

    public static class Address {
        public String uid, memberId, title = "", dial = "", phone = "", area = "", block = "", street = "", house = "",
                floor = "", apartment = "";
        public double lat, lng;
    }

    /** Something a member did; it shows in activity lists and counts as a notification for {@code to}. */
    public static class Event {
        public String id, actor, type, to = "", revid = "", compId = "";
        public long created;
        public boolean seen;
    }

    public static class StoredFile {
        public final String type;
        public final byte[] bytes;

        StoredFile(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    public String base = "";
    /** The newest app version, and the oldest one that may still log in (older ones get force_update). */
    public String latestVersion = "1.0", minimumVersion = "1.0";
    public final Map<String, Member> members = new LinkedHashMap<>();
    public final Map<String, Guest> guests = new LinkedHashMap<>();
    public final List<Country> countries = new ArrayList<>();
    public final Map<String, Category> categories = new LinkedHashMap<>();
    public final Map<String, Company> companies = new LinkedHashMap<>();
    public final Map<String, Post> posts = new LinkedHashMap<>();
    /** follower id to the ids of the members followed */
    public final Map<String, Set<String>> follows = new LinkedHashMap<>();
    public final List<RevealRequest> requests = new ArrayList<>();
    public final Map<String, Chat> chats = new LinkedHashMap<>();
    public final List<CheckIn> checkIns = new ArrayList<>();
    public final Map<String, Club> clubs = new LinkedHashMap<>();
    public final List<Redemption> redemptions = new ArrayList<>();
    public final Map<String, Address> addresses = new LinkedHashMap<>();
    public final List<Event> events = new ArrayList<>();
    /** member id to bookmarked company ids */
    public final Map<String, Set<String>> bookmarks = new LinkedHashMap<>();
    /** error reports, suggested businesses, statistics and other things only kept */
    public final List<JSONObject> reports = new ArrayList<>();
    public final Map<String, StoredFile> files = new LinkedHashMap<>();
    public final Map<String, String> invitations = new LinkedHashMap<>();
    /** remote address to country code, for the country lookup by address */
    public final Map<String, String> ipCountries = new LinkedHashMap<>();
    private int seq = 1000;

    // ---------------------------------------------------------------- ids, time, text

    public synchronized String nextId() {
        return String.valueOf(++seq);
    }

    public static String uniq() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static String duration(long t) {
        long s = Math.max(0, (now() - t) / 1000);
        if (s < 60) return "just now";
        if (s < 3600) return plural(s / 60, "minute") + " ago";
        if (s < 86400) return plural(s / 3600, "hour") + " ago";
        if (s < 86400L * 30) return plural(s / 86400, "day") + " ago";
        return date(t, "d MMM yyyy");
    }

    static String plural(long n, String word) {
        return n + " " + word + (n == 1 ? "" : "s");
    }

    public static String date(long t, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Bahrain"));
        return f.format(new Date(t));
    }

    public static String fullDate(long t) {
        return date(t, "EEEE, d MMMM yyyy 'at' HH:mm");
    }

    /** Great-circle distance in km. */
    public static double km(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static boolean hasFix(double lat, double lng) {
        return lat != 0 || lng != 0;
    }

    /** "1.2 km" from the user, or "" when the user's position is not known. */
    public static String distanceText(Company c, double lat, double lng) {
        if (!hasFix(lat, lng)) return "";
        double d = km(lat, lng, c.lat, c.lng);
        return d < 1 ? Math.round(d * 1000) + " m" : String.format(Locale.ENGLISH, "%.1f km", d);
    }

    public String url(String file) {
        if (file == null || file.isEmpty()) return "";
        return file.startsWith("http") ? file : base + "files/" + file;
    }

    // ---------------------------------------------------------------- members

    public Member member(String id) {
        return id == null ? null : members.get(id);
    }

    public Member byLogin(String login) {
        String l = login == null ? "" : login.trim();
        for (Member m : members.values())
            if (m.email.equalsIgnoreCase(l) || m.username.equalsIgnoreCase(l)) return m;
        return null;
    }

    public Member byUsername(String name) {
        for (Member m : members.values()) if (m.username.equalsIgnoreCase(name.trim())) return m;
        return null;
    }

    public Member byKey(String key) {
        if (key == null || key.isEmpty()) return null;
        for (Member m : members.values()) if (key.equals(m.key)) return m;
        return null;
    }

    public Member newMember(String email, String username, String password) {
        Member m = new Member();
        m.id = nextId();
        m.uniq = uniq();
        m.email = email;
        m.username = username;
        m.password = password;
        m.key = uniq() + uniq();
        members.put(m.id, m);
        return m;
    }

    public String displayName(Member m) {
        String n = (m.fname + " " + m.lname).trim();
        return n.isEmpty() ? m.username : n;
    }

    public boolean follows(String a, String b) {
        Set<String> s = follows.get(a);
        return s != null && s.contains(b);
    }

    public Set<String> following(String id) {
        return follows.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    public List<String> followers(String id) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : follows.entrySet()) if (e.getValue().contains(id)) out.add(e.getKey());
        return out;
    }

    /** Friends follow each other. */
    public boolean friends(String a, String b) {
        return follows(a, b) && follows(b, a);
    }

    public List<String> friendsOf(String id) {
        List<String> out = new ArrayList<>();
        for (String f : following(id)) if (follows(f, id)) out.add(f);
        return out;
    }

    /** Score points: 10 a review, 5 a photo, 2 a check-in. */
    public int score(String memberId) {
        int p = 0;
        for (Post x : posts.values()) if (x.memberId.equals(memberId)) p += x.review.isEmpty() ? 5 : 10;
        return p + 2 * checkInsOf(memberId, null).size();
    }

    static final int[] LEVEL_FROM = {0, 50, 150, 300};
    static final String[] LEVEL_TITLE = {"Newbie", "Explorer", "Expert", "Elite"};
    static final String[] LEVEL_COLOR = {"#8BC34A", "#03A9F4", "#FF9800", "#9C27B0"};

    public int levelIndex(String memberId) {
        int s = score(memberId), i = 0;
        while (i + 1 < LEVEL_FROM.length && s >= LEVEL_FROM[i + 1]) i++;
        return i;
    }

    public String scoreColor(String id) {
        return LEVEL_COLOR[levelIndex(id)];
    }

    public String scoreLevel(String id) {
        return String.valueOf(levelIndex(id) + 1);
    }

    public String scoreTitle(String id) {
        return LEVEL_TITLE[levelIndex(id)];
    }

    public int pointsLeft(String id) {
        int i = levelIndex(id);
        return i + 1 < LEVEL_FROM.length ? LEVEL_FROM[i + 1] - score(id) : 0;
    }

    public String pointsLeftText(String id) {
        int i = levelIndex(id);
        return i + 1 < LEVEL_FROM.length ? pointsLeft(id) + " points to " + LEVEL_TITLE[i + 1] : "Top level reached";
    }

    /** What the member saved with redeemed rewards, e.g. "BD 2.500". */
    public String saving(String memberId) {
        double v = 0;
        for (Redemption r : redemptions) {
            Offer o = offer(r.offerUid);
            if (r.memberId.equals(memberId) && o != null) v += Double.parseDouble(o.value);
        }
        return String.format(Locale.ENGLISH, "BD %.3f", v);
    }

    public String savingSubtitle(String memberId) {
        int n = 0;
        for (Redemption r : redemptions) if (r.memberId.equals(memberId)) n++;
        return "saved with " + plural(n, "reward");
    }

    // ---------------------------------------------------------------- businesses and offers

    public Company company(String id, String uniq) {
        Company c = id == null ? null : companies.get(id);
        if (c == null && uniq != null && !uniq.isEmpty())
            for (Company x : companies.values()) if (x.uniq.equals(uniq)) return x;
        return c;
    }

    /** The text of the QR code a business shows at its counter. */
    public static String qrCode(Company c) {
        return "SLX-" + c.uniq.toUpperCase(Locale.ROOT);
    }

    public Company byQr(String code) {
        for (Company c : companies.values()) if (c.qr.equals(code.trim())) return c;
        return null;
    }

    public Offer offer(String uid) {
        for (Company c : companies.values()) for (Offer o : c.offers) if (o.uid.equals(uid)) return o;
        return null;
    }

    public List<String> catAndParents(String catId) {
        List<String> out = new ArrayList<>();
        for (Category c = categories.get(catId); c != null && !out.contains(c.id); c = categories.get(c.parent)) out.add(c.id);
        return out;
    }

    /** True when the company is in the category or in one of its sub-categories. */
    public boolean inCategory(Company c, String catId) {
        for (String id : c.cats) if (catAndParents(id).contains(catId)) return true;
        return false;
    }

    public String categoryNames(Company c) {
        StringBuilder b = new StringBuilder();
        for (String id : c.cats) {
            Category cat = categories.get(id);
            if (cat != null) b.append(b.length() > 0 ? ", " : "").append(cat.name);
        }
        return b.toString();
    }

    /** The icon names of the companies' top-level categories, comma separated. */
    public String parentIcons(Company c) {
        Set<String> icons = new LinkedHashSet<>();
        for (String id : c.cats) {
            List<String> chain = catAndParents(id);
            if (!chain.isEmpty()) icons.add(categories.get(chain.get(chain.size() - 1)).icon);
        }
        return String.join(",", icons);
    }

    public List<Post> postsOf(Company c) {
        List<Post> out = new ArrayList<>();
        for (Post p : posts.values()) if (p.compId.equals(c.id)) out.add(p);
        return out;
    }

    public int reviewCount(Company c) {
        int n = 0;
        for (Post p : postsOf(c)) if (!p.review.isEmpty()) n++;
        return n;
    }

    public int photoCount(Company c) {
        int n = 0;
        for (Post p : postsOf(c)) if (!p.image.isEmpty()) n++;
        return n;
    }

    /** The mean of the review ratings to the nearest half, as "0.0".."5.0"; "0.0" when unrated. */
    public String rating(Company c) {
        int sum = 0, n = 0;
        for (Post p : postsOf(c)) if (!p.review.isEmpty() && p.rating > 0) {
            sum += p.rating;
            n++;
        }
        return n == 0 ? "0.0" : String.format(Locale.ENGLISH, "%.1f", Math.round(2.0 * sum / n) / 2.0);
    }

    public int checkInCount(Company c) {
        int n = 0;
        for (CheckIn x : checkIns) if (x.compId.equals(c.id)) n++;
        return n;
    }

    public boolean isOpenNow(Company c) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Bahrain"));
        String hm = String.format(Locale.ENGLISH, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        return !c.closed && (c.open.compareTo(c.close) <= 0 ? hm.compareTo(c.open) >= 0 && hm.compareTo(c.close) < 0
                : hm.compareTo(c.open) >= 0 || hm.compareTo(c.close) < 0);
    }

    public Club club(String memberId, String compId) {
        for (Club c : clubs.values()) if (c.memberId.equals(memberId) && c.compId.equals(compId)) return c;
        return null;
    }

    public Club join(String memberId, String compId) {
        Club c = club(memberId, compId);
        if (c == null) {
            c = new Club();
            c.id = nextId();
            c.memberId = memberId;
            c.compId = compId;
            clubs.put(c.id, c);
        }
        return c;
    }

    /** Loyalty points at a business: earned by check-ins, spent by redemptions. */
    public int points(String memberId, String compId) {
        int p = 0;
        for (CheckIn c : checkInsOf(memberId, compId)) p += c.points;
        for (Redemption r : redemptions) if (r.memberId.equals(memberId) && r.compId.equals(compId)) p -= r.points;
        return p;
    }

    /** The member's check-ins, oldest first; those at one business when compId is given. */
    public List<CheckIn> checkInsOf(String memberId, String compId) {
        List<CheckIn> out = new ArrayList<>();
        for (CheckIn c : checkIns) if (c.memberId.equals(memberId) && (compId == null || c.compId.equals(compId))) out.add(c);
        return out;
    }

    public int totalPoints(String memberId) {
        int p = 0;
        for (Company c : companies.values()) p += points(memberId, c.id);
        return p;
    }

    public boolean bookmarked(String memberId, String compId) {
        Set<String> s = bookmarks.get(memberId);
        return s != null && s.contains(compId);
    }

    // ---------------------------------------------------------------- posts

    public Post post(String id, String uniq) {
        Post p = id == null ? null : posts.get(id);
        if (p == null && uniq != null && !uniq.isEmpty())
            for (Post x : posts.values()) if (x.uniq.equals(uniq)) return x;
        return p;
    }

    /** Whether the viewer sees who wrote the post. */
    public boolean canView(Post p, String viewer) {
        if (p.privacy.equals("0") || p.memberId.equals(viewer)) return true;
        if (p.postType.equals("anonymous") && (p.allFriends ? friends(p.memberId, viewer) : p.friends.contains(viewer)))
            return true;
        for (RevealRequest r : requests)
            if (r.from.equals(viewer) && r.to.equals(p.memberId) && r.status.equals("accepted")
                    && (r.revid.equals(p.id) || r.revid.equals("0")))
                return true;
        return false;
    }

    public static Set<String> hashtags(String text) {
        Set<String> out = new LinkedHashSet<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("#([\\p{L}\\p{N}_]+)").matcher(text == null ? "" : text);
        while (m.find()) out.add(m.group(1).toLowerCase(Locale.ROOT));
        return out;
    }

    public static Set<String> mentions(String text) {
        Set<String> out = new LinkedHashSet<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("@([\\p{L}\\p{N}_.]+)").matcher(text == null ? "" : text);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    public Post newPost(String memberId, String compId) {
        Post p = new Post();
        p.id = nextId();
        p.uniq = uniq();
        p.memberId = memberId;
        p.compId = compId;
        p.created = now();
        posts.put(p.id, p);
        return p;
    }

    /** Sets the audience the way the app sends it: post_type, all_friends and post_friends. */
    public void audience(Post p, String postType, String allFriends, String postFriends) {
        p.postType = postType.isEmpty() ? "normal" : postType;
        p.allFriends = allFriends.equals("true");
        p.friends.clear();
        for (String f : postFriends.split(",")) if (!f.trim().isEmpty() && !f.trim().equals("all_friends")) p.friends.add(f.trim());
        if (p.postType.equals("anonymous") && p.friends.isEmpty()) p.allFriends = true;
        p.privacy = p.postType.equals("normal") ? "0" : p.postType.equals("anonymous") && p.allFriends ? "2" : "1";
    }

    /** Keeps the hashtags of the text and tells the members it mentions. */
    public void parseText(Post p, String text) {
        p.hashtags = hashtags(text);
        for (String name : mentions(text)) {
            Member m = byUsername(name);
            boolean told = false;
            for (Event e : events) told |= m != null && e.type.equals("mention") && e.to.equals(m.id) && e.revid.equals(p.id);
            if (m != null && !told) event(p.memberId, "mention", m.id, p.id, p.compId);
        }
    }

    public Event event(String actor, String type, String to, String revid, String compId) {
        Event e = new Event();
        e.id = nextId();
        e.actor = actor;
        e.type = type;
        e.to = to == null || to.equals(actor) ? "" : to;
        e.revid = revid == null ? "" : revid;
        e.compId = compId == null ? "" : compId;
        e.created = now();
        events.add(e);
        return e;
    }

    // ---------------------------------------------------------------- files

    /** Keeps an uploaded file and returns its URL. */
    public String storeFile(String name, String type, byte[] bytes) {
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".bin";
        String stored = uniq() + ext.toLowerCase(Locale.ROOT);
        files.put(stored, new StoredFile(type == null || type.startsWith("application/octet") ? typeOf(stored) : type, bytes));
        return url(stored);
    }

    static String typeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    /** Width and height of a PNG or JPEG, or {0, 0}. */
    public static int[] imageSize(byte[] b) {
        try {
            if (b.length > 24 && b[0] == (byte) 0x89 && b[1] == 'P')
                return new int[]{readInt(b, 16), readInt(b, 20)};
            for (int i = 2; i + 9 < b.length; ) {
                if (b[i] != (byte) 0xFF) return new int[]{0, 0};
                int marker = b[i + 1] & 0xFF, len = ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
                    return new int[]{((b[i + 7] & 0xFF) << 8) | (b[i + 8] & 0xFF), ((b[i + 5] & 0xFF) << 8) | (b[i + 6] & 0xFF)};
                i += 2 + len;
            }
        } catch (RuntimeException ignored) {
        }
        return new int[]{0, 0};
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    // ---------------------------------------------------------------- seed

    static byte[] resource(String name) throws java.io.IOException {
        try (InputStream in = Store.class.getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException("stubserver/" + name + " is not on the class path");
            return in.readAllBytes();
        }
    }

    /** Loads seed.json and the images of img/ from the class path (stubs/server is a test resource folder). */
    void seed() throws Exception {
        JSONObject s = new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8));
        latestVersion = s.getJSONObject("app").getString("latest_version");
        minimumVersion = s.getJSONObject("app").getString("minimum_version");
        JSONObject ips = s.getJSONObject("ip_countries");
        for (Iterator<String> k = ips.keys(); k.hasNext(); ) {
            String ip = k.next();
            ipCountries.put(ip, ips.getString(ip));
        }
        JSONArray images = s.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            files.put(images.getString(i), new StoredFile(typeOf(images.getString(i)), resource("img/" + images.getString(i))));
        }
        JSONArray a = s.getJSONArray("countries");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Country c = new Country();
            c.code = o.getString("code");
            c.name = o.getString("name");
            c.nameAr = o.getString("name_ar");
            c.icon = "cic_" + c.code;
            countries.add(c);
        }
        a = s.getJSONArray("categories");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Category c = new Category();
            c.id = o.getString("id");
            c.name = o.getString("name");
            c.parent = o.optString("parent", "0");
            c.icon = o.getString("icon");
            c.popular = o.optBoolean("popular");
            categories.put(c.id, c);
        }
        a = s.getJSONArray("companies");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Company c = new Company();
            c.id = o.getString("id");
            c.uniq = o.getString("uniq");
            c.name = o.getString("name");
            for (int j = 0; j < o.getJSONArray("cats").length(); j++) c.cats.add(o.getJSONArray("cats").getString(j));
            c.lat = o.getDouble("lat");
            c.lng = o.getDouble("lng");
            c.area = o.getString("area");
            c.address = o.getString("address");
            c.tel = o.getString("tel");
            c.tel2 = o.optString("tel2");
            c.email = o.optString("email");
            c.web = o.optString("web");
            c.image = o.getString("image");
            c.header = o.optString("header");
            c.country = o.optString("country", "bh");
            c.branch = o.optString("branch");
            c.open = o.optString("open", "08:00");
            c.close = o.optString("close", "23:00");
            c.pointsPerCheckIn = o.optInt("points_per_checkin", 10);
            c.qr = qrCode(c);
            c.mainButton = o.optJSONObject("main_button");
            if (o.has("talabat")) c.talabat = o.getJSONObject("talabat");
            if (o.has("carriage")) c.carriage = o.getJSONObject("carriage");
            c.closed = o.optBoolean("closed");
            c.created = now() - o.optInt("days_ago", 30) * 86400000L;
            JSONObject order = o.optJSONObject("order");
            if (order != null) {
                c.hasOrder = true;
                c.orderTitle = order.getString("title");
                c.orderSubtitle = order.getString("subtitle");
                c.orderDiscount = order.optString("discount");
                c.hasDelivery = order.optBoolean("delivery");
                c.cash = order.optBoolean("cash");
                c.debit = order.optBoolean("debit");
                c.wallet = order.optBoolean("wallet");
                c.items = order.getJSONArray("items");
            }
            if (o.has("movies")) c.movies = o.getJSONArray("movies");
            JSONArray menu = o.optJSONArray("menu");
            for (int j = 0; menu != null && j < menu.length(); j++) c.menu.add(menu.getString(j));
            JSONArray offers = o.optJSONArray("offers");
            for (int j = 0; offers != null && j < offers.length(); j++) {
                JSONObject x = offers.getJSONObject(j);
                Offer f = new Offer();
                f.uid = x.getString("uid");
                f.compId = c.id;
                f.title = x.getString("title");
                f.text = x.getString("text");
                f.details = x.getString("details");
                f.points = x.getInt("points");
                f.value = x.getString("value");
                f.image = x.optString("image");
                f.isNew = x.optBoolean("new");
                c.offers.add(f);
            }
            companies.put(c.id, c);
        }
        a = s.getJSONArray("members");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Member m = newMember(o.getString("email"), o.getString("username"), o.getString("password"));
            members.remove(m.id);
            m.id = o.getString("id");
            members.put(m.id, m);
            m.fname = o.optString("fname");
            m.lname = o.optString("lname");
            m.level = o.optString("level", "1");
            m.avatar = url(o.optString("avatar"));
            m.gender = o.optString("gender", "-");
            m.confirmed = "1";
        }
        a = s.getJSONArray("follows");
        for (int i = 0; i < a.length(); i++) following(a.getJSONArray(i).getString(0)).add(a.getJSONArray(i).getString(1));
        a = s.getJSONArray("posts");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Post p = newPost(o.getString("member"), o.getString("company"));
            p.created = now() - (long) (o.getDouble("days_ago") * 86400000L);
            p.review = o.optString("review");
            p.rating = o.optInt("rating");
            p.caption = o.optString("caption");
            p.views = o.optInt("views");
            if (!o.optString("image").isEmpty()) {
                p.image = url(o.getString("image"));
                int[] wh = imageSize(files.get(o.getString("image")).bytes);
                p.width = wh[0];
                p.height = wh[1];
            }
            p.hashtags = hashtags(p.review.isEmpty() ? p.caption : p.review);
            event(p.memberId, p.review.isEmpty() ? "photo" : "review", "", p.id, p.compId).created = p.created;
        }
    }
}
