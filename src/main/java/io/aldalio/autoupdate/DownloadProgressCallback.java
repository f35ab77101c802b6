package io.aldalio.autoupdate;

/** JS Bundle 下载进度回调 */
public interface DownloadProgressCallback {
  /** 每收到一段数据调用一次 */
  void call(DownloadProgress downloadProgress);

  /** 新的 JS Bundle 及其版本已存储，下次启动加载 */
  void update();
}
