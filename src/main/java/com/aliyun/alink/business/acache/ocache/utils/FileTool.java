/*
 * Reads a file as UTF-8 text, writes UTF-8 text to a file, and deletes single files or whole
 * folder trees. Each method reports failure through a return value, null, false or nothing,
 * instead of throwing IOException.
 */
package com.aliyun.alink.business.acache.ocache.utils;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileTool {
    public String readFile(File file) {
        if (file == null || !file.exists() || file.isDirectory()) {
            return null;
        }
        BufferedInputStream bis = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            // The buffer is sized once from available(), so at most that many bytes are read; the
            // loop keeps calling read until the buffer is full or the stream ends.
            byte[] data = new byte[bis.available()];
            int offset = 0;
            while (offset < data.length) {
                // If read returns -1 before the buffer is filled, only the bytes read are kept.
                int len = bis.read(data, offset, data.length - offset);
                if (len == -1) {
                    break;
                }
                offset += len;
            }

            // Only the offset bytes actually read are decoded.
            return new String(data, 0, offset, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public void saveFile(File file, String data) {
        // A null target or an existing directory is left alone.
        if (file == null || (file.exists() && file.isDirectory())) {
            return;
        }
        // Empty data writes nothing, so an existing file keeps its old content.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            //创建文件
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileOutputStream truncates an existing file before the new bytes are written.
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bos.write(data.getBytes("utf-8"));
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns false for a null or missing target; folders go through deleteFolder, files through
     * File.delete.
     */
    public boolean delete(File target) {
        if (target == null || !target.exists()) {
            return false;
        }
        try {
            if (target.isDirectory()) {
                return deleteFolder(target);
            } else {
                return target.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 递归删除文件夹以及文件夹下的所有文件
     */
    private boolean deleteFolder(File file) {
        try {
            File[] files = file.listFiles();
            for (File child : files) {
                if (child.isDirectory()) {
                    //递归删除
                    if (!deleteFolder(child)) {
                        return false;
                    }
                } else {
                    if (!child.delete()) {
                        return false;
                    }
                }
            }
            return file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
