/*
 * The stub's images area: each user's images with their real bytes (served back from /i/…),
 * upload (multipart part "file", optional "strategy_id", checked against the config's upload
 * policy and the user's capacity), deletion, storage strategies, albums, shares and violation
 * records. Part of the in-memory stand-in for the site's app API (see StubServer).
 */
package com.jalsavio.stub;

import static com.jalsavio.stub.StubServer.Fail;
import static com.jalsavio.stub.StubServer.Msg;
import static com.jalsavio.stub.StubServer.PUBLIC;
import static com.jalsavio.stub.StubServer.Raw;
import static com.jalsavio.stub.StubServer.SESSION;
import static com.jalsavio.stub.StubServer.map;
import static com.jalsavio.stub.StubServer.now;
import static com.jalsavio.stub.StubServer.paged;
import static com.jalsavio.stub.StubServer.time;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

final class ImagesApi {

    static final class Img {
        String key, name, pathname, originName;
        double size;
        String mimetype, extension;
        Integer width, height;
        Map<String, String> links;
        String humanDate, date;
        transient int uid, albumId;
        transient Integer strategyId;
        transient long at;
        transient byte[] bytes;
    }

    static final class Album {
        int id;
        String name, intro;
        int imageNum;
        String cover;
        int permission;
        String createdAt;
        transient int uid;
    }

    static final class Share {
        int id, type;
        String key, content;
        int viewNum;
        String expiredAt, createdAt, url;
        transient int uid;
        transient String target;
    }

    static final class Violation {
        int id;
        String imageKey, imageUrl, reason, status, createdAt;
        transient int uid;
    }

    private static final int IMAGES_PER_PAGE = 20, PER_PAGE = 10;
    private final StubServer s;
    final List<Img> images = new ArrayList<>();
    final List<Album> albums = new ArrayList<>();
    final List<Share> shares = new ArrayList<>();
    final List<Violation> violations = new ArrayList<>();
    private final Map<Integer, String> strategies = new LinkedHashMap<>();
    private int nextId;

    ImagesApi(StubServer s) { this.s = s; }

    void seed() {
        images.clear(); albums.clear(); shares.clear(); violations.clear(); nextId = 1;
        strategies.clear();
        strategies.put(1, "本地存储");
        strategies.put(2, "对象存储（加速）");
        for (int i = 0; i < 24; i++) seedImage(1, "IMG_" + (2401 + i) + ".png", i * 7 + 3, i < 5 ? 1 : 0);
        for (int i = 0; i < 3; i++) seedImage(2, "alice_" + (i + 1) + ".png", i * 11 + 5, 0);
        album(1, "旅行", "2024 年旅行照片", 1, 40);
        album(1, "截图", "", 0, 20);
        album(2, "Alice 的相册", "", 1, 10);
        for (int i = 0; i < 12; i++) {
            Img img = images.stream().filter(x -> x.uid == 1).toList().get(i);
            share(1, 1, img.originName, img.links.get("url"), 60 - i * 3, i % 3 == 0 ? null : time(StubServer.daysAgo(-30 + i)));
        }
        Album a = albums.get(0);
        share(1, 2, a.name, null, 61, null);
        share(2, 1, "alice_1.png", images.stream().filter(x -> x.uid == 2).findFirst().get().links.get("url"), 5, null);
        List<Img> demo = images.stream().filter(x -> x.uid == 1).toList();
        violation(1, demo.get(demo.size() - 1), "图片含有违规广告信息", "待处理", 6);
        violation(1, demo.get(demo.size() - 2), "疑似侵犯他人版权", "申诉中", 10);
        violation(1, demo.get(demo.size() - 3), "图片内容违反社区规范", "已处理", 20);
        // older handled records for demo, so the list has a second page
        for (int i = 0; i < 10; i++) violation(1, demo.get(i), "历史违规记录 " + (i + 1), "已处理", 30 + i);
    }

    double usedKb(int uid) { return images.stream().filter(i -> i.uid == uid).mapToDouble(i -> i.size).sum(); }
    int count(int uid) { return (int) images.stream().filter(i -> i.uid == uid).count(); }
    int albumCount(int uid) { return (int) albums.stream().filter(a -> a.uid == uid).count(); }

    void routes() {
        s.on("GET", "images", "image:list", r -> {
            String q = r.q("q") == null ? "" : r.q("q").trim().toLowerCase(Locale.ROOT);
            List<Img> mine = images.stream()
                    .filter(i -> i.uid == r.user.id)
                    .filter(i -> q.isEmpty() || i.name.toLowerCase(Locale.ROOT).contains(q) || i.originName.toLowerCase(Locale.ROOT).contains(q))
                    .sorted(Comparator.comparingLong((Img i) -> i.at).reversed())
                    .peek(i -> i.humanDate = human(i.at))
                    .collect(Collectors.toList());
            return paged(mine, r.page(), IMAGES_PER_PAGE);
        });

        s.on("POST", "upload", "image:upload", r -> {
            Map<String, Object[]> parts = multipart(r);
            Object[] file = parts.get("file");
            if (file == null || file[0] == null) throw new Fail("请选择要上传的图片");
            String origin = (String) file[0];
            byte[] bytes = (byte[]) file[1];
            int dot = origin.lastIndexOf('.');
            String ext = dot < 0 ? "" : origin.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (!s.suffixes.contains(ext)) {
                throw new Fail("不支持的文件类型" + (ext.isEmpty() ? "" : "：." + ext) + "，仅允许 " + String.join("、", s.suffixes));
            }
            if (bytes.length == 0) throw new Fail("文件内容为空");
            if (s.maxSizeKb > 0 && bytes.length > s.maxSizeKb * 1024L) throw new Fail("文件大小超出限制（最大 " + s.maxSizeKb / 1024 + " MB）");
            Object[] st = parts.get("strategy_id");
            Integer sid = st == null ? null : parseInt(new String((byte[]) st[1], StandardCharsets.UTF_8).trim());
            if (sid != null && !strategies.containsKey(sid)) {
                throw new Fail("存储策略不存在");
            }
            if (usedKb(r.user.id) + bytes.length / 1024.0 > s.shop.capacityKb(r.user.id)) throw new Fail("存储空间不足，请扩容后再上传");
            Img img = add(r.user.id, origin, bytes, now(), 0);
            img.strategyId = sid;
            return new Msg("上传成功", map("key", img.key, "name", img.name, "pathname", img.pathname,
                    "origin_name", img.originName, "size", img.size, "mimetype", img.mimetype,
                    "extension", img.extension, "links", img.links));
        });

        s.on("DELETE", "images/{key}", "image:delete", r -> {
            Img img = mine(r.user.id, r.p(0));
            if (img == null) throw new Fail("图片不存在或已删除");
            images.remove(img);
            return new Msg("删除成功", null);
        });

        s.on("DELETE", "images", "image:delete", r -> {
            List<String> keys = r.strings(null);
            if (keys.isEmpty()) throw new Fail("请选择要删除的图片");
            int n = 0;
            for (String k : keys) { Img img = mine(r.user.id, k); if (img != null) { images.remove(img); n++; } }
            if (n == 0) throw new Fail("图片不存在或已删除");
            return new Msg("已删除 " + n + " 张图片", null);
        });

        s.on("GET", "strategies", "strategy:list", r -> map("strategies",
                strategies.entrySet().stream().map(e -> map("id", e.getKey(), "name", e.getValue())).toList()));

        s.on("GET", "/i/{*}", PUBLIC, r -> {
            Img img = images.stream().filter(i -> i.pathname.equals(r.p(0))).findFirst().orElse(null);
            if (img == null) return Raw.html(404, "<p>图片不存在</p>");
            return new Raw(200, img.mimetype, img.bytes, null);
        });

        s.on("GET", "my/albums", "album:list", r -> {
            List<Album> mine = albums.stream().filter(a -> a.uid == r.user.id)
                    .sorted(StubServer.newest((Album a) -> a.createdAt, a -> a.id)).collect(Collectors.toList());
            for (Album a : mine) {
                List<Img> in = images.stream().filter(i -> i.albumId == a.id).toList();
                a.imageNum = in.size();
                a.cover = in.isEmpty() ? null : in.get(0).links.get("url");
            }
            return paged(mine, r.page(), PER_PAGE);
        });

        s.on("POST", "my/albums", SESSION, r -> {
            String name = r.str("name").trim();
            if (name.isEmpty()) throw new Fail("请输入相册名称");
            if (name.length() > 50) throw new Fail("相册名称最多 50 个字符");
            if (albums.stream().anyMatch(a -> a.uid == r.user.id && a.name.equals(name))) throw new Fail("已存在同名相册");
            int perm = parseInt(r.str("permission"));
            if (perm != 0 && perm != 1) throw new Fail("相册权限无效");
            Album a = album(r.user.id, name, r.str("intro").trim(), perm, 0);
            return new Msg("相册已创建", map("id", a.id));
        });

        s.on("DELETE", "my/albums", "album:delete", r -> {
            int n = 0;
            for (int id : r.ids()) {
                Album a = albums.stream().filter(x -> x.id == id && x.uid == r.user.id).findFirst().orElse(null);
                if (a == null) continue;
                albums.remove(a);
                images.stream().filter(i -> i.albumId == id).forEach(i -> i.albumId = 0);
                n++;
            }
            if (n == 0) throw new Fail("相册不存在或已删除");
            return new Msg("已删除 " + n + " 个相册", null);
        });

        s.on("GET", "my/shares", SESSION, r -> paged(shares.stream().filter(x -> x.uid == r.user.id)
                .sorted(StubServer.newest((Share x) -> x.createdAt, x -> x.id)).collect(Collectors.toList()), r.page(), PER_PAGE));

        s.on("DELETE", "my/shares", SESSION, r -> {
            List<Integer> ids = r.ids();
            int before = shares.size();
            shares.removeIf(x -> x.uid == r.user.id && ids.contains(x.id));
            if (before == shares.size()) throw new Fail("分享不存在或已删除");
            return new Msg("已删除 " + (before - shares.size()) + " 个分享", null);
        });

        // The public share link counts a view and leads to the image (or names the album).
        s.on("GET", "/s/{key}", PUBLIC, r -> {
            Share sh = shares.stream().filter(x -> x.key.equals(r.p(0))).findFirst().orElse(null);
            if (sh == null) return Raw.html(404, "<p>分享不存在或已取消</p>");
            sh.viewNum++;
            return sh.target != null ? Raw.redirect(sh.target) : Raw.html(200, "<p>相册：" + StubServer.esc(sh.content) + "</p>");
        });

        s.on("GET", "violations", SESSION, r -> paged(violations.stream().filter(v -> v.uid == r.user.id)
                .sorted(StubServer.newest((Violation v) -> v.createdAt, v -> v.id)).collect(Collectors.toList()), r.page(), PER_PAGE));

        s.on("POST", "violations/{id}/appeal", SESSION, r -> {
            Violation v = violation(r);
            switch (v.status) {
                case "申诉中" -> throw new Fail("该记录已提交申诉，请耐心等待审核");
                case "已处理" -> throw new Fail("该记录已处理，无法申诉");
                default -> v.status = "申诉中";
            }
            return new Msg("申诉已提交，我们会在 1-3 个工作日内处理", null);
        });

        // Deletes the offending image; the record stays, marked handled.
        s.on("DELETE", "violations/{id}", SESSION, r -> {
            Violation v = violation(r);
            if ("已处理".equals(v.status)) throw new Fail("该记录已处理");
            images.removeIf(i -> i.uid == r.user.id && i.key.equals(v.imageKey));
            v.status = "已处理";
            return new Msg("图片已删除", null);
        });
    }

    private Violation violation(StubServer.Req r) {
        int id = r.pInt(0);
        return violations.stream().filter(v -> v.id == id && v.uid == r.user.id).findFirst()
                .orElseThrow(() -> new Fail("记录不存在"));
    }

    private Img mine(int uid, String key) {
        return images.stream().filter(i -> i.uid == uid && i.key.equals(key)).findFirst().orElse(null);
    }

    private static int parseInt(String v) {
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return -1; }
    }

    private static String human(long at) {
        long min = (now() - at) / 60_000;
        if (min < 1) return "刚刚";
        if (min < 60) return min + " 分钟前";
        if (min < 60 * 24) return min / 60 + " 小时前";
        if (min < 60 * 24 * 30) return min / 60 / 24 + " 天前";
        return time(at).substring(0, 10);
    }

    Img add(int uid, String origin, byte[] bytes, long at, int albumId) {
        Img img = new Img();
        img.uid = uid; img.at = at; img.albumId = albumId; img.bytes = bytes;
        img.key = StubServer.hex(5);
        int dot = origin.lastIndexOf('.');
        img.extension = dot < 0 ? "" : origin.substring(dot + 1).toLowerCase(Locale.ROOT);
        img.originName = origin;
        img.name = img.key + "." + img.extension;
        img.pathname = time(at).substring(0, 10).replace('-', '/') + "/" + img.name;
        img.size = StubServer.round2(bytes.length / 1024.0);
        img.mimetype = switch (img.extension) {
            case "jpg", "jpeg", "jpe", "jfif" -> "image/jpeg";
            case "heic", "heif" -> "image/heic";
            case "svg" -> "image/svg+xml";
            case "ico" -> "image/x-icon";
            default -> "image/" + img.extension;
        };
        try {
            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(bytes));
            if (bi != null) { img.width = bi.getWidth(); img.height = bi.getHeight(); }
        } catch (Exception ignored) {
            // not an image ImageIO reads: no dimensions
        }
        img.date = time(at);
        img.humanDate = human(at);
        String url = s.siteUrl() + "i/" + img.pathname;
        img.links = new LinkedHashMap<>();
        img.links.put("url", url);
        img.links.put("html", "<img src=\"" + url + "\" alt=\"" + origin + "\" title=\"" + origin + "\" />");
        img.links.put("bbcode", "[img]" + url + "[/img]");
        img.links.put("markdown", "![" + origin + "](" + url + ")");
        img.links.put("markdown_with_link", "[![" + origin + "](" + url + ")](" + url + ")");
        img.links.put("thumbnail_url", url + "?thumb=1");
        img.links.put("delete_url", s.baseUrl() + "images/" + img.key);
        images.add(img);
        return img;
    }

    private void seedImage(int uid, String name, int hoursAgo, int albumId) {
        int w = 64 + (hoursAgo % 5) * 16, h = 48 + (hoursAgo % 3) * 16;
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.getHSBColor((hoursAgo * 37 % 360) / 360f, 0.5f, 0.9f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(bi, "png", out); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        add(uid, name, out.toByteArray(), now() - hoursAgo * 3600_000L, albumId);
    }

    private Album album(int uid, String name, String intro, int permission, int daysAgo) {
        Album a = new Album();
        a.id = nextId++; a.uid = uid; a.name = name; a.intro = intro; a.permission = permission;
        a.createdAt = time(StubServer.daysAgo(daysAgo));
        albums.add(a);
        return a;
    }

    private void share(int uid, int type, String content, String target, int daysAgo, String expiredAt) {
        Share sh = new Share();
        sh.id = nextId++; sh.uid = uid; sh.type = type; sh.content = content; sh.target = target;
        sh.key = StubServer.hex(4); sh.viewNum = (daysAgo * 13) % 97;
        sh.createdAt = time(StubServer.daysAgo(daysAgo)); sh.expiredAt = expiredAt;
        sh.url = s.siteUrl() + "s/" + sh.key;
        shares.add(sh);
    }

    private void violation(int uid, Img img, String reason, String status, int daysAgo) {
        Violation v = new Violation();
        v.id = nextId++; v.uid = uid; v.imageKey = img.key; v.imageUrl = img.links.get("url");
        v.reason = reason; v.status = status; v.createdAt = time(StubServer.daysAgo(daysAgo));
        violations.add(v);
    }

    /** Parts of a multipart/form-data body: name -> {filename or null, bytes}. */
    private static Map<String, Object[]> multipart(StubServer.Req r) {
        String ct = String.valueOf(r.header("Content-Type"));
        int bi = ct.indexOf("boundary=");
        if (!ct.startsWith("multipart/form-data") || bi < 0) throw new Fail("请以 multipart/form-data 上传文件");
        String boundary = ct.substring(bi + 9).replace("\"", "").split(";")[0].trim();
        byte[] b = r.body, delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Object[]> parts = new LinkedHashMap<>();
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= b.length && b[start] == '-' && b[start + 1] == '-') break;
            start += 2; // CRLF
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(b, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attr(head, "name"), filename = attr(head, "filename");
            if (name != null) parts.put(name, new Object[]{filename, content});
            pos = next;
        }
        return parts;
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
