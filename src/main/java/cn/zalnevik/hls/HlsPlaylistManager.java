/*
 * Loads HLS playlists from a local index cache or over HTTP, parses them into Playlist objects,
 * and writes two text copies: an .index file with absolute URIs and a proxy playlist whose URIs go
 * through a server on 127.0.0.1. loadPlaylist and fetchPlaylist both look first in the proxy cache
 * directory, then in the per-hash video directory, and only then open the URL. parse keeps tag
 * state across lines and recurses through fetchPlaylist when it meets a nested playlist URI. Cache
 * files are named by HashUtils.hash of a URL, so a writer and a reader find the same file only
 * when they hash the same URL.
 */
package cn.zalnevik.hls;

import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.HashUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class HlsPlaylistManager {
    /**
     * Builds a Playlist from the stream, resolving every URI against baseUrl. Returns null on
     * IOException or when a URI line comes before any #EXT tag. A URI line reached before any
     * nonzero #EXTINF is taken as a nested playlist, and that playlist is returned instead.
     */
    public static Playlist parse(String baseUrl, InputStream is) {
        Playlist playlist;
        String line;
        try {
            InputStreamReader reader = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(reader);
            playlist = new Playlist(baseUrl);
            // Tag state carried from tag lines to the next URI line; segDuration is not reset
            // after a segment, so a later URI without its own #EXTINF reuses the previous
            // duration.
            float segDuration = 0.0f;
            int targetDuration = 0;
            int segmentIndex = 0;
            int version = 0;
            int mediaSequence = 0;
            boolean segDiscontinuity = false;
            boolean encrypted = false;
            boolean endList = false;
            String encryptionIv = null;
            String encryptionKeyUri = null;
            String encryptionMethod = null;
            boolean hasMoreData = true;
            // Set by the first #EXT line; a URI line seen while it is still false makes parse
            // return null.
            boolean isPlaylist = false;
            // continue inside this do-while jumps to the while test with hasMoreData still true,
            // so skipped lines do not end the loop.
            do {
                line = bufferedReader.readLine();
                if (line != null) {
                    line = line.trim();
                    // 空行和非 #EXT 的注释行不是分段
                    if (line.isEmpty() || (line.startsWith("#") && !line.startsWith("#EXT"))) {
                        continue;
                    }
                    if (line.startsWith("#EXT")) {
                        isPlaylist = true;
                        if (line.startsWith("#EXTINF")) {
                            // line is overwritten with the captured duration text; a missing or
                            // empty capture leaves segDuration at its previous value.
                            line = HlsPlaylistManager.extractGroup(line, PlaylistTags.DURATION);
                            if (!TextUtils.isEmpty(line)) {
                                segDuration = Float.parseFloat(line);
                            }
                        } else if (line.startsWith("#EXT-X-TARGETDURATION")) {
                            String targetDurationValue = HlsPlaylistManager.extractGroup(line, PlaylistTags.TARGET_DURATION);
                            if (!TextUtils.isEmpty(targetDurationValue)) {
                                targetDuration = Integer.parseInt(targetDurationValue);
                            }
                        } else if (line.startsWith("#EXT-X-VERSION")) {
                            String versionValue = HlsPlaylistManager.extractGroup(line, PlaylistTags.VERSION);
                            if (!TextUtils.isEmpty(versionValue)) {
                                version = Integer.parseInt(versionValue);
                            }
                        } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                            String mediaSeqValue = HlsPlaylistManager.extractGroup(line, PlaylistTags.MEDIA_SEQUENCE);
                            if (!TextUtils.isEmpty(mediaSeqValue)) {
                                mediaSequence = Integer.parseInt(mediaSeqValue);
                            }
                        } else if (line.equals("#EXT-X-DISCONTINUITY")) {
                            segDiscontinuity = true;
                        } else if (line.startsWith("#EXT-X-ENDLIST")) {
                            endList = true;
                        } else if (line.startsWith("#EXT-X-KEY")) {
                            // A tag without METHOD gives null, and null is not "NONE", so the
                            // following segments are still marked encrypted.
                            encryptionMethod = HlsPlaylistManager.extractGroupUnchecked(line, PlaylistTags.METHOD);
                            String keyFormat = HlsPlaylistManager.extractGroupUnchecked(line, PlaylistTags.KEY_FORMAT);
                            // METHOD=NONE: the following segments are not encrypted.
                            encrypted = !"NONE".equals(encryptionMethod);
                            // Clearing IV and key URI keeps a METHOD=NONE tag from carrying an
                            // earlier key onto later segments.
                            if (!encrypted) {
                                encryptionIv = null;
                                encryptionKeyUri = null;
                            } else {
                                encryptionIv = HlsPlaylistManager.extractGroupUnchecked(line, PlaylistTags.IV);
                                // The key URI is resolved only for AES-128 with KEYFORMAT
                                // "identity" or no KEYFORMAT at all.
                                if (("identity".equals(keyFormat) || keyFormat == null) && "AES-128".equals(encryptionMethod)) {
                                    String keyUri = HlsPlaylistManager.extractGroup(line, PlaylistTags.URI);
                                    if (keyUri != null) {
                                        encryptionKeyUri = HlsPlaylistManager.resolveUrl(baseUrl, keyUri);
                                    }
                                }
                            }
                        }
                    } else if (isPlaylist) {
                        PlaylistSegment segment;
                        if (segDuration == 0.0f) {
                            // A URI without a preceding #EXTINF points to a nested playlist
                            bufferedReader.close();
                            String nestedUrl = HlsPlaylistManager.resolveUrl(baseUrl, line);
                            return HlsPlaylistManager.fetchPlaylist(nestedUrl);
                        } else {
                            segment = new PlaylistSegment();
                            // segmentIndex counts only the segments actually added, starting at 0.
                            segment.init(HlsPlaylistManager.resolveUrl(baseUrl, line), segDuration, segmentIndex, segDiscontinuity, encrypted);
                            if (encrypted) {
                                segment.setKey(encryptionMethod, encryptionKeyUri, encryptionIv);
                            }
                            playlist.addSegment(segment);
                            segmentIndex++;
                            // #EXT-X-DISCONTINUITY applies to the next segment only.
                            segDiscontinuity = false;
                        }
                    } else {
                        return null;
                    }
                } else {
                    hasMoreData = false;
                    bufferedReader.close();
                }
            } while (hasMoreData);
            reader.close();
            is.close();
            // Playlist-level tags are applied only after all lines are read, so where they appear
            // in the file does not matter.
            playlist.setTargetDuration(targetDuration);
            playlist.setVersion(version);
            playlist.setMediaSequence(mediaSequence);
            playlist.setEndList(endList);
        } catch (IOException e) {
            e.printStackTrace();
            playlist = null;
        }
        return playlist;
    }

    private static String resolveUrl(String baseUrl, String uri) {
        String res;
        try {
            res = new URL(new URL(baseUrl), uri).toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            res = null;
        }
        return res;
    }

    /**
     * Returns capture group 1 of the first match, or null when the pattern is null or nothing
     * matches; the group count is not checked.
     */
    private static String extractGroupUnchecked(String line, Pattern pattern) {
        String res = null;
        if (pattern != null) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                res = matcher.group(1);
            }
        }
        return res;
    }

    /**
     * Like extractGroupUnchecked, but yields null unless the pattern has exactly one capture
     * group.
     */
    private static String extractGroup(String line, Pattern pattern) {
        String res = null;
        if (pattern != null) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find() && matcher.groupCount() == 1) {
                res = matcher.group(1);
            }
        }
        return res;
    }

    /**
     * Prepares the proxy playlist for playUrl, from a cached .index file when one exists,
     * otherwise by downloading and parsing the URL and writing both the .index file and the proxy
     * playlist. Errors are printed and the method simply returns.
     */
    public static void loadPlaylist(String playUrl) {
        try {
            InputStream is;
            // Port of the local server, written into every proxied URI.
            int port = App.getStorageManager().getPort();
            String hash = HashUtils.hash(playUrl);
            String indexName = hash + ".index";
            String indexDirPath = StoragePaths.externalCacheDir + File.separator + "proxy";
            File indexDir = new File(indexDirPath);
            if (!indexDir.exists()) {
                indexDir.mkdirs();
            }
            File indexFile = new File(indexDir, indexName);
            // A zero-length file is treated as absent. On a hit the file is passed to
            // FileUtils2.touchFile before it is opened.
            if (indexFile.exists() && indexFile.length() != 0) {
                FileUtils2.touchFile(indexFile);
                is = FileUtils2.openFileStream(indexFile.getAbsolutePath());
            } else {
                is = null;
            }
            // Second place to look: the .index file inside the video directory named by the same
            // hash.
            if (is == null) {
                String downloadDirPath = StoragePaths.videoDir + File.separator + hash;
                File downloadDir = new File(downloadDirPath);
                boolean foundInIndex = false;
                if (downloadDir.exists() && downloadDir.isDirectory()) {
                    indexFile = new File(downloadDir, indexName);
                    if (indexFile.exists() && indexFile.length() != 0) {
                        foundInIndex = true;
                    }
                    if (foundInIndex) {
                        is = FileUtils2.openFileStream(indexFile.getAbsolutePath());
                    }
                }
            }
            if (is != null) {
                // playUrl serves as the base for any relative URIs left in the cached file.
                Playlist playlist = parse(playUrl, is);
                writeProxyPlaylist(playUrl, playlist, port);
                is.close();
            } else {
                // Re-checks the proxy .index and its .temp sibling; if either is non-empty,
                // nothing is downloaded.
                indexFile = new File(indexDir, indexName);
                File tmpIndexFile = new File(indexDir, indexName + ".temp");
                boolean foundIndexFile = indexFile.exists() && indexFile.length() != 0;
                boolean foundTmpIndexFile = tmpIndexFile.exists() && tmpIndexFile.length() != 0;
                if (!foundIndexFile && !foundTmpIndexFile) {
                    URL url = new URL(playUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // String.valueOf turns a null content type into "null", so this test cannot
                    // throw; a URL containing ".m3u" passes whatever the type. Otherwise the
                    // connection is only closed and no file is written.
                    if (String.valueOf(urlConnection.getContentType()).toLowerCase().contains("mpegurl") || playUrl.contains(".m3u")) {
                        // getContentType has already made the request, so getURL gives the address
                        // after redirects; it is both the parse base and the URL hashed for the
                        // .index name.
                        String finalUrl = urlConnection.getURL().toString();
                        Playlist playlist = parse(finalUrl, urlConnection.getInputStream());
                        writeIndexFile(finalUrl, playlist, indexDirPath);
                        // The proxy playlist is named by playUrl, the URL the caller asked for.
                        writeProxyPlaylist(playUrl, playlist, port);
                    }
                    urlConnection.disconnect();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Writes a playlist whose key and segment URIs go through the local proxy
    public static void writeProxyPlaylist(String playUrl, Playlist playlist, int port) {
        // A null playUrl or playlist writes nothing. The file name is the bare hash with no
        // ".index" suffix, so it sits beside the index files in the same directory without
        // clashing.
        if (playUrl != null && playlist != null) {
            try {
                File indexDir = new File(StoragePaths.externalCacheDir + File.separator + "proxy");
                if (!indexDir.exists()) {
                    indexDir.mkdirs();
                }
                File indexFile = new File(indexDir, HashUtils.hash(playUrl));
                BufferedWriter writer = new BufferedWriter(new FileWriter(indexFile, false));
                writer.write("#EXTM3U\n");
                writer.write("#EXT-X-VERSION:" + playlist.getVersion() + "\n");
                writer.write("#EXT-X-MEDIA-SEQUENCE:" + playlist.getMediaSequence() + "\n");
                writer.write("#EXT-X-TARGETDURATION:" + playlist.getTargetDuration() + "\n");
                // A key tag holds for the following segments, so a plain segment after an encrypted
                // one needs METHOD=NONE.
                boolean keyed = false;
                // A key tag is written before every encrypted segment, not only when the key
                // changes.
                for (PlaylistSegment segment : playlist.getSegments()) {
                    if (segment.isEncrypted() && segment.getKeyMethod() != null) {
                        String key = "METHOD=" + segment.getKeyMethod();
                        if (segment.getKeyUri() != null) {
                            key = key + ",URI=\"http://127.0.0.1:" + port + "/" + segment.getKeyUri() + "\"";
                            if (segment.getIv() != null) {
                                key = key + ",IV=" + segment.getIv();
                            }
                        }
                        writer.write("#EXT-X-KEY:" + key + "\n");
                        keyed = true;
                    } else if (keyed) {
                        writer.write("#EXT-X-KEY:METHOD=NONE\n");
                        keyed = false;
                    }
                    if (segment.isDiscontinuity()) {
                        writer.write("#EXT-X-DISCONTINUITY\n");
                    }
                    // Duration is printed as a float, so 10 becomes "#EXTINF:10.0,".
                    writer.write("#EXTINF:" + segment.getDuration() + ",\n");
                    writer.write("http://127.0.0.1:" + port + "/" + segment.getUrl());
                    writer.newLine();
                }
                // ENDLIST is written whether or not the parsed playlist had one, so readers treat
                // the list as finished.
                writer.write("#EXT-X-ENDLIST");
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the parsed playlist with its absolute URIs to hash(playUrl).index under indexDirPath,
     * the name loadPlaylist and fetchPlaylist look up before going to the network. Key,
     * discontinuity and segment lines follow the same rules as writeProxyPlaylist.
     */
    public static void writeIndexFile(String playUrl, Playlist playlist, String indexDirPath) {
        try {
            File indexDir = new File(indexDirPath);
            if (!indexDir.exists()) {
                indexDir.mkdirs();
            }
            File indexFile = new File(indexDir, HashUtils.hash(playUrl) + ".index");
            BufferedWriter writer = new BufferedWriter(new FileWriter(indexFile, false));
            writer.write("#EXTM3U\n");
            writer.write("#EXT-X-VERSION:" + playlist.getVersion() + "\n");
            writer.write("#EXT-X-MEDIA-SEQUENCE:" + playlist.getMediaSequence() + "\n");
            writer.write("#EXT-X-TARGETDURATION:" + playlist.getTargetDuration() + "\n");
            boolean keyed = false;
            for (PlaylistSegment segment : playlist.getSegments()) {
                if (segment.isEncrypted() && segment.getKeyMethod() != null) {
                    String key = "METHOD=" + segment.getKeyMethod();
                    if (segment.getKeyUri() != null) {
                        // The key URI is kept as parse resolved it, without the proxy prefix.
                        key = key + ",URI=\"" + segment.getKeyUri() + "\"";
                        if (segment.getIv() != null) {
                            key = key + ",IV=" + segment.getIv();
                        }
                    }
                    writer.write("#EXT-X-KEY:" + key + "\n");
                    keyed = true;
                } else if (keyed) {
                    writer.write("#EXT-X-KEY:METHOD=NONE\n");
                    keyed = false;
                }
                if (segment.isDiscontinuity()) {
                    writer.write("#EXT-X-DISCONTINUITY\n");
                }
                writer.write("#EXTINF:" + segment.getDuration() + ",\n");
                writer.write(segment.getUrl());
                writer.newLine();
            }
            writer.write("#EXT-X-ENDLIST");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the playlist for url from the same two cache locations as loadPlaylist, else from
     * the network; it writes no files. parse calls it for nested playlists, so each nested level
     * goes through parse and here again.
     */
    public static Playlist fetchPlaylist(String url) {
        Playlist playlist;
        try {
            InputStream is;
            String hash = HashUtils.hash(url);
            String indexName = hash + ".index";
            String indexDirPath = StoragePaths.externalCacheDir + File.separator + "proxy";
            File indexDir = new File(indexDirPath);
            if (!indexDir.exists()) {
                indexDir.mkdirs();
            }
            File indexFile = new File(indexDir, indexName);
            // Unlike loadPlaylist, a hit here is opened without touchFile.
            if (indexFile.exists() && indexFile.length() != 0) {
                is = FileUtils2.openFileStream(indexFile.getAbsolutePath());
            } else {
                is = null;
            }
            if (is == null) {
                String downloadDirPath = StoragePaths.videoDir + File.separator + hash;
                File downloadDir = new File(downloadDirPath);
                boolean foundInIndex = false;
                if (downloadDir.exists() && downloadDir.isDirectory()) {
                    indexFile = new File(downloadDir, indexName);
                    if (indexFile.exists() && indexFile.length() != 0) {
                        foundInIndex = true;
                    }
                    if (foundInIndex) {
                        is = FileUtils2.openFileStream(indexFile.getAbsolutePath());
                    }
                }
            }
            if (is != null) {
                playlist = parse(url, is);
            } else {
                URL httpUrl = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) httpUrl.openConnection();
                // HTTPS connections are passed to SslHelper.configure before the request is made.
                if (urlConnection instanceof HttpsURLConnection) {
                    SslHelper.configure((HttpsURLConnection) urlConnection);
                }
                // getInputStream connects first, so getURL is the redirect target that relative
                // URIs resolve against.
                is = urlConnection.getInputStream();
                playlist = parse(urlConnection.getURL().toString(), is);
            }
        } catch (IOException e) {
            e.printStackTrace();
            playlist = null;
        }
        return playlist;
    }
}
