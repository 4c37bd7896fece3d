/*
 * Creates a uniquely named temporary .json file inside a "bbmcore" directory under the app's files
 * directory, writes a string to it, and can delete it again. createFile must succeed before
 * writeToFile does anything, because writeToFile returns false while the file field is null.
 * deleteConfigFile acts on whatever file that field holds at the time. The field is
 * package-visible and is also cleared and read by the dispatcher task. Most failures are logged
 * and reported as a false or null result rather than thrown.
 */
package com.welbetia.coreconfig;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BbmCoreConfigFileWriter {
    private final String directoryName = "bbmcore";
    private final String filePrefix = "bbmcoreconfig";
    private final String fileExtension = ".json";
    // The config file created last; may be null
    File file;

    /**
     * Returns the bbmcore directory and creates it with mkdirs if it is missing; returns null if
     * mkdirs fails or a SecurityException is thrown.
     */
    private File ensureParentDirectory() {
        AppLogger.logDebug("BbmCoreConfigFileWriter-start createConfigFile");
        File parentDirectory = null;
        try {
            File storageRootDir = Alaska.getInstance().getFilesDir();
            File directory = new File(storageRootDir, directoryName);
            final boolean directoryExists = directory.exists();
            if (!directoryExists) {
                final boolean success = directory.mkdirs();
                if (!success) {
                    // parentDirectory is still null at this point, so a failed mkdirs returns
                    // null.
                    return parentDirectory;
                }
            }
            AppLogger.logDebug("BbmCoreConfigFileWriter-confirmOrCreateParentDirectory finished");
            parentDirectory = directory;
        } catch (SecurityException exception) {
            // The security check failed
            AppLogger.logError("BbmCoreConfigFileWriter-Exception while getting the directory that holds the bbm core config file");
        }

        return parentDirectory;
    }

    /**
     * createTempFile puts a generated part between the prefix and the suffix, giving a name like
     * bbmcoreconfig<generated>.json, and creates the empty file on disk; returns null on
     * IOException or SecurityException.
     */
    private File createTempConfigFile(File parentDirectory) {
        AppLogger.logDebug("BbmCoreConfigFileWriter-start writeToFile");
        File foo = null;
        try {
            AppLogger.logDebug("BbmCoreConfigFileWriter-createConfigFile finished");
            foo = File.createTempFile(filePrefix, fileExtension, parentDirectory);
        } catch (IOException | SecurityException ioException) {
            AppLogger.logError("BbmCoreConfigFileWriter-Exception while creating the config file");
        }
        return foo;
    }

    public final boolean createFile() {
        boolean setup = false;
        try {
            final File parentDirectory = ensureParentDirectory();
            AppLogger.logDebug("BbmCoreConfigFileWriter-start createFile");
            if (parentDirectory != null) {
                final File file = createTempConfigFile(parentDirectory);
                // Assigned even when null, so a failed creation drops the earlier file reference;
                // a missing parent directory skips this assignment and leaves the old value.
                this.file = file;
                // The exists check confirms that the file is really on disk before setup is
                // reported.
                if (file != null && file.exists()) {
                    AppLogger.logDebug("BbmCoreConfigFileWriter-createFile finished");
                    setup = true;
                } else {
                    // If the file doesn't exist, then we can't do anything. Let's exit early with a loud error.
                    AppLogger.logError("BbmCoreConfigFileWriter-Could not obtain a valid file instance for writing the latest bbm core remote config to storage");
                }
            } else {
                // If the parent directory also doesn't exist, then something is awfully wrong. Let's exit early with a loud error.
                AppLogger.logError("BbmCoreConfigFileWriter-Could not create the parent directory where the latest bbm core remote config needs to be stored");
            }
        } catch(Exception e){
            // Any other exception, for example one thrown while getting the app instance, is
            // caught here and leaves the result false.
            AppLogger.logError("BbmCoreConfigFileWriter-Unable to create file");
        }
        return setup;
    }

    public final boolean writeToFile(String data) {
        AppLogger.logDebug("BbmCoreConfigFileWriter-start writeToFile");
        if (file != null) {
            boolean wrote = false;
            FileOutputStream streamWriter = null;
            try {
                // The stream is opened without append, so each write replaces the whole file
                // content.
                streamWriter = new FileOutputStream(file);
                // getBytes() encodes with the platform default charset, which is UTF-8 on Android;
                // a null data string throws NullPointerException, which is caught below.
                final byte[] bytes = data.getBytes();
                streamWriter.write(bytes);
                AppLogger.logDebug("BbmCoreConfigFileWriter-writeToFile finished");
                wrote = true;
            } catch (IOException | SecurityException | NullPointerException ioException) {
                AppLogger.logError("BbmCoreConfigFileWriter-Exception while writing the latest bbm core remote configs to file" + ioException);
                // A failed write removes the file from disk, but the field still points at the
                // deleted path.
                deleteConfigFile();
            } finally {
                // Runs on success and on failure, so the stream is closed in both cases.
                StreamUtils.closeQuietly(streamWriter);
            }
            return wrote;
        } else {
            AppLogger.logWarning("BbmCoreConfigFileWriter-File that needs to be written to is null");
            return false;
        }
    }

    /**
     * Deletes only the file the field refers to now; a null field or a file that no longer exists
     * does nothing, and a failed delete is only logged.
     */
    public final void deleteConfigFile() {
        File file = this.file;
        AppLogger.logDebug("BbmCoreConfigFileWriter-start tryDeletingConfigFile");
        try {
            if (file != null) {
                final boolean exists = file.exists();

                if (exists) {
                    final boolean deleted = file.delete();
                    if (!deleted) {
                        AppLogger.logDebug("BbmCoreConfigFileWriter-Could not remove the bbm core config file after an unsuccessful attempt at persisting the remote config - file path: " + file.getAbsolutePath());
                    }
                }
            }
            AppLogger.logDebug("BbmCoreConfigFileWriter-tryDeletingConfigFile finished");
        } catch (SecurityException se) {
            AppLogger.logError("BbmCoreConfigFileWriter-Exception while removing the bbm core config file");
        }
    }
}
