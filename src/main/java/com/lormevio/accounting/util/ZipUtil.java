/*
 * Packs files and whole directory trees into a zip archive, extracts an archive into a directory,
 * and hashes a file's bytes with MD5. zipFilesWithComment hands each argument to addEntry, which
 * recurses through directories. Packing and unzip both move bytes through copy, and every stream
 * is closed by Utility2.closeQuietly in a finally block.
 */
package com.lormevio.accounting.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 压缩、解压和文件 MD5。
 */
public class ZipUtil {

    private static final int BUFFER = 8192;

    protected ZipUtil() {
    }

    /** 把 files (文件或目录) 压缩进 zipFile, 并写入注释。 */
    public static void zipFilesWithComment(File zipFile, String comment, File... files) throws IOException {
        // A missing parent directory of the archive is created first, because otherwise
        // FileOutputStream fails with FileNotFoundException.
        File parent = zipFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFFER));
        try {
            for (File file : files) {
                addEntry(out, file, "");
            }
            // The comment is stored in the end record that close writes, so it must be set before
            // close.
            if (comment != null) {
                out.setComment(comment);
            }
            // Closing inside the try lets an IOException from finishing the archive reach the
            // caller; the finally only handles the paths that throw earlier.
            out.close();
        } finally {
            Utility2.closeQuietly(out);
        }
    }

    /**
     * Entry names start at each given file's own name: zipping a directory docs that holds a.txt
     * gives the entries docs/ and docs/a.txt.
     */
    private static void addEntry(ZipOutputStream out, File file, String base) throws IOException {
        String name = base + file.getName();
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // A separate entry ending in a slash keeps empty directories in the archive.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            // listFiles yields null when the directory can't be read, and then only the directory
            // entry is written.
            if (children != null) {
                for (File child : children) {
                    addEntry(out, child, name + "/");
                }
            }
            return;
        }
        InputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER);
        try {
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(file.lastModified());
            out.putNextEntry(entry);
            copy(in, out);
            out.closeEntry();
        } finally {
            Utility2.closeQuietly(in);
        }
    }

    /** 解压到 targetDir; 路径跑出 targetDir 的条目被拒绝。 */
    public static void unzip(File zipFile, File targetDir) throws IOException {
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException("can't create " + targetDir);
        }
        // The appended separator stops a sibling such as out2 from passing the prefix test for
        // out.
        String root = targetDir.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(targetDir, entry.getName());
                // Canonical paths resolve .. and links, so an entry ../x.txt resolves beside the
                // target directory and aborts the whole extraction; entries written before it stay
                // on disk.
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(target), BUFFER);
                    try {
                        // ZipInputStream reports end of stream at the end of the current entry, so
                        // copy writes only this entry's bytes; an existing file at that path is
                        // overwritten.
                        copy(in, out);
                    } finally {
                        Utility2.closeQuietly(out);
                    }
                }
                in.closeEntry();
            }
        } finally {
            Utility2.closeQuietly(in);
        }
    }

    /** 文件内容的 MD5 (小写十六进制), 读不了时为 null。 */
    public static String getFileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = HashUtils.getMd5Digest();
            in = new FileInputStream(file);
            byte[] buffer = new byte[BUFFER];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return HashUtils.toHex(digest.digest());
        } catch (IOException e) {
            return null;
        } finally {
            Utility2.closeQuietly(in);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
