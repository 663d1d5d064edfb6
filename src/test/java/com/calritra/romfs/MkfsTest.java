package com.calritra.romfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs mkfs as it is started: Main.main here, or a child JVM where the run ends in System.exit. */
class MkfsTest {
    @TempDir
    Path tmp;

    /** Standard output and error of the last child run. */
    private byte[] out;
    private String err;

    /** Writes a file under tmp/in, with its parent folders, and returns tmp/in. */
    private Path file(String path, String contents) throws IOException {
        Path f = tmp.resolve("in").resolve(path);
        Files.createDirectories(f.getParent());
        Files.writeString(f, contents);
        return tmp.resolve("in");
    }

    /** Runs Main.main with the arguments and "-o FILE", and returns what it wrote to FILE. */
    private byte[] run(String... args) throws IOException {
        Path o = tmp.resolve("out");
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "-o";
        all[args.length + 1] = o.toString();
        Main.main(all);
        return Files.readAllBytes(o);
    }

    /** Runs Main in a child JVM in the folder dir, keeps its output in out and err, and returns its exit status. */
    private int child(Path dir, String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.calritra.romfs.Main");
        pb.command().addAll(List.of(args));
        pb.directory(dir.toFile());
        pb.redirectOutput(tmp.resolve("stdout").toFile());
        pb.redirectError(tmp.resolve("stderr").toFile());
        int status = pb.start().waitFor();
        out = Files.readAllBytes(tmp.resolve("stdout"));
        err = Files.readString(tmp.resolve("stderr"));
        return status;
    }

    /** Reads the zero-terminated name at offset. */
    private static String name(byte[] img, int offset) {
        int end = offset;
        while (img[end] != 0) {
            end++;
        }
        return new String(img, offset, end - offset);
    }

    /** Checks the image of a.txt = "hello" and sub/b = "xy", finding the root's two children by name. */
    private static void checkLayout(byte[] img, ByteOrder order) {
        ByteBuffer b = ByteBuffer.wrap(img).order(order);
        // Header 20, root block 32 + "a.txt\0sub\0" = 42 padded to 44, "hello" 8, sub block 18 padded to 20, "xy" 4.
        assertEquals(96, img.length);
        assertEquals(20, b.getInt(0));
        assertEquals(16, b.getInt(4));
        assertEquals(42, b.getInt(8));
        assertEquals(1, b.getShort(12));
        assertEquals(3, b.getShort(14));
        assertEquals("/", name(img, 16));
        assertEquals(64, b.getInt(20));
        int nameOffset = 52;
        for (int r = 20; r < 52; r += 16) {
            int last = r == 36 ? 2 : 0;
            int data = b.getInt(r);
            String n = name(img, nameOffset);
            assertEquals(nameOffset, b.getInt(r + 4));
            assertEquals(n.length(), b.getShort(r + 12));
            assertEquals(0, data % 4);
            nameOffset += n.length() + 1;
            if (n.equals("a.txt")) {
                assertEquals(5, b.getInt(r + 8));
                assertEquals(last, b.getShort(r + 14));
                assertEquals("hello", new String(img, data, 5));
            }
            else {
                assertEquals("sub", n);
                assertEquals(18, b.getInt(r + 8));
                assertEquals(1 | last, b.getShort(r + 14));
                assertEquals(0, b.getInt(data) % 4);
                assertEquals(data + 16, b.getInt(data + 4));
                assertEquals(2, b.getInt(data + 8));
                assertEquals(1, b.getShort(data + 12));
                assertEquals(2, b.getShort(data + 14));
                assertEquals("b", name(img, data + 16));
                assertEquals("xy", new String(img, b.getInt(data), 2));
            }
        }
    }

    @Test
    void bigEndianImageLaysOutTheTree() throws IOException {
        file("a.txt", "hello");
        checkLayout(run("-B", "-d", file("sub/b", "xy").toString()), ByteOrder.BIG_ENDIAN);
    }

    @Test
    void eachFileIsClosedOnceRead() throws IOException {
        for (int i = 0; i < 100; i++) {
            file("f" + i, "data");
        }
        File fds = new File("/proc/self/fd");
        int open = fds.list().length;
        run("-B", "-d", tmp.resolve("in").toString());
        // Mkfs leaves the -o file open; a stream left open per file would add 100.
        assertTrue(fds.list().length < open + 10);
    }

    @Test
    void nonAsciiNameIsSizedInBytes() throws IOException {
        byte[] img = run("-B", "-d", file("h\u00e9.txt", "hello").toString());
        ByteBuffer b = ByteBuffer.wrap(img);
        // The name takes 7 bytes in UTF-8, so the root block is 16 + 8 = 24.
        assertEquals(24, b.getInt(8));
        assertEquals(7, b.getShort(32));
        assertEquals("h\u00e9.txt", name(img, 36));
    }

    @Test
    void littleEndianWritesLeastSignificantByteFirst() throws IOException {
        file("a.txt", "hello");
        checkLayout(run("-l", "-d", file("sub/b", "xy").toString()), ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    void cArrayHoldsTheBinaryImage() throws IOException {
        // 64 bytes, some of them 0x80 or above, over four lines.
        String in = file("sub/f", "\u00ff\u00ff").toString();
        byte[] bin = run("-B", "-d", in);
        StringBuilder c = new StringBuilder("char fs[] = {\n");
        for (int i = 0; i < bin.length; i++) {
            c.append(i == 0 ? "" : i % 16 == 0 ? ",\n" : ",").append(String.format("0x%02X", bin[i]));
        }
        assertEquals(64, bin.length);
        assertEquals(c + "};\n", new String(run("-B", "-c", "char fs[] = ", "-d", in)));
    }

    @Test
    void withoutDirectoryReadsTheCurrentOne() throws Exception {
        Path in = file("sub/f", "data");
        assertEquals(0, child(in, "-B"));
        assertArrayEquals(run("-B", "-d", in.toString()), out);
    }

    @Test
    void subversionFolderIsAnEmptyDirectory() throws IOException {
        byte[] img = run("-B", "-d", file(".svn/entries", "skipped").toString());
        ByteBuffer b = ByteBuffer.wrap(img);
        assertEquals(44, img.length);
        assertEquals(".svn", name(img, 36));
        assertEquals(44, b.getInt(20));
        assertEquals(0, b.getInt(28));
        assertEquals(3, b.getShort(34));
    }

    @Test
    void standardOutputCarriesOnlyTheImage() throws Exception {
        Path in = file(".svn/entries", "skipped");
        assertEquals(0, child(tmp, "-B", "-d", in.toString()));
        assertArrayEquals(run("-B", "-d", in.toString()), out);
    }

    @Test
    void helpOrNoByteOrderPrintsUsage() throws Exception {
        Path in = file("f", "data");
        for (String[] args : new String[][] {{"-h"}, {"-d", in.toString()}}) {
            assertEquals(1, child(tmp, args));
            assertTrue(err.contains("mkfs -(B|l) [-c prefix] [-o filename] [-d directory]"), err);
            assertEquals(0, out.length);
        }
    }

    @Test
    void missingDirectoryIsAnError() throws Exception {
        String missing = tmp.resolve("none").toString();
        assertEquals(1, child(tmp, "-B", "-d", missing));
        assertEquals("Error: \"" + missing + "\" does not exist", err.trim());
    }
}
