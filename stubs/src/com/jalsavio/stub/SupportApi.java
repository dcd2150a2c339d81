/*
 * The stub's support area: API tokens (the plain token is answered once; it then authenticates
 * API calls for its abilities) and support tickets (question, replies, urge, close; support's
 * replies come from a test hook). Part of StubServer.
 */
package com.jalsavio.stub;

import static com.jalsavio.stub.StubServer.Fail;
import static com.jalsavio.stub.StubServer.Msg;
import static com.jalsavio.stub.StubServer.SESSION;
import static com.jalsavio.stub.StubServer.daysAgo;
import static com.jalsavio.stub.StubServer.map;
import static com.jalsavio.stub.StubServer.now;
import static com.jalsavio.stub.StubServer.paged;
import static com.jalsavio.stub.StubServer.time;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

final class SupportApi {

    static final List<String> ABILITIES = List.of("user:profile", "image:tokens", "image:upload", "image:list",
            "image:delete", "album:list", "album:delete", "strategy:list");
    static final int SUPPORT_UID = 10000;

    static final class ApiToken {
        int id;
        String name;
        List<String> abilities;
        String lastUsedAt, createdAt;
        transient int uid;
        transient String plain;
    }

    static final class Entry {
        int id, userId;
        String content, type, createdAt;   // type: "1" the question, "2" the user's reply, "3" support / notes
    }

    static final class Ticket {
        int id;
        String issueNo, title;
        int level;
        String levelLabel;
        int status;
        String statusLabel;
        Boolean newReply;
        boolean isClosed;
        String createdAt;
        transient int uid;
        transient long lastUrge;
        transient List<Entry> entries = new ArrayList<>(), replies = new ArrayList<>();
    }

    private static final int PER_PAGE = 10;
    private final StubServer s;
    private final List<ApiToken> tokens = new ArrayList<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private int nextId, issueSeq;

    SupportApi(StubServer s) { this.s = s; }

    void seed() {
        tokens.clear(); tickets.clear(); nextId = 1; issueSeq = 0;
        token(1, "PicGo", List.of("image:upload", "image:list"), daysAgo(50)).lastUsedAt = time(daysAgo(2));
        token(1, "备份脚本", List.of("image:list", "album:list"), daysAgo(12));
        Ticket t1 = ticket(1, "上传大图失败", 2, "上传 12 MB 的图片时提示失败，请问上限是多少？", daysAgo(5));
        reply(t1, SUPPORT_UID, "3", "您好，普通用户单图上限为 10 MB，开通 SVIP 后可上传 50 MB 的图片。", daysAgo(4));
        Ticket t2 = ticket(1, "申请开具发票", 1, "请问购买扩容包后如何开具发票？", daysAgo(20));
        reply(t2, SUPPORT_UID, "3", "已为您开具，发票已发送至注册邮箱。", daysAgo(19));
        t2.newReply = false;
        setStatus(t2, 3);
        ticket(2, "相册无法公开", 3, "把相册设为公开后别人仍然打不开。", daysAgo(1));
        // older closed tickets for demo, so the list has a second page
        for (int i = 0; i < 10; i++) {
            Ticket t = ticket(1, "历史咨询 " + (i + 1), 1 + i % 3, "第 " + (i + 1) + " 个历史问题。", daysAgo(30 + 7 * i));
            reply(t, SUPPORT_UID, "3", "问题已解决，如有疑问请重新提交工单。", daysAgo(29 + 7 * i));
            t.newReply = false;
            setStatus(t, 3);
        }
    }

    /** The user of an API token allowed to use a route of the given ability; null when unknown. */
    Integer apiTokenUser(String plain, String ability) {
        ApiToken t = tokens.stream().filter(x -> x.plain.equals(plain)).findFirst().orElse(null);
        if (t == null) return null;
        if (StubServer.SESSION.equals(ability) || !t.abilities.contains(ability)) {
            throw new Fail(403, "该 Token 没有访问此接口的权限");
        }
        t.lastUsedAt = time(now());
        return t.uid;
    }

    void supportReply(String issueNo, String content) {
        Ticket t = tickets.stream().filter(x -> x.issueNo.equals(issueNo)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no ticket " + issueNo));
        reply(t, SUPPORT_UID, "3", content, now());
    }

    void routes() {
        s.on("GET", "my/tokens", SESSION, r -> paged(tokens.stream().filter(t -> t.uid == r.user.id)
                .sorted(StubServer.newest((ApiToken t) -> t.createdAt, t -> t.id)).collect(Collectors.toList()), r.page(), PER_PAGE));

        s.on("POST", "my/tokens", SESSION, r -> {
            String name = r.str("name").trim();
            if (name.isEmpty()) throw new Fail("请输入 Token 名称");
            if (name.length() > 50) throw new Fail("Token 名称最多 50 个字符");
            List<String> abilities = r.strings("abilities");
            if (abilities.isEmpty()) throw new Fail("请至少选择一项权限");
            for (String a : abilities) if (!ABILITIES.contains(a)) throw new Fail("未知权限：" + a);
            ApiToken t = token(r.user.id, name, abilities.stream().distinct().toList(), now());
            return new Msg("Token 已创建，请立即复制保存，它只显示这一次", map("id", t.id, "name", t.name, "token", t.plain));
        });

        s.on("DELETE", "my/tokens", SESSION, r -> {
            List<Integer> ids = r.ids();
            int before = tokens.size();
            tokens.removeIf(t -> t.uid == r.user.id && ids.contains(t.id));
            if (before == tokens.size()) throw new Fail("Token 不存在或已删除");
            return new Msg("已删除 " + (before - tokens.size()) + " 个 Token", null);
        });

        s.on("GET", "my/tickets", SESSION, r -> paged(tickets.stream().filter(t -> t.uid == r.user.id)
                .sorted(StubServer.newest((Ticket t) -> t.createdAt, t -> t.id)).collect(Collectors.toList()), r.page(), PER_PAGE));

        s.on("POST", "my/tickets", SESSION, r -> {
            String title = r.str("title").trim(), content = r.str("content").trim();
            if (title.isEmpty()) throw new Fail("请填写工单标题");
            if (title.length() > 100) throw new Fail("工单标题最多 100 个字符");
            if (content.isEmpty()) throw new Fail("请填写问题描述");
            int level;
            try { level = Integer.parseInt(r.str("level").trim()); } catch (NumberFormatException e) { level = 0; }
            if (level < 1 || level > 3) throw new Fail("请选择工单优先级");
            Ticket t = ticket(r.user.id, title, level, content, now());
            return new Msg("工单已提交，工单号 " + t.issueNo, map("issue_no", t.issueNo));
        });

        s.on("GET", "my/tickets/{issue}", SESSION, r -> {
            Ticket t = mine(r);
            // The ticket goes out as read (new_reply as it was); reading it clears the mark.
            Object answer = map("ticket", StubServer.GSON.toJsonTree(t), "replies", t.replies, "entries", t.entries);
            t.newReply = false;
            return answer;
        });

        s.on("POST", "my/tickets/{issue}/reply", SESSION, r -> {
            Ticket t = mine(r);
            if (t.isClosed) throw new Fail("工单已关闭，无法回复");
            String content = r.str("content").trim();
            if (content.isEmpty()) throw new Fail("请输入回复内容");
            reply(t, r.user.id, "2", content, now());
            return new Msg("回复成功", null);
        });

        s.on("POST", "my/tickets/{issue}/urge", SESSION, r -> {
            Ticket t = mine(r);
            if (t.isClosed) throw new Fail("工单已关闭，无需催单");
            if (now() - t.lastUrge < 10 * 60_000L) throw new Fail("催单过于频繁，请 10 分钟后再试");
            t.lastUrge = now();
            Entry e = entry(SUPPORT_UID, "3", "用户催单，已提醒客服优先处理", now());
            t.entries.add(e);
            return new Msg("已催单，客服会尽快处理", null);
        });

        s.on("PUT", "my/tickets/close", SESSION, r -> {
            List<String> nos = r.strings(null);
            if (nos.isEmpty()) throw new Fail("请选择要关闭的工单");
            int n = 0;
            for (String no : nos) {
                Ticket t = tickets.stream().filter(x -> x.uid == r.user.id && x.issueNo.equals(no)).findFirst()
                        .orElseThrow(() -> new Fail("工单不存在：" + no));
                if (!t.isClosed) { setStatus(t, 3); n++; }
            }
            if (n == 0) throw new Fail("工单已关闭");
            return new Msg("已关闭 " + n + " 个工单", null);
        });
    }

    private Ticket mine(StubServer.Req r) {
        return tickets.stream().filter(t -> t.uid == r.user.id && t.issueNo.equals(r.p(0))).findFirst()
                .orElseThrow(() -> new Fail("工单不存在"));
    }

    private ApiToken token(int uid, String name, List<String> abilities, long at) {
        ApiToken t = new ApiToken();
        t.id = nextId++; t.uid = uid; t.name = name; t.abilities = abilities; t.createdAt = time(at);
        t.plain = t.id + "|" + StubServer.hex(20);
        tokens.add(t);
        return t;
    }

    private Ticket ticket(int uid, String title, int level, String content, long at) {
        Ticket t = new Ticket();
        t.id = nextId++; t.uid = uid; t.title = title; t.level = level;
        t.levelLabel = switch (level) { case 1 -> "低"; case 2 -> "中"; default -> "高"; };
        t.issueNo = time(at).substring(0, 10).replace("-", "") + String.format("%04d", ++issueSeq);
        t.createdAt = time(at);
        t.newReply = false;
        setStatus(t, 1);
        t.entries.add(entry(uid, "1", content, at));
        tickets.add(t);
        return t;
    }

    private void reply(Ticket t, int uid, String type, String content, long at) {
        t.replies.add(entry(uid, type, content, at));
        boolean support = uid == SUPPORT_UID;
        t.newReply = support;
        if (!t.isClosed) setStatus(t, support ? 2 : 1);
    }

    private Entry entry(int uid, String type, String content, long at) {
        Entry e = new Entry();
        e.id = nextId++; e.userId = uid; e.type = type; e.content = content; e.createdAt = time(at);
        return e;
    }

    private static void setStatus(Ticket t, int status) {
        t.status = status;
        t.statusLabel = switch (status) { case 1 -> "待处理"; case 2 -> "已回复"; default -> "已关闭"; };
        t.isClosed = status == 3;
    }
}
