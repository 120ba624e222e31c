/*
 * Resolves and creates the app's folders on external and internal storage, builds file URLs into
 * unpacked editions, and reads and writes Base64-encoded text files. The external folders
 * (editions, zippedEditions, thumbnails) sit under the app's external files folder and throw
 * IOException when external storage is not mounted. appData sits under internal storage and has no
 * mount check. An edition with id N lives in editions/N with its archive at zippedEditions/N.zip,
 * and the URL builders point into editions/N/html. saveEncodedJson and readEditionFile are a
 * matching pair over files in appData.
 */
package com.zalvitro.androidreader.helpers;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;

import com.zalvitro.androidreader.downloads.Download;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

/**
 * Helper class to interact with external storage.
 * Creates new directories/files, deletes files, and stores JSON objects.
 */
public class StorageHelper {

    private Context context;

    // Constructor.
    public StorageHelper(Context context) {
        this.context = context;
    }

    private File getEditionsDir() throws IOException {
        return getExternalDir("editions");
    }

    private File getZippedEditionsDir() throws IOException {
        return getExternalDir("zippedEditions");
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or otherwise shared states are treated as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns null when the asset cannot be opened or read; otherwise every line of the text ends
     * with a newline added by readStream.
     */
    public String readAsset(String fileName) {
        String result = null;
        try {
            final InputStream input = context.getAssets().open(fileName);
            result = readStream(input);
        } catch (IOException ignored) {}
        return result;
    }

    /**
     * Free bytes available to the app on the volume that holds its external files folder.
     */
    public long getAvailableExternalBytes() throws IOException {
        if (!isExternalStorageMounted()) {
            throw new IOException();
        }
        File externalFilesDirectoryPath = context.getExternalFilesDir(null);
        StatFs externalStorageStats = new StatFs(externalFilesDirectoryPath.getPath());
        return externalStorageStats.getAvailableBytes();
    }

    public File getThumbnailsDir() throws IOException {
        return getExternalDir("thumbnails");
    }

    private File getExternalDir(String name) throws IOException {
        // Check external storage is mounted.
        if (!isExternalStorageMounted()) {
            throw new IOException();
        }
        File externalFilesDirectoryPath = context.getExternalFilesDir(null);
        File directory = new File(externalFilesDirectoryPath, name);
        // mkdirs returns false when the folder already exists, so the log line marks only a fresh
        // creation; the File is returned either way.
        if (directory.mkdirs()) {
            Log.v("StorageHelper", "Created new folder: " + directory.getPath());
        }
        return directory;
    }

    private File getInternalDir(String name) {
        File internalFilesDirectoryPath = context.getFilesDir();
        File dir = new File(internalFilesDirectoryPath, name);
        if (dir.mkdirs()) {
            Log.v("StorageHelper", "Created new folder: " + dir.getPath());
        }
        return dir;
    }

    public File getAppDataDir() {
        return getInternalDir("appData");
    }

    public File getEditionDir(long editionId) throws IOException {
        // Only builds the path: the editions parent is created, but the folder for this edition is
        // not.
        return new File(getEditionsDir(), String.valueOf(editionId));
    }

    /**
     * The articles index URL carries no query of its own, so extra parameters start with '?'.
     */
    public String buildEditionUrl(Download download, String queryString) throws IOException{
        String url = getArticlesIndexUrl(download.getEditionId());

        // Add query parameters if necessary.
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(queryString)) {
            // Add query parameters to URL.
            url += "?" + queryString;
        }

        return url;
    }

    private String getIndexUrl(long editionId) throws IOException {
        // This URL already carries ?isApp=true, which is why buildFixedLayoutUrl adds every
        // further parameter with '&'.
        return getEditionDir(editionId).toURI() + "/html/index.html?isApp=true";
    }

    public File getZipFile(long editionId) throws IOException {
        return new File(getZippedEditionsDir(), editionId + ".zip");
    }

    /**
     * For example, with includeAccessKey false, hideNavigationArrows true and queryString
     * "page=3", the result ends in index.html?isApp=true&hideEditionNavigationArrows=true&page=3.
     * The arrows flag is always appended, as either true or false.
     */
    public String buildFixedLayoutUrl(Download download, boolean includeAccessKey, boolean hideNavigationArrows, String queryString) throws IOException {
        // Set up basic URL.
        String url = getIndexUrl(download.getEditionId());
        // Add access key if necessary.
        if (includeAccessKey) {
            url += "&key=" + download.getAccessKey();
        }
        url += "&hideEditionNavigationArrows=" + hideNavigationArrows;

        // Add query parameters if necessary.
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(queryString)) {
            // Add query parameters to URL.
            url += "&" + queryString;
        }

        return url;
    }

    private String getArticlesIndexUrl(long editionId) throws IOException {
        return getEditionDir(editionId).toURI() + "/html/htmlArticles/index.html";
    }

    private boolean isZipFile(File file) {
        return file.getAbsolutePath().endsWith(".zip");
    }

    /**
     * Inverse of writeEncodedJson: reads the whole file as text, Base64-decodes it and turns the
     * bytes into a UTF-8 string.
     */
    private String readEncodedFile(File file) throws IOException {
        String input = readStream(new FileInputStream(file));
        // Decode bytes from String representation.
        byte[] inputBytes = Base64.decode(input, Base64.DEFAULT);
        return new String(inputBytes, "UTF-8");
    }

    public String readEditionFile(String fileName) throws IOException {
        File file = new File(getAppDataDir(), fileName);
        return readEncodedFile(file);
    }

    /**
     * Depth-first, so children are removed before their directory, because File.delete does not
     * remove a non-empty directory. The results of delete are not checked.
     */
    public void deleteRecursively(File file) {
        // Recursively delete all folders and files underneath.
        if (file.isDirectory()) {
            for (File subFile : file.listFiles()) {
                this.deleteRecursively(subFile);
            }
        }
        // Delete the file/folder itself.
        file.delete();
    }

    /**
     * Writes the full encoded text to appData/tempFile.json first and only then copies it over the
     * target, so the target is filled from a finished file. The temp file name is fixed, so every
     * call uses the same file.
     */
    private void writeEncodedJson(String json, File file) throws IOException {
        // Store the String representation of the encoded JSON String in a temp file...
        String jsonEncoded = Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
        File tmpFile = new File(getAppDataDir(), "tempFile.json");
        Writer tmpOutput = new BufferedWriter(new FileWriter(tmpFile));
        try {
            tmpOutput.write(jsonEncoded);
        } finally {
            tmpOutput.close();
        }
        // ... then copy the temp file to the desired location.
        org.apache.commons.io.FileUtils.copyFile(tmpFile, file);
        boolean isDeleted = tmpFile.delete();
        if (!isDeleted) {
            Log.v("StorageHelper", "Failed to delete temporary file when saving JSON.");
        }
    }

    /**
     * Appends "\n" after every line, so CRLF input comes out as LF and any non-empty result ends
     * with a newline. The reader uses the platform default charset. Both the reader and the stream
     * are closed even on error, so callers must not use the stream afterwards.
     */
    private String readStream(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        StringBuilder fileContents = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
                fileContents.append(line);
                fileContents.append("\n");
            }
        } finally {
            reader.close();
            inputStream.close();
        }
        return fileContents.toString();
    }

    /**
     * Writes to the same appData folder that readEditionFile reads from, so a name saved here can
     * be read back there.
     */
    public void saveEncodedJson(String json, String fileName) throws IOException {
        File file = new File(getAppDataDir(), fileName);
        writeEncodedJson(json, file);
    }

}
