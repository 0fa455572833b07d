/*
 * Runs downloads of plain files and HLS video streams, keyed by their URL. Each task has a
 * MetaInfo record in TaskDao whose id is the key's hashCode. In memory it lives as a file task or
 * a VideoDownloader, plus a TaskState that listener callbacks update. The constructor rebuilds
 * unfinished records without starting them, and addTask saves a record and starts it. The pause,
 * resume, rename, remove and merge calls find tasks by key and a type string, "FILE" or "HLS";
 * remove and merge first rebuild a task from its record when it is not in memory.
 */
package cn.zalnevik.browser.adblock;

import android.content.Intent;

import cn.zalnevik.App;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.database.TaskDao;
import cn.zalnevik.download.FileDownloadManager.DownloadTask;
import cn.zalnevik.download.core.DownloadTaskListener;
import cn.zalnevik.download2.VideoDownloader;
import cn.zalnevik.listener.ProgressListener;
import cn.zalnevik.meta.info.MetaInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager2 {

    /**
     * Created lazily by getInstance, whose first call also rebuilds the saved unfinished tasks.
     */
    private static DownloadManager2 instance;
    /**
     * Progress snapshot for one key, read only through getStatesJson. File tasks fill curLength
     * and maxLength. HLS tasks fill curLength plus the counts curSize and maxSize, and leave
     * maxLength at 0.
     */
    class TaskState {
        long curLength;
        long maxLength;
        int curSize;
        int maxSize;
        long velocity;
        boolean downloading; // 正在下载中
        boolean done; // 下载进程是否已结束
        boolean merging; // 正在合并视频

        void updateProgress(long length, int max, int cur){
            // velocity is the byte difference between two successive reports, not a per-second
            // rate: reports of 1000 then 1500 bytes give 500.
            velocity = length - curLength;
            curLength = length;
            maxSize = max;
            curSize = cur;
        }

        void updateTransfer(long max, long length){
            velocity = length - curLength;
            curLength = length;
            maxLength = max;
        }
    }

    /**
     * All three maps use the task URL as key; dispatchTask adds a TaskState together with the
     * task, but the state outlives the task entry after completion.
     */
    private HashMap<String, DownloadTask> fileTasks;
    private HashMap<String, VideoDownloader> hlsTasks;
    private HashMap<String, TaskState> taskStates;
    private DownloadManager2(){
        fileTasks = new HashMap<>();
        hlsTasks = new HashMap<>();
        taskStates = new HashMap<>();
        // Tasks are recreated unstarted, so nothing downloads until resumeTask; finished records
        // get no in-memory task.
        List<MetaInfo> infos = TaskDao.getInstance().listAll();
        for(MetaInfo info : infos){
            if(!info.isDone()){
                dispatchTask(info, false);
            }
        }
    }
    public static DownloadManager2 getInstance(){
        if(instance==null){
            synchronized (DownloadManager2.class){
                if(instance==null){
                    instance = new DownloadManager2();
                }
            }
        }
        return instance;
    }

    /**
     * Type 1 maps to a file task and 2 to an HLS task; any other type creates neither a task nor a
     * TaskState.
     */
    private void dispatchTask(MetaInfo info, boolean start){
        int type = info.type;
        String t = "";
        if(type==1){
            t = "FILE";
        } else if(type==2){
            t = "HLS";
        }

        if("FILE".equals(t)){
            startFileDownload(info, start);
        } else if("HLS".equals(t)){
            startHlsDownload(info, start);
        }
    }

    // 创建一个下载任务
    private void startFileDownload(MetaInfo info, boolean start){
        String url = info.url;
        // The listener captures info and url, so its callbacks update this same MetaInfo object
        // and the map entries registered below.
        DownloadTaskListener listener = new DownloadTaskListener() {
            @Override
            public void onFinished() {
                // Completion is saved before anything else. State is then changed and the
                // broadcast sent only while the task is still registered. The broadcast id is
                // url.hashCode() widened to long, the same number addTask stores as the record id.
                info.setDone(true);
                TaskDao.getInstance().saveTask(info);
                if(fileTasks.containsKey(url)){
                    DownloadTask task = fileTasks.get(url);
                    task.cancel();
                    fileTasks.remove(url);
                    if(taskStates.containsKey(url)){
                        taskStates.get(url).downloading = false;
                        taskStates.get(url).done = true;
                        // 广播下载完成
                        Intent intent = new Intent("android.intent.action.DOWNLOAD_COMPLETE");
                        intent.putExtra("extra_download_id", (long)url.hashCode());
                        // Only this app's receiver (BrowserActivity) knows these ids.
                        intent.setPackage(App.getAppContext().getPackageName());
                        App.getAppContext().sendOrderedBroadcast(intent, null);
                    }
                }
            }

            @Override
            public void onProgress(long max, long current) {
                if(taskStates.containsKey(url)){
                    taskStates.get(url).updateTransfer(max, current);
                }
            }

            @Override
            public void onDelete(boolean del) {
                if(!taskStates.containsKey(url)){
                    taskStates.remove(url);
                }

            }

            @Override
            public void onStart() {
                if(taskStates.containsKey(url)){
                    taskStates.get(url).downloading = true;
                }
            }

            @Override
            public void onPause() {
                if(taskStates.containsKey(url)){
                    taskStates.get(url).downloading = false;
                }
            }

            @Override
            public void onFail() {
                if(taskStates.containsKey(url)){
                    taskStates.get(url).downloading = false;
                }
            }
        };
        // One thread per file, saved in the download dir under the record's name.
        DownloadTask task = cn.zalnevik.download.FileDownloadManager.newTask()
                .setUrl(info.getUrl())
                .setSaveDir(StoragePaths.storageDownloadDir)
                .setFileName(info.getName())
                .setThreadCount(1)
                .setListener(listener);
        // Seeding from the task's stored sizes lets a partly downloaded file show progress before
        // its first callback, and makes the first velocity the bytes gained since then.
        TaskState state = new TaskState();
        state.curLength = task.getDownloadedSize();
        state.maxLength = task.getTotalSize();
        taskStates.put(url, state);
        fileTasks.put(url, task);
        if(start){
            task.start();
        }
    }

    private void startHlsDownload(MetaInfo info, boolean start){
        String url = info.url;
        ProgressListener listener = new ProgressListener() {
            // In this listener onStart is where completion is recorded: the record is saved as
            // done, the downloader is dropped from hlsTasks and its TaskState is marked finished,
            // with no broadcast.
            @Override
            public void onStart() {
                info.setDone(true);
                TaskDao.getInstance().saveTask(info);
                if(hlsTasks.containsKey(url)){
                    hlsTasks.remove(url);
                    if(taskStates.containsKey(url)){
                        taskStates.get(url).downloading = false;
                        taskStates.get(url).done = true;
                        taskStates.get(url).merging = false;
                    }
                }
            }

            @Override
            public void onProgress(long bytes, int totalCount, int completedCount) {
                if(taskStates.containsKey(url)){
                    taskStates.get(url).updateProgress(bytes, totalCount, completedCount);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if(taskStates.containsKey(url)){
                    taskStates.get(url).downloading = false;
                }
            }

            @Override
            public void onPause() {
                if(taskStates.containsKey(url)){
                    taskStates.get(url).downloading = false;
                    taskStates.get(url).merging = false;
                }
            }

            // Unlike file completion, this broadcast identifies the task by its URL rather than by
            // a numeric id.
            @Override
            public void onResume() {
                // 广播视频合并完成
                Intent intent = new Intent("android.intent.action.DOWNLOAD_COMPLETE");
                intent.putExtra("extra_download_merged", true);
                intent.putExtra("extra_download_url", url);
                intent.setPackage(App.getAppContext().getPackageName());
                App.getAppContext().sendOrderedBroadcast(intent, null);

                if(taskStates.containsKey(url)){
                    taskStates.get(url).merging = false;
                }
            }

            @Override
            public void onFinish() {
                if(taskStates.containsKey(url)){
                    taskStates.get(url).downloading = true;
                }
            }
        };
        // Three worker threads; the downloader's task id is the URL and its files go under the
        // record's directory.
        VideoDownloader downloader = new VideoDownloader();
        downloader.setThreadCount(3);
        downloader.setBaseDir(info.getDir());
        downloader.setTaskId(info.getUrl());
        downloader.setOutputName(info.getName());
        downloader.setListener(listener);

        // maxLength stays 0 for HLS; progress is tracked as completed count against total count.
        TaskState state = new TaskState();
        state.curLength = downloader.getBytesDownloaded();
        state.curSize = downloader.getCompletedCount();
        state.maxSize = downloader.getTotalCount();
        taskStates.put(url, state);
        hlsTasks.put(url, downloader);
        if(start){
            downloader.startTask();
        }
    }

    // 暂停任务，FILE 为普通文件，HLS 为视频流
    public void pauseTask(String key, String type) {
        // A FILE task is paused with cancelChunks and stays in fileTasks, so resumeTask can call
        // start on the same object. An unknown key returns before any state changes. An unknown
        // type string skips both branches and only clears the flags.
        if("FILE".equals(type)){
            if(!fileTasks.containsKey(key)){
                return;
            }
            fileTasks.get(key).cancelChunks(); // 暂停下载
        } else if("HLS".equals(type)){
            if(!hlsTasks.containsKey(key)){
                return;
            }
            hlsTasks.get(key).stop();
        }

        if(taskStates.containsKey(key)){
            taskStates.get(key).downloading = false;
            taskStates.get(key).merging = false;
        }
    }

    // 就是单纯的改文件名，下载链接不会变化
    public void renameTask(String key, String type, String name){
        // Tasks are looked up by key.hashCode(), the id addTask stores with setId. Both the
        // new and the old name must resolve inside the download dir, otherwise nothing happens.
        MetaInfo info = TaskDao.getInstance().findById(key.hashCode());
        // Paths are built from storageDownloadDir, not the record's dir field; only the stored
        // name changes, so the record keeps its id and URL.
        if(info!=null && isInsideDownloadDir(name) && isInsideDownloadDir(info.getName())){
            String oldName = info.getName();
            // 需要文件改名
            File f = new File(StoragePaths.storageDownloadDir+File.separator+oldName);
            File n = new File(StoragePaths.storageDownloadDir+File.separator+name);
            f.renameTo(n);
            info.setName(name);
            TaskDao.getInstance().saveTask(info);
        }
    }

    /**
     * Resolves the directory and dir/name to canonical paths, following ".." and symbolic links,
     * and accepts name only if it lies strictly below the directory. "a/b.mp4" passes. "../x" and
     * "a/../../x" fail because they resolve outside. "" fails the length test because it resolves
     * to the directory itself. An IOException counts as outside.
     */
    private static boolean isInsideDownloadDir(String name){
        try {
            String base = new File(StoragePaths.storageDownloadDir+File.separator).getCanonicalPath();
            if(!base.endsWith(File.separator)){
                base += File.separator;
            }
            String path = new File(StoragePaths.storageDownloadDir+File.separator+name).getCanonicalPath();
            return path.startsWith(base) && path.length() > base.length();
        } catch (IOException e){
            return false;
        }
    }

    public void addTask(String key, String type, String name, String folder){
        // Only a non-null name is checked; a name resolving outside the download dir adds nothing.
        if(name!=null && !isInsideDownloadDir(name)){
            return;
        }
        // An unknown type string stores type 0, so the record is saved but dispatchTask creates no
        // task.
        int t = 0;
        if("FILE".equals(type)){
            t = 1;
        } else if("HLS".equals(type)){
            t = 2;
        }
        MetaInfo info = new MetaInfo();
        // renameTask, removeTask and mergeHlsTask find the record by this number, and finished
        // file tasks broadcast it.
        info.setId(key.hashCode());
        info.setUrl(key);
        info.setName(name);
        info.setType(t);
        info.setDone(false);
        info.setDir(StoragePaths.storageDownloadDir);

        // 直接保存到数据库中
        TaskDao.getInstance().saveTask(info);
        dispatchTask(info, true);
    }

    public String getTaskJson(){
        return TaskDao.getInstance().toJson();
    }

    // 删除任务
    public void removeTask(String key, String type){
        // A task not in memory is rebuilt unstarted from its record so it can be cancelled like a
        // running one; with no record nothing is removed.
        if("FILE".equals(type)){
            if(!fileTasks.containsKey(key)){
                // 需要先把任务加入到running中去
                MetaInfo info = TaskDao.getInstance().findById(key.hashCode());
                if(info==null){
                    return;
                }
                dispatchTask(info, false);
            }
            DownloadTask task = fileTasks.get(key);
            task.cancel();
            fileTasks.remove(key);
        } else if("HLS".equals(type)){
            if(!hlsTasks.containsKey(key)){
                MetaInfo info = TaskDao.getInstance().findById(key.hashCode());
                if(info==null){
                    return;
                }
                dispatchTask(info, false);
            }
            // Stopped first, or its workers would go on and save the removed task again.
            VideoDownloader downloader = hlsTasks.remove(key);
            if(downloader!=null){
                downloader.stop();
            }
        }

        // The saved record is deleted only when a TaskState exists, which dispatchTask creates for
        // types 1 and 2.
        if(taskStates.containsKey(key)){
            taskStates.remove(key);

            TaskDao.getInstance().deleteByUrl(key); // 删除掉保存的信息
        }
    }

    // 获取每个下载任务当前的下载状态
    public String getStatesJson(){
        // One object per TaskState, finished tasks included since their state is kept; an entry
        // that fails to serialise is left out and the rest are still returned.
        JSONArray datas = new JSONArray();
        for(Map.Entry<String, TaskState> entry : taskStates.entrySet()){
            try{
                TaskState s = entry.getValue();
                JSONObject obj = new JSONObject();
                obj.put("url", entry.getKey());
                obj.put("curLength", s.curLength);
                obj.put("maxLength", s.maxLength);
                obj.put("curSize", s.curSize);
                obj.put("maxSize", s.maxSize);
                obj.put("velocity", s.velocity);
                obj.put("downloading", s.downloading);
                obj.put("done", s.done);
                obj.put("merging", s.merging);
                datas.put(obj);
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
        return datas.toString();
    }

    // 恢复任务
    public void resumeTask(String key, String type){
        // Only tasks already in memory resume; tasks rebuilt at startup sit there unstarted, so
        // this call is what first starts them.
        if("FILE".equals(type)){
            if(!fileTasks.containsKey(key)){
                return;
            }
            fileTasks.get(key).start(); // 恢复下载
        } else if("HLS".equals(type)){
            if(!hlsTasks.containsKey(key)){
                return;
            }
            hlsTasks.get(key).startTask();
        }

        if(taskStates.containsKey(key)){
            taskStates.get(key).downloading = true;
        }
    }

    // 导出(合并) HLS 视频，任务不在运行列表中时先从数据库恢复
    public void mergeHlsTask(String key, String type){
        // Any type other than "HLS" does nothing.
        if("HLS".equals(type)){
            boolean isRerun = false;
            // A missing key is one whose downloader was dropped on completion or that was not
            // loaded as unfinished at startup; it is rebuilt, and its state is marked done below.
            if(!hlsTasks.containsKey(key)){
                isRerun = true;
            }
            if(isRerun){
                // 需要先把任务加入到running中去
                MetaInfo info = TaskDao.getInstance().findById(key.hashCode());
                if(info==null){
                    return;
                }
                dispatchTask(info, false);
            }
            hlsTasks.get(key).exportVideo();

            if(taskStates.containsKey(key)){
                // Stays merging until the listener's onResume or onPause clears it.
                taskStates.get(key).downloading = false;
                taskStates.get(key).merging = true;
                if(isRerun){
                    taskStates.get(key).done = true;
                }
            }
        }
    }
}
