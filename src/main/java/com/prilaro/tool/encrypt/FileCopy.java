package com.prilaro.tool.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Copies a source file to a target location.
 * Assumes source and target are file full paths.
 */ 
public class FileCopy {

  /**
   * Copies the source file to the specified destination.
   * An existing destination file is left untouched.
   * @param srcFileFullPath the source file.
   * @param backupFileFullPath the destination file.
   * @throws java.io.IOException If the source is missing or the copy fails.
   */
  public static void copy (String srcFileFullPath, String backupFileFullPath) throws IOException {

    File src = new File(srcFileFullPath);
    File dst = new File(backupFileFullPath);

    // Check source file exists.
    if ((!src.isFile()) || (!src.exists())) {
      System.out.println("Source file '" + src.getAbsolutePath() + "' not found!");
      throw new IOException("Source file '" + src.getAbsolutePath() + "' not found!");
    }
    // An existing target file makes the copy a silent no-op. When the target is an existing
    // directory, the file goes inside it under the source's name.
    if (dst.exists()) {
      if (dst.isDirectory()) {
        dst = new File(dst, src.getName());
      }
      else if (dst.isFile()) {
        return;
      }
    }
    // The parent is null for a bare file name, which then resolves against the working directory.
    File dstParent = dst.getParentFile();
    if (dstParent != null && !dstParent.exists()) {
    if (!dstParent.mkdirs()) {
      System.out.println("Failed to create backup directory " + dstParent.getAbsolutePath());
      throw new IOException("Failed to create backup directory " + dstParent.getAbsolutePath());
    }
    }
    try {
      long fileSize = src.length();
      FileInputStream fis = new FileInputStream(src);
      FileOutputStream fos = new FileOutputStream(dst);
      FileChannel in = fis.getChannel();
      FileChannel out = fos.getChannel();
      long offs = 0;
      long doneCnt = 0;
      // Copies go in chunks of at most 64 KiB. For example, a 200 KiB file needs at least four
      // transferTo calls (64+64+64+8). transferTo may move less than asked, so the loop counts
      // down the remaining size. An empty file makes one zero-length pass.
      long copyCnt = Math.min(64*1024L, fileSize);
      do {
        doneCnt = in.transferTo(offs, copyCnt, out);
        offs += doneCnt;
        fileSize -= doneCnt;
      } while (fileSize > 0);
      in.close();
      out.close();
      fis.close();
      fos.close();
    }
    catch (Exception ex) {
      ex.printStackTrace(System.out);
      // Only the cause's text is kept in the new exception, and the stack trace goes to standard
      // output.
      throw new IOException(ex.toString());
    }

  }
}
