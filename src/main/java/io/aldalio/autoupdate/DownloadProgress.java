package io.aldalio.autoupdate;

/** 下载进度：总字节数与已接收字节数 */
public class DownloadProgress {
  /**
   * Both values are in bytes. receivedBytes divided by totalBytes gives the fraction done.
   */
  private final long totalBytes;
  private final long receivedBytes;

  public DownloadProgress(long totalBytes, long receivedBytes) {
    this.totalBytes = totalBytes;
    this.receivedBytes = receivedBytes;
  }

  public long getTotalBytes() {
    return totalBytes;
  }

  public long getReceivedBytes() {
    return receivedBytes;
  }
}
