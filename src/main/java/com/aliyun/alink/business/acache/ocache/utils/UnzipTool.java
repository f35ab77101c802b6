/*
 * Extracts each entry of a zip archive into a target folder, recreating folders and copying file
 * bytes through 1024-byte buffers. unzip turns any IOException into false; true means every entry
 * was visited, including those skipped by the name check.
 */
package com.aliyun.alink.business.acache.ocache.utils;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipTool {

    public boolean unzip(File file, File targetFolder) {
        try {
            return doUnzip(file, targetFolder);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean doUnzip(File file, File targetFolder) throws IOException {
        int BUFF_SIZE = 1024;
        //校验文件夹
        String targetPath = targetFolder.getPath() + File.separator;
        //拿到ZipFile
        ZipFile zipFile = new ZipFile(file.getPath());
        // Closing the zip file also closes any entry stream left open by an IOException.
        try {
            Enumeration<?> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String name = entry.getName();
                //不安全的文件
                if (!TextUtils.isEmpty(name) && name.contains("..")) {
                    continue;
                }
                //如果是文件夹，就重新生成一下
                if (entry.isDirectory()) {
                    File targetFile = new File(targetPath + name);
                    // The result of mkdirs is ignored; a failure shows up later when a file inside
                    // cannot be opened.
                    targetFile.mkdirs();
                } else {
                    BufferedInputStream bi = new BufferedInputStream(zipFile.getInputStream(entry));
                    File targetFile = new File(targetPath + name);
                    //检查文件夹
                    File parent = targetFile.getParentFile();
                    // A zip may list a file before its folder entry or have no folder entry, so
                    // the parent is created here.
                    if (parent != null && (!parent.exists())) {
                        parent.mkdirs();
                    }
                    // An existing file at this path is overwritten.
                    FileOutputStream fos = new FileOutputStream(targetFile);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, BUFF_SIZE);
                    try {
                        byte[] temp = new byte[BUFF_SIZE];
                        int pos = 0;
                        while ((pos = bi.read(temp, 0, BUFF_SIZE)) != -1) {
                            bos.write(temp, 0, pos);
                        }
                        bos.flush();
                    } finally {
                        bos.close();
                        bi.close();
                    }
                }
            }
        } finally {
            zipFile.close();
        }
        return true;
    }
}
