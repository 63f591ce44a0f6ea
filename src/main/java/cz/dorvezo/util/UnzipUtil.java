/*
 * Extracts a zip archive into a directory under three guards. Each entry's canonical path must
 * stay inside the target directory. Total extracted bytes across all entries are capped at 192 MB,
 * and file entries are capped at 4096. The public overload logs any violation or I/O error instead
 * of throwing, and files written before a guard trips stay on disk.
 */
package cz.dorvezo.util;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil {

  private static final Log LOG = new Log(UnzipUtil.class);

  /**
   * 192 × 1024 × 1024 = 201326592 bytes.
   */
  private static final long TOOBIG = 201326592L; // 192 MB
  private static final int TOO_MANY = 4096;

  private static final int BUFFER_SIZE = 1024;

  /**
   * @throws IllegalStateException if unzipped data are bigger than 192 MB or contain more than 4096 file entries
   * @throws SecurityException     when zip entry points outside of target directory
   */
  private static void unzip(String zipFile, String targetDirectory)
      throws IOException, IllegalStateException, SecurityException {
    int count;
    // Running total over all entries, not per file, so many small files count against the same
    // cap.
    long total = 0;
    byte buffer[] = new byte[BUFFER_SIZE];
    int files = 0;
    try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
      ZipEntry ze;
      while ((ze = zis.getNextEntry()) != null) {
        String fileName = ze.getName();
        // Canonicalization resolves ".." and symlinks. For example, target /data/out with entry
        // "../evil" becomes /data/evil and is rejected.
        String canonicalPath = new File(targetDirectory, fileName).getCanonicalPath();
        String targetPath = new File(targetDirectory).getCanonicalPath();
        // the separator keeps sibling directories sharing the target's name prefix out
        if (!canonicalPath.equals(targetPath) && !canonicalPath.startsWith(targetPath + File.separator)) {
          throw new SecurityException("File is outside extraction target directory.");
        }

        File file = new File(canonicalPath);

        if (ze.isDirectory()) {
          // Creates only the last directory level; parents of file entries are created with mkdirs
          // below.
          file.mkdir();
          continue;
        }

        file.getParentFile().mkdirs();
        FileOutputStream fout = new FileOutputStream(file);
        BufferedOutputStream fos = new BufferedOutputStream(fout, BUFFER_SIZE);
        // The budget is checked before each read, so total never exceeds TOOBIG. Once fewer than
        // 1024 bytes of budget remain, the rest of the entry is left unread and the file is
        // truncated.
        while (total + BUFFER_SIZE <= TOOBIG && (count = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
          fos.write(buffer, 0, count);
          total += count;
        }
        fos.flush();
        fos.close();
        zis.closeEntry();
        // Directory entries skip this counter through the continue, so only files count. The
        // 4097th file is written before the exception is thrown.
        if (++files > TOO_MANY) {
          throw new IllegalStateException("Too many files to unzip.");
        }
        // Throws whenever less than one buffer of budget remains. For example, a total of
        // 201325569 fails here even if the entry ended cleanly.
        if (total + BUFFER_SIZE > TOOBIG) {
          throw new IllegalStateException("File being unzipped is too big.");
        }
      }
    }
  }

  /**
   * Extracts the zip file into the target directory; failures are logged.
   */
  public static void unzip(@NonNull File zipFile, @NonNull File targetDirectory) {
    try {
      // Absolute paths are passed; the target's canonical form is computed again inside for each
      // entry.
      unzip(zipFile.getAbsolutePath(), targetDirectory.getAbsolutePath());
    } catch (SecurityException | IllegalStateException e) {
      LOG.error(e.getMessage());
    } catch (IOException e) {
      LOG.error(e.getMessage());
      e.printStackTrace();
    }
  }

}
