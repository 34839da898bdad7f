package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer.Handler;
import stubserver.Store.Club;
import stubserver.Store.Company;
import stubserver.Store.Member;
import stubserver.Store.Offer;

import static stubserver.AccountApi.esc;
import static stubserver.AccountApi.page;
import static stubserver.Rows.obj;
import static stubserver.StubServer.store;
import static stubserver.Rows.tf;

/**
 * Part of the stand-in for the app's PHP service ({@link StubServer}): check-ins, rewards, orders
 * and addresses. Checking in (by position or by a business's QR code), loyalty clubs and points,
 * rewards lists and map, redeeming, invitations, points history, ordering online (its web pages),
 * delivery addresses, adding a business, and the member's level page.
 */
final class RewardsApi {

    private RewardsApi() {
    }

    static void routes(Map<String, Handler> api, Map<String, Handler> web) {
        api.put("check_ins_action_v3.php", RewardsApi::checkIn);
        api.put("check_ins_action.php", RewardsApi::deleteCheckIn);
        StubServer.action("qr_code_after_scan.php", "scan", RewardsApi::afterScan);
        StubServer.action("qr_code_after_scan.php", "lookup", RewardsApi::lookup);
        StubServer.action("qr_code_after_reward.php", "reward", RewardsApi::afterReward);
        StubServer.action("qr_code_after_reward.php", "redeem", RewardsApi::redeem);
        api.put("get_friends_checkin.php", RewardsApi::friendCheckIns);
        api.put("get_filtered_items_for_rewards.php", RewardsApi::filters);
        api.put("get_available_rewards_list.php", RewardsApi::rewards);
        api.put("join_business_club.php", RewardsApi::join);
        api.put("invite_friends_offer.php", RewardsApi::invite);
        StubServer.action("get_info.php", "getMyPointsHistory", RewardsApi::pointsHistory);
        StubServer.action("get_info.php", "getCompanyListOrders", RewardsApi::orderCompanies);
        StubServer.action("order_user_address_action.php", "getAddressList", RewardsApi::addresses);
        StubServer.action("order_user_address_action.php", "delete_address", RewardsApi::deleteAddress);
        StubServer.action("order_user_address_action.php", "add_address", RewardsApi::saveAddress);
        StubServer.action("order_user_address_action.php", "edit_address", RewardsApi::saveAddress);
        api.put("company_action.php", RewardsApi::addCompany);
        web.put("user/statistics", RewardsApi::statisticsPage);
        web.put("order/list", RewardsApi::orderListPage);
        web.put("order/menu", RewardsApi::orderMenuPage);
        web.put("order/place", RewardsApi::placeOrderPage);
        web.put("order/my_order", RewardsApi::myOrdersPage);
    }

    // ---------------------------------------------------------------- check-ins

    static JSONArray offerList(Company c, String member) throws Exception {
        JSONArray a = new JSONArray();
        for (Offer o : c.offers) a.put(Rows.reward(store(), c, o, member, 0, 0));
        return a;
    }

    static Object checkIn(Req r) throws Exception {
        Store s = store();
        Member m = FeedApi.acting(r, PhotoKeys.MYMEMBERID);
        Company c = s.company(r.s("cd"), "");
        if (m == null) return obj("status", "error", "message", "Please log in to check in.");
        if (c == null) return obj("status", "error", "message", "This business does not exist.");
        if (BusinessApi.checkedInToday(m.id, c.id)) return obj("status", "error", "message", "You already checked in here today.");
        String qr = r.s("qr_code").trim();
        if (!qr.isEmpty() && !qr.equals(c.qr)) return obj("status", "error", "message", "This QR code is not " + c.name + "'s.");
        if (qr.isEmpty()) {
            double lat = r.d("userlat"), lng = r.d("userlng");
            if (!Store.hasFix(lat, lng)) return obj("status", "error", "message", "We could not find where you are.");
            if (Store.km(lat, lng, c.lat, c.lng) > 1) return obj("status", "error", "message", "You are too far from " + c.name + " to check in.");
        }
        Store.CheckIn x = new Store.CheckIn();
        x.id = s.nextId();
        x.memberId = m.id;
        x.compId = c.id;
        x.comment = r.s("comment").trim();
        x.qr = qr;
        x.share = !r.s("share_on_selronex").equals("false");
        x.points = c.offers.isEmpty() ? 0 : c.pointsPerCheckIn;
        x.created = Store.now();
        s.checkIns.add(x);
        if (!c.offers.isEmpty()) s.join(m.id, c.id);
        if (x.share) s.event(m.id, "checkin", "", "", c.id);
        JSONObject out = PostApi.shareKeys(c).put("status", "success").put("hisid", x.id)
                .put("message", x.points > 0 ? "You collected " + x.points + " points." : "You checked in.")
                .put("show_certificate", tf(!c.offers.isEmpty()));
        if (!c.offers.isEmpty()) out.put("offer_list", offerList(c, m.id));
        return out;
    }

    static Object deleteCheckIn(Req r) {
        Store s = store();
        Member m = FeedApi.acting(r, PhotoKeys.MYMEMBERID);
        boolean removed = m != null && s.checkIns.removeIf(x -> x.id.equals(r.s("check_in_id")) && x.memberId.equals(m.id));
        return obj("status", removed ? "success" : "error");
    }

    /** After the certificate screen: records whether the member shares the check-in (scan) of hisid. */
    static Object afterScan(Req r) {
        for (Store.CheckIn x : store().checkIns)
            if (x.id.equals(r.s("hisid")) && x.memberId.equals(r.me())) {
                x.share = r.s("send_push").equals("true");
                return obj("status", "success");
            }
        return obj("status", "error");
    }

    /** A free scan: which business the code belongs to. */
    static Object lookup(Req r) {
        Store s = store();
        Company c = s.byQr(r.s("qr_code"));
        if (FeedApi.acting(r, PhotoKeys.MYMEMBERID) == null) return obj("status", "error", "message", "Please log in to scan.");
        if (c == null) return obj("status", "error", "message", "This QR code is unknown.");
        Offer o = c.offers.isEmpty() ? null : c.offers.get(0);
        return obj("status", "success", "comp_id", c.id, "coName", c.name, "comp_image", s.url(c.image),
                "categories", s.categoryNames(c), "location", c.area, "offer", o == null ? "0" : "1",
                "offer_text", o == null ? "" : o.text, "offer_info", o == null ? "" : Rows.offerInfo(c));
    }

    /** The member redeems a reward with the business's code: the points are spent. */
    static Object redeem(Req r) {
        Store s = store();
        Member m = FeedApi.acting(r, PhotoKeys.MYMEMBERID);
        Company c = s.company(r.s("cd"), "");
        Offer o = s.offer(r.s("offer_uid"));
        if (m == null) return obj("status", "error", "message", "Please log in to redeem rewards.");
        if (c == null || o == null || !o.compId.equals(c.id)) return obj("status", "error", "message", "This reward does not exist.");
        if (!r.s("qr_code").trim().equals(c.qr)) return obj("status", "error", "message", "This QR code is not " + c.name + "'s.");
        Club club = s.club(m.id, c.id);
        if (club == null || !r.s("b_ac_id").isEmpty() && !r.s("b_ac_id").equals(club.id))
            return obj("status", "error", "message", "Join " + c.name + "'s club first.");
        int mine = s.points(m.id, c.id);
        if (mine < o.points) return obj("status", "error", "message", "You need " + (o.points - mine) + " more points for " + o.title + ".");
        Store.Redemption x = new Store.Redemption();
        x.uid = Store.uniq();
        x.memberId = m.id;
        x.compId = c.id;
        x.offerUid = o.uid;
        x.points = o.points;
        x.created = Store.now();
        s.redemptions.add(x);
        return obj("status", "success", "redemption_uid", x.uid, "uniqID", c.uniq, "coName", c.name, "comp_image", s.url(c.image),
                "categories", s.categoryNames(c), "location", c.area, "offer_item_reward", o.title,
                "offer_scan_required", String.valueOf(o.points), "offer_scan_required_text", o.points + " points",
                "reward_date", Store.date(x.created, "d MMM yyyy, HH:mm"));
    }

    static Object afterReward(Req r) {
        for (Store.Redemption x : store().redemptions)
            if (x.uid.equals(r.s("redemption_uid")) && x.memberId.equals(r.me())) {
                x.shown = true;
                return obj("status", "success");
            }
        return obj("status", "error");
    }

    /** A friend's check-ins (or the member's own). */
    static Object friendCheckIns(Req r) {
        Store s = store();
        Member m = s.member(r.s(PhotoKeys.MEMBERIDRX));
        return FeedApi.checkInPage(m != null && (m.id.equals(r.me()) || s.friends(m.id, r.me())) ? m : null, r);
    }

    // ---------------------------------------------------------------- rewards

    static Object filters(Req r) throws Exception {
        Store s = store();
        List<JSONObject> rows = new ArrayList<>();
        rows.add(obj("title", "New", "filter_action", "new", "filter_id", "new"));
        for (Store.Category cat : s.categories.values()) {
            if (!cat.parent.equals("0")) continue;
            boolean any = false;
            for (Company c : s.companies.values()) any |= !c.offers.isEmpty() && s.inCategory(c, cat.id);
            if (any) rows.add(obj("title", cat.name, "filter_action", "cat", "filter_id", cat.id));
        }
        return Rows.result(rows).put("show_section_title", "true");
    }

    /** Whether the reward passes the chips that filters() offers. */
    static boolean passes(Company c, Offer o, String filterList) throws Exception {
        return Rows.passes(filterList, (action, id) -> switch (action) {
            case "new" -> o.isNew;
            case "cat" -> store().inCategory(c, id);
            default -> true;
        });
    }

    /** The member a request is from: rm, else the session key k (the map sends only k). */
    static String viewer(Req r) {
        Member m = store().member(r.me());
        if (m == null) m = store().byKey(r.s("k"));
        return m == null ? "" : m.id;
    }

    /** List mode: every offer, 20 a page, filtered; map mode (offer_map): the offers within 50 km of the point. */
    static Object rewards(Req r) throws Exception {
        Store s = store();
        double lat = r.d(PhotoKeys.USERLAT), lng = r.d(PhotoKeys.USERLNG);
        String cc = r.s(PhotoKeys.COUNTRYCODE), viewer = viewer(r);
        boolean map = r.s("offer_map").equals("true");
        List<Company> list = new ArrayList<>();
        for (Company c : s.companies.values())
            if (!c.offers.isEmpty() && BusinessApi.inCountry(c, cc)
                    && (!map || !Store.hasFix(lat, lng) || Store.km(lat, lng, c.lat, c.lng) <= 50)) list.add(c);
        Rows.sort(list, lat, lng);
        List<JSONObject> rows = new ArrayList<>();
        for (Company c : list)
            for (Offer o : c.offers) if (map || passes(c, o, r.s("filter_list"))) rows.add(Rows.reward(s, c, o, viewer, lat, lng));
        if (map) return Rows.result(rows);
        Member m = s.member(viewer);
        if (m != null) m.viewedOffers = true;
        return Rows.result(Rows.page(rows, r.i(PhotoKeys.OFFSET, 0), 20)).put("categories_result", Rows.topCategories(s))
                .put("section_title", Store.hasFix(lat, lng) ? "Rewards near you" : "Rewards");
    }

    static Object join(Req r) {
        Store s = store();
        Member m = FeedApi.acting(r, PhotoKeys.MYMEMBERID);
        Company c = s.company(r.s("cd"), "");
        if (m == null) return obj("status", "error", "error_message", "Please log in to join loyalty clubs.");
        if (c == null || c.offers.isEmpty()) return obj("status", "error", "error_message", "This business has no loyalty club.");
        boolean was = s.club(m.id, c.id) != null;
        s.join(m.id, c.id);
        return obj("status", "success", "success_message", was ? "You are already in " + c.name + "'s club."
                : "Welcome to " + c.name + "'s club! Check in to collect " + c.pointsPerCheckIn + " points a visit.");
    }

    static Object invite(Req r) {
        Store s = store();
        Member m = FeedApi.acting(r, PhotoKeys.MYMEMBERID);
        Company c = s.company(r.s(PhotoKeys.COMPID), "");
        Offer o = s.offer(r.s("offer_uid"));
        if (m == null || c == null)
            return obj("invitation_info", "", "invitation_code", "", "invitation_share_message", "", "success", "false",
                    "error_message_title", "Invite friends", "error_message", m == null ? "Please log in to invite friends."
                            : "This business does not exist.");
        String code = s.invitations.computeIfAbsent(m.id + "/" + c.id, k -> Store.uniq().substring(0, 6).toUpperCase(Locale.ROOT));
        return obj("invitation_info", "Invite friends to " + c.name + " with your code: every check-in there collects "
                        + c.pointsPerCheckIn + " points.", "invitation_code", code,
                "invitation_share_message", "Join me at " + c.name + " on Selronex with my code " + code + ": " + s.base + "web/biz/" + c.uniq,
                "offer_image", s.url(o != null ? o.image : c.image), "success", "true");
    }

    static Object pointsHistory(Req r) {
        Store s = store();
        String me = r.me(), cd = r.s("cd");
        List<Object[]> items = new ArrayList<>();
        for (Store.CheckIn x : s.checkIns)
            if (x.memberId.equals(me) && x.points > 0 && (cd.isEmpty() || cd.equals("all") || cd.equals(x.compId)))
                items.add(new Object[]{x.created, x.compId, x.comment, "+" + x.points + " points for checking in", "checkin"});
        for (Store.Redemption x : s.redemptions)
            if (x.memberId.equals(me) && (cd.isEmpty() || cd.equals("all") || cd.equals(x.compId))) {
                Offer o = s.offer(x.offerUid);
                items.add(new Object[]{x.created, x.compId, "", "-" + x.points + " points for " + (o == null ? "a reward" : o.title), "reward"});
            }
        items.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
        List<JSONObject> rows = new ArrayList<>();
        for (Object[] i : Rows.page(items, r.i(PhotoKeys.OFFSET, 0), 20)) {
            Company c = s.companies.get((String) i[1]);
            if (c == null) continue;
            rows.add(obj("coName", c.name, "comp_id", c.id, "uniqID", c.uniq, "comp_image", s.url(c.image),
                    "date", Store.date((Long) i[0], "d MMM yyyy, HH:mm"), "branch", c.area, "feedback", i[2],
                    "action_text", i[3], "notification_type", i[4]));
        }
        return Rows.result(rows);
    }

    static Object orderCompanies(Req r) throws Exception {
        Store s = store();
        String cc = r.s(PhotoKeys.COUNTRYCODE), cat = r.s(PhotoKeys.CATID).trim();
        List<Company> list = new ArrayList<>();
        for (Company c : s.companies.values())
            if (c.hasOrder && BusinessApi.inCountry(c, cc) && (cat.isEmpty() || s.inCategory(c, cat))) list.add(c);
        return BusinessApi.listReply(list, r, 20).put("section_title", list.isEmpty() ? "" : "Order online")
                .put("categories_result", Rows.topCategories(s));
    }

    // ---------------------------------------------------------------- addresses

    static String addressText(Store.Address a) {
        List<String> parts = new ArrayList<>();
        for (String p : new String[]{a.area, a.block, a.street, a.house, a.floor, a.apartment}) if (!p.trim().isEmpty()) parts.add(p.trim());
        return String.join(", ", parts);
    }

    static Object addresses(Req r) {
        Store s = store();
        Member m = FeedApi.acting(r, PhotoKeys.MYMEMBERID);
        List<JSONObject> rows = new ArrayList<>();
        List<Store.Address> list = new ArrayList<>();
        if (m != null) for (Store.Address a : s.addresses.values()) if (a.memberId.equals(m.id)) list.add(a);
        for (Store.Address a : Rows.page(list, r.i(PhotoKeys.OFFSET, 0), 20))
            rows.add(obj("uid", a.uid, "address_title", a.title, "address", addressText(a), "dial_code", a.dial, "phone", a.phone,
                    "area", a.area, "block", a.block, "street", a.street, "house", a.house, "floor", a.floor,
                    "apartment_num", a.apartment));
        return Rows.result(rows);
    }

    static Object deleteAddress(Req r) {
        Store s = store();
        Member m = FeedApi.acting(r, PhotoKeys.MYMEMBERID);
        Store.Address a = s.addresses.get(r.s("uid"));
        if (m == null || a == null || !a.memberId.equals(m.id)) return obj("status", "error", "message", "This address does not exist.");
        s.addresses.remove(a.uid);
        return obj("status", "success");
    }

    static Object saveAddress(Req r) {
        Store s = store();
        Member m = FeedApi.acting(r, PhotoKeys.MYMEMBERID);
        if (m == null) return obj("status", "error", "message", "Please log in again.");
        if (r.s("address_title").trim().isEmpty() || r.s("phone").trim().isEmpty())
            return obj("status", "error", "message", "Please give the address a name and a phone number.");
        Store.Address a;
        if (r.s("action").equals("edit_address")) {
            a = s.addresses.get(r.s("uid"));
            if (a == null || !a.memberId.equals(m.id)) return obj("status", "error", "message", "This address does not exist.");
        } else {
            a = new Store.Address();
            a.uid = Store.uniq();
            a.memberId = m.id;
            s.addresses.put(a.uid, a);
        }
        a.title = r.s("address_title").trim();
        a.dial = r.s("dial_code").trim();
        a.phone = r.s("phone").trim();
        a.area = r.s("area");
        a.block = r.s("block");
        a.street = r.s("street");
        a.house = r.s("house");
        a.floor = r.s("floor");
        a.apartment = r.s("apartment_num");
        // An edit that did not pass through the map sends 0,0 (the list's rows carry no point): the point stays.
        if (r.d("lat") != 0 || r.d("lng") != 0) {
            a.lat = r.d("lat");
            a.lng = r.d("lng");
        }
        return obj("status", "success");
    }

    // ---------------------------------------------------------------- adding a business

    static Object addCompany(Req r) {
        Store s = store();
        Member m = FeedApi.acting(r, PhotoKeys.MYMEMBERID);
        String name = r.s("coName").trim(), cat = r.s(PhotoKeys.CATID).trim();
        if (m == null) return obj("status", "error", "message", "Please log in to add a business.");
        if (name.isEmpty()) return obj("status", "error", "message", "Please enter the name of the business.");
        if (!s.categories.containsKey(cat)) return obj("status", "error", "message", "Please choose a category.");
        Company c = new Company();
        c.id = s.nextId();
        c.uniq = Store.uniq();
        c.name = name;
        c.cats.add(cat);
        boolean located = !r.s("skip_location").equals("true");
        c.lat = located ? r.d("lat") : 0;
        c.lng = located ? r.d("lng") : 0;
        c.area = r.s("city").trim();
        c.address = String.join(", ", nonEmpty(r.s("address1"), r.s("city")));
        c.tel = (r.s("dial_code").trim() + " " + r.s("phone").trim()).trim();
        c.web = r.s("website").trim();
        if (!r.s(PhotoKeys.COUNTRYCODE).isEmpty()) c.country = r.s(PhotoKeys.COUNTRYCODE).toLowerCase(Locale.ROOT);
        c.image = "logo_teal.png";
        c.addedBy = m.id;
        c.created = Store.now();
        c.qr = Store.qrCode(c);
        s.companies.put(c.id, c);
        s.reports.add(obj("type", "added_company", "comp_id", c.id, "notes", r.s("notes"), "source", r.s("source")));
        return obj("status", "success", "comp_id", c.id, "uniqID", c.uniq, "coName", c.name, "location", c.area);
    }

    static List<String> nonEmpty(String... parts) {
        List<String> out = new ArrayList<>();
        for (String p : parts) if (!p.trim().isEmpty()) out.add(p.trim());
        return out;
    }

    // ---------------------------------------------------------------- web pages

    /** The member a page is for: the key t (body or query), checked against uid when one is given. */
    static Member pageMember(Req r) {
        Member m = store().byKey(r.s("t"));
        return m != null && (r.s("uid").isEmpty() || r.s("uid").equals(m.uniq)) ? m : null;
    }

    static String who(Member m) {
        return "uid=" + m.uniq + "&t=" + m.key;
    }

    static Object statisticsPage(Req r) {
        Store s = store();
        Member m = pageMember(r);
        if (m == null) return page("Your level", "<p>Log in to see your level.</p>");
        return page(r.has("member_saving") ? "Your saving" : "Your level", "<p>" + esc(s.scoreTitle(m.id)) + " (level " + s.scoreLevel(m.id)
                + "): " + s.score(m.id) + " points. " + esc(s.pointsLeftText(m.id)) + ".</p><p>" + Rows.count(s, m.id, true) + " reviews, "
                + Rows.count(s, m.id, false) + " photos, " + s.checkInsOf(m.id, null).size() + " check-ins.</p><p>You saved " + s.saving(m.id) + ", "
                + esc(s.savingSubtitle(m.id)) + ".</p>");
    }

    static Object orderListPage(Req r) {
        Store s = store();
        Member m = pageMember(r);
        StringBuilder b = new StringBuilder("<ul>");
        for (Company c : s.companies.values())
            if (c.hasOrder)
                b.append("<li><a href=\"menu?comp_id=").append(c.id).append(m == null ? "" : "&" + who(m)).append("\">")
                        .append(esc(c.name)).append("</a> ").append(esc(c.orderSubtitle)).append("</li>");
        if (m != null) m.viewedOrders = true;
        return page("Order online", b.append("</ul>").toString());
    }

    static Object orderMenuPage(Req r) {
        Store s = store();
        Member m = pageMember(r);
        Company c = s.company(r.s("comp_id").isEmpty() ? r.s("cd") : r.s("comp_id"), "");
        if (c == null || !c.hasOrder) return page("Order online", "<p>This business does not take orders.</p>");
        if (m == null) return page(c.name, "<p>Log in to order from " + esc(c.name) + ".</p>");
        StringBuilder b = new StringBuilder("<form method=\"get\" action=\"place\"><input type=\"hidden\" name=\"comp_id\" value=\"" + c.id
                + "\"><input type=\"hidden\" name=\"uid\" value=\"" + m.uniq + "\"><input type=\"hidden\" name=\"t\" value=\"" + m.key + "\">");
        for (int i = 0; i < c.items.length(); i++) {
            JSONObject item = c.items.optJSONObject(i);
            b.append("<p>").append(esc(item.optString("name"))).append(" · BD ").append(item.optString("price"))
                    .append(" <input type=\"number\" min=\"0\" name=\"qty").append(i).append("\" value=\"0\"></p>");
        }
        b.append("<p><select name=\"address\">");
        for (Store.Address a : s.addresses.values())
            if (a.memberId.equals(m.id)) b.append("<option value=\"").append(a.uid).append("\">").append(esc(a.title)).append("</option>");
        b.append("</select> <a href=\"selronex://address\">Your delivery addresses</a></p>");
        return page(c.name, b.append("<p><input type=\"submit\" value=\"Order\"></p></form>").toString());
    }

    static Object placeOrderPage(Req r) {
        Store s = store();
        Member m = pageMember(r);
        Company c = s.company(r.s("comp_id"), "");
        if (m == null || c == null || !c.hasOrder) return page("Order online", "<p>The order could not be placed.</p>");
        List<String> lines = new ArrayList<>();
        double total = 0;
        for (int i = 0; i < c.items.length(); i++) {
            int n = r.i("qty" + i, 0);
            JSONObject item = c.items.optJSONObject(i);
            if (n <= 0) continue;
            lines.add(n + " × " + item.optString("name"));
            total += n * Double.parseDouble(item.optString("price", "0"));
        }
        Store.Address a = s.addresses.get(r.s("address"));
        if (lines.isEmpty()) return page(c.name, "<p>Please choose at least one item.</p>");
        if (c.hasDelivery && (a == null || !a.memberId.equals(m.id))) return page(c.name, "<p>Please add a <a href=\"selronex://address\">delivery address</a>.</p>");
        JSONObject order = obj("type", "order", "member_id", m.id, "comp_id", c.id, "items", String.join(", ", lines),
                "total", String.format(Locale.ENGLISH, "BD %.3f", total), "address", a == null ? "" : addressText(a),
                "date", Store.date(Store.now(), "d MMM yyyy, HH:mm"));
        s.reports.add(order);
        return page("Thank you!", "<p>" + esc(c.name) + " received your order: " + esc(order.optString("items")) + " ("
                + order.optString("total") + ").</p><p><a href=\"my_order?" + who(m) + "\">Your orders</a></p>");
    }

    /** The orders the member placed, oldest first. */
    static List<JSONObject> orders(Member m) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : store().reports) if (o.optString("type").equals("order") && o.optString("member_id").equals(m.id)) out.add(o);
        return out;
    }

    static Object myOrdersPage(Req r) {
        Store s = store();
        Member m = pageMember(r);
        if (m == null) return page("Your orders", "<p>Log in to see your orders.</p>");
        StringBuilder b = new StringBuilder("<ul>");
        List<JSONObject> orders = orders(m);
        Collections.reverse(orders);
        for (JSONObject o : orders) {
            Company c = s.companies.get(o.optString("comp_id"));
            b.append("<li>").append(esc(c == null ? "" : c.name)).append(": ").append(esc(o.optString("items"))).append(" · ")
                    .append(o.optString("total")).append(" · ").append(o.optString("date")).append("</li>");
        }
        return page("Your orders", orders.isEmpty() ? "<p>No orders yet.</p>" : b.append("</ul>").toString());
    }
}
