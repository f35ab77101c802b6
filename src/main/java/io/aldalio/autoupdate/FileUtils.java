package io.aldalio.autoupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** 更新包的文件操作 */
public class FileUtils {

  public static boolean fileAtPathExists(String filePath) {
    return new File(filePath).exists();
  }

  public static void deleteDirectoryAtPath(String directoryPath) {
    deleteFileOrFolderSilently(new File(directoryPath));
  }

  public static void deleteFileAtPathSilently(String path) {
    deleteFileOrFolderSilently(new File(path));
  }

  /**
   * Deletion goes depth first, because File.delete fails on a non-empty folder. A missing path
   * does nothing, since listFiles returns null, and failures are ignored.
   */
  public static void deleteFileOrFolderSilently(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteFileOrFolderSilently(child);
      }
    }
    file.delete();
  }

  public static void moveFile(File fileToMove, String newFolderPath, String newFileName) throws IOException {
    File newFolder = new File(newFolderPath);
    // The result of mkdirs is ignored. A folder that cannot be made shows up as the rename
    // failing.
    newFolder.mkdirs();
    File newFile = new File(newFolder, newFileName);
    // renameTo does not copy across file systems. A false result is turned into an IOException.
    if (!fileToMove.renameTo(newFile)) {
      throw new IOException("Unable to move file from " + fileToMove + " to " + newFile);
    }
  }

  public static void copyDirectoryContents(String sourceDirectoryPath, String destinationDirectoryPath) throws IOException {
    File destination = new File(destinationDirectoryPath);
    destination.mkdirs();
    // A missing or unreadable source leaves only the empty destination folder behind.
    File[] children = new File(sourceDirectoryPath).listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      File target = new File(destination, child.getName());
      if (child.isDirectory()) {
        copyDirectoryContents(child.getPath(), target.getPath());
      } else {
        try (InputStream in = new FileInputStream(child)) {
          copy(in, target);
        }
      }
    }
  }

  public static void unzipFile(File zipFile, String destination) throws IOException {
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        File file = new File(destination, entry.getName());
        if (entry.isDirectory()) {
          file.mkdirs();
        } else {
          // Entries may arrive without their directory entries, so each file makes its own parent
          // folder.
          file.getParentFile().mkdirs();
          // copy reads only up to the end of the current entry and leaves the zip stream open for
          // the next one.
          copy(zip, file);
        }
      }
    }
  }

  /**
   * Only the output is closed here; the caller owns in. An existing target is overwritten.
   */
  private static void copy(InputStream in, File target) throws IOException {
    try (OutputStream out = new FileOutputStream(target)) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    }
  }
}
