/*
 * Static file helpers built on java.io and the app's Android context. They open streams from
 * files, assets, raw resources and named resources, and they write bytes, text and streams after
 * making sure the parent directory exists. They also list directories as SuggestItem or FileInfo
 * entries (FileInfo lists can also come out as JSON) and delete, rename, copy and touch files.
 * ensureDirectory is the common gate for writeBytes, writeString, writeStringSafe and writeStream:
 * when a directory cannot be made it shows a toast and returns false, so the write is skipped.
 * Most methods print or swallow exceptions and report failure through null, false or an empty
 * result; touchFile and rewriteLastByte throw instead.
 */
package cn.zalnevik.io;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import cn.zalnevik.App;
import cn.zalnevik.bean.FileInfo;
import cn.zalnevik.bean.SuggestItem;
import cn.zalnevik.browser.R;
import cn.zalnevik.constant.StoragePaths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件工具类
 **/

public class FileUtils2 {

    /**
     * 获取文件流
     *
     * @param path 文件路经
     * @return 文件流，文件不存在时为null
     */
    public static InputStream openFileStream(String path) {
        // Returns null when nothing exists at the path. An IOException from opening it, such as a
        // file that cannot be read, is printed and also yields null. The caller must close the
        // stream.
        InputStream inputStream = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * 获取assets内的文件流
     *
     * @param path 以 "file:///meta_asset/" 开头
     * @return 文件流，失败时为null
     */
    public static InputStream openAssetStream(String path) {
        InputStream inputStream = null;
        try {
            inputStream = App.getAppContext().getAssets().open(path.substring("file:///meta_asset/".length()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * 字节数组 写入 文件
     *
     * @param path  文件路经
     * @param bytes 字节数据
     */
    public static void writeBytes(String path, byte[] bytes) {
        // Overwrites the file rather than appending.
        if (ensureParentDirectory(path)) {
            writeBytes(path, bytes, false);
        }
    }

    /**
     * 文件大小 字符形式
     *
     * @param length -3=======正在下载数据 -2=======文件夹 -1=======未知 默认=======文件大小 字节
     * @return 文件大小文本
     */
    public static String formatSize(long length) {
        if (length == -3)//-3=======正在下载数据
            return ResourceUtils.getString(R.string.downloading_date);
        if (length == -2)//-2=======文件夹
            return ResourceUtils.getString(R.string.zip_folder);
        if (length == -1)//-1=======未知
            return ResourceUtils.getString(R.string.length_unknown);

        // The negative codes are checked first. Other lengths scale by powers of 1024, and "#.#"
        // keeps at most one decimal, dropping it when it is zero. DecimalFormat rounds half-even
        // by default: 500 gives "500B", 1536 gives "1.5K", 1280 (1.25 K) gives "1.2K" and 1048576
        // gives "1M".
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        return length < 1024 ? decimalFormat.format(length) + "B"
                : length < 1024 * 1024 ? decimalFormat.format(length / 1024.0) + "K"
                : length < 1024 * 1024 * 1024 ? decimalFormat.format(length / (1024 * 1024.0)) + "M"
                : decimalFormat.format(length / (1024 * 1024 * 1024.0)) + "G";
    }

    public static List<SuggestItem> listTxtFiles() {
        // Takes the download directory newest first and keeps only entries whose URL ends in
        // ".txt" in any case. Directories are removed too unless their name has that ending.
        List<SuggestItem> list = listFiles(StoragePaths.storageDownloadDir, "", "", false);
        // Walks backwards so that removing an entry does not shift the ones still to be checked.
        for (int i = list.size() - 1; i >= 0; i--) {
            SuggestItem suggestItem = list.get(i);
            String path = suggestItem.getUrl().toLowerCase();
            if (!path.endsWith(".txt")) {
                list.remove(i);
            }
        }
        return list;
    }

    public static List<SuggestItem> listFiles(String dir, String prePath, String type, boolean ascending) {
        List<SuggestItem> list = new ArrayList<>();
        File fDir = new File(dir);
        File[] files = fDir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                String fileName = file.getName();
                SuggestItem suggestItem = new SuggestItem();
                suggestItem.setName(fileName);
                suggestItem.setTime(file.lastModified());
                suggestItem.setType(type);
                String fPath;
                long length;
                int tag;
                if (file.isDirectory()) {
                    fPath = file.getAbsolutePath();
                    fPath = prePath + "file://" + fPath;
                    // -2 is the folder code that formatSize turns into its folder label. Tag 0
                    // marks a directory and tag 1 a file.
                    length = -2;
                    tag = 0;
                }
                else {
                    fPath = file.getAbsolutePath();
                    fPath = "file://" + fPath;
                    length = file.length();
                    tag = 1;
                }
                suggestItem.setUrl(fPath);
                suggestItem.setTag(tag);
                suggestItem.setLength(length);
                list.add(suggestItem);
            }
        }

        return sortFiles(list, ascending);
    }

    public static List<SuggestItem> listFilesAscending(String url) {
        return listFiles(getLocalPath(url), "", "", true);
    }

    public static List<SuggestItem> sortFiles(List<SuggestItem> list, boolean ascending) {

        // i is returned when o1 is newer and j when it is older. With ascending true a newer item
        // sorts after an older one, so the oldest comes first; false gives newest first. Equal
        // times compare as 0, and because Collections.sort is stable they keep their listing
        // order. The given list is sorted in place and returned.
        final int i, j;
        if (ascending) {
            i = 1;
            j = -1;
        } else {
            i = -1;
            j = 1;
        }

        Collections.sort(list, new Comparator<SuggestItem>() {
            @Override
            public int compare(SuggestItem o1, SuggestItem o2) {
                return o1.getTime() > o2.getTime() ? i : o1.getTime() == o2.getTime() ? 0 : j;
            }
        });

        return list;
    }

    /**
     * 保存bitmap
     *
     * @param url    用于生成文件名
     * @param bitmap 图片
     */
    public static void saveBitmap(String url, Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();
        // The file name comes from url.hashCode() through the icon pattern, so the same URL always
        // maps to, and overwrites, the same file, and two URLs with equal hash codes share one
        // file. The bitmap is compressed before the directory check, and nothing is written if the
        // icon directory cannot be made.
        String filePath = String.format(StoragePaths.iconFilePattern, url.hashCode());
        if (!StoragePaths.ensureDirectory(StoragePaths.iconDir)) {
            return;
        }
        File file = new File(filePath);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * inputstream 写入file
     *
     * @param path   文件路经
     * @param source uri
     */
    public static void copyUriToFile(String path, Uri source) {
        try {
            ContentResolver contentResolver = App.getAppContext().getContentResolver();
            // openInputStream can return null, in which case writeStream writes nothing and
            // returns false. The result of writeStream is not passed on to the caller.
            InputStream inputStream = contentResolver.openInputStream(source);
            FileUtils2.writeStream(path, inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * String 写入 文件
     *
     * @param path    文件路经
     * @param content 文本
     * @param append  是否追加到尾部
     */
    public static void writeString(String path, String content, boolean append) {
        // getBytes() encodes with the platform default charset, which is UTF-8 on Android.
        writeBytes(path, content.getBytes(), append);
    }

    /**
     * 字节数组 写入 文件
     *
     * @param path  文件路经
     * @param bytes 字节数据
     * @param append 是否追加到尾部
     */
    public static void writeBytes(String path, byte[] bytes, boolean append) {
        // append false truncates an existing file and true adds to its end. Nothing is written
        // when the parent directory cannot be made, and write errors are printed, not thrown.
        if (ensureParentDirectory(path)) {
            try {
                FileOutputStream fos = new FileOutputStream(path, append);
                fos.write(bytes);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean ensureParentDirectory(String path) {
        File file = new File(path);
        String pPath = file.getParent();
        // Only the parent directory is checked or created, never the file itself.
        return ensureDirectory(pPath);
    }

    /**
     * 目录不存在时创建，创建失败时提示
     *
     * @param path 目录路经
     * @return 目录是否可用
     */
    public static boolean ensureDirectory(String path) {
        File file = new File(path);
        // An existing path passes at once; otherwise mkdirs creates it along with every missing
        // ancestor. On failure the user sees a toast and the caller gets false.
        if (!file.exists() && !file.mkdirs()) {
            ToastUtils.show(App.getAppContext(), R.string.dir_create_failed);
            return false;
        }
        return true;
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * 删除文件或目录
     *
     * @param file 文件或目录
     * @return 是否已删除
     */
    public static boolean deleteRecursively(File file) {
        boolean isDelete = false;
        try {
            // Null, or a path that is neither a file nor a directory (such as one that does not
            // exist), returns false.
            if (file != null && file.isFile()) {
                isDelete = file.delete();

            } else if (file != null && file.isDirectory()) {
                File[] listFiles = file.listFiles();
                if (listFiles == null || listFiles.length == 0) {
                    isDelete = file.delete();
                } else {
                    // Children are deleted first because a directory must be empty before it can
                    // be deleted. Their results are ignored and the return value comes only from
                    // deleting the top file, so one child that stays makes the whole call return
                    // false.
                    for (int i = 0; i < listFiles.length; i++) {
                        deleteRecursively(listFiles[i]);
                    }
                    isDelete = file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isDelete;
    }

    public static boolean deleteFile(String path) {
        return deleteRecursively(new File(path));
    }

    /**
     * inputstream 写入file
     *
     * @param path        文件路经
     * @param inputStream 流
     */
    public static boolean writeStream(String path, InputStream inputStream) {
        // Writes nothing and returns false for a null stream or a parent directory that cannot be
        // created. The input stream is closed in every case.
        if (inputStream == null || !ensureParentDirectory(path)) {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ignored) {
            }
            return false;
        }
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
             // Overwrites any existing file.
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(path))) {

            // Copies in 1 KB chunks, and closing the resources flushes the buffered output before
            // the file is closed. true is returned only after the whole stream is copied. An
            // IOException midway returns false and may leave part of the data in the file.
            byte[] buf = new byte[1024];
            int len;
            while ((len = bufferedInputStream.read(buf)) != -1) {
                bufferedOutputStream.write(buf, 0, len);
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 重命名
     *
     * @param path    原路经
     * @param newName 新名称
     * @return 是否成功
     */
    public static boolean renameFile(String path, String newName) {
        boolean isRename = false;
        File file = new File(path);
        if (file.exists()) {
            // The new name is joined to the old parent with "/", so the file stays in its
            // directory unless newName itself holds a separator. Returns false when the source is
            // missing or renameTo fails.
            String newPath = file.getParent() + "/" + newName;
            File newFile = new File(newPath);
            isRename = file.renameTo(newFile);
        }
        return isRename;
    }

    /**
     * 打开原始资源流
     *
     * @param resId 资源id
     */
    public static InputStream openRawStream(int resId) {
        return App.getAppContext().getResources().openRawResource(resId);
    }

    /**
     * 读取原始资源
     *
     * @param resId 资源id
     */
    public static String readRawResource(int resId) {
        // Every line gets a trailing "\n", so "a\r\nb" comes back as "a\nb\n". Characters are
        // decoded with the platform default charset, and on an IOException the lines read so far
        // are returned. HtmlBuilder uses the result as a String.format template.
        StringBuilder result = new StringBuilder();
        try {
            InputStream inputStream = openRawStream(resId);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line).append("\n");
            }

            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * 获取本地路经
     *
     * @param url 以"picture:"开头 或 以"file://"开头
     * @return 本地路经
     */
    public static String getLocalPath(String url) {
        String localUrl = url
                .replace("picture:", "")
                .replace("file://", "");

        return UrlUtils.decodeUrl(localUrl);
    }

    /**
     * 改变修改日期
     *
     * @param file 文件
     * @throws IOException 重写失败
     */
    public static void touchFile(File file) throws IOException {
        // A missing file is left alone. When the timestamp cannot be set directly, rewriting the
        // last byte is a real write, which changes the modification time without changing the
        // content.
        if (file.exists()) {
            /**
             * 如果文件的时间无法修改，重新写入一个字节
             */
            if (!file.setLastModified(System.currentTimeMillis())) {
                rewriteLastByte(file);
            }
        }
    }

    /**
     * 最后一个字节重写
     *
     * @param file 文件
     * @throws IOException 重写失败
     */
    public static void rewriteLastByte(File file) throws IOException {
        // For a 5-byte file: seek to 4, read the byte (the pointer moves to 5), seek back to 4 and
        // write the same byte. "rwd" mode writes the content to storage synchronously. An empty
        // file has no byte to rewrite, so it is deleted and created again.
        long len = file.length();

        if (len == 0) {
            recreateEmptyFile(file);
        } else {
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            raf.seek(len - 1);
            byte b = raf.readByte();
            raf.seek(len - 1);
            raf.write(b);
            raf.close();
        }
    }

    /**
     * 重建空文件
     *
     * @param file 文件
     * @throws IOException 重建失败
     */
    private static void recreateEmptyFile(File file) throws IOException {
        // Throws if either step fails. If delete succeeds but createNewFile fails, the file is
        // gone.
        if (!file.delete() || !file.createNewFile()) {
            throw new IOException("Error recreate zero-size file " + file);
        }
    }

    /**
     * 写入文件  安全模式 如果没父目录 则创建父目录
     *
     * @param path 文件路经
     * @param text 文本
     */
    public static void writeStringSafe(String path, String text) {
        // Writes nothing if the parent directory cannot be made; otherwise the file is
        // overwritten.
        if (!ensureParentDirectory(path)) {
            return;
        }
        writeString(path, text, false);
    }


    /**
     * 拷贝文件夹
     *
     * @param oldPath String 原文件路径
     * @param newPath String 复制后路径
     */
    public static boolean copyDirectory(String oldPath, String newPath) {

        // copied becomes true only when the target exists or was made and the loop ran through
        // without an exception. Results of nested copies are ignored, so a failed subfolder copy
        // still returns true.
        boolean copied = false;
        try {
            File newDir = new File(newPath);
            if (newDir.exists() || newDir.mkdirs()) {  //如果文件夹不存在 则建立新文件夹
                File oldDir = new File(oldPath);
                String[] names = oldDir.list();

                File temp = null;
                for (int i = 0; i < names.length; i++) {
                    // Avoids a doubled separator when oldPath already ends with one. Target paths
                    // and recursive calls join with "/" directly.
                    if (oldPath.endsWith(File.separator)) {
                        temp = new File(oldPath + names[i]);
                    } else {
                        temp = new File(oldPath + File.separator + names[i]);
                    }

                    // Entries that vanish between list() and this check are skipped.
                    if (!temp.exists()) {
                        continue;
                    }
                    if (temp.isDirectory()) {   //如果是子文件夹
                        copyDirectory(oldPath + "/" + names[i], newPath + "/" + names[i]);
                    } else {
                        FileInputStream input = new FileInputStream(temp);
                        // A file of the same name in the target is overwritten.
                        FileOutputStream output = new FileOutputStream(newPath + "/" +
                                (temp.getName()));
                        byte[] b = new byte[1024];
                        int len;
                        while ((len = input.read(b)) != -1) {
                            output.write(b, 0, len);
                        }
                        input.close();
                        output.flush();
                        output.close();
                    }
                }
                copied = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copied;
    }




    public static String getFileInfoJson(String path) {
        File file = new File(path);
        // Returns null for a missing path; otherwise one JSON object with path, name, length, time
        // and dir.
        if (!file.exists()) {
            return null;
        }
        FileInfo fileInfo = toFileInfo(file);
        Object json = fileInfoToJson(fileInfo);

        return json.toString();
    }

    /**
     * A JSONException is printed and the object built so far is returned.
     */
    private static Object fileInfoToJson(FileInfo fileInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("path", fileInfo.path);
            jsonObject.put("name", fileInfo.name);
            jsonObject.put("length", fileInfo.length);
            jsonObject.put("time", fileInfo.time);
            jsonObject.put("dir", fileInfo.dir);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private static FileInfo toFileInfo(File file) {
        // Values are read at call time, so later changes to the file are not reflected.
        String path = file.getAbsolutePath();
        String name = file.getName();
        long length = file.length();
        long time = file.lastModified();
        boolean dir = file.isDirectory();
        return new FileInfo(path, name, length, time, dir);
    }

    public static String listFilesAsJson(String path) {
        // A missing or unreadable directory gives "[]". Entries come in File.listFiles order,
        // which is not sorted, and use the same keys as fileInfoToJson.
        JSONArray jsonArray = new JSONArray();
        try {
            List<FileInfo> fileInfoList = listFileInfos(path);
            for (FileInfo fileInfo :
                    fileInfoList) {
                JSONObject object = new JSONObject();
                object.put("path", fileInfo.path);
                object.put("name", fileInfo.name);
                object.put("length", fileInfo.length);
                object.put("time", fileInfo.time);
                object.put("dir", fileInfo.dir);
                jsonArray.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    public static List<FileInfo> listFileInfos(String dir) {
        List<FileInfo> fileInfoList = new ArrayList<>();
        File fDir = new File(dir);
        File[] files = fDir.listFiles();
        if (files == null) {
            return fileInfoList;
        }
        for (File file :
                files) {
            fileInfoList.add(toFileInfo(file));
        }
        return fileInfoList;
    }

    public static byte[] readFileBytes(String path) {
        byte[] bytes = null;
        try {
            // A missing or unreadable file throws FileNotFoundException, which is printed and
            // gives null. readAllBytes closes the stream.
            FileInputStream inputStream = new FileInputStream(new File(path));
            bytes = StreamUtils.readAllBytes(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * 读取文件方法 如果有换行则保留
     *
     * @param path 文件路经
     * @return 文件内容字符串
     */
    public static String readFileText(String path) {
        // Returns null only for a missing file. readTextWithNewlines drops a final line break.
        InputStream inputStream = openFileStream(path);
        if (inputStream == null) {
            return null;
        }
        return StreamUtils.readTextWithNewlines(inputStream);
    }

    /**
     * 获取资源文件流
     *
     * @param filename 以"file:///meta_res/"开头，形如"file:///meta_res/类型/名称.扩展名"
     * @return 资源文件流，路经中没有类型时为null
     */
    public static InputStream openMetaResource(String filename) {

        int resourceTypeLength = "file:///meta_res/".length();
        int endIndex = filename.indexOf(".");
        //截取要访问的文件路经
        filename = filename.substring(resourceTypeLength, endIndex > 0 ? endIndex : filename.length());

        int idx = filename.indexOf("/");
        // No slash, or a slash in first place (an empty type), gives null.
        if (idx <= 0) {
            return null;
        }

        //资源类型
        String idType = filename.substring(0, idx);

        //要获取的目标资源名称
        filename = filename.substring(idx + 1);

        //原始文件访问
        return ResourceUtils.openResource(idType, filename);
    }


}
