package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer.Handler;
import stubserver.Store.Category;
import stubserver.Store.Company;
import stubserver.Store.Member;
import stubserver.Store.Post;

import static stubserver.AccountApi.esc;
import static stubserver.AccountApi.page;
import static stubserver.Rows.obj;
import static stubserver.StubServer.store;
import static stubserver.Rows.tf;

/**
 * Part of the stand-in for the app's PHP service ({@link StubServer}): search, categories and
 * businesses. Suggestions, business search and lists, hashtags, people and follows, the category
 * tree, a business's profile, photos, reviews, branches, bookmarks, statistics, error reports, and
 * its pages (menu, films, shared link, the editors' edit and logo pages).
 */
final class BusinessApi {

    private BusinessApi() {
    }

    static void routes(Map<String, Handler> api, Map<String, Handler> web) {
        api.put("get_search_suggestions.php", BusinessApi::suggestions);
        api.put("search_companies.php", BusinessApi::search);
        api.put("get_company_list.php", BusinessApi::companyList);
        api.put("get_filtered_items_for_search.php", BusinessApi::searchFilters);
        api.put("search_hashtags.php", r -> hashtags(r, false));
        api.put("get_top_hashtags.php", r -> hashtags(r, true));
        api.put("show_hashtag_posts.php", BusinessApi::hashtagPosts);
        api.put("search_people.php", BusinessApi::people);
        api.put("find_friends.php", BusinessApi::suggestedPeople);
        api.put("follow.php", BusinessApi::follow);
        StubServer.action("get_home_all_categories.php", "*", BusinessApi::homeCategories);
        StubServer.action("get_home_all_categories.php", "getHomeCategories", BusinessApi::homeTabCategories);
        api.put("get_categories_subcategories.php", BusinessApi::subCategories);
        api.put("get_company_profile_info.php", BusinessApi::profile);
        api.put("get_company_photos_reviews.php", BusinessApi::photosReviews);
        api.put("statistic_view_history.php", BusinessApi::statistic);
        api.put("bookmark_action.php", BusinessApi::bookmark);
        api.put("get_bookmarked_companies.php", BusinessApi::bookmarks);
        api.put("report_error_action.php", BusinessApi::reportError);
        api.put("get_company_branches.php", BusinessApi::branches);
        api.put("get_added_companies.php", BusinessApi::added);
        api.put("company/action.php", BusinessApi::adminPage);
        api.put("company/upload_company_logo.php", BusinessApi::logoPage);
        web.put("menu", BusinessApi::menuPage);
        web.put("movies", BusinessApi::moviesPage);
        web.put("biz/*", BusinessApi::bizPage);
    }

    /** The country a list is for: "" (and the "getNearBy" marker) means every country. */
    static boolean inCountry(Company c, String cc) {
        return cc.isEmpty() || cc.equals("getNearBy") || c.country.equalsIgnoreCase(cc);
    }

    static List<JSONObject> companyRows(List<Company> list, String viewer, double lat, double lng) {
        List<JSONObject> rows = new ArrayList<>();
        for (Company c : list) rows.add(Rows.company(store(), c, viewer, lat, lng));
        return rows;
    }

    /** A page of businesses, nearest first when the user's position is known. */
    static JSONObject listReply(List<Company> list, Req r, int size) {
        double lat = r.d(PhotoKeys.USERLAT), lng = r.d(PhotoKeys.USERLNG);
        Rows.sort(list, lat, lng);
        return Rows.result(companyRows(Rows.page(list, r.i(PhotoKeys.OFFSET, 0), size), r.me(), lat, lng));
    }

    static boolean matches(Company c, String q) {
        Store s = store();
        String hay = (c.name + " " + s.categoryNames(c) + " " + c.area + " " + c.address).toLowerCase(Locale.ROOT);
        for (String w : q.toLowerCase(Locale.ROOT).split("\\s+")) if (!w.isEmpty() && !hay.contains(w)) return false;
        return true;
    }

    // ---------------------------------------------------------------- search

    static Object suggestions(Req r) {
        Store s = store();
        String q = r.q("q").toLowerCase(Locale.ROOT), cat = r.s(PhotoKeys.CATID);
        List<JSONObject> rows = new ArrayList<>();
        if (q.isEmpty()) return Rows.result(rows);
        for (Category c : s.categories.values())
            if (c.name.toLowerCase(Locale.ROOT).contains(q) && (cat.isEmpty() || s.catAndParents(c.id).contains(cat))) {
                Category parent = s.categories.get(c.parent);
                rows.add(obj("sugg_id", "cat" + c.id, "type", "cat", "type_id", c.id, "title", c.name,
                        "subtitle", parent == null ? "" : parent.name, "label", "Category", "coName", "", "comp_image", "",
                        "comp_id", "", "open_company_profile", "false"));
            }
        for (Company c : s.companies.values())
            if (c.name.toLowerCase(Locale.ROOT).contains(q) && (cat.isEmpty() || s.inCategory(c, cat)))
                rows.add(obj("sugg_id", "biz" + c.id, "type", "company", "type_id", c.id, "title", c.name,
                        "subtitle", c.area, "label", "Business", "coName", c.name, "comp_image", s.url(c.image),
                        "comp_id", c.id, "open_company_profile", "true"));
        return Rows.result(Rows.page(rows, 0, 10));
    }

    /** Whether the business passes the chips that searchFilters() offers. */
    static boolean passes(Company c, String filterList) throws Exception {
        Store s = store();
        return Rows.passes(filterList, (action, id) -> switch (action) {
            case "open_now" -> s.isOpenNow(c);
            case "offers" -> !c.offers.isEmpty();
            case "delivery" -> c.hasDelivery;
            case "top_rated" -> Double.parseDouble(s.rating(c)) >= 4;
            case "cat" -> s.inCategory(c, id);
            default -> true;
        });
    }

    static Object search(Req r) throws Exception {
        Store s = store();
        String q = r.q("q"), type = r.s("type"), typeId = r.s("type_id"), inCat = r.s("search_in_cat_id");
        String cc = r.s(PhotoKeys.COUNTRYCODE), title = "";
        List<Company> list = new ArrayList<>();
        for (Company c : s.companies.values()) {
            if (!inCountry(c, cc) || !passes(c, r.s("filter_list"))) continue;
            if (type.equals("company")) {
                if (c.id.equals(typeId)) list.add(c);
            } else if (type.equals("cat")) {
                if (s.inCategory(c, typeId)) list.add(c);
            } else if ((inCat.isEmpty() || s.inCategory(c, inCat)) && matches(c, q)) list.add(c);
        }
        if (type.equals("cat") && s.categories.containsKey(typeId)) title = s.categories.get(typeId).name;
        else if (!q.isEmpty()) title = "Results for \"" + q + "\"";
        return listReply(list, r, 50).put("section_title", title);
    }

    /** getNewBiz: the newest businesses; getNearBy: the nearest; optionally in a category. */
    static Object companyList(Req r) throws Exception {
        Store s = store();
        String cat = r.s(PhotoKeys.CATID).trim(), cc = r.s(PhotoKeys.COUNTRYCODE);
        List<Company> list = new ArrayList<>();
        for (Company c : s.companies.values())
            if (inCountry(c, cc) && (cat.isEmpty() || cat.equals("-2") || s.inCategory(c, cat)) && c.approved) list.add(c);
        if (r.s(PhotoKeys.TYPE).equals("getNewBiz")) {
            list.sort((a, b) -> Long.compare(b.created, a.created));
            return Rows.result(companyRows(Rows.page(list, r.i(PhotoKeys.OFFSET, 0), 20), r.me(), r.d(PhotoKeys.USERLAT),
                    r.d(PhotoKeys.USERLNG))).put("section_title", "New on Selronex");
        }
        return listReply(list, r, 20).put("section_title", Store.hasFix(r.d(PhotoKeys.USERLAT), r.d(PhotoKeys.USERLNG)) ? "Nearby" : "");
    }

    static Object searchFilters(Req r) throws Exception {
        Store s = store();
        List<JSONObject> rows = new ArrayList<>();
        if (r.s("type").equals("cat"))
            for (Category c : s.categories.values())
                if (c.parent.equals(r.s("type_id"))) rows.add(obj("title", c.name, "filter_action", "cat", "filter_id", c.id));
        rows.add(obj("title", "Open now", "filter_action", "open_now", "filter_id", "open_now"));
        rows.add(obj("title", "Rewards", "filter_action", "offers", "filter_id", "offers"));
        rows.add(obj("title", "Delivery", "filter_action", "delivery", "filter_id", "delivery"));
        rows.add(obj("title", "Top rated", "filter_action", "top_rated", "filter_id", "top_rated"));
        return Rows.result(rows).put("show_section_title", "true");
    }

    // ---------------------------------------------------------------- hashtags

    static Map<String, Integer> tagCounts() {
        Map<String, Integer> n = new LinkedHashMap<>();
        for (Post p : store().posts.values()) for (String t : p.hashtags) n.merge(t, 1, Integer::sum);
        return n;
    }

    /** Hashtags starting with the term (all of them for the top list), most used first, as "#tag". */
    static Object hashtags(Req r, boolean top) {
        String term = r.q(PhotoKeys.HASHTAG).replaceFirst("^#", "").toLowerCase(Locale.ROOT);
        List<Map.Entry<String, Integer>> tags = new ArrayList<>(tagCounts().entrySet());
        tags.removeIf(e -> !e.getKey().startsWith(term));
        if (!top && term.isEmpty()) tags.clear();
        tags.sort((a, b) -> b.getValue() - a.getValue());
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> e : Rows.page(tags, 0, 20))
            rows.add(obj("hashtag", "#" + e.getKey(), "total_post", Store.plural(e.getValue(), "post")));
        return Rows.result(rows);
    }

    static JSONObject postPage(List<Post> list, Req r, int size) throws Exception {
        return Rows.postPage(store(), list, r.me(), r.i(PhotoKeys.OFFSET, 0), size);
    }

    static Object hashtagPosts(Req r) throws Exception {
        String tag = r.q(PhotoKeys.HASHTAG).replaceFirst("^#", "").toLowerCase(Locale.ROOT);
        List<Post> list = new ArrayList<>();
        for (Post p : store().posts.values()) if (p.hashtags.contains(tag)) list.add(p);
        return postPage(list, r, 10);
    }

    // ---------------------------------------------------------------- people

    static Object people(Req r) {
        Store s = store();
        String q = r.q("q").replaceFirst("^@", "").toLowerCase(Locale.ROOT);
        List<JSONObject> rows = new ArrayList<>();
        if (!q.isEmpty())
            for (Member m : s.members.values())
                if ((m.username + " " + m.fname + " " + m.lname).toLowerCase(Locale.ROOT).contains(q))
                    rows.add(Rows.user(s, m, r.me()));
        return Rows.result(Rows.page(rows, r.i("offset", 0), 20));
    }

    /** Members the viewer does not follow yet: friends of friends first, then the most followed. */
    static Object suggestedPeople(Req r) {
        Store s = store();
        String me = r.me();
        List<Member> list = new ArrayList<>();
        for (Member m : s.members.values()) if (!m.id.equals(me) && !s.follows(me, m.id)) list.add(m);
        list.sort((a, b) -> rank(b, me) - rank(a, me));
        List<JSONObject> rows = new ArrayList<>();
        for (Member m : Rows.page(list, 0, 20)) rows.add(Rows.user(s, m, me));
        return Rows.result(rows);
    }

    static int rank(Member m, String me) {
        Store s = store();
        int n = s.followers(m.id).size();
        for (String f : s.following(me)) if (s.follows(f, m.id)) n += 100;
        return n;
    }

    static Object follow(Req r) {
        Store s = store();
        Member me = FeedApi.acting(r, PhotoKeys.MYMEMBERID), target = s.member(r.s(PhotoKeys.MEMBERIDRX));
        if (me == null || target == null || me == target) return obj("success", "false");
        if (r.s("action").equals("follow")) {
            if (s.following(me.id).add(target.id)) s.event(me.id, "follow", target.id, "", "");
        } else s.following(me.id).remove(target.id);
        return obj("success", "true");
    }

    // ---------------------------------------------------------------- categories

    static int catCount(String catId, String cc) {
        int n = 0;
        for (Company c : store().companies.values()) if (store().inCategory(c, catId) && inCountry(c, cc)) n++;
        return n;
    }

    static boolean hasSub(String catId) {
        for (Category c : store().categories.values()) if (c.parent.equals(catId)) return true;
        return false;
    }

    static JSONObject catRow(Category c, boolean popular, int popularCount, String showTitle) {
        return catRow(c, popular, popularCount, showTitle, String.valueOf(catCount(c.id, "")));
    }

    static JSONObject catRow(Category c, boolean popular, int popularCount, String showTitle, String catNo) {
        return obj("cat_id", c.id, "cat", c.name, "catNo", catNo, "parent_id", c.parent,
                "icon", c.icon, "have_sub_cat", tf(hasSub(c.id)), "popular", tf(popular),
                "popular_count", String.valueOf(popularCount), "show_title", showTitle);
    }

    /** The row that opens the whole category tree. */
    static JSONObject allCategoriesRow(String title, int popularCount) {
        return obj("cat_id", "-1", "cat", title, "catNo", "", "parent_id", "0", "icon", "cat_everything_icon",
                "have_sub_cat", "false", "popular", "false", "popular_count", String.valueOf(popularCount), "show_title", "false");
    }

    /** Top level: the popular categories, then all; a sub_cat: the whole category, then its sub-categories. */
    static Object homeCategories(Req r) throws Exception {
        Store s = store();
        String sub = r.s("sub_cat");
        List<JSONObject> rows = new ArrayList<>();
        if (sub.isEmpty() || !s.categories.containsKey(sub)) {
            List<Category> popular = new ArrayList<>(), all = new ArrayList<>();
            for (Category c : s.categories.values())
                if (c.parent.equals("0")) {
                    all.add(c);
                    if (c.popular) popular.add(c);
                }
            all.sort((a, b) -> a.name.compareTo(b.name));
            for (Category c : popular) rows.add(catRow(c, true, popular.size(), "true"));
            for (Category c : all) rows.add(catRow(c, false, popular.size(), "true"));
        } else {
            Category parent = s.categories.get(sub);
            JSONObject whole = catRow(parent, false, 0, "false");
            whole.put("cat", "All " + parent.name).put("have_sub_cat", "false");
            rows.add(whole);
            for (Category c : s.categories.values()) if (c.parent.equals(sub)) rows.add(catRow(c, false, 0, "false"));
            rows.add(allCategoriesRow("All categories", 0));
        }
        return Rows.result(rows);
    }

    /** The Home tab: the popular categories (counted in the country), then a row opening all categories. */
    static Object homeTabCategories(Req r) throws Exception {
        Store s = store();
        String cc = r.s(PhotoKeys.COUNTRYCODE);
        boolean known = false;
        for (Store.Country c : s.countries) known |= c.code.equalsIgnoreCase(cc);
        List<Category> popular = new ArrayList<>();
        for (Category c : s.categories.values()) if (c.parent.equals("0") && c.popular) popular.add(c);
        List<JSONObject> rows = new ArrayList<>();
        for (Category c : popular)
            rows.add(catRow(c, true, popular.size(), tf(rows.isEmpty()), known ? String.valueOf(catCount(c.id, cc)) : ""));
        rows.add(allCategoriesRow(r.s("lang").equals("ar") ? "كل الفئات" : "All categories", popular.size()));
        return Rows.result(rows);
    }

    static Object subCategories(Req r) {
        Store s = store();
        String sub = r.s("sub_cat").isEmpty() ? "0" : r.s("sub_cat");
        List<JSONObject> rows = new ArrayList<>();
        for (Category c : s.categories.values())
            if (c.parent.equals(sub))
                rows.add(obj("cat_id", c.id, "cat", c.name, "parent_id", c.parent, "icon", c.icon, "have_sub_cat", tf(hasSub(c.id))));
        return Rows.result(rows);
    }

    // ---------------------------------------------------------------- a business

    static Company company(Req r) {
        return store().company(r.s("cd").isEmpty() ? r.s(PhotoKeys.COMPID) : r.s("cd"), r.s("cu"));
    }

    static boolean checkedInToday(String member, String compId) {
        String today = Store.date(Store.now(), "yyyyMMdd");
        for (Store.CheckIn c : store().checkInsOf(member, compId)) if (Store.date(c.created, "yyyyMMdd").equals(today)) return true;
        return false;
    }

    static JSONObject infoRow(String label, String text, String type) {
        return obj("label", label, "text", text, "type", type, "isBold", "false");
    }

    static JSONArray workingHours(Company c) throws Exception {
        JSONArray a = new JSONArray();
        String today = Store.date(Store.now(), "EEEE");
        for (String day : new String[]{"Saturday", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday"})
            a.put(infoRow(day, c.open + " - " + c.close, "other").put("isBold", tf(day.equals(today))));
        return a;
    }

    static Object profile(Req r) throws Exception {
        Store s = store();
        Company c = company(r);
        if (c == null) return obj("status", "error", "message", "This business does not exist.");
        String me = r.me();
        Member viewer = s.member(me);
        double ulat = r.d("user_lat"), ulng = r.d("user_lng");
        JSONArray rewards = new JSONArray();
        for (Store.Offer o : c.offers) rewards.put(Rows.reward(s, c, o, me, ulat, ulng));
        JSONArray moreInfo = new JSONArray();
        moreInfo.put(infoRow("Address", c.address, "address").put("lat", Rows.str(c.lat)).put("lng", Rows.str(c.lng))
                .put("map_url", s.url("map.png")));
        moreInfo.put(infoRow("Phone", c.tel, "mobile"));
        if (!c.tel2.isEmpty()) moreInfo.put(infoRow("Phone", c.tel2, "mobile"));
        moreInfo.put(infoRow("E-mail", c.email, "email"));
        moreInfo.put(infoRow("Website", c.web, "url"));
        moreInfo.put(infoRow("Opening hours", c.open + " - " + c.close, "working_hours").put("is_open_now", tf(s.isOpenNow(c)))
                .put("coName", c.name).put("working_hours", workingHours(c).toString()));
        moreInfo.put(infoRow("Categories", s.categoryNames(c), "other"));
        List<Post> photos = new ArrayList<>(), reviews = new ArrayList<>();
        boolean hasReview = false;
        for (Post p : Rows.newestFirst(s.postsOf(c))) {
            if (!p.image.isEmpty()) photos.add(p);
            if (!p.review.isEmpty()) reviews.add(p);
            if (!p.review.isEmpty() && p.memberId.equals(me)) hasReview = true;
        }
        JSONArray photoRows = new JSONArray(), reviewRows = new JSONArray(), menu = new JSONArray(), regulars = new JSONArray();
        for (Post p : Rows.page(photos, 0, 4)) photoRows.put(obj("image", p.image, "revid", p.id));
        for (Post p : Rows.page(reviews, 0, 2))
            reviewRows.put(obj("username", s.canView(p, me) ? s.member(p.memberId).username : "anonymous", "rating",
                    Rows.rating(p.rating), "review", p.review, "duration", Store.duration(p.created), "rating_text", Rows.ratingText(p.rating)));
        for (int i = 0; i < c.menu.size(); i++)
            menu.put(obj("image", s.url(c.menu.get(i)), "url", s.base + "web/menu?cd=" + c.id + "&page=" + (i + 1)));
        Map<String, Integer> visits = new LinkedHashMap<>();
        for (Store.CheckIn x : s.checkIns) if (x.compId.equals(c.id)) visits.merge(x.memberId, 1, Integer::sum);
        List<Map.Entry<String, Integer>> top = new ArrayList<>(visits.entrySet());
        top.sort((a, b) -> b.getValue() - a.getValue());
        int rank = 0;
        for (Map.Entry<String, Integer> e : Rows.page(top, 0, 5)) {
            Member m = s.member(e.getKey());
            if (m == null) continue;
            regulars.put(obj("member_id", m.id, "member_uniqid", m.uniq, "username", m.username, "display_name",
                    s.displayName(m), "avatar", m.avatar, "rank", String.valueOf(++rank), "show_crown", tf(rank == 1)));
        }
        boolean branches = false;
        for (Company x : s.companies.values()) if (!c.branch.isEmpty() && x != c && x.branch.equals(c.branch)) branches = true;
        JSONArray movies = new JSONArray();
        for (int i = 0; i < c.movies.length(); i++) {
            JSONObject m = c.movies.getJSONObject(i);
            movies.put(obj("movie_name", m.getString("name"), "imdb_rate", m.optString("imdb_rate"), "is_new",
                    tf(m.optBoolean("new")), "poster", s.url(m.optString("poster")), "movie_url", s.base + "web/movies?cd=" + c.id + "&movie=" + (i + 1)));
        }
        Store.Offer first = c.offers.isEmpty() ? null : c.offers.get(0);
        JSONObject button = c.mainButton == null ? null : new JSONObject(c.mainButton.toString());
        if (button != null && button.optString("url").isEmpty()) button.put("url", s.base + "web/order/menu?comp_id=" + c.id);
        if (button != null) button.put("scheme_package", button.optString("scheme_package")).put("post_data", "true");
        return obj("rewards_list", rewards, "comp_id", c.id, "uniqID", c.uniq, "coName", c.name, "branch_uid", c.branch,
                "has_other_branches", tf(branches), "address", c.address, "private_message_active", "0",
                "share_text", c.name + "<br>" + c.address + "<br>" + s.base + "web/biz/" + c.uniq,
                "location", c.area, "categories", s.categoryNames(c), "tel", c.tel, "tel2", c.tel2, "rating", s.rating(c),
                "lat", Rows.str(c.lat), "lng", Rows.str(c.lng), "country_code", c.country,
                "available_to_check_in", tf(viewer == null || !checkedInToday(me, c.id)),
                "noCheckIns", String.valueOf(s.checkInCount(c)), "noRev", String.valueOf(reviews.size()),
                "noPhoto", String.valueOf(photos.size()), "total_post", String.valueOf(s.postsOf(c).size()), "total_tips", "0",
                "company_stats", Rows.companyStats(s, c), "comp_image", s.url(c.image), "header_image", s.url(c.header),
                "offer", first == null ? "0" : "1", "offer_text", first == null ? "" : first.text,
                "offer_info", first == null ? "" : Rows.offerInfo(c),
                "check_in_to_unlock_offer_text", first == null ? "" : "Check in to collect points for " + first.title,
                "special_offer", "", "more_info", moreInfo, "working_hours", workingHours(c),
                "toady_opening_day", "Today", "toady_opening_hours", c.open + " - " + c.close,
                "is_open_now", tf(s.isOpenNow(c)), "hm", c.menu.isEmpty() ? "0" : "1", "mid", c.menu.isEmpty() ? "" : c.id,
                "claimed", tf(c.addedBy.isEmpty()), "bookmarked", tf(s.bookmarked(me, c.id)), "map_url", s.url("map.png"),
                "has_tips", "false", "more_photo_text", photos.size() > 4 ? "+" + (photos.size() - 4) : "",
                "has_review", tf(hasReview), "has_selronex_menu", tf(!c.menu.isEmpty()), "biz_closed", tf(c.closed),
                "more_menu_text", c.menu.size() > 5 ? "+" + (c.menu.size() - 5) : "", "menu_list", menu,
                "has_regular_checkin", tf(regulars.length() > 0), "regular_checkin", regulars,
                "has_talabat_order", tf(c.talabat.length() > 0), "talabat_btn_text", c.talabat.optString("text"),
                "scheme_talabat_package", c.talabat.optString("package"), "scheme_talabat_url", c.talabat.optString("url"),
                "has_carriage_order", tf(c.carriage.length() > 0), "carriage_btn_text", c.carriage.optString("text"),
                "scheme_carriage_package", c.carriage.optString("package"), "scheme_carriage_url", c.carriage.optString("url"),
                "has_main_button", tf(button != null), "main_button_info", button == null ? new JSONObject() : button,
                "has_movies", tf(movies.length() > 0), "view_all_movies_act_title", "Films at " + c.name,
                "view_all_movies_url", s.base + "web/movies?cd=" + c.id, "movie_list", movies,
                "movies_title", "Now showing", "view_all_movies_text", "View all", "photos", photoRows, "reviews", reviewRows,
                "can_check_in", tf(Store.hasFix(c.lat, c.lng)));
    }

    static Object photosReviews(Req r) throws Exception {
        Company c = company(r);
        List<Post> list = new ArrayList<>();
        boolean photos = !r.s("post_type").equals("review");
        if (c != null)
            for (Post p : store().postsOf(c)) if (photos ? !p.image.isEmpty() : !p.review.isEmpty()) list.add(p);
        return postPage(list, r, 10);
    }

    static Object statistic(Req r) {
        Store s = store();
        s.reports.add(obj("type", "statistic", "comp_id", r.s("comp_id"), "member_id", r.me(), "what", r.s("type")));
        return obj("status", "success");
    }

    static Object bookmark(Req r) {
        Store s = store();
        Member m = s.member(r.me());
        Company c = company(r);
        if (m == null || c == null) return obj("status", "error", "message", "Log in to bookmark businesses.");
        if (r.s("action").equals("add_bookmark")) s.bookmarks.computeIfAbsent(m.id, k -> new java.util.LinkedHashSet<>()).add(c.id);
        else if (s.bookmarks.containsKey(m.id)) s.bookmarks.get(m.id).remove(c.id);
        return obj("status", "success");
    }

    static Object bookmarks(Req r) throws Exception {
        Store s = store();
        String who = r.s(PhotoKeys.MEMBERIDRX).isEmpty() ? r.me() : r.s(PhotoKeys.MEMBERIDRX);
        List<Company> list = new ArrayList<>();
        if (who.equals(r.me()) || s.friends(who, r.me()))
            for (String id : s.bookmarks.getOrDefault(who, Collections.emptySet()))
                if (s.companies.containsKey(id)) list.add(s.companies.get(id));
        Collections.reverse(list);
        return Rows.result(companyRows(Rows.page(list, r.i(PhotoKeys.OFFSET, 0), 20), r.me(), r.d(PhotoKeys.USERLAT), r.d(PhotoKeys.USERLNG)));
    }

    static Object reportError(Req r) {
        Store s = store();
        if (r.s("message").trim().isEmpty()) return obj("status", "error", "message", "Please tell us what is wrong.");
        s.reports.add(obj("type", "error_report", "comp_id", r.s("comp_id"), "member_id", r.s(PhotoKeys.MEMBERIDRX),
                "message", r.s("message"), "is_guest", r.s("is_guest")));
        return obj("status", "success", "message", "Thank you! We will check your report.");
    }

    static Object branches(Req r) throws Exception {
        Store s = store();
        Company c = company(r);
        String branch = !r.s("branch_uid").isEmpty() ? r.s("branch_uid") : c == null ? "" : c.branch;
        List<Company> list = new ArrayList<>();
        for (Company x : s.companies.values()) if (!branch.isEmpty() && x.branch.equals(branch) && x != c) list.add(x);
        return listReply(list, r, 20);
    }

    static Object added(Req r) throws Exception {
        List<Company> list = new ArrayList<>();
        for (Company c : store().companies.values())
            if (!c.addedBy.isEmpty() && c.addedBy.equals(r.s(PhotoKeys.MEMBERIDRX))) list.add(c);
        return listReply(list, r, 20);
    }

    static Object menuPage(Req r) {
        Store s = store();
        Company c = s.company(r.s("cd"), "");
        if (c == null || c.menu.isEmpty()) return page("Menu", "<p>This business has no menu yet.</p>");
        int i = Math.max(1, Math.min(c.menu.size(), r.i("page", 1)));
        return page("Menu of " + c.name, "<p><img src=\"" + s.url(c.menu.get(i - 1)) + "\" width=\"100%\"></p><p>Page " + i
                + " of " + c.menu.size() + "</p>");
    }

    /** The films a business shows, or one of them. */
    static Object moviesPage(Req r) throws Exception {
        Store s = store();
        Company c = s.company(r.s("cd"), "");
        if (c == null || c.movies.length() == 0) return page("Films", "<p>No films are showing.</p>");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < c.movies.length(); i++) {
            JSONObject m = c.movies.getJSONObject(i);
            if (r.i("movie", 0) != 0 && r.i("movie", 0) != i + 1) continue;
            b.append("<p><img src=\"").append(s.url(m.optString("poster"))).append("\" width=\"120\"> ").append(esc(m.getString("name")))
                    .append(m.optString("imdb_rate").isEmpty() ? "" : " (IMDb " + m.optString("imdb_rate") + ")").append("</p>");
        }
        return page("Films at " + c.name, b.toString());
    }

    /** The page a shared business link opens. */
    static Object bizPage(Req r) {
        Store s = store();
        Company c = s.company("", r.path.substring(r.path.lastIndexOf('/') + 1));
        if (c == null) return page("Not found", "<p>This business is no longer listed.</p>");
        return page(c.name, "<p>" + esc(s.categoryNames(c)) + " · " + esc(c.area) + "</p><p>" + esc(c.address) + "</p><p>Rating "
                + s.rating(c) + "</p><p><a href=\"selronex://biz?cd=" + c.id + "&cu=" + c.uniq + "\">Open in the app</a></p>");
    }

    /** The admin pages of a business (levels 2 and 3): edit form, saving it, deleting the business. */
    static Object adminPage(Req r) {
        Store s = store();
        Member m = editor(r);
        Company c = s.company(r.s("comp_id"), "");
        if (m == null || c == null) return page("Not allowed", "<p>Only editors can change businesses.</p>");
        String action = r.s("userAction");
        if (action.equals("delete")) {
            if (!m.level.equals("3")) return page("Not allowed", "<p>Only administrators delete businesses.</p>");
            s.companies.remove(c.id);
            return page("Deleted", "<p>" + esc(c.name) + " was deleted.</p>");
        }
        if (action.equals("save")) {
            if (!r.s("coName").trim().isEmpty()) c.name = r.s("coName").trim();
            if (r.has("tel")) c.tel = r.s("tel").trim();
            if (r.has("address")) c.address = r.s("address").trim();
            return page("Saved", "<p>" + esc(c.name) + " was saved.</p>");
        }
        return page("Edit " + c.name, "<form method=\"post\" action=\"action.php?userAction=save&comp_id=" + c.id + "&k=" + m.key
                + "\"><p><input name=\"coName\" value=\"" + esc(c.name) + "\"></p><p><input name=\"tel\" value=\"" + esc(c.tel)
                + "\"></p><p><input name=\"address\" value=\"" + esc(c.address) + "\"></p><p><input type=\"submit\" value=\"Save\"></p></form>");
    }

    /** The member of key k when an editor (level 2) or an administrator (level 3). */
    static Member editor(Req r) {
        Member m = store().byKey(r.s("k"));
        return m != null && (m.level.equals("2") || m.level.equals("3")) ? m : null;
    }

    static Object logoPage(Req r) {
        Store s = store();
        Member m = editor(r);
        Company c = s.company(r.s("comp_id"), "");
        if (m == null || c == null) return page("Not allowed", "<p>Only editors can change businesses.</p>");
        for (Req.Upload u : r.files.values()) c.image = s.storeFile(u.filename, u.type, u.bytes);
        return page("Logo of " + c.name, "<p><img src=\"" + s.url(c.image) + "\" width=\"64\"></p><form method=\"post\" "
                + "enctype=\"multipart/form-data\" action=\"upload_company_logo.php?comp_id=" + c.id + "&k=" + m.key
                + "\"><input type=\"file\" name=\"logo\"><input type=\"submit\" value=\"Upload\"></form>");
    }
}
