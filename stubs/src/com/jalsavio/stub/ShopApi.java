/*
 * The stub's shop area: plans (also listed in config) with their price options, price calculation
 * with coupons, unpaid orders and their cancellation, payment info (billing is a service that is
 * not rebuilt: it points at a page of this server and the order stays unpaid), redeem codes and
 * subscriptions, which give each user's capacity and SVIP state. Part of StubServer.
 */
package com.jalsavio.stub;

import static com.jalsavio.stub.StubServer.Fail;
import static com.jalsavio.stub.StubServer.Msg;
import static com.jalsavio.stub.StubServer.PUBLIC;
import static com.jalsavio.stub.StubServer.Raw;
import static com.jalsavio.stub.StubServer.SESSION;
import static com.jalsavio.stub.StubServer.daysAgo;
import static com.jalsavio.stub.StubServer.esc;
import static com.jalsavio.stub.StubServer.map;
import static com.jalsavio.stub.StubServer.now;
import static com.jalsavio.stub.StubServer.paged;
import static com.jalsavio.stub.StubServer.round2;
import static com.jalsavio.stub.StubServer.time;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Keeps plans, coupons, redeem codes, orders and subscriptions in memory and serves the shop
 * routes it registers on the server. seed() refills them and must run after the server's users
 * exist, because grantBase reads each user's registeredAt; orders and subscriptions share one id
 * counter. quote() checks the coupon and caps the discount at the option's price, and a new order
 * stores that total. Paying only records the channel and links to the /pay page. Redeeming marks
 * the code used and adds a subscription, and capacity and SVIP state come from subscriptions that
 * are permanent or not yet ended.
 */
final class ShopApi {

    record Price(String name, double price, int days) {}

    static final class Plan {
        int id;
        String type, name, intro;
        List<String> features;
        List<Price> prices;
        String badge;
        long capacity;   // KB granted (storage plans)
        String region;   // "overseas" for the plan sold only abroad, else "cn"
    }

    static final class Subscribe {
        int id;
        String name;
        boolean isMembership;
        long capacity;
        boolean permanent;
        String expiredAt, createdAt;
        transient int uid;
        transient long until;
    }

    static final class Order {
        int id;
        String tradeNo;
        int type;
        String applyMode;
        double amount;
        Map<String, Object> snapshot;
        String payMethod, paidAt, canceledAt, createdAt;
        transient int uid;
    }

    /** percent off (0-100) or yuan off; onlyType limits it to one plan type; expired is refused. */
    record Coupon(double percent, double minus, String onlyType, boolean expired) {}

    /** What a redeem code grants: a membership of days, or capacity in KB (days 0 = permanent). */
    static final class Code {
        String label;
        boolean membership;
        long capacity;
        int days;
        boolean used;
        Code(String label, boolean membership, long capacity, int days) {
            this.label = label; this.membership = membership; this.capacity = capacity; this.days = days;
        }
    }

    static final long GB = 1024L * 1024;
    private static final int PER_PAGE = 10;
    private final StubServer s;
    private final List<Plan> plans = new ArrayList<>();
    private final List<Subscribe> subscribes = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, Coupon> coupons = new LinkedHashMap<>();
    private final Map<String, Code> codes = new LinkedHashMap<>();
    private int nextId, tradeSeq;

    ShopApi(StubServer s) { this.s = s; }

    List<String> payChannels() { return List.of("alipay", "wxpay", "qqpay"); }
    List<Plan> plans() { return plans; }

    void seed() {
        plans.clear(); subscribes.clear(); orders.clear(); coupons.clear(); codes.clear();
        nextId = 1; tradeSeq = 0;
        plan("membership", "SVIP 会员", "解锁全部存储线路与更高上传限额", "推荐", 0, "cn",
                List.of("图片永久保存", "专属加速线路", "单图 50 MB", "优先工单支持"),
                List.of(new Price("月付", 15, 30), new Price("季付", 40, 90), new Price("年付", 128, 365)));
        plan("storage", "10 GB 扩容包", "为账号增加 10 GB 存储空间", null, 10 * GB, "cn",
                List.of("容量 +10 GB", "随时叠加"),
                List.of(new Price("月付", 3, 30), new Price("年付", 30, 365)));
        plan("storage", "50 GB 扩容包", "为账号增加 50 GB 存储空间", "热门", 50 * GB, "cn",
                List.of("容量 +50 GB", "随时叠加", "赠送加速线路"),
                List.of(new Price("月付", 12, 30), new Price("年付", 120, 365)));
        plan("storage", "海外 100 GB 扩容包", "海外节点存储，仅面向海外用户销售", null, 100 * GB, "overseas",
                List.of("容量 +100 GB", "海外节点"),
                List.of(new Price("年付", 199, 365)));
        coupons.put("SAVE10", new Coupon(10, 0, null, false));
        coupons.put("MINUS5", new Coupon(0, 5, null, false));
        coupons.put("VIP20", new Coupon(20, 0, "membership", false));
        coupons.put("OLD2023", new Coupon(50, 0, null, true));
        codes.put("JS-VIP-7DAYS", new Code("SVIP 会员 7 天", true, 0, 7));
        codes.put("JS-CAP-10G", new Code("永久容量 10 GB", false, 10 * GB, 0));
        codes.put("JS-CAP-1G-30D", new Code("容量 1 GB（30 天）", false, GB, 30));
        Code used = new Code("SVIP 会员 30 天", true, 0, 30);
        used.used = true;
        codes.put("JS-USED-0000", used);
        for (StubServer.User u : s.users.values()) grantBase(u.id);
        // demo: one paid storage order (active), one unpaid, one canceled; alice: an active SVIP membership
        Order paid = order(1, plans.get(1), 0, null, daysAgo(10));
        paid.paidAt = time(daysAgo(10) + 120_000); paid.payMethod = "alipay";
        subscribe(1, "10 GB 扩容包（月付）", false, 10 * GB, daysAgo(10), 30);
        order(1, plans.get(2), 1, null, daysAgo(3));
        order(1, plans.get(0), 0, null, daysAgo(40)).canceledAt = time(daysAgo(39));
        Order vip = order(2, plans.get(0), 2, null, daysAgo(20));
        vip.paidAt = time(daysAgo(20) + 60_000); vip.payMethod = "wxpay";
        subscribe(2, "SVIP 会员（年付）", true, 0, daysAgo(20), 365);
        // older history for demo, so the order list has a second page
        for (int i = 0; i < 9; i++) {
            Order o = order(1, plans.get(1 + i % 2), i % 2, null, daysAgo(60 + 30 * i));
            if (i % 3 == 2) o.canceledAt = time(daysAgo(60 + 30 * i) + 3600_000L);
            else { o.paidAt = time(daysAgo(60 + 30 * i) + 60_000L); o.payMethod = i % 2 == 0 ? "alipay" : "wxpay"; }
        }
    }

    /** Every account starts with a permanent 1 GB. */
    void grantBase(int uid) { subscribe(uid, "基础容量", false, GB, s.users.get(uid).registeredAt, 0); }

    long capacityKb(int uid) { return active(uid).stream().mapToLong(x -> x.capacity).sum(); }
    boolean isSvip(int uid) { return active(uid).stream().anyMatch(x -> x.isMembership); }

    private List<Subscribe> active(int uid) {
        return subscribes.stream().filter(x -> x.uid == uid && (x.permanent || x.until > now())).toList();
    }

    void routes() {
        s.on("GET", "my/plans", SESSION, r -> plans);

        s.on("POST", "my/plans/{plan}/calc", SESSION, r -> {
            Plan p = plan(r.pInt(0));
            return quote(p, price(p, r.str("index")), r.str("coupon").trim());
        });

        s.on("POST", "my/orders/{plan}", SESSION, r -> {
            Plan p = plan(r.pInt(0));
            Price opt = price(p, r.str("index"));
            String mode = r.str("apply_mode").isEmpty() ? "overlay" : r.str("apply_mode");
            if (!mode.equals("overlay") && !mode.equals("replace")) throw new Fail("生效方式无效");
            String coupon = r.str("coupon").trim();
            double total = (double) quote(p, opt, coupon).get("total");
            Order o = order(r.user.id, p, p.prices.indexOf(opt), coupon.isEmpty() ? null : coupon, now());
            o.applyMode = mode;
            o.amount = total;
            return new Msg("订单已创建，请尽快支付", map("id", o.id, "trade_no", o.tradeNo, "amount", o.amount));
        });

        s.on("GET", "my/orders/{id}/payment", SESSION, r -> {
            Order o = mine(r.user.id, r.pInt(0));
            if (o.canceledAt != null) throw new Fail("订单已取消，无法支付");
            if (o.paidAt != null) throw new Fail("订单已支付");
            if (!"epay".equals(r.q("method"))) throw new Fail("不支持的支付方式");
            String type = r.q("type") == null ? "alipay" : r.q("type");
            if (!payChannels().contains(type)) throw new Fail("不支持的支付渠道：" + type);
            o.payMethod = type;
            return map("url", s.siteUrl() + "pay/" + o.tradeNo + "?type=" + type, "trade_no", o.tradeNo,
                    "amount", o.amount, "method", "epay", "type", type);
        });

        // The cashier page the pay link opens: billing is not rebuilt, so it only shows the bill.
        s.on("GET", "/pay/{trade}", PUBLIC, r -> {
            Order o = orders.stream().filter(x -> x.tradeNo.equals(r.p(0))).findFirst().orElse(null);
            if (o == null) return Raw.html(404, "<p>订单不存在</p>");
            return Raw.html(200, "<!doctype html><meta charset=utf-8><title>收银台</title><h3>订单 " + esc(o.tradeNo) + "</h3>"
                    + "<p>" + esc(String.valueOf(o.snapshot.get("name"))) + " · 应付 ¥" + String.format("%.2f", o.amount) + "</p>"
                    + "<p>" + (o.paidAt != null ? "已支付" : o.canceledAt != null ? "已取消" : "待支付（支付服务未接入，订单保持未支付）") + "</p>");
        });

        s.on("GET", "my/orders", SESSION, r -> paged(orders.stream().filter(o -> o.uid == r.user.id)
                .sorted(StubServer.newest((Order o) -> o.createdAt, o -> o.id)).collect(Collectors.toList()), r.page(), PER_PAGE));

        s.on("DELETE", "my/orders", SESSION, r -> {
            List<Order> list = new ArrayList<>();
            for (int id : r.ids()) list.add(mine(r.user.id, id));
            if (list.stream().anyMatch(o -> o.paidAt != null)) throw new Fail("已支付的订单无法取消");
            int n = 0;
            for (Order o : list) if (o.canceledAt == null) { o.canceledAt = time(now()); n++; }
            if (n == 0) throw new Fail("订单已取消");
            return new Msg("已取消 " + n + " 个订单", null);
        });

        s.on("POST", "my/redeem", SESSION, r -> {
            String key = r.str("code").trim();
            if (key.isEmpty()) throw new Fail("请输入兑换码");
            Code c = codes.get(key.toUpperCase());
            if (c == null) throw new Fail("兑换码不存在");
            if (c.used) throw new Fail("兑换码已被使用");
            c.used = true;
            subscribe(r.user.id, c.label, c.membership, c.capacity, now(), c.days);
            return new Msg("兑换成功，获得 " + c.label, null);
        });

        s.on("GET", "my/subscribes", SESSION, r -> map("subscribes", subscribes.stream().filter(x -> x.uid == r.user.id)
                .sorted(Comparator.comparingInt((Subscribe x) -> x.id).reversed()).toList()));
    }

    private Plan plan(int id) {
        return plans.stream().filter(p -> p.id == id).findFirst().orElseThrow(() -> new Fail("套餐不存在或已下架"));
    }

    private static Price price(Plan p, String index) {
        try { return p.prices.get(Integer.parseInt(index.trim())); }
        catch (RuntimeException e) { throw new Fail("请选择有效的价格选项"); }
    }

    /** PlanCalc {price, total, discount} of a price option with an optional coupon. */
    private Map<String, Object> quote(Plan p, Price opt, String coupon) {
        double discount = 0;
        if (!coupon.isEmpty()) {
            Coupon c = coupons.get(coupon.toUpperCase());
            if (c == null) throw new Fail("优惠码不存在");
            if (c.expired) throw new Fail("优惠码已过期");
            if (c.onlyType != null && !c.onlyType.equals(p.type)) throw new Fail("该优惠码不适用于此套餐");
            discount = Math.min(opt.price(), round2(opt.price() * c.percent / 100 + c.minus));
        }
        return map("price", opt.price(), "total", round2(opt.price() - discount), "discount", discount);
    }

    private Order mine(int uid, int id) {
        return orders.stream().filter(o -> o.id == id && o.uid == uid).findFirst().orElseThrow(() -> new Fail("订单不存在"));
    }

    private void plan(String type, String name, String intro, String badge, long capacity, String region,
                      List<String> features, List<Price> prices) {
        Plan p = new Plan();
        p.id = plans.size() + 1; p.type = type; p.name = name; p.intro = intro; p.badge = badge;
        p.capacity = capacity; p.region = region; p.features = features; p.prices = prices;
        plans.add(p);
    }

    private Order order(int uid, Plan p, int index, String coupon, long at) {
        Price opt = p.prices.get(index);
        Order o = new Order();
        o.id = nextId++; o.uid = uid; o.type = p.type.equals("membership") ? 1 : 2; o.applyMode = "overlay";
        o.tradeNo = "JS" + time(at).replaceAll("[^0-9]", "") + String.format("%04d", ++tradeSeq);
        o.amount = opt.price();
        o.snapshot = map("plan_id", p.id, "name", p.name, "type", p.type, "price_name", opt.name(),
                "price", opt.price(), "days", opt.days(), "capacity", p.capacity, "coupon", coupon);
        o.createdAt = time(at);
        orders.add(o);
        return o;
    }

    private void subscribe(int uid, String name, boolean membership, long capacity, long from, int days) {
        Subscribe x = new Subscribe();
        x.id = nextId++; x.uid = uid; x.name = name; x.isMembership = membership; x.capacity = capacity;
        x.permanent = days == 0; x.until = from + days * 86400_000L;
        x.expiredAt = x.permanent ? null : time(x.until); x.createdAt = time(from);
        subscribes.add(x);
    }
}
