/*
 * Unpacks web archives, which are MIME multipart messages parsed with JavaMail, into files on
 * storage. Each body part names its original address in a Content-Location header. extractAll
 * writes every part except the page itself and its scripts and HTML into a folder per archive.
 * extractOne writes only the part matching one address into the pictures folder and registers it
 * with the media store. Both build file names through stripBinSuffix, skip names that resolve
 * outside the target folder, and copy bytes with writeStreamToFile, which can also add an image
 * extension. The archive file is deleted afterwards on most paths.
 */
package cn.zalnevik.browser.action;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.io.FileUtils;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.UrlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class WebArchiveExtractor {
    private Context context;

    public WebArchiveExtractor(Context context) {
        this.context = context;
    }

    /**
     * Drops a trailing .bin from the file name, e.g. photo.png.bin becomes photo.png; other names
     * pass through unchanged.
     */
    private String stripBinSuffix(String src) {
        String name = UrlUtils.getFileName(src);
        if (name.endsWith(".bin")) {
            int index = name.length();
            name = name.substring(0, index - 4);
        }
        return name;
    }

    /**
     * Compares canonical paths, so ../ segments and symlinks are resolved first. The trailing
     * separator stops /a/pics2/x from passing as inside /a/pics.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Matches the header name exactly and case-sensitively and returns the first match. A null
     * part, a missing header or a MessagingException all give null.
     */
    private static String getContentLocation(MimeBodyPart part) {
        if (part == null) {
            return null;
        }

        try {
            Enumeration<Header> list = part.getAllHeaders();
            while (list.hasMoreElements()) {
                Header pair = list.nextElement();
                if (pair.getName().compareTo("Content-Location") == 0) {
                    return pair.getValue();
                }
            }
        } catch (MessagingException e) {
            // ignore
        }

        return null;
    }

    /**
     * Inserts a MediaStore row with the file's path and a generic image type, then broadcasts a
     * scan request for the same file.
     */
    private void scanMediaFile(File file) {
        // 告诉媒体库刷新此文件
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // 发送广播，通知刷新图片
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        scanIntent.setData(contentUri);
        context.sendBroadcast(scanIntent);
    }

    /**
     * Copies the stream to dst in 1 KB chunks and closes both streams. Returns the final file,
     * which may have been renamed, or null when either argument is null or any step throws,
     * including a close.
     */
    private File writeStreamToFile(File dst, InputStream in) {
        if (dst == null || in == null) {
            return null;
        }
        BufferedInputStream bin = null;
        FileOutputStream fout = null;
        BufferedOutputStream bout = null;
        try {
            bin = new BufferedInputStream(in);
            fout = new FileOutputStream(dst);
            bout = new BufferedOutputStream(new DataOutputStream(fout));

            byte[] buffer = new byte[1024];
            while (true) {
                int count = bin.read(buffer);
                if (count == -1) {
                    break;
                }
                bout.write(buffer, 0, count);
            }
            bout.flush();

            final String path = dst.getPath();
            // Files without an image extension get one from their decoded header:
            // inJustDecodeBounds reads only the size and type, and the type picks png, gif, bmp or
            // webp, falling back to jpg. When the bytes aren't a decodable image, outMimeType is
            // null; that ends in the catch block and a null return, after the bytes are already
            // written.
            if (!(FileUtils.hasImageExtension(path))) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                String mime = options.outMimeType;
                String ext = "jpg"; // default jpeg
                if (mime.contains("png")) {
                    ext = "png";
                } else if (mime.contains("gif")) {
                    ext = "gif";
                } else if (mime.contains("bmp")) {
                    ext = "bmp";
                } else if (mime.contains("webp")) {
                    ext = "webp";
                }
                File named = new File(path + "." + ext);
                // If the rename fails, the file keeps its original name and is returned under that
                // name.
                if (dst.renameTo(named)) {
                    dst = named;
                }
            }
            return dst;
        } catch(Exception e){
            e.printStackTrace();
            return null;
        } finally {
            // A return inside finally replaces the try block's result, so a failed close turns a
            // finished copy into null.
            try {
                if (bout != null) {
                    bout.close();
                }
                if (fout != null) {
                    fout.close();
                }
                if (bin != null) {
                    bin.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Skips the page's own url and any address ending in .js or .html. With url a/p, a/img.png is
     * saved while a/p and a/app.js are not.
     */
    private boolean shouldSaveResource(String url, String value) {
        if (url.equals(value)) {
            return false;
        }
        return !value.endsWith(".js") && !value.endsWith(".html");
    }

    /**
     * url is the page's own address and filePath the archive to read. Returns true once every
     * qualifying part has been tried, whatever each write returned.
     */
    public boolean extractAll(final String url, String filePath) {
        try {
            File folder = null;
            FileInputStream is = new FileInputStream(filePath);

            Session session = Session.getInstance(System.getProperties(), null);

            MimeMessage mimeMessage = new MimeMessage(session, is);
            Object content = mimeMessage.getContent();

            if (content instanceof Multipart) {
                MimeMultipart mimeMultipart = (MimeMultipart)content;
                int count = mimeMultipart.getCount();

                // The folder is named after the archive file under the meta pictures directory. An
                // empty multipart leaves folder null, so the method returns false without deleting
                // the archive.
                if (count > 0) {
                    File file = new File(filePath);
                    String name = file.getName();
                    folder = new File(StoragePaths.picturesMetaDir + "/" + name);
                }
                if (folder == null || (!folder.exists() && !folder.mkdirs())) {
                    return false;
                }

                for (int i = 0; i < mimeMultipart.getCount(); i++) {
                    MimeBodyPart bodyPart = (MimeBodyPart) mimeMultipart.getBodyPart(i);
                    String urlLink = getContentLocation(bodyPart);
                    if (urlLink == null || urlLink.length() == 0) {
                        continue;
                    }
                    if (!(shouldSaveResource(url, urlLink))) {
                        continue;
                    }

                    String innerSrc = stripBinSuffix(urlLink);
                    String dstName = folder.getAbsolutePath() + "/" + innerSrc;
                    File dstFile = new File(dstName);
                    // Skips any part whose name would resolve outside the folder.
                    if (!isInsideFolder(folder, dstFile)) {
                        continue;
                    }
                    writeStreamToFile(dstFile, bodyPart.getInputStream());
                }
                FileUtils2.deleteFile(filePath);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the content isn't multipart or an exception was thrown; the archive is
        // deleted in both cases.
        FileUtils2.deleteFile(filePath);
        return false;
    }

    /**
     * Saves only the first part whose Content-Location equals origin exactly, into the shared
     * pictures directory, and returns true as soon as that part is handled. With no match the
     * method returns false.
     */
    public boolean extractOne(String origin, String filePath) {
        try {
            File folder = null;
            FileInputStream is = new FileInputStream(filePath);
            Session session = Session.getInstance(System.getProperties(), null);
            MimeMessage mimeMessage = new MimeMessage(session, is);

            Object content = mimeMessage.getContent();
            if (content instanceof Multipart) {
                MimeMultipart mimeMultipart = (MimeMultipart)content;
                int count = mimeMultipart.getCount();
                if (count > 0) {
                    folder = new File(StoragePaths.picturesDir);
                }
                if (folder == null || (!folder.exists() && !folder.mkdirs())) {
                    return false;
                }
                for (int i = 0; i < mimeMultipart.getCount(); i++) {
                    MimeBodyPart bodyPart = (MimeBodyPart) mimeMultipart.getBodyPart(i);
                    String urlLink = getContentLocation(bodyPart);
                    if (TextUtils.isEmpty(urlLink)) {
                        continue;
                    }
                    if (!(origin.equals(urlLink))) {
                        continue;
                    }
                    String innerSrc = stripBinSuffix(urlLink);
                    String dstName = folder.getAbsolutePath() + "/" + innerSrc;
                    File dstFile = new File(dstName);
                    if (!isInsideFolder(folder, dstFile)) {
                        continue;
                    }

                    File saved = writeStreamToFile(dstFile, bodyPart.getInputStream());
                    FileUtils2.deleteFile(filePath);
                    // When the write returned null, the intended path is scanned instead.
                    scanMediaFile(saved != null ? saved : dstFile);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileUtils2.deleteFile(filePath);
        return false;
    }

}
