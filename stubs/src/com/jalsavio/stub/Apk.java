/*
 * Builds the update package the stub serves at a version's downloadUrl: a zip holding a binary
 * AndroidManifest.xml (Android's compiled XML format, written here byte by byte) with the package
 * name, versionCode and versionName, plus a stored padding entry so the file passes AppUpdate's
 * ">= 1 MiB" check. PackageManager.getPackageArchiveInfo reads the versionCode back from it.
 */
package com.jalsavio.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Apk {
    private static final int NS = 4, NS_URI = 5;   // indexes in the string pool below
    private static final int TYPE_STRING = 0x03, TYPE_INT_DEC = 0x10;

    /**
     * The archive holds only the manifest and the padding entry, with no dex code, resources table
     * or signature, unlike a package the Android build tools produce.
     */
    static byte[] build(String pkg, int versionCode, String versionName, int minBytes) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(minBytes + 4096);
            try (ZipOutputStream zip = new ZipOutputStream(bos)) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write(manifest(pkg, versionCode, versionName));
                zip.closeEntry();
                byte[] pad = new byte[minBytes];
                new Random(versionCode).nextBytes(pad);
                ZipEntry e = new ZipEntry("assets/padding.bin");
                CRC32 crc = new CRC32();
                crc.update(pad);
                e.setMethod(ZipEntry.STORED);
                e.setSize(pad.length);
                e.setCompressedSize(pad.length);
                e.setCrc(crc.getValue());
                zip.putNextEntry(e);
                zip.write(pad);
                zip.closeEntry();
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * &lt;manifest xmlns:android=… package=… android:versionCode=… android:versionName=…&gt;
     * &lt;uses-sdk android:minSdkVersion="21" android:targetSdkVersion="35"/&gt;&lt;application/&gt;&lt;/manifest&gt;
     * Attribute names that are framework attributes come first in the pool, mapped to their ids;
     * each element's attributes are sorted by id (no id first), as aapt writes them.
     */
    static byte[] manifest(String pkg, int versionCode, String versionName) {
        List<String> pool = List.of("versionCode", "versionName", "minSdkVersion", "targetSdkVersion",
                "android", "http://schemas.android.com/apk/res/android", "package", "manifest",
                "uses-sdk", "application", pkg, versionName);
        int[] ids = {0x0101021b, 0x0101021c, 0x0101020c, 0x01010270};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        write(body, stringPool(pool));
        ByteBuffer map = le(8 + 4 * ids.length);
        map.putShort((short) 0x0180).putShort((short) 8).putInt(8 + 4 * ids.length);
        for (int id : ids) map.putInt(id);
        write(body, map.array());
        write(body, namespace(0x0100));
        write(body, start(7, new int[][]{
                {-1, 6, 10, TYPE_STRING, 10},
                {NS_URI, 0, -1, TYPE_INT_DEC, versionCode},
                {NS_URI, 1, 11, TYPE_STRING, 11}}));
        write(body, start(8, new int[][]{
                {NS_URI, 2, -1, TYPE_INT_DEC, 21},
                {NS_URI, 3, -1, TYPE_INT_DEC, 35}}));
        write(body, end(8));
        write(body, start(9, new int[0][]));
        write(body, end(9));
        write(body, end(7));
        write(body, namespace(0x0101));
        byte[] b = body.toByteArray();
        ByteBuffer out = le(8 + b.length);
        out.putShort((short) 0x0003).putShort((short) 8).putInt(8 + b.length).put(b);
        return out.array();
    }

    private static byte[] stringPool(List<String> strings) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[strings.size()];
        for (int i = 0; i < strings.size(); i++) {
            offsets[i] = data.size();
            String s = strings.get(i);
            ByteBuffer b = le(2 + 2 * s.length() + 2);
            b.putShort((short) s.length());
            for (char c : s.toCharArray()) b.putChar(c);
            b.putShort((short) 0);
            write(data, b.array());
        }
        while (data.size() % 4 != 0) data.write(0);
        int header = 28, start = header + 4 * strings.size(), size = start + data.size();
        ByteBuffer b = le(size);
        b.putShort((short) 0x0001).putShort((short) header).putInt(size)
                .putInt(strings.size()).putInt(0).putInt(0).putInt(start).putInt(0);
        for (int o : offsets) b.putInt(o);
        b.put(data.toByteArray());
        return b.array();
    }

    private static byte[] namespace(int type) {
        ByteBuffer b = node(type, 24);
        b.putInt(NS).putInt(NS_URI);
        return b.array();
    }

    /** attrs: {namespace uri index or -1, name index, raw string index or -1, data type, data}. */
    private static byte[] start(int name, int[][] attrs) {
        ByteBuffer b = node(0x0102, 36 + 20 * attrs.length);
        b.putInt(-1).putInt(name).putShort((short) 20).putShort((short) 20).putShort((short) attrs.length)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0);
        for (int[] a : attrs) {
            b.putInt(a[0]).putInt(a[1]).putInt(a[2]).putShort((short) 8).put((byte) 0).put((byte) a[3]).putInt(a[4]);
        }
        return b.array();
    }

    private static byte[] end(int name) {
        ByteBuffer b = node(0x0103, 24);
        b.putInt(-1).putInt(name);
        return b.array();
    }

    private static ByteBuffer node(int type, int size) {
        ByteBuffer b = le(size);
        b.putShort((short) type).putShort((short) 16).putInt(size).putInt(1).putInt(-1);
        return b;
    }

    private static ByteBuffer le(int size) { return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN); }

    private static void write(ByteArrayOutputStream out, byte[] b) { out.write(b, 0, b.length); }
}
