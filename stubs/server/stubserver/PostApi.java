package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Handler;
import stubserver.Store.Company;
import stubserver.Store.Member;
import stubserver.Store.Post;

import static stubserver.Rows.obj;
import static stubserver.StubServer.store;

/**
 * Part of the stand-in for the app's PHP service ({@link StubServer}): posting reviews and photos.
 * A member's review of a business (load, add, edit), photo uploads (multipart, one post per photo),
 * editing a photo post, and the businesses a member has posted about.
 */
final class PostApi {

    private PostApi() {
    }

    static void routes(Map<String, Handler> api, Map<String, Handler> web) {
        api.put("review_action.php", PostApi::review);
        api.put("get_user_biz_activities_history.php", PostApi::history);
        StubServer.action(FeedApi.POST_ACTION, "add_photo", PostApi::addPhoto);
        StubServer.action(FeedApi.POST_ACTION, "edit_photo", PostApi::editPhoto);
    }

    static Post reviewOf(String member, String compId) {
        for (Post p : store().posts.values())
            if (p.memberId.equals(member) && p.compId.equals(compId) && !p.review.isEmpty()) return p;
        return null;
    }

    static Object review(Req r) throws Exception {
        Store s = store();
        Member m = FeedApi.acting(r, PhotoKeys.MYMEMBERID);
        Company c = s.company(r.s("cd"), r.s("cu"));
        if (m == null) return obj("status", "error", "message", "Please log in again.");
        if (c == null) return obj("status", "error", "message", "Please select the business.");
        String action = r.s("action");
        if (action.equals("getReviewInfo")) {
            Post p = reviewOf(m.id, c.id);
            return obj("status", "success", "uniqID", c.uniq, "coName", c.name, "location", c.area, "comp_image", s.url(c.image),
                    "revid", p == null ? "" : p.id, "review", p == null ? "" : p.review,
                    "review_rating", p == null ? "" : String.valueOf(p.rating), "private_post", p == null ? "0" : p.privacy,
                    "private_friends", Rows.tf(p != null && !p.friends.isEmpty()),
                    "selected_friends", new JSONArray(p == null ? new ArrayList<String>() : p.friends));
        }
        int rating = r.i("rating", 0);
        String text = r.s("review").trim();
        if (rating < 1 || rating > 5) return obj("status", "error", "message", "Please rate the business.");
        if (text.length() < 140) return obj("status", "error", "message", "A review has at least 140 characters.");
        Post p = action.equals("edit_review") ? s.posts.get(r.s("rd")) : reviewOf(m.id, c.id);
        if (action.equals("edit_review") && (p == null || !p.memberId.equals(m.id) || p.review.isEmpty()))
            return obj("status", "error", "message", "You can only edit your own review.");
        boolean added = p == null;
        if (added) p = s.newPost(m.id, c.id);
        p.review = text;
        p.rating = rating;
        s.audience(p, r.s("post_type"), r.s("all_friends"), r.s("post_friends"));
        s.parseText(p, text);
        if (added && p.privacy.equals("0")) s.event(m.id, "review", "", p.id, c.id);
        return shareKeys(c).put("status", "success");
    }

    /** What the app shares on Facebook about the business. */
    static JSONObject shareKeys(Company c) {
        Store s = store();
        return obj("address", c.address, "country", countryName(c.country), "biz_url", s.base + "web/biz/" + c.uniq,
                "coName", c.name, "biz_logo", s.url(c.image));
    }

    static String countryName(String code) {
        for (Store.Country x : store().countries) if (x.code.equals(code)) return x.name;
        return code;
    }

    /** One uploaded photo becomes one post. */
    static Object addPhoto(Req r) throws Exception {
        Store s = store();
        Member m = FeedApi.acting(r, PhotoKeys.MYMEMBERID);
        Company c = s.company(r.s("cd"), r.s("cu"));
        Req.Upload file = r.files.get("uploaded_file");
        if (m == null) return obj("status", "error", "message", "Please log in again.");
        if (c == null) return obj("status", "error", "message", "Please select the business.");
        if (file == null || file.bytes.length == 0) return obj("status", "error", "message", "The photo did not arrive.");
        Post p = s.newPost(m.id, c.id);
        p.image = s.storeFile(file.filename, file.type, file.bytes);
        int[] wh = Store.imageSize(file.bytes);
        p.width = wh[0];
        p.height = wh[1];
        p.caption = r.s("caption").trim();
        s.audience(p, r.s("post_type"), r.s("all_friends"), r.s("post_friends"));
        s.parseText(p, p.caption);
        if (p.privacy.equals("0")) s.event(m.id, "photo", "", p.id, c.id);
        return obj("share_on_facebook", r.s("share_on_facebook").equals("true") ? "true" : "false", "caption", p.caption,
                "post_link", s.base + "web/post/" + p.uniq, "comp_title", c.name, "image_link", p.image);
    }

    static Object editPhoto(Req r) {
        Store s = store();
        Member m = FeedApi.acting(r, PhotoKeys.MYMEMBERID);
        Post p = s.posts.get(r.s("rd"));
        if (m == null || p == null || !p.memberId.equals(m.id) || p.image.isEmpty())
            return obj("status", "error", "message", "You can only edit your own photos.");
        p.caption = r.s("caption").trim();
        s.audience(p, r.s("post_type"), r.s("all_friends"), r.s("post_friends"));
        s.parseText(p, p.caption);
        return obj("status", "success");
    }

    /** The businesses the member (by the key k2) reviewed, photographed or checked in at, latest first. */
    static Object history(Req r) throws Exception {
        Store s = store();
        Member m = s.byKey(r.s("k2"));
        Map<String, Long> last = new LinkedHashMap<>();
        Map<String, String> what = new LinkedHashMap<>();
        if (m != null) {
            for (Post p : s.posts.values())
                if (p.memberId.equals(m.id) && p.created >= last.getOrDefault(p.compId, 0L)) {
                    last.put(p.compId, p.created);
                    what.put(p.compId, (p.review.isEmpty() ? "Photo posted " : "Reviewed ") + Store.duration(p.created));
                }
            for (Store.CheckIn x : s.checkIns)
                if (x.memberId.equals(m.id) && x.created >= last.getOrDefault(x.compId, 0L)) {
                    last.put(x.compId, x.created);
                    what.put(x.compId, "Checked in " + Store.duration(x.created));
                }
        }
        List<String> ids = new ArrayList<>(last.keySet());
        ids.removeIf(id -> !s.companies.containsKey(id));
        ids.sort((a, b) -> Long.compare(last.get(b), last.get(a)));
        List<JSONObject> rows = new ArrayList<>();
        double lat = r.d(PhotoKeys.USERLAT), lng = r.d(PhotoKeys.USERLNG);
        for (String id : Rows.page(ids, r.i(PhotoKeys.OFFSET, 0), 20)) {
            Company c = s.companies.get(id);
            rows.add(Rows.company(s, c, m.id, lat, lng).put("details_text", what.get(id)));
        }
        return Rows.result(rows).put("section_title", rows.isEmpty() ? "" : "Your places");
    }
}
