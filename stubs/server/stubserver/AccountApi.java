package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Handler;
import stubserver.Store.Member;

import static stubserver.Rows.obj;
import static stubserver.StubServer.store;
import static stubserver.Rows.tf;

/**
 * Part of the stand-in for the app's PHP service ({@link StubServer}): start, account, settings and
 * push. Guest and member sessions, registration and profile, countries, notification counts,
 * password reset, logout, app version, push devices, and the service's own web pages (privacy,
 * support, terms, notification settings, help, the update page).
 */
final class AccountApi {

    private AccountApi() {
    }

    static void routes(Map<String, Handler> api, Map<String, Handler> web) {
        api.put("log_in_verf.php", AccountApi::login);
        api.put("edit_profile.php", AccountApi::editProfile);
        api.put("get_country_list.php", AccountApi::countries);
        api.put("get_notification_count.php", AccountApi::notificationCount);
        api.put("forgot.php", AccountApi::forgot);
        api.put("logout_user.php", AccountApi::logout);
        api.put("check_app_version.php", AccountApi::appVersion);
        api.put("register_device.php", AccountApi::registerDevice);
        api.put("force_update.php", r -> page("Update Selronex", "<p>This version of the app is no longer supported.</p>"
                + "<p><a href=\"market://details?id=com.selronex.android\">Update now</a></p>"));
        web.put("privacy", r -> page("Privacy policy", "<p>We keep your account details, your posts and your check-ins to run "
                + "the service. We never sell them. You can delete your account at any time from Support.</p>"));
        web.put("terms", r -> page("Terms of service", "<p>Post only your own photos and honest reviews. Rewards have no cash "
                + "value and are given by each business under its own rules.</p>"));
        web.put("support", AccountApi::support);
        web.put("settings/notification", AccountApi::notificationSettings);
        web.put("help/*", r -> page("Help", "<h3>How do I collect points?</h3><p>Check in at a business or scan its QR code."
                + "</p><h3>How do I redeem a reward?</h3><p>Open Rewards, pick a reward you have the points for and show the "
                + "code to the staff.</p>"));
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The session keys a login and a session re-check hand back. */
    static JSONObject session(Member m) throws Exception {
        Store s = store();
        String id = m.id;
        return obj("status", "valid", "email", m.email, "member_id", id, "member_uniqID", m.uniq, "username", m.username,
                "level", m.level, "noRev", String.valueOf(Rows.count(s, id, true)),
                "noPhoto", String.valueOf(Rows.count(s, id, false)), "avatar", m.avatar, "fname", m.fname, "lname", m.lname,
                "score_color", s.scoreColor(id), "score_level", s.scoreLevel(id), "score_level_title", s.scoreTitle(id),
                "score_points_left", String.valueOf(s.pointsLeft(id)), "score_points_left_text", s.pointsLeftText(id),
                "did_view_offers", tf(m.viewedOffers), "did_view_orders", tf(m.viewedOrders),
                "member_saving", s.saving(id), "member_saving_subtitle", s.savingSubtitle(id), "k", m.key,
                "force_update", "false", "show_force_update_skip", "false", "mobile", m.mobile, "gender", m.gender)
                .put("user_weight", s.score(id)).put("total_offers", totalOffers(s));
    }

    static int totalOffers(Store s) {
        int n = 0;
        for (Store.Company c : s.companies.values()) n += c.offers.size();
        return n;
    }

    static JSONObject refuse(String message) {
        return obj("status", "invalid", "message", message);
    }

    static Object login(Req r) throws Exception {
        Store s = store();
        if (r.s("action").equals("guest")) {
            Store.Guest g = null;
            for (Store.Guest x : s.guests.values()) if (!r.s("device_id").isEmpty() && x.device.equals(r.s("device_id"))) g = x;
            if (g == null) {
                g = new Store.Guest();
                g.id = s.nextId();
                g.device = r.s("device_id");
                s.guests.put(g.id, g);
            }
            return obj("member_id", g.id, "member_uniqID", "-2", "did_view_offers", "false",
                    "did_view_orders", "false", "member_saving", "", "member_saving_subtitle", "");
        }
        Member m = s.byLogin(r.s("username"));
        if (r.has("password")) {
            if (r.s("password").isEmpty()) return refuse("Please enter your password.");
            if (m == null) return refuse("No account uses this email or username.");
            if (!m.password.equals(r.s("password"))) return refuse("The password is incorrect.");
        } else if (m == null || r.s("token").isEmpty() || !r.s("token").equals(m.key)) {
            return refuse("Your session has ended. Please log in again.");
        }
        if (!r.s("firebase_token").isEmpty()) m.device = r.s("firebase_token");
        JSONObject out = session(m);
        if (!r.s("app_version").isEmpty() && older(r.s("app_version"), s.minimumVersion)) out.put("force_update", "true");
        return out;
    }

    /** True when version a is older than b ("1.2" before "1.10"). */
    static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return p < q;
        }
        return false;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static final String USERNAME = "[\\p{L}\\p{N}_.]{1,30}";

    static boolean validEmail(String e) {
        return e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Registration, profile saving, status and e-mail confirmation. */
    static Object editProfile(Req r) throws Exception {
        Store s = store();
        String action = r.s("action");
        if (action.equals("register")) return register(r);
        Member m = FeedApi.acting(r, PhotoKeys.MEMBERIDRX);
        if (m == null) return obj("status", "error", "success", "false", "message", "Please log in again.");
        if (action.equals("edit_status")) {
            String status = r.s("status");
            if (status.length() > 128) return obj("status", "error", "message", "Your status is too long.");
            m.status = status;
            return obj("status", "success", "message", "Your status was saved.");
        }
        if (action.equals("send_confirmation")) {
            s.reports.add(obj("type", "mail", "to", m.email, "subject", "Confirm your e-mail address",
                    "link", s.base + "web/confirm?uid=" + m.uniq));
            return obj("success", "true");
        }
        String error = profileFields(r, m);
        if (error != null) return obj("status", "error", "message", error);
        return session(m).put("status", "success");
    }

    static Object register(Req r) throws Exception {
        Store s = store();
        String fb = r.s("facebook_user_id");
        if (!fb.isEmpty())
            for (Member x : s.members.values())
                if (fb.equals(x.fbid)) return session(x).put("status", "success");
        if (fb.isEmpty() && r.s("password").isEmpty()) return obj("status", "error", "message", "Please choose a password.");
        Member m = s.newMember("", "", r.s("password"));
        m.fbid = fb;
        String error = profileFields(r, m);
        if (error != null) {
            s.members.remove(m.id);
            return obj("status", "error", "message", error);
        }
        return session(m).put("status", "success");
    }

    /** Checks and applies the profile fields that were sent; returns an error text or null. */
    static String profileFields(Req r, Member m) {
        Store s = store();
        if (r.has("fname")) m.fname = r.s("fname").trim();
        if (r.has("lname")) m.lname = r.s("lname").trim();
        if (r.has("mobile")) m.mobile = r.s("mobile").trim();
        if (r.has("gender")) m.gender = r.s("gender");
        if (r.has("username")) {
            String u = r.s("username").trim();
            if (!u.matches(USERNAME)) return "A username has up to 30 letters, digits, dots or underscores.";
            if (s.byLogin(u) != null && s.byLogin(u) != m) return "This username is taken.";
            m.username = u;
        }
        if (r.has("email")) {
            String e = r.s("email").trim();
            if (!validEmail(e)) return "Please enter a valid e-mail address.";
            if (s.byLogin(e) != null && s.byLogin(e) != m) return "An account already uses this e-mail address.";
            if (!e.equalsIgnoreCase(m.email)) m.confirmed = "0";
            m.email = e;
        }
        if (r.s("image").startsWith("http")) m.avatar = r.s("image");
        return null;
    }

    static Object countries(Req r) {
        List<JSONObject> rows = new ArrayList<>();
        for (Store.Country c : store().countries)
            rows.add(obj("country_code", c.code, "country", c.name, "country_ar", c.nameAr, "icon", c.icon));
        return Rows.result(rows);
    }

    static int unreadMessages(String id) {
        int n = 0;
        if (id.isEmpty()) return 0;
        for (Store.Chat c : store().chats.values())
            if (c.a.equals(id) || c.b.equals(id))
                for (Store.Message m : c.messages) if (!m.read && !m.from.equals(id)) n++;
        return n;
    }

    static int unseenActivity(String id) {
        int n = 0;
        if (id.isEmpty()) return 0;
        for (Store.Event e : store().events) if (e.to.equals(id) && !e.seen) n++;
        return n;
    }

    static Object notificationCount(Req r) {
        String id = r.s(PhotoKeys.MYMEMBERID);
        return obj("count_private_messages", String.valueOf(unreadMessages(id)), "count_activity",
                String.valueOf(unseenActivity(id)));
    }

    static Object forgot(Req r) {
        Store s = store();
        Member m = s.byLogin(r.s("email"));
        if (m == null || !m.email.equalsIgnoreCase(r.s("email").trim()))
            return obj("status", "error", "message", "No account uses this e-mail address.");
        s.reports.add(obj("type", "mail", "to", m.email, "subject", "Reset your password",
                "link", s.base + "web/reset?uid=" + m.uniq));
        return obj("status", "success", "message", "We sent a link to reset your password to " + m.email + ".");
    }

    static Object logout(Req r) {
        Member m = FeedApi.acting(r, PhotoKeys.MYMEMBERID);
        if (m != null) m.device = "";
        return obj("status", "success");
    }

    static Object appVersion(Req r) {
        Store s = store();
        boolean update = older(r.s("app_version"), s.latestVersion);
        return obj("need_to_update", tf(update), "message", update ? "Version " + s.latestVersion
                + " is out. Update to get the newest features." : "You have the latest version.");
    }

    static Object registerDevice(Req r) {
        Member m = store().member(r.s(PhotoKeys.MEMBERIDRX));
        if (m == null || !m.uniq.equals(r.s(PhotoKeys.MEMBERUQID)) || r.s("device_id").isEmpty())
            return obj("status", "error");
        m.device = r.s("device_id");
        return obj("status", "success");
    }

    static Object support(Req r) {
        Member m = RewardsApi.pageMember(r);
        return page("Support", "<p>" + (m == null ? "Hello!" : "Hello " + esc(store().displayName(m)) + "!")
                + " Write to <a href=\"mailto:support@mail.example\">support@mail.example</a> and we answer within a day.</p>");
    }

    /** Lists the member's push settings; a link with on= or off= changes one. */
    static Object notificationSettings(Req r) {
        Member m = RewardsApi.pageMember(r);
        if (m == null) return page("Notifications", "<p>Log in to manage your notifications.</p>");
        if (!r.s("on").isEmpty()) m.mutedPushes.remove(r.s("on"));
        if (!r.s("off").isEmpty()) m.mutedPushes.add(r.s("off"));
        StringBuilder b = new StringBuilder("<ul>");
        for (String type : new String[]{"like", "comment", "follow", "private_message", "offers"}) {
            boolean on = !m.mutedPushes.contains(type);
            b.append("<li>").append(type.replace('_', ' ')).append(": ").append(on ? "on" : "off").append(" <a href=\"?webview&t=")
                    .append(m.key).append(on ? "&off=" : "&on=").append(type).append("\">").append(on ? "turn off" : "turn on")
                    .append("</a></li>");
        }
        return page("Notifications", b.append("</ul>").toString());
    }
}
