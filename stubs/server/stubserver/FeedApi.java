package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Handler;
import stubserver.Store.Comment;
import stubserver.Store.Company;
import stubserver.Store.Event;
import stubserver.Store.Member;
import stubserver.Store.Post;

import static stubserver.Rows.obj;
import static stubserver.StubServer.store;
import static stubserver.Rows.tf;

/**
 * Part of the stand-in for the app's PHP service ({@link StubServer}): feed, posts, comments,
 * profiles, activity and messages. The recent, nearby and following feeds, single posts, a
 * member's posts, comments, likers, likes, reports and reveal-identity requests, follower lists,
 * profiles, activity lists, private chats, check-in lists, the photo map and a shared post's page.
 */
final class FeedApi {

    private FeedApi() {
    }

    static final String POST_ACTION = "photo_review_action.php";

    static void routes(Map<String, Handler> api, Map<String, Handler> web) {
        api.put("get_feed_recent_tab.php", FeedApi::recent);
        api.put("scrolling_posted_photos_reviews.php", FeedApi::following);
        api.put("get_single_post.php", FeedApi::single);
        api.put("get_user_posted_photos.php", r -> memberPosts(r, false));
        api.put("get_user_posted_reviews.php", r -> memberPosts(r, true));
        api.put("get_posts_comments.php", FeedApi::comments);
        api.put("comment_action.php", FeedApi::commentAction);
        api.put("get_post_likers.php", FeedApi::likers);
        api.put("get_following_followers.php", FeedApi::followLists);
        api.put("get_user_profile_info.php", FeedApi::profile);
        api.put("get_my_activities_notification.php", FeedApi::myActivity);
        api.put("get_myfriends_activities_notification.php", FeedApi::friendsActivity);
        api.put("get_reveal_identity_requests.php", FeedApi::requestList);
        StubServer.action("private_messages.php", "check_private_chat", FeedApi::checkChat);
        StubServer.action("private_messages.php", "getChat", FeedApi::getChat);
        StubServer.action("private_messages.php", "add_message", FeedApi::addMessage);
        StubServer.action("private_messages.php", "getPrivateMessages", FeedApi::chatList);
        api.put("get_friends_list_private_post.php", FeedApi::friendList);
        api.put("get_my_checkins.php", FeedApi::checkIns);
        api.put("get_feed_photo_map.php", FeedApi::photoMap);
        StubServer.action(POST_ACTION, "like", FeedApi::like);
        StubServer.action(POST_ACTION, "flag", FeedApi::flag);
        StubServer.action(POST_ACTION, "add_request", FeedApi::addRequest);
        StubServer.action(POST_ACTION, "accept_request", r -> answerRequest(r, "accepted"));
        StubServer.action(POST_ACTION, "reject_request", r -> answerRequest(r, "rejected"));
        StubServer.action(POST_ACTION, "delete_post", FeedApi::deletePost);
        StubServer.action(POST_ACTION, "getPostPF", FeedApi::postFriends);
        StubServer.action("get_info.php", "delete_private_message", FeedApi::deleteMessage);
        web.put("post/*", FeedApi::postPage);
    }

    /** The member a list is about: "rx", or the "username" of the query when rx is "0". */
    static Member subject(Req r) {
        Store s = store();
        if (r.s(PhotoKeys.MEMBERIDRX).equals("0") || r.s(PhotoKeys.MEMBERIDRX).isEmpty())
            return r.s("username").isEmpty() ? null : s.byUsername(r.s("username"));
        return s.member(r.s(PhotoKeys.MEMBERIDRX));
    }

    static Post post(Req r) {
        return store().post(r.s("rd"), r.s("revuid"));
    }

    /** Checks the session key when one is sent. */
    static Member acting(Req r, String idKey) {
        Member m = store().member(r.s(idKey));
        if (m == null) return null;
        String k = r.s("k").isEmpty() ? r.s("k2") : r.s("k");
        return k.isEmpty() || k.equals(m.key) ? m : null;
    }

    // ---------------------------------------------------------------- feeds

    static final long GROUP_WINDOW = 3600_000L;
    /** Lists with no load-more trigger in the app get everything at offset 0. */
    static final int ALL = Integer.MAX_VALUE / 2;

    /** Photos a member posted at one business within an hour show as one row with other_images. */
    static List<JSONObject> grouped(List<Post> list, String viewer, int offset, int size) throws Exception {
        Store s = store();
        Rows.newestFirst(list);
        List<List<Post>> groups = new ArrayList<>();
        for (Post p : list) {
            List<Post> last = groups.isEmpty() ? null : groups.get(groups.size() - 1);
            Post head = last == null ? null : last.get(0);
            if (head != null && !p.image.isEmpty() && !head.image.isEmpty() && head.memberId.equals(p.memberId)
                    && head.compId.equals(p.compId) && head.privacy.equals(p.privacy) && head.created - p.created < GROUP_WINDOW)
                last.add(p);
            else groups.add(new ArrayList<>(Collections.singletonList(p)));
        }
        List<JSONObject> rows = new ArrayList<>();
        for (List<Post> g : Rows.page(groups, offset, size)) {
            JSONObject row = Rows.post(s, g.get(0), viewer);
            JSONArray others = new JSONArray();
            for (Post p : g.subList(1, g.size())) others.put(obj("image", p.image));
            row.put("other_images", others).put("other_images_count_text", others.length() > 5 ? "+" + (others.length() - 5) : "");
            rows.add(row);
        }
        return rows;
    }

    static Object recent(Req r) throws Exception {
        Store s = store();
        String cc = r.s(PhotoKeys.COUNTRYCODE), viewer = r.me();
        int offset = r.i(PhotoKeys.OFFSET, 0);
        double lat = r.d(PhotoKeys.USERLAT), lng = r.d(PhotoKeys.USERLNG);
        List<Post> list = new ArrayList<>();
        if (r.s("action_2").equals("getUserCompPost")) {
            String author = r.s(PhotoKeys.MEMBERIDRX), priv = r.s("private");
            for (Post p : s.posts.values()) {
                if (!p.compId.equals(r.s(PhotoKeys.COMPID))) continue;
                if (author.equals("0") ? priv.isEmpty() || priv.equals("0") || p.privacy.equals(priv)
                        : p.memberId.equals(author) && (priv.isEmpty() || p.privacy.equals(priv)))
                    list.add(p);
            }
            return Rows.postPage(s, list, viewer, offset, 10);
        }
        boolean nearby = cc.equals("getNearBy");
        String cat = r.s(PhotoKeys.CATID).trim();
        for (Post p : s.posts.values()) {
            Company c = s.companies.get(p.compId);
            if (c == null || !cat.isEmpty() && !s.inCategory(c, cat)) continue;
            if (nearby ? Store.hasFix(lat, lng) && Store.km(lat, lng, c.lat, c.lng) <= 25 : BusinessApi.inCountry(c, cc)) list.add(p);
        }
        JSONObject out = Rows.result(grouped(list, viewer, offset, 10));
        boolean noFix = nearby && !Store.hasFix(lat, lng);
        return out.put("no_post_found_text", noFix ? "We could not find where you are" : nearby ? "No posts near you yet" : "No posts yet")
                .put("no_post_be_first_text", noFix ? "Turn on location to see posts near you"
                        : "Be the first to post a photo or a review")
                .put("show_arrow", tf(!noFix)).put("start_from_here_text", "Start from here");
    }

    /** Posts of the members the viewer follows. */
    static Object following(Req r) throws Exception {
        Store s = store();
        List<Post> list = new ArrayList<>();
        for (Post p : s.posts.values()) if (s.follows(r.me(), p.memberId) && s.canView(p, r.me())) list.add(p);
        return Rows.result(grouped(list, r.me(), r.i(PhotoKeys.OFFSET, 0), 10));
    }

    static Object single(Req r) throws Exception {
        Post p = store().post(r.s("rd").equals("0") ? "" : r.s("rd"), r.s("revuid"));
        List<JSONObject> rows = new ArrayList<>();
        if (p != null && r.i(PhotoKeys.OFFSET, 0) == 0) {
            p.views++;
            rows.add(Rows.post(store(), p, r.me()));
        }
        return Rows.result(rows);
    }

    /** A member's photos or reviews, leaving out those posted without their name for this viewer. */
    static Object memberPosts(Req r, boolean reviews) throws Exception {
        Store s = store();
        Member m = subject(r);
        List<Post> list = new ArrayList<>();
        if (m != null)
            for (Post p : s.posts.values())
                if (p.memberId.equals(m.id) && (reviews ? !p.review.isEmpty() : !p.image.isEmpty()) && s.canView(p, r.me()))
                    list.add(p);
        return Rows.postPage(s, list, r.me(), r.i(PhotoKeys.OFFSET, 0), 10);
    }

    static Object postPage(Req r) throws Exception {
        Store s = store();
        Post p = s.post("", r.path.substring(r.path.lastIndexOf('/') + 1));
        if (p == null) return AccountApi.page("Not found", "<p>This post was deleted.</p>");
        String who = s.canView(p, "") ? s.displayName(s.member(p.memberId)) : "anonymous";
        return AccountApi.page(s.companies.get(p.compId).name, (p.image.isEmpty() ? "" : "<p><img src=\"" + p.image + "\" width=\"100%\"></p>")
                + "<p><b>" + AccountApi.esc(who) + "</b> " + AccountApi.esc(p.review.isEmpty() ? p.caption : p.review)
                + "</p><p><a href=\"selronex://post?revuid=" + p.uniq + "\">Open in the app</a></p>");
    }

    // ---------------------------------------------------------------- likes, flags, requests, deleting

    static Object like(Req r) {
        Store s = store();
        Post p = post(r);
        Member m = acting(r, PhotoKeys.MYMEMBERID);
        if (p == null || m == null || p.memberId.equals(m.id)) return obj("status", "error");
        if (r.s("flag").equals("true")) p.likes.remove(m.id);
        else if (p.likes.add(m.id)) s.event(m.id, "like", p.memberId, p.id, p.compId);
        return obj("status", "success");
    }

    static Object flag(Req r) {
        Post p = post(r);
        Member m = acting(r, PhotoKeys.MYMEMBERID);
        if (p == null || m == null) return obj("status", "error");
        if (r.s("flag").equals("true")) p.flags.remove(m.id);
        else p.flags.add(m.id);
        return obj("status", "success");
    }

    static Object addRequest(Req r) {
        Store s = store();
        Post p = post(r);
        Member m = acting(r, PhotoKeys.MYMEMBERID);
        String to = p != null ? p.memberId : r.s(PhotoKeys.MEMBERIDRX);
        if (m == null || s.member(to) == null || to.equals(m.id)) return obj("status", "error");
        for (Store.RevealRequest x : s.requests)
            if (x.from.equals(m.id) && x.to.equals(to) && x.revid.equals(p == null ? "0" : p.id) && !x.status.equals("rejected"))
                return obj("status", "success");
        Store.RevealRequest q = new Store.RevealRequest();
        q.id = s.nextId();
        q.from = m.id;
        q.to = to;
        q.revid = p == null ? "0" : p.id;
        q.created = Store.now();
        s.requests.add(q);
        s.event(m.id, "request", to, q.revid, p == null ? "" : p.compId);
        return obj("status", "success");
    }

    /** The author (rm) answers the request member rx made about post rd. */
    static Object answerRequest(Req r, String status) {
        Store s = store();
        Member m = acting(r, PhotoKeys.MYMEMBERID);
        if (m == null) return obj("status", "error");
        for (Store.RevealRequest q : s.requests)
            if (q.to.equals(m.id) && q.from.equals(r.s(PhotoKeys.MEMBERIDRX)) && q.status.equals("pending")
                    && (r.s("rd").isEmpty() || q.revid.equals(r.s("rd")))) {
                q.status = status;
                if (status.equals("accepted")) s.event(m.id, "accept", q.from, q.revid, "");
                return obj("status", "success");
            }
        return obj("status", "error");
    }

    static Object deletePost(Req r) {
        Store s = store();
        Post p = post(r);
        Member m = acting(r, PhotoKeys.MYMEMBERID);
        if (p == null || m == null || !(p.memberId.equals(m.id) || m.level.equals("3"))) return obj("success", "false");
        s.posts.remove(p.id);
        s.events.removeIf(e -> e.revid.equals(p.id));
        return obj("success", "true");
    }

    /** The friends a post was shared with ("" = all friends) and the member's friends. */
    static Object postFriends(Req r) throws Exception {
        Post p = post(r);
        return friendRows(store().friendsOf(r.me())).put("private_friends", p == null ? "" : String.join(",", p.friends));
    }

    /** The friends a post can be shared with. */
    static JSONObject friendRows(List<String> ids) {
        List<JSONObject> rows = new ArrayList<>();
        for (String id : ids) {
            Member f = store().member(id);
            rows.add(obj("member_id", f.id, "username", f.username, "avatar", f.avatar));
        }
        return Rows.result(rows);
    }

    // ---------------------------------------------------------------- comments and likers

    static Object comments(Req r) {
        Store s = store();
        Post p = post(r);
        List<JSONObject> rows = new ArrayList<>();
        if (p != null) for (Comment c : p.comments) rows.add(Rows.comment(s, p, c, r.me()));
        return Rows.result(rows);
    }

    static Object commentAction(Req r) {
        Store s = store();
        Post p = post(r);
        Member m = acting(r, PhotoKeys.MYMEMBERID);
        if (p == null || m == null) return obj("status", "error", "message", "Log in to comment.");
        if (r.s("action").equals("delete_comment")) {
            boolean removed = p.comments.removeIf(c -> c.id.equals(r.s("cid")) && (c.memberId.equals(m.id) || p.memberId.equals(m.id)));
            return obj("status", removed ? "success" : "error");
        }
        String text = r.s("comment").trim();
        if (text.isEmpty()) return obj("status", "error", "message", "Please write a comment.");
        Comment c = new Comment();
        c.id = s.nextId();
        c.postId = p.id;
        c.memberId = m.id;
        c.text = text;
        c.created = Store.now();
        p.comments.add(c);
        s.event(m.id, "comment", p.memberId, p.id, p.compId);
        for (String name : Store.mentions(text)) {
            Member x = s.byUsername(name);
            if (x != null) s.event(m.id, "mention", x.id, p.id, p.compId);
        }
        return obj("status", "success", "comment_id", c.id, "avatar", m.avatar);
    }

    static Object likers(Req r) {
        Store s = store();
        Post p = post(r);
        List<JSONObject> rows = new ArrayList<>();
        if (p != null) for (String id : p.likes) if (s.member(id) != null) rows.add(Rows.user(s, s.member(id), r.me()));
        return Rows.result(rows);
    }

    static Object followLists(Req r) {
        Store s = store();
        Member m = subject(r);
        List<String> ids = new ArrayList<>();
        if (m != null) {
            String chosen = r.s(PhotoKeys.CHOSEN);
            ids = chosen.equals("followers") ? s.followers(m.id) : chosen.equals("friends") ? s.friendsOf(m.id)
                    : new ArrayList<>(s.following(m.id));
        }
        List<JSONObject> rows = new ArrayList<>();
        for (String id : Rows.page(ids, r.i(PhotoKeys.OFFSET, 0), 10))
            if (s.member(id) != null) rows.add(Rows.user(s, s.member(id), r.me()));
        return Rows.result(rows);
    }

    // ---------------------------------------------------------------- profiles

    static Object profile(Req r) throws Exception {
        Store s = store();
        Member m = subject(r);
        String me = r.me();
        if (m == null)
            return obj("member_id", "", "username", r.s("username"), "noRev", "-", "noPhoto", "-", "noFollower", "0",
                    "noFollowing", "0", "noCheckIns", "0", "avatar", "", "avatar_large", "", "me_following", "false", "email", "",
                    "fname", "", "lname", "", "mobile", "", "gender", "-", "confirmed", "0", "friend", "0", "status", "",
                    "member_saving_url", "", "member_level_url", "", "my_order_url", "", "follow_button_text", "",
                    "following_button_text", "");
        boolean self = m.id.equals(me);
        int added = 0;
        for (Company c : s.companies.values()) if (c.addedBy.equals(m.id)) added++;
        String q = "?uid=" + m.uniq + "&t=" + (self ? m.key : "");
        int reviews = 0, photos = 0;
        for (Post p : s.posts.values())
            if (p.memberId.equals(m.id) && s.canView(p, me)) {
                if (!p.review.isEmpty()) reviews++;
                if (!p.image.isEmpty()) photos++;
            }
        return obj("member_id", m.id, "username", m.username, "noRev", String.valueOf(reviews),
                "noPhoto", String.valueOf(photos), "noFollower", String.valueOf(s.followers(m.id).size()),
                "noFollowing", String.valueOf(s.following(m.id).size()), "noCheckIns", String.valueOf(s.checkInsOf(m.id, null).size()),
                "avatar", m.avatar, "avatar_large", m.avatar, "me_following", tf(s.follows(me, m.id)),
                "email", self ? m.email : "", "fname", m.fname, "lname", m.lname, "mobile", self ? m.mobile : "",
                "gender", m.gender, "confirmed", m.confirmed, "friend", self || s.friends(me, m.id) ? "1" : "0",
                "status", m.status, "member_saving_url", s.base + "web/user/statistics" + q + "&member_saving",
                "member_level_url", s.base + "web/user/statistics" + q, "my_order_url", s.base + "web/order/my_order" + q,
                "follow_button_text", "", "following_button_text", "",
                "noBookmark", String.valueOf(s.bookmarks.getOrDefault(m.id, Collections.emptySet()).size()),
                "noAddedBiz", String.valueOf(added), "noFriends", String.valueOf(s.friendsOf(m.id).size()),
                "loyalty_points", String.valueOf(s.totalPoints(m.id)), "food_ordered", String.valueOf(RewardsApi.orders(m).size()), "member_saving", s.saving(m.id),
                "score_color", s.scoreColor(m.id), "score_level", s.scoreLevel(m.id), "score_level_title", s.scoreTitle(m.id),
                "score_points_left_text", s.pointsLeftText(m.id));
    }

    // ---------------------------------------------------------------- activity

    static String actionText(Event e, boolean mine) {
        Store s = store();
        Post p = s.posts.get(e.revid);
        String what = p == null ? "post" : p.review.isEmpty() ? "photo" : "review";
        Member to = s.member(e.to);
        String whose = mine ? "your " : to == null ? "a " : to.username + "'s ";
        Company c = s.companies.get(e.compId);
        switch (e.type) {
            case "like": return "liked " + whose + what;
            case "comment": return "commented on " + whose + what;
            case "follow": return mine ? "started following you" : "started following " + (to == null ? "someone" : to.username);
            case "mention": return "mentioned " + (mine ? "you" : to == null ? "someone" : to.username) + " in a " + what;
            case "accept": return "accepted your request to see who they are";
            case "request": return "asked to see who wrote " + whose + what;
            case "review": return "reviewed " + (c == null ? "a business" : c.name);
            case "photo": return "posted a photo at " + (c == null ? "a business" : c.name);
            case "checkin": return "checked in at " + (c == null ? "a business" : c.name);
            default: return e.type;
        }
    }

    static JSONObject activityRow(Event e, boolean mine, String viewer) {
        Store s = store();
        Member a = s.member(e.actor), to = s.member(e.to);
        Post p = s.posts.get(e.revid);
        boolean hidden = p != null && p.memberId.equals(a.id) && !s.canView(p, viewer);
        // comp_id, uniqid and coName name a business that acted; here members act
        return obj("revid", p == null ? "0" : p.id, "comp_id", "", "uniqid", "", "coName", "", "member_id", hidden ? "0" : a.id,
                "member_uniqid", hidden ? "" : a.uniq, "username", hidden ? "anonymous" : a.username,
                "friend_username", mine || to == null ? "" : to.username, "avatar", hidden ? "" : a.avatar, "image", p == null ? "" : p.image, "review", p == null ? "" : p.review,
                "rating", p == null ? "0.0" : Rows.rating(p.rating), "action", actionText(e, mine), "duration", Store.duration(e.created));
    }

    static Object myActivity(Req r) throws Exception {
        Store s = store();
        String me = r.me();
        List<JSONObject> rows = new ArrayList<>();
        List<Event> list = new ArrayList<>(s.events);
        list.sort((a, b) -> Long.compare(b.created, a.created));
        for (Event e : list)
            if (!me.isEmpty() && e.to.equals(me) && s.member(e.actor) != null) {
                rows.add(activityRow(e, true, me));
                e.seen = true;
            }
        int pending = 0;
        String last = "";
        for (Store.RevealRequest q : s.requests)
            if (q.to.equals(me) && q.status.equals("pending")) {
                pending++;
                last = s.member(q.from).avatar;
            }
        return Rows.result(Rows.page(rows, r.i(PhotoKeys.OFFSET, 0), ALL))
                .put("total_requests", pending == 0 ? "" : String.valueOf(pending)).put("last_user_request_photo", last);
    }

    static Object friendsActivity(Req r) {
        Store s = store();
        String me = r.me();
        List<JSONObject> rows = new ArrayList<>();
        List<Event> list = new ArrayList<>(s.events);
        list.sort((a, b) -> Long.compare(b.created, a.created));
        for (Event e : list)
            if (s.follows(me, e.actor) && !e.type.equals("request") && !e.type.equals("accept") && s.member(e.actor) != null
                    && !e.to.equals(me) && (!s.posts.containsKey(e.revid) || s.canView(s.posts.get(e.revid), me)))
                rows.add(activityRow(e, false, me));
        return Rows.result(Rows.page(rows, r.i(PhotoKeys.OFFSET, 0), ALL));
    }

    static Object requestList(Req r) {
        Store s = store();
        List<JSONObject> rows = new ArrayList<>();
        for (Store.RevealRequest q : s.requests)
            if (q.to.equals(r.me()) && q.status.equals("pending")) {
                Member m = s.member(q.from);
                Post p = s.posts.get(q.revid);
                rows.add(obj("member_id", m.id, "member_uniqid", m.uniq, "username", m.username, "avatar", m.avatar,
                        "revid", p == null ? "0" : p.id, "image", p == null ? "" : p.image, "review", p == null ? "" : p.review,
                        "rating", p == null ? "0.0" : Rows.rating(p.rating), "duration", Store.duration(q.created)));
            }
        Collections.reverse(rows);
        return Rows.result(rows);
    }

    // ---------------------------------------------------------------- private messages

    static JSONObject messageRow(Store.Message x) {
        Member m = store().member(x.from);
        return obj("id", x.id, "member_id", x.from, "member_uniqid", m == null ? "" : m.uniq,
                "username", m == null ? "" : m.username, "message", x.text, "source", "app", "avatar", m == null ? "" : m.avatar,
                "duration", Store.duration(x.created), "date", String.valueOf(x.created));
    }

    /** Opens (or finds) the chat of two friends. */
    static Object checkChat(Req r) {
        Store s = store();
        Member me = acting(r, PhotoKeys.MEMBERIDRX), friend = s.member(r.s(PhotoKeys.FRIENDIDRF));
        if (me == null || friend == null) return obj("status", "error", "message", "Log in to send messages.");
        if (!s.friends(me.id, friend.id))
            return obj("status", "error", "message", "You can send messages to friends only: follow each other first.");
        return obj("status", "success", "pcuid", chat(me.id, friend.id, r.s(PhotoKeys.COMPID)).pcuid, "username", friend.username);
    }

    /** The 50 messages before offset (counted from the newest), which the reader has now read. */
    static Object getChat(Req r) {
        Store.Chat c = store().chats.get(r.s(PhotoKeys.PCUID));
        String me = r.me();
        List<JSONObject> rows = new ArrayList<>();
        if (c != null && (c.a.equals(me) || c.b.equals(me))) {
            int to = Math.max(0, c.messages.size() - r.i(PhotoKeys.OFFSET, 0));
            for (Store.Message x : c.messages.subList(Math.max(0, to - 50), to)) {
                if (!x.from.equals(me)) x.read = true;
                rows.add(messageRow(x));
            }
        }
        return Rows.result(rows);
    }

    static Object addMessage(Req r) {
        Store s = store();
        Member me = acting(r, PhotoKeys.MYMEMBERID);
        Store.Chat c = s.chats.get(r.s(PhotoKeys.PCUID));
        String text = r.s("message").trim();
        if (me == null || c == null || !(c.a.equals(me.id) || c.b.equals(me.id)))
            return obj("status", "error", "message", "This conversation is closed.");
        if (text.isEmpty()) return obj("status", "error", "message", "Please write a message.");
        Store.Message x = new Store.Message();
        x.id = s.nextId();
        x.pcuid = c.pcuid;
        x.from = me.id;
        x.text = text;
        x.created = Store.now();
        c.messages.add(x);
        return obj("status", "success", "user_message", messageRow(x));
    }

    /** The member's chats, the latest message first. */
    static Object chatList(Req r) {
        Store s = store();
        Member me = acting(r, PhotoKeys.MYMEMBERID);
        List<Store.Chat> list = new ArrayList<>();
        if (me != null)
            for (Store.Chat c : s.chats.values()) if ((c.a.equals(me.id) || c.b.equals(me.id)) && !c.messages.isEmpty()) list.add(c);
        list.sort((a, b) -> Long.compare(b.messages.get(b.messages.size() - 1).created, a.messages.get(a.messages.size() - 1).created));
        List<JSONObject> rows = new ArrayList<>();
        for (Store.Chat c : Rows.page(list, r.i(PhotoKeys.OFFSET, 0), ALL)) {
            Member other = s.member(c.a.equals(me.id) ? c.b : c.a);
            Store.Message last = c.messages.get(c.messages.size() - 1);
            rows.add(obj("member_id", other.id, "pcuid", c.pcuid, "username", other.username, "avatar", other.avatar,
                    "duration", Store.duration(last.created), "latest_message", last.text,
                    "real_date", Store.fullDate(last.created), "date", String.valueOf(last.created)));
        }
        return Rows.result(rows);
    }

    static Store.Chat chat(String a, String b, String compId) {
        Store s = store();
        for (Store.Chat c : s.chats.values())
            if ((c.a.equals(a) && c.b.equals(b) || c.a.equals(b) && c.b.equals(a)) && c.compId.equals(compId)) return c;
        Store.Chat c = new Store.Chat();
        c.pcuid = Store.uniq();
        c.a = a;
        c.b = b;
        c.compId = compId;
        s.chats.put(c.pcuid, c);
        return c;
    }

    static Object deleteMessage(Req r) {
        Store.Chat c = store().chats.get(r.s(PhotoKeys.PCUID));
        String me = r.s(PhotoKeys.MEMBERIDRX);
        boolean removed = c != null && c.messages.removeIf(x -> x.id.equals(r.s(PhotoKeys.PRIVATEMID)) && x.from.equals(me));
        return obj("status", removed ? "success" : "error");
    }

    static Object friendList(Req r) {
        return friendRows(Rows.page(store().friendsOf(r.me()), r.i(PhotoKeys.OFFSET, 0), 20));
    }

    // ---------------------------------------------------------------- check-ins and the photo map

    static Object checkIns(Req r) {
        Store s = store();
        return checkInPage(r.s("username").isEmpty() ? s.member(r.s(PhotoKeys.MEMBERIDRX)) : s.byUsername(r.s("username")), r);
    }

    /** A page of the member's check-ins, newest first (none for no member). */
    static JSONObject checkInPage(Member m, Req r) {
        List<JSONObject> rows = new ArrayList<>();
        List<Store.CheckIn> list = m == null ? new ArrayList<>() : store().checkInsOf(m.id, null);
        Collections.reverse(list);
        for (Store.CheckIn c : Rows.page(list, r.i(PhotoKeys.OFFSET, 0), 20)) rows.add(checkInRow(c, r));
        return Rows.result(rows);
    }

    static JSONObject checkInRow(Store.CheckIn x, Req r) {
        Store s = store();
        Company c = s.companies.get(x.compId);
        Member m = s.member(x.memberId);
        return obj("check_in_id", x.id, "comp_id", c.id, "coName", c.name, "uniqID", c.uniq, "image", s.url(c.image),
                "distance", Store.distanceText(c, r.d(PhotoKeys.USERLAT), r.d(PhotoKeys.USERLNG)),
                "duration", Store.duration(x.created), "comment", x.comment, "show_crown", tf(Rows.regular(s, x.memberId, c.id)),
                "member_id", m.id, "member_uniqid", m.uniq, "username", m.username, "display_name", s.displayName(m));
    }

    /** Businesses with photos within 50 km of the map's centre, with their newest photo. */
    static Object photoMap(Req r) {
        Store s = store();
        double lat = r.d(PhotoKeys.USERLAT), lng = r.d(PhotoKeys.USERLNG);
        Map<String, List<Post>> byCompany = new LinkedHashMap<>();
        for (Post p : Rows.newestFirst(new ArrayList<>(s.posts.values())))
            if (!p.image.isEmpty()) byCompany.computeIfAbsent(p.compId, k -> new ArrayList<>()).add(p);
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, List<Post>> e : byCompany.entrySet()) {
            Company c = s.companies.get(e.getKey());
            if (c == null || Store.hasFix(lat, lng) && Store.km(lat, lng, c.lat, c.lng) > 50) continue;
            Post p = e.getValue().get(0);
            rows.add(obj("comp_id", c.id, "comp_uniqID", c.uniq, "coName", c.name, "lat", Rows.str(c.lat), "lng", Rows.str(c.lng),
                    "noPhoto", String.valueOf(e.getValue().size()), "image", s.url(c.image), "photo_small", p.image,
                    "photo_large", p.image));
        }
        return Rows.result(rows);
    }
}
