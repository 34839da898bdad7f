package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;

import stubserver.Store.Company;
import stubserver.Store.Member;
import stubserver.Store.Offer;
import stubserver.Store.Post;

/** The rows several endpoints of the stand-in server share (businesses, offers, posts, members), with the keys the app reads. */
final class Rows {

    private Rows() {
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static JSONObject result(Collection<JSONObject> rows) {
        return obj("result", new JSONArray(rows));
    }

    /** The rows from offset, at most size of them. */
    static <T> List<T> page(List<T> all, int offset, int size) {
        int from = Math.min(Math.max(0, offset), all.size());
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** The top-level categories, as the lists' category pickers read them (categories_result). */
    static JSONArray topCategories(Store s) {
        JSONArray a = new JSONArray();
        for (Store.Category c : s.categories.values())
            if (c.parent.equals("0")) a.put(obj("cat_id", c.id, "cat", c.name, "icon", c.icon));
        return a;
    }

    /** Whether ok holds for every chip (filter_action, filter_id) of the filter_list a list is asked with. */
    static boolean passes(String filterList, BiPredicate<String, String> ok) throws Exception {
        JSONArray a = new JSONArray(filterList.isEmpty() ? "[]" : filterList);
        for (int i = 0; i < a.length(); i++)
            if (!ok.test(a.getJSONObject(i).optString("filter_action"), a.getJSONObject(i).optString("filter_id"))) return false;
        return true;
    }

    static String tf(boolean b) {
        return b ? "true" : "false";
    }

    static String str(double d) {
        return String.valueOf(d);
    }

    /** Businesses nearest first when the user's position is known, else newest first. */
    static void sort(List<Company> list, double lat, double lng) {
        if (Store.hasFix(lat, lng))
            list.sort(Comparator.comparingDouble(c -> Store.km(lat, lng, c.lat, c.lng)));
        else list.sort((a, b) -> Long.compare(b.created, a.created));
    }

    static String companyStats(Store s, Company c) {
        int n = s.checkInCount(c), r = s.reviewCount(c);
        List<String> parts = new ArrayList<>();
        if (n > 0) parts.add(Store.plural(n, "check-in"));
        if (r > 0) parts.add(Store.plural(r, "review"));
        return String.join(" · ", parts);
    }

    /** The offer_info text the check-in screens parse: comp_id, uniqID, offer_uid, lat, lng, more_info. */
    static String offerInfo(Company c) {
        Offer o = c.offers.isEmpty() ? null : c.offers.get(0);
        return obj("comp_id", c.id, "uniqID", c.uniq, "offer_uid", o == null ? "" : o.uid, "lat", str(c.lat),
                "lng", str(c.lng), "more_info", "Every check-in at " + c.name + " collects " + c.pointsPerCheckIn
                        + " points.").toString();
    }

    /** A business row with the keys of every business list (search, lists, branches, added, bookmarks). */
    static JSONObject company(Store s, Company c, String viewer, double lat, double lng) {
        Offer o = c.offers.isEmpty() ? null : c.offers.get(0);
        Store.Club club = s.club(viewer, c.id);
        return obj("comp_id", c.id, "uniqID", c.uniq, "coName", c.name, "rating", s.rating(c),
                "comp_lat", str(c.lat), "comp_lng", str(c.lng),
                "tel", c.tel, "tel2", c.tel2, "categories", s.categoryNames(c), "parent_icons", s.parentIcons(c),
                "image", s.url(c.image), "location", c.area,
                "noPhoto", String.valueOf(s.photoCount(c)), "noRev", String.valueOf(s.reviewCount(c)),
                "distance", Store.distanceText(c, lat, lng), "offer", o == null ? "0" : "1",
                "offer_item_text", o == null ? "" : o.title, "offer_info", o == null ? "" : offerInfo(c),
                "hm", c.menu.isEmpty() ? "0" : "1", "mid", c.menu.isEmpty() ? "" : c.id,
                "has_order", tf(c.hasOrder), "order_online_title", c.orderTitle,
                "order_online_subtitle", c.orderSubtitle, "order_online_discount", c.orderDiscount,
                "company_stats", companyStats(s, c), "has_delivery", tf(c.hasDelivery),
                "has_cash", tf(c.cash), "has_debit", tf(c.debit), "has_wallet", tf(c.wallet),
                "b_ac_id", club == null ? "" : club.id, "show_new_tag", tf(o != null && o.isNew),
                "has_more_rewards", tf(c.offers.size() > 1));
    }

    /** A reward row: the business row (its club, b_ac_id, included) plus one offer and where the member stands with it. */
    static JSONObject reward(Store s, Company c, Offer o, String viewer, double lat, double lng) throws Exception {
        JSONObject row = company(s, c, viewer, lat, lng);
        Store.Club club = s.club(viewer, c.id);
        int mine = s.points(viewer, c.id), left = Math.max(0, o.points - mine);
        boolean canRedeem = club != null && mine >= o.points;
        row.put("comp_image", s.url(c.image)).put("offer_uid", o.uid).put("offer_item_text", o.title).put("offer_text", o.text)
                .put("offer_details", o.details).put("offer_image", s.url(o.image))
                .put("check_in_offer_btn_title", "Check in to collect points")
                .put("offer_points_required_text", o.points + " points")
                .put("offer_scan_required", String.valueOf(o.points))
                .put("my_total_points", String.valueOf(mine))
                .put("my_total_remaining_points", String.valueOf(mine))
                .put("my_total_remaining_points_text", club == null ? "" : mine + " points collected")
                .put("my_total_remaining_points_map_text", mine + "/" + o.points)
                .put("offer_remaining_points", String.valueOf(left))
                .put("offer_remaining_points_message", left == 0 ? "You can redeem this reward now."
                        : "Collect " + left + " more points to get " + o.title + ".")
                .put("show_reward_button", tf(canRedeem)).put("scan_btn_text", "Redeem")
                .put("check_in_id", lastCheckIn(s, viewer, c.id))
                .put("redeem", canRedeem ? "1" : "0").put("reward", "0")
                .put("show_join_button", tf(club == null && s.member(viewer) != null))
                .put("show_share_button", tf(club != null)).put("show_new_tag", tf(o.isNew));
        return row;
    }

    static String lastCheckIn(Store s, String member, String compId) {
        List<Store.CheckIn> list = s.checkInsOf(member, compId);
        return list.isEmpty() ? "" : list.get(list.size() - 1).id;
    }

    static List<Post> newestFirst(List<Post> list) {
        list.sort((a, b) -> Long.compare(b.created, a.created));
        return list;
    }

    /** A page of posts, newest first, as the viewer sees them. */
    static JSONObject postPage(Store s, List<Post> list, String viewer, int offset, int size) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (Post p : page(newestFirst(list), offset, size)) rows.add(post(s, p, viewer));
        return result(rows);
    }

    /** A member in a people list. */
    static JSONObject user(Store s, Member m, String viewer) {
        return obj("member_id", m.id, "member_uniqid", m.uniq, "username", m.username, "fname", m.fname,
                "lname", m.lname, "avatar", m.avatar,
                "me_following", tf(s.follows(viewer, m.id)), "friend", tf(s.friends(viewer, m.id)));
    }

    static String rating(int r) {
        return String.format(Locale.ENGLISH, "%.1f", (double) r);
    }

    /** A post row with the keys of every post reader (feeds, lists, single post, grids). */
    static JSONObject post(Store s, Post p, String viewer) throws Exception {
        Company c = s.companies.get(p.compId);
        Member m = s.member(p.memberId);
        boolean see = s.canView(p, viewer);
        String name = m == null ? "" : m.username;
        JSONArray comments = new JSONArray();
        for (Store.Comment x : Rows.page(p.comments, Math.max(0, p.comments.size() - 3), 3))
            comments.put(comment(s, p, x, viewer));
        JSONArray likers = new JSONArray();
        for (String id : p.likes) {
            Member l = s.member(id);
            if (l != null) likers.put(obj("username", l.username));
        }
        String act = p.review.isEmpty() ? "Photos at " + c.name : "Reviews of " + c.name;
        return obj("revid", p.id, "comp_id", c.id, "comp_uniqID", c.uniq,
                "coName", c.name, "comp_image", s.url(c.image),
                "member_id", see ? p.memberId : "0", "member_uniqid", see && m != null ? m.uniq : "",
                "username", see ? name : "anonymous", "fname", see && m != null ? m.fname : "",
                "display_name", see && m != null ? s.displayName(m) : "anonymous", "display_act_title", act,
                "avatar", see && m != null ? m.avatar : "", "is_liked", tf(p.likes.contains(viewer)),
                "vote_numbers", String.valueOf(p.likes.size()), "is_flaged", tf(p.flags.contains(viewer)),
                "caption", p.caption, "duration", Store.duration(p.created),
                "image", p.image, "image_small", p.image, "image_large", p.image, "image_xlarge", p.image,
                "image_width", String.valueOf(p.width), "image_height", String.valueOf(p.height),
                "image_aspect_ratio", p.width > 0 && p.height > 0 ? String.valueOf((float) p.width / p.height) : "1.0",
                "review", p.review, "rating", rating(p.rating), "rating_text", p.review.isEmpty() ? "" : ratingText(p.rating),
                "comments_count", String.valueOf(p.comments.size()), "comments", comments, "likers", likers,
                "me_following", tf(see && s.follows(viewer, p.memberId)), "date", Store.fullDate(p.created),
                "share_link", s.base + "web/post/" + p.uniq, "private", p.privacy,
                "private_friends", tf(!p.friends.isEmpty()), "can_view", tf(see),
                "score_color", s.scoreColor(p.memberId), "score_level", s.scoreLevel(p.memberId),
                "score_level_title", s.scoreTitle(p.memberId), "location", c.area,
                "views", p.image.isEmpty() ? "" : Store.plural(p.views, "view"),
                "show_crown", tf(regular(s, p.memberId, c.id)),
                "top_info_text", regular(s, p.memberId, c.id) ? "Regular at " + c.name : "",
                "other_images", new JSONArray(), "other_images_count_text", "",
                "approved", "true", "unapproved_message", "",
                "noRev", String.valueOf(count(s, p.memberId, true)), "noPhoto", String.valueOf(count(s, p.memberId, false)));
    }

    static JSONObject comment(Store s, Post p, Store.Comment x, String viewer) {
        Member m = s.member(x.memberId);
        boolean hidden = x.memberId.equals(p.memberId) && !s.canView(p, viewer);
        return obj("comment_id", x.id, "comment", x.text, "member_id", hidden ? "0" : x.memberId,
                "member_uniqid", hidden || m == null ? "" : m.uniq, "username", hidden || m == null ? "anonymous" : m.username,
                "avatar", hidden || m == null ? "" : m.avatar, "duration", Store.duration(x.created), "comment_by", "user",
                "comp_id", p.compId, "uniqid", s.companies.get(p.compId).uniq);
    }

    static String ratingText(int r) {
        String[] t = {"", "Not good", "Could be better", "OK", "Good", "Excellent"};
        return r >= 1 && r <= 5 ? t[r] : "";
    }

    static int count(Store s, String member, boolean reviews) {
        int n = 0;
        for (Post p : s.posts.values()) if (p.memberId.equals(member) && (reviews ? !p.review.isEmpty() : !p.image.isEmpty())) n++;
        return n;
    }

    /** A regular has checked in at the business three times or more. */
    static boolean regular(Store s, String member, String compId) {
        return s.checkInsOf(member, compId).size() >= 3;
    }
}
