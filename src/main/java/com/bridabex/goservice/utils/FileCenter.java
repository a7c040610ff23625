/*
 * Keeps the app's files in an "FrCache" folder on external storage. It writes byte data into that
 * folder, reads text files back, and manages the dated log files in its "Logs" subfolder. Every
 * path is built by appending names to the cache root, and each folder is created if it is missing.
 * The log methods share one flow: logFiles deletes zip files and then lists what is left.
 * loadLogFiles turns that listing into SIFile records, and setMaxNumberOfLogFiles deletes the
 * oldest records until the count fits. Failures come back as null, false or an empty list instead
 * of exceptions.
 */
package com.bridabex.goservice.utils;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileCenter {

    /**
     * Root folder name, resolved against the external storage root by
     * documentsDirectoryPathWithDirectory.
     */
    public static final String SICacheDocumentDirectory = "FrCache";
    public static final String SIBackupExtension = ".svbk";
    /**
     * Subfolder of the cache root that holds log files, e.g. "FrCache/Logs".
     */
    public static final String SILogsCacheDirectory = "Logs";

    /**
     * Returns the absolute path of the directory under external storage, creating it if needed.
     * Returns null for a null argument or when mkdirs fails. An existing entry is returned as is,
     * even if it is a plain file.
     */
    private String documentsDirectoryPathWithDirectory(String directory) {
        File file = null;
        String fullPath = null;

        if(directory != null) {
            file = new File(Environment.getExternalStorageDirectory(), directory);
            fullPath = file.getAbsolutePath();
        }

        if(file != null) {
            if(!file.exists()) {
                boolean isDirCreated = file.mkdirs();
                if(!isDirCreated)
                    fullPath = null;
            }
        }

        return fullPath;
    }

    private String cacheDirectoryPathWithPath(String path) {
        String documentDirectory = SICacheDocumentDirectory;
        if(path != null) {
            // Joins a relative subpath, e.g. "Logs" becomes "FrCache/Logs"; a null path keeps the
            // bare cache root.
            documentDirectory = documentDirectory + String.format("/%s", path);
        }
        return documentsDirectoryPathWithDirectory(documentDirectory);
    }

    private String cacheDirectoryPath() {
        return cacheDirectoryPathWithPath(null);
    }

    /**
     * Returns the full path written, e.g. "<storage>/FrCache/a.svbk" for "a.svbk", or null if the
     * cache folder is unavailable, the data is null, or any step fails.
     */
    public String writeData(byte[] _FrData, String _FileName, boolean _Override, boolean _Compression) {
        String _FilePath = null;
        String _CachePath = cacheDirectoryPathWithError();
        boolean isWritten = false;
        if (_CachePath != null && _FrData != null) {
            _FilePath = _CachePath + "/" + _FileName;
            // Deletes an existing file first; if that delete fails, the method stops and writes
            // nothing. Without this flag, FileOutputStream still replaces the old content.
            if(_Override) {
                if(!removeItemIfExistsAtPath(_FilePath)) {
                    return null;
                }
            }
            isWritten = writeToFile(_FilePath, _FrData);
        }
        if(!isWritten) {
            _FilePath = null;
        }
        return _FilePath;
    }

    /**
     * Resolves the cache root and checks it a second time through checkDirExists. Returns null if
     * the directory cannot be confirmed or created.
     */
    public String cacheDirectoryPathWithError() {
        String cacheDirPath = cacheDirectoryPath();
        boolean isDirectoryOkay = this.checkDirExists(cacheDirPath);
        if (!isDirectoryOkay) {
            cacheDirPath = null;
        }
        return cacheDirPath;
    }

    /**
     * True if the path is already a directory or mkdirs creates it. A regular file at that path
     * yields false, because mkdirs cannot succeed there.
     */
    private boolean checkDirExists(String path) {
        boolean _res = false;
        File file = new File(path);
        if (file.exists() && file.isDirectory()){
            _res = true;
        }
        if (!_res) {
            _res = file.mkdirs();
        }
        return _res;
    }

    /**
     * A missing file counts as success, so callers only stop when an existing file could not be
     * deleted.
     */
    private boolean removeItemIfExistsAtPath(String path) {
        boolean _result = true;
        File file = new File(path);
        if(file.exists()) {
            _result = file.delete();
        }
        return _result;
    }

    /**
     * Closing in the finally block releases the file handle even when write or flush throws. An
     * IOException from opening, writing, flushing or closing all turn the result into false.
     */
    private boolean writeToFile(String _Path, byte[] _FrData) {
        boolean _result = true;
        File file = new File(_Path);
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            try {
                bos.write(_FrData);
                bos.flush();
            } finally {
                bos.close();
            }
        } catch (IOException e) {
            _result = false;
            e.printStackTrace();
        }
        return _result;
    }

    /**
     * Returns null when the Logs folder cannot be listed. Any zip files in it have been deleted
     * before the listing is taken.
     */
    public File[] logFiles() {
        String path = cacheDirectoryPathWithPath(SILogsCacheDirectory);
        clearZippedLogs(); // need to clear the zip files before returning the log files
        return listFilesWithPath(path);
    }

    /**
     * Deletes every file in the Logs folder whose name ends in ".zip", compared case-insensitively
     * with Locale.US so "LOG.ZIP" matches too. Results of delete and any exception are ignored.
     */
    void clearZippedLogs() {
        File file = new File(cacheDirectoryPathWithPath(SILogsCacheDirectory));
        try {
            if (!file.exists()) {
                return;
            }
            File[] zipFiles = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase(Locale.US).endsWith(".zip");
                }
            });

            if (null == zipFiles) {
                return;
            }

            for (File zipFile : zipFiles) {
                zipFile.delete();
            }
        } catch (Exception e) {
        }
    }

    private File[] listFilesWithPath(String _Path) {
        File[] _res = null;
        File file = new File(_Path);
        if(file.exists() && file.isDirectory()) {
            _res = file.listFiles();
        }
        return _res;
    }

    /**
     * Gives the path of the log file for the day of the given date. An existing file for that day
     * is reused, so a day keeps one log file. Otherwise a new name is built that also carries hour
     * and minute.
     */
    public String logsFilePathWithDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat();
        // "kk" gives the hour of day as 1 to 24, and the dash keeps the name free of colons.
        formatter.applyPattern("yyyy-MM-dd kk-mm");

        String path = cacheDirectoryPathWithPath(SILogsCacheDirectory);
        File file = new File(path);
        // Creates the Logs folder here if it is missing, so the listing below can see it.
        if(!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }

        SimpleDateFormat formatterReduced = new SimpleDateFormat();
        formatterReduced.applyPattern("yyyy-MM-dd");
        // The day prefix is "FranchiseeLog-yyyy-MM-dd"; any file starting with it counts as that
        // day's log.
        final String logFileName = "FranchiseeLog-" + formatterReduced.format(date);

        File[] list = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().startsWith(logFileName);
            }
        });

        String result;
        if (list != null && list.length > 0) {
            // If several files match, the first entry from listFiles is used, and File.listFiles
            // does not promise any order.
            result = String.format("%s/%s", path, list[0].getName());
        } else {
            // Example: when nothing matches, the result is "<Logs path>/FranchiseeLog-yyyy-MM-dd
            // kk-mm.log", filled in with the given date.
            result = String.format("%s/FranchiseeLog-%s.log", path, formatter.format(date));
        }
        return result;
    }

    /**
     * Returns the whole file as text, or null if it cannot be opened or read. The failure is only
     * logged.
     */
    public String readFile(String filePath) {
        String result = null;
        try {
            result = getStringFromFile(filePath);
        } catch(Exception e) {
            Log.e("fr log: ", String.format("Unable to load log file: %s", filePath));
        }
        return result;
    }

    /**
     * Helper function to convert input stream to string
     */
    private static String convertStreamToString(InputStream is) throws IOException {
        // The result ends with "\n" after each line, including the last. Line endings are
        // normalized to "\n", and bytes are decoded with the platform default charset.
        String result;
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            StringBuilder sb = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null) {
                // sb is this package's StringBuilder, which uses appendString in place of append.
                sb.appendString(line + "\n");
            }
            result = sb.toString();
        } finally {
            reader.close();
        }
        return result;
    }

    /**
     * Helper function to read fileContent
     */
    private static String getStringFromFile(String filePath) throws IOException {
        String result;
        File file = new File(filePath);
        // The stream is closed in the finally block even if reading fails; the IOException still
        // reaches the caller.
        FileInputStream fin = new FileInputStream(file);
        try {
            result = convertStreamToString(fin);
        } finally {
            fin.close();
        }
        return result;
    }

    /**
     * Name, absolute path and last-modified time of one log file, in a form that can be passed
     * through a Parcel.
     */
    public static class SIFile implements Parcelable {

        public String name;
        public String fullPath;
        public long lastModified;

        public SIFile() {
        }

        /**
         * Fields must be read in the same order writeToParcel writes them: name, fullPath, then
         * lastModified.
         */
        protected SIFile(Parcel in) {
            name = in.readString();
            fullPath = in.readString();
            lastModified = in.readLong();
        }

        public static final Creator<SIFile> CREATOR = new Creator<SIFile>() {
            @Override
            public SIFile createFromParcel(Parcel in) {
                return new SIFile(in);
            }

            @Override
            public SIFile[] newArray(int size) {
                return new SIFile[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(fullPath);
            dest.writeLong(lastModified);
        }
    }

    /**
     * Never returns null; a missing or unreadable Logs folder gives an empty list.
     */
    public List<SIFile> loadLogFiles() {
        List<SIFile> siLogList = new ArrayList<>();

        File[] files = logFiles();
        if(files != null) {
            for (File file : files) {
                SIFile log = new SIFile();
                log.name = file.getName();
                log.fullPath = file.getAbsolutePath();
                log.lastModified = file.lastModified();
                siLogList.add(log);
            }
        }

        return siLogList;
    }

    /**
     * Keeps at most _Max log files by deleting the oldest ones by last-modified time. Example:
     * with 7 files and _Max 5, the list is sorted oldest first and the first 2 entries are
     * deleted.
     */
    public void setMaxNumberOfLogFiles(int _Max) {
        List<SIFile> sfInfoList = loadLogFiles();
        if (sfInfoList.size() > _Max) {
            Collections.sort(sfInfoList, new Comparator<SIFile>() {
                /**
                 * Files objects will be in ascending order by last modified date
                 */
                @Override
                public int compare(SIFile _File1, SIFile _File2) {
                    // Boxing to Long allows compareTo, which sorts in ascending order, so index 0
                    // is the oldest file.
                    Long lastModified1 = _File1.lastModified;
                    Long lastModified2 = _File2.lastModified;
                    return lastModified1.compareTo(lastModified2);
                }
            });

            int numberOfFilesToRemove = sfInfoList.size() - _Max;
            for(int idx=0; idx<numberOfFilesToRemove; idx++) {
                SIFile sFile = sfInfoList.get(idx);
                Log.i("fr log: ", String.format("Removing file %s, last modified date: %s", sFile.name, new Date(sFile.lastModified).toString()));
                File fileToDelete = new File(sFile.fullPath);
                if(fileToDelete.exists())
                    fileToDelete.delete();
            }
        }
    }

    /**
     * A limit of 0 makes the size check true whenever any log exists, so every listed file is
     * deleted.
     */
    public void removeAllLogFiles() {
        setMaxNumberOfLogFiles(0);
    }

    public static String timestampStringFromDate(Date date) {
        return DateFormat.format("yyyyMMddkkmmss", date).toString();
    }
}
