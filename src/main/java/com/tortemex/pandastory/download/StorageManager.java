/*
 * Chooses and checks the directory that downloads are written to. Construction fills the static
 * storagePaths list and stores its first entry as "current_path" if none is saved. The list holds
 * app Music directories reported by the system on API 19+, or writable mount points found through
 * the mount command below that, falling back to the primary external Music directory. currentDir
 * is then loaded from that preference. Tasks call ensureDownloadDir, checkDestination or
 * resolveTargetPath, which create the directory, check mount state and free space, and create an
 * empty target file, failing with StopRequestException codes.
 */
package com.tortemex.pandastory.download;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.tortemex.pandastory.MainApplication;
import com.tortemex.pandastory.util.PreferenceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class StorageManager {

    /**
     * 可用的存储目录列表
     */
    public static ArrayList<String> storagePaths;
    /**
     * 正在使用的目录
     */
    private static File currentDir;
    /**
     * Made by getInstance on first use; the constructor is public too, and every construction
     * rebuilds the shared static list and directory.
     */
    private static StorageManager instance;
    public static String storageStartTimeKey = "storagestarttime";
    private int lastStatus = 0;

    /**
     * The order matters: refreshStorage may save a default "current_path", which loadCurrentPath
     * then reads into currentDir.
     */
    public StorageManager() {
        refreshStorage();
        loadCurrentPath();
    }

    /**
     * The first call builds the instance, including the storage scan; later calls return the same
     * object.
     */
    public static synchronized StorageManager getInstance() {
        if (instance == null) {
            synchronized (StorageManager.class) {
                if (instance == null) {
                    instance = new StorageManager();
                }
            }
        }
        return instance;
    }

    /**
     * currentDir must already be loaded. mkdir creates only the last path component, so a missing
     * parent directory gives 492.
     */
    public File ensureDownloadDir() throws StopRequestException {
        File parent = new File(currentDir.getPath());
        if (!parent.isDirectory()) {
            if (!parent.mkdir()) {
                throw new StopRequestException(492, "unable to create external downloads directory " + parent.getPath());
            }
        }
        return parent;
    }

    private String extractFileName(String url) {
        String extract = "";  //$NON-NLS-1$
        if (!TextUtils.isEmpty(url)) {
            int lastIndexOf = url.lastIndexOf("/");
            // With no slash, lastIndexOf is -1 and the whole string is the name.
            extract = url.substring(lastIndexOf + 1, url.length());
        }
        // An empty name (a url ending in "/") names no file: null makes checkDestination refuse it.
        return TextUtils.isEmpty(extract) ? null : extract;
    }

    /**
     * Follows the same steps as DownloadTask.prepareTargetFile; a negative or unknown size becomes
     * 0, so the space check is skipped.
     */
    public String resolveTargetPath(String fileName, long totalBytes) throws StopRequestException {
        if (totalBytes < 0) {
            totalBytes = 0;
        }
        File parent = ensureDownloadDir();
        String fileDestination = extractFileName(fileName);
        checkDestination(fileDestination, totalBytes);
        return createTargetFile(fileDestination, parent);
    }

    /**
     * Only the name's nullness is checked. Space is always measured on currentDir, and an unloaded
     * currentDir throws IllegalStateException.
     */
    public void checkDestination(String path, long totalBytes) throws StopRequestException {
        resetStatus();
        if (path == null) {
            throw new IllegalArgumentException("path can't be null");  //$NON-NLS-1$
        }
        File customPath = StorageManager.currentDir;
        if (customPath == null) {
            throw new IllegalStateException("invalid combination of destination: " + ", path: " + path);  //$NON-NLS-1$ //$NON-NLS-2$
        }
        ensureSpace(customPath, totalBytes);
    }

    /**
     * An empty or missing preference leaves currentDir unchanged, which is null unless it was set
     * earlier.
     */
    public void loadCurrentPath() {
        String currentPath = PreferenceHelper.getInstance().getString("current_path");
        if (!TextUtils.isEmpty(currentPath)) {
            currentDir = new File(currentPath);
        }
    }

    private String createTargetFile(String fileDestination, File parent) throws StopRequestException {
        String absolutePath = parent.getPath() + "/" + fileDestination;
        File file = new File(absolutePath);
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new StopRequestException(492, "Failed to create target file " + absolutePath, e);
        }
        return absolutePath;
    }

    /**
     * A size of 0 returns at once. Otherwise an unmounted volume gives 199 and too little space
     * gives 198; for example, 5 MB free for a 6 MB download throws 198.
     */
    private synchronized void ensureSpace(File targetDir, long downloadSize)
            throws StopRequestException {
        if (downloadSize == 0) {
            return;
        }
        if (!isMounted(targetDir)) {
            throw new StopRequestException(199, "external media not mounted");
        }

        long bytesAvailable = availableBytes(targetDir);
        if (bytesAvailable < downloadSize) {
            throw new StopRequestException(198, "not enough free space in the filesystem rooted at: " + targetDir
                    + " and unable to free any more");
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isMounted(File file) {
        // Environment.getStorageState(File) exists only from API 19, so before that every
        // directory is treated as mounted.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ||
                Environment.getStorageState(file).equals(Environment.MEDIA_MOUNTED));
    }

    private long availableBytes(File file) {
        final StatFs stat = new StatFs(file.getPath());
        // Four blocks are subtracted before multiplying; for example, 1000 available blocks of
        // 4096 bytes give 996 × 4096 = 4,079,616 bytes.
        return ((long) (stat.getAvailableBlocks() - 4)) * stat.getBlockSize();
    }

    /**
     * The old list object is cleared before being replaced, so anyone holding the previous
     * storagePaths reference sees it empty.
     */
    public synchronized void refreshStorage() {
        if (storagePaths != null) {
            storagePaths.clear();
        }
        storagePaths = detectStorageDirs();
        restoreCurrentPath();
    }

    /**
     * Fills in the preference only when none is saved and at least one directory was found; an
     * existing choice is kept even if it is no longer listed.
     */
    private void restoreCurrentPath() {
        String currentPath = PreferenceHelper.getInstance().getString("current_path");
        if (storagePaths.size() > 0 && TextUtils.isEmpty(currentPath)) {
            String rootPath = storagePaths.get(0);
            PreferenceHelper.getInstance().putString("current_path", rootPath);
        }
    }

    /**
     * On API 19+ an empty system list falls through to the primary Music directory. Below 19, more
     * than two mount points also use only that directory; otherwise a Music directory is built
     * under each mount point.
     */
    private ArrayList<String> detectStorageDirs() {
        ArrayList<String> storageDirs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            storageDirs = externalDirsFromSystem();
            if (storageDirs.size() > 0) {
                return storageDirs;
            }
        } else {
            storageDirs = new ArrayList<String>();
            ArrayList<String> dirNames = scanMountPoints();
            if (dirNames.size() > 2) {
                addExternalMusicDir(storageDirs);
                return storageDirs;
            }
            for (String name : dirNames) {
                // Builds the app's files/Music path one level at a time because mkdir makes only
                // the last component; a mount point is listed only if the Music directory exists
                // afterwards.
                if (!new File(name + "/Android/data/com.tortemex.pandastory/").exists()) {
                    new File(name + "/Android/data/com.tortemex.pandastory/").mkdir();
                }
                if (!new File(name + "/Android/data/com.tortemex.pandastory/files/").exists()) {
                    new File(name + "/Android/data/com.tortemex.pandastory/files/").mkdir();
                }
                if (!new File(name + "/Android/data/com.tortemex.pandastory/files/Music/").exists()) {
                    new File(name + "/Android/data/com.tortemex.pandastory/files/Music/").mkdir();
                }

                if (new File(name + "/Android/data/com.tortemex.pandastory/files/Music/").exists()) {
                    storageDirs.add(name + "/Android/data/com.tortemex.pandastory/files/Music/");
                }
            }
            if (storageDirs.size() > 0) {
                return storageDirs;
            }
        }
        storageDirs = new ArrayList<String>();
        addExternalMusicDir(storageDirs);
        return storageDirs;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private ArrayList<String> externalDirsFromSystem() {
        ArrayList<String> list = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] musics = MainApplication.getInstance().getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
            if (musics != null) {
                for (File music : musics) {
                    if (music != null && !music.getPath().equals("")) {
                        list.add(music.getAbsolutePath() + "/");
                    }
                }
            }
        }
        return list;
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private ArrayList<String> scanMountPoints() {
        ArrayList<String> list = new ArrayList<String>();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            list.add(Environment.getExternalStorageDirectory().getPath());
        }
        Process proc = null;
        try {
            proc = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    proc.getInputStream()));
            String line = null;
            while ((line = in.readLine()) != null) {
                if (line.toLowerCase(Locale.US).contains("asec")) {
                    continue;
                }
                if (line.toLowerCase(Locale.US).contains("obb")) {
                    continue;
                }
                if (line.toLowerCase(Locale.US).contains("secure")) {
                    continue;
                }
                // The second space-separated field is taken as the mount path; for example, "dev
                // /mnt/sdcard vfat rw" yields "/mnt/sdcard".
                String[] parts = line.split(" ");
                if (parts.length > 1) {
                    String path = parts[1];
                    if (path.startsWith("/")) {
                        File file = new File(path);
                        if (file.canWrite()) {
                            // These emulated paths are excluded by name before the probe-file
                            // checks run.
                            if (!path.equals("/storage/emulated/legacy") && !path.equals("/mnt/shell/emulated/0") && !path.equals("/mnt/shell/emulated/legacy") && !path.equals("/mnt/shell/emulated")) {
                                boolean writable = isWritableDir(path);
                                if (writable) {
                                    writable = !isAlreadyListed(path, list);
                                    if (writable) {
                                        list.add(path);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Waited for only once its output is read, so a full pipe cannot block the command.
            proc.waitFor();
        } catch (Exception e) {
            // A failure to start or read the command keeps whatever paths were gathered before it.
            e.printStackTrace();
        } finally {
            if (proc != null) {
                // Also closes the streams the reader reads from.
                proc.destroy();
            }
        }
        return list;
    }

    /**
     * Finds the same storage under another path: a probe file named with the current millis is
     * created under path, and if that name then shows up under a listed path, both reach the same
     * directory. If the probe throws on creation, the result is false and the path is treated as
     * new.
     */
    private boolean isAlreadyListed(String path, ArrayList<String> list) {
        boolean listed = true;
        if (!list.contains(path)) {
            listed = false;
            String time = System.currentTimeMillis() + "";
            File probeFile = new File(path, time);
            try {
                probeFile.createNewFile();
            } catch (IOException e) {
                return listed;
            }
            for (String checkPath : list) {
                File file = new File(checkPath, time);
                if (file.exists()) {
                    listed = true;
                }
            }
            probeFile.delete();
        }
        return listed;
    }

    /**
     * True only when path is a directory and a probe file named with the current millis can be
     * created in it; the probe is deleted afterwards, even on failure.
     */
    private boolean isWritableDir(String path) {
        boolean writeable = false;
        File checkDir = new File(path);
        if (checkDir.isDirectory()) {
            File file = new File(path, System.currentTimeMillis() + "");
            try {
                file.createNewFile();
                writeable = file.exists();
            } catch (IOException e) {
                return writeable;
            } finally {
                file.delete();
            }
        }
        return writeable;
    }

    /**
     * Adds the app's primary external Music directory with a trailing "/", but only when storage
     * is mounted and the directory exists.
     */
    private void addExternalMusicDir(ArrayList<String> storages) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File musics = MainApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            if (musics != null) {
                if (musics.exists()) {
                    storages.add(musics.getAbsolutePath() + "/");
                }
            }

        }

    }

    /**
     * Called at the start of every checkDestination.
     */
    private synchronized void resetStatus() {
        lastStatus = 0;
    }
}
