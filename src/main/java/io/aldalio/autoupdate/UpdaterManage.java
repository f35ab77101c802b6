/*
 * Checks a server for updates to a React Native JavaScript bundle and installs the downloaded
 * bundle, all through one singleton that init must give a Context before getInstance is called.
 * The setters store the metadata URL, platform, channel, headers and progress callback.
 * checkForUpdates then posts the app's package, platform, channel and installed version name to
 * that URL. The reply goes through verifyMetadata and shouldDownloadUpdate, and doUpdate streams
 * the package to disk, unpacks or moves it into the bundle folder and records its version in
 * SharedPreferences. getLatestJSCodeLocation reads that stored version back to decide whether the
 * saved bundle may be loaded. apkUpdate is a separate whole-app check driven by UpdateAppManager
 * and its dialog.
 */
package io.aldalio.autoupdate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.vector.update_app.UpdateAppBean;
import com.vector.update_app.UpdateAppManager;
import com.vector.update_app.UpdateCallback;
import com.vector.update_app.listener.ExceptionHandler;
import com.vector.update_app.listener.IUpdateDialogFragmentListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class UpdaterManage {

  /** 应用上下文，由 init 设置 */
  private Context context;
  /**
   * Built once by createClient and shared by fetchMetadata and doUpdate.
   */
  private OkHttpClient okHttpClient;
  /**
   * doUpdate calls this without a null check, once per chunk read and once after installing, so it
   * must be set before a download starts.
   */
  private DownloadProgressCallback progressCallback;

  /** 请求元数据接口 URL，POST 请求，参数为 json */
  private String updateMetadataUrl;

  /** 升级请求元数据中的平台 */
  private String platform;

  /** 升级请求元数据中的渠道 */
  private String channel;

  /** 元数据文件名 */
  private String metadataAssetName;

  /** 请求更新接口需要添加额外的 Header 时需要使用 */
  private Headers headers;


  public enum Type { MAJOR, MINOR, PATCH }

  public enum Frequency { EACH_TIME, DAILY, WEEKLY }

  public final String RNAU_SHARED_PREFERENCES = "ReactNative_AutoUpdater";
  /**
   * SharedPreferences key for the version of the installed bundle, read by getLocalVersion and
   * written by setLocalVersion.
   */
  public final String RNAU_STORED_VERSION = "ReactNative_StoredVersion";

  /**
   * Created when the class loads, so currentTimeMillis and the two derived file names are fixed
   * for the whole process.
   */
  private static final UpdaterManage ourInstance = new UpdaterManage();
  /**
   * Written with the current time on every setLocalVersion call.
   */
  private final String RNAU_LAST_UPDATE_TIMESTAMP = "ReactNative_AutoUpdater_LastUpdate_Timestamp";

  // 存储 JS Bundle 文件名
  private final String RNAU_STORED_JS_FILENAME = "main.android.jsbundle";
  /**
   * getDir name of the folder holding the installed bundle; doUpdate deletes and refills it on
   * each install.
   */
  private final String RNAU_STORED_JS_FOLDER = "JSCode";
  /**
   * getDir name of the staging folder where the package is downloaded and unzipped before being
   * copied into the bundle folder.
   */
  private final String CODE_PUSH_FOLDER_PREFIX = "JSCodeTMP";

  /**
   * 256 * 1024 = 262144 bytes, used both as the read array size and the output stream buffer size.
   */
  private final int DOWNLOAD_BUFFER_SIZE = 256 * 1024;

  // 下载的更新包文件
  private final String DOWNLOAD_FILE_NAME;
  // 解压后的文件夹，用来存放 increment unzip stuff
  private final String UNZIPPED_FOLDER_NAME;

  private final long currentTimeMillis = System.currentTimeMillis();

  private UpdaterManage() {
    // With a timestamp of 12345, the download is saved as "12345.zip" and unzipped into
    // "12345unzipped", and every download in this process reuses those names.
    DOWNLOAD_FILE_NAME = currentTimeMillis + ".zip";
    UNZIPPED_FOLDER_NAME = currentTimeMillis + "unzipped";
  }

  public static void init(Context context) {
    // The stored context is later used for package info, preferences and getDir, so it must stay
    // valid for the singleton's lifetime.
    ourInstance.context = context;
  }

  public static UpdaterManage getInstance() {
    if (ourInstance.context == null) {
      throw new IllegalStateException("must call init before getInstance()");
    }
    return ourInstance;
  }

  /** 设置下载进度回调 */
  public UpdaterManage setDownloadProgressCallback(DownloadProgressCallback progressCallback) {
    this.progressCallback = progressCallback;
    return this;
  }

  /** 设置请求元数据接口 URL */
  public UpdaterManage setUpdateMetadataUrl(String value) {
    this.updateMetadataUrl = value;
    return this;
  }
  /** 设置请求元数据中的平台信息 */
  public UpdaterManage setUpdateMetadataPlaform(String value) {
    this.platform = value;
    return this;
  }
  /** 设置请求元数据中的渠道信息 */
  public UpdaterManage setUpdateMetadataChannel(String value) {
    this.channel = value;
    return this;
  }

  /** 设置元数据文件名 */
  public UpdaterManage setMetadataAssetName(String value) {
    this.metadataAssetName = value;
    return this;
  }

  /** 设置更新元数据接口请求额外附加的 Header */
  public UpdaterManage setHeaders(Headers headers) {
    this.headers = headers;
    return this;
  }

  /** 请求元数据接口检查更新 */
  public void checkForUpdates() {
    // Without a network the check is skipped silently, with no callback.
    if (!Utils.checkNetAvailable(context)) {
      return;
    }
    fetchMetadata(updateMetadataUrl);
  }
  /**
   * 整包检测更新
   *
   */
  public void apkUpdate(final Activity activity, boolean isManual) {
    // The same metadata URL is used for the whole-app check; the request differs only by the extra
    // "type":"full" field.
    String apkUrl = this.updateMetadataUrl;
    String curVersion = getContainerVersion();

    String content = "";
    try {
      // Built by string concatenation, so the values are inserted as they are.
      content =
              "{"
                      + "\"package\":"
                      + "\""
                      + context.getPackageName()
                      + "\""
                      + ","
                      + "\"platform\":"
                      + "\""
                      + this.platform
                      + "\""
                      + ","
                      + "\"channel\":"
                      + "\""
                      + this.channel
                      + "\""
                      + ","
                      + "\"version\":"
                      + "\""
                      + curVersion
                      + "\""
                      + ","
                      + "\"type\":"
                      + "\"full\""
                      + "}";
      content = URLEncoder.encode(content, "utf-8");
    } catch (Exception e) {
      e.printStackTrace();
      // If encoding fails, the request still goes out with an empty content parameter.
      content = "";
    }
    Map<String, String> params = new HashMap<>();
    params.put("content", content);

    UpdateAppManager updateAppManager = new UpdateAppManager.Builder()
            .setActivity(activity)
            .setHttpManager(new OkGoUpdateHttpUtil())                //实现网络请求功能。
            .setUpdateUrl(apkUrl).handleException(new ExceptionHandler() {
              @Override
              public void onException(Exception e) {
                e.printStackTrace();
              }
            })                 //更新地址
            .setPost(true)  //使用 POST 请求
            .setParams(params)                               //设置请求参数
            .setThemeColor(0xffffac5d)                        //设置主题颜色
            .setUpdateDialogFragmentListener(new IUpdateDialogFragmentListener() {
              @Override
              public void onUpdateNotifyDialogCancel(UpdateAppBean updateAppBean) {
              }
            })
            .build();
    updateAppManager.checkNewApp(new UpdateCallback() {
      /**
       * 解析json,自定义协议
       *
       * @param json 服务器返回的json
       * @return UpdateAppBean
       */
      @Override
      protected UpdateAppBean parseJson(String json) {
        // If the reply cannot be parsed, this bean is returned with none of its fields set.
        UpdateAppBean updateAppBean = new UpdateAppBean();
        try {
          JSONObject object = new JSONObject(json);
          String newVersion = object.optString("version");
          String updateLog = object.optString("update_log");
          String newMd5 = object.optString("android_md5");
          String minAppVersion = object.optString("min_app_version");
          Version version_new = new Version(newVersion);
          Version version_min = new Version(minAppVersion);
          Version version_current = new Version(curVersion);
          // An update is offered only when the current version compares at or above
          // min_app_version and below version; if current compares equal to the new version, the
          // result is "No".
          boolean update = version_current.compareRevise(version_min) >= 0 && version_current.compareRevise(version_new) < 0;

          updateAppBean
                  .setUpdate(update ? "Yes" : "No")
                  .setNewVersion(newVersion)
                  .setApkFileUrl(object.optString("android_url"))
                  .setUpdateLog(updateLog)
                  .setNewMd5(newMd5);
        } catch (Exception e) {
          e.printStackTrace();
        }

        return updateAppBean;
      }

      @Override
      public void onBefore() {
        // The progress dialog and the up-to-date toast appear only for a manual check, so
        // background checks stay silent.
        if (isManual) {
          CProgressDialogUtils.showProgressDialog(activity, "正在检查，请稍候...");
        }
      }

      @Override
      public void onAfter() {
        if (isManual) {
          CProgressDialogUtils.cancelProgressDialog(activity);
        }
      }

      @Override
      public void noNewApp(String error) {
        if (isManual) {
          Toast.makeText(activity, "你已经是最新版了", Toast.LENGTH_SHORT).show();
        }
      }
    });
  }



  /**
   * Posts the form field "content" holding URL-encoded JSON to the metadata URL; the reply is
   * handled on OkHttp's callback thread.
   */
  private void fetchMetadata(String url) {
    Request.Builder request = new Request.Builder().url(url);
    if (headers != null) {
      request.headers(headers);
    }
    String content = "";
    try {
      content =
              "{"
                      + "\"package\":"
                      + "\""
                      + context.getPackageName()
                      + "\""
                      + ","
                      + "\"platform\":"
                      + "\""
                      + this.platform
                      + "\""
                      + ","
                      + "\"channel\":"
                      + "\""
                      + this.channel
                      + "\""
                      + ","
                      + "\"version\":"
                      + "\""
                      + getContainerVersion()
                      + "\""
                      + "}";
      content = URLEncoder.encode(content, "utf-8");
    } catch (Exception e) {
      e.printStackTrace();
      content = "";
    }
    FormBody.Builder formBody = new FormBody.Builder();
    formBody.add("content", content);
    request.post(formBody.build());
    OkHttpClient client = createClient();
    Call call = client.newCall(request.build());
    call.enqueue(
        new Callback() {
          @Override
          public void onFailure(Call call, IOException e) {
            e.printStackTrace();
          }

          @Override
          public void onResponse(Call call, Response response) throws IOException {
            if (!response.isSuccessful()) {
              response.close();
              return;
            }
            // A failed status closes the response and stops; an empty body is ignored, and
            // anything else is passed on as the metadata text.
            String metadataString = response.body().string();
            if (TextUtils.isEmpty(metadataString)) {
              return;
            }
            verifyMetadata(metadataString);
          }
        });
  }

  /**
   * 获取最新 JS Code 文件的本地路径<br>
   * 如果本地没有 JS Code 文件，或者已经存储的 JS Code 已经过期，则返回 null <br>
   * 过期判断标准是：App 中更新了新的 Native 代码后，Product 中设置的版本号会递增，
   * 而本地 JS Code 多对应一条这里存储的版本号，如果 Product 中的版本号大于本地存储的版本号，则代表 JS Code 过期了
   *
   * @return JS Code本地存储路径，null 表示JS Code 不存在或者已经过期
   */
  @Nullable
  public String getLatestJSCodeLocation() {
    // A missing stored version means no bundle has been installed, so the bundled code should be
    // used.
    String localVersion = getLocalVersion();
    if(TextUtils.isEmpty(localVersion)){
      return null;
    }
    Version localVersionSA;
    try{
       localVersionSA = new Version(localVersion);
    }catch(IllegalArgumentException e){
      e.printStackTrace();
      return null;
    }
    try {
      Version containerVersionSA = new Version(getContainerVersion());
      // The saved bundle counts only when compareMinor finds the stored and installed app versions
      // equal; otherwise nothing is changed and null is returned.
      if (localVersionSA.compareMinor(containerVersionSA) == 0) {
        File codeFile = getJsCodeFile();
        // The stored version must also compare above the app's own version under compareRevise,
        // and the bundle file must exist.
        if (localVersionSA.compareRevise(containerVersionSA) > 0 && codeFile.exists()) {
          return codeFile.getAbsolutePath();
        } else {
          // Rewrites the same version string, which only refreshes the last-update timestamp; the
          // old bundle file stays in place.
          setLocalVersion(localVersion);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Reads version and min_app_version, and when shouldDownloadUpdate agrees, reads android_url,
   * android_size and encrypt and starts the download; a missing key throws JSONException, which is
   * caught and printed, so nothing is downloaded.
   */
  private void verifyMetadata(String _metadata) {
    if (TextUtils.isEmpty(_metadata)) {
      return;
    }
    try {
      JSONObject metadata = new JSONObject(_metadata);
      String version = metadata.getString("version");
      String minAppVersion = metadata.getString("min_app_version");
      if (shouldDownloadUpdate(version,minAppVersion)) {
        String url = metadata.getString("android_url");
        long size = metadata.getLong("android_size");
        boolean encrypt = metadata.getBoolean("encrypt");
        doUpdate(url, size, encrypt, version);
      } else {
        System.out.println("Already Up to Date");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Downloads the package at url asynchronously, checks its length against fileSize, installs it
   * into getBasePath and records latestAppVersion only after installing succeeds.
   */
  private void doUpdate(
      String url,
      final long fileSize,
      final boolean encrypt,
      final String latestAppVersion) {
    Request.Builder request = new Request.Builder().url(url);
    if (headers != null) {
      request.headers(headers);
    }
    OkHttpClient client = createClient();
    Call call = client.newCall(request.build());
    call.enqueue(
        new Callback() {
          @Override
          public void onFailure(Call call, IOException e) {
            e.printStackTrace();
          }

          @Override
          public void onResponse(Call call, Response response) throws IOException {
            if (!response.isSuccessful()) {
              response.close();
              return;
            }
            // Encrypted packages are not handled here; the response is closed and nothing is
            // written.
            if (encrypt) {
              response.close();
              return;
            }
            File packageFile = null;
            BufferedOutputStream outputStream = null;
            FileOutputStream fileOutputStream = null;
            BufferedInputStream inputStream = null;
            try {
              String basePath = getBasePath();
              long downloadedBytes = 0;
              inputStream = new BufferedInputStream(response.body().byteStream());
              packageFile = new File(getDownloadFilePath());
              // Removes a file left under the same per-process name by an earlier download.
              packageFile.delete();
              fileOutputStream = new FileOutputStream(packageFile);
              outputStream = new BufferedOutputStream(fileOutputStream, DOWNLOAD_BUFFER_SIZE);
              byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
              int readBytes;
              byte[] header = new byte[4];
              while ((readBytes = inputStream.read(data, 0, data.length)) >= 0) {
                // Copies only the first four bytes of the stream into header; if the first read
                // returns 2 bytes, they fill header[0..1] and the next read fills header[2..3]
                // before the loop breaks.
                if (downloadedBytes < 4) {
                  for (int i = 0; i < readBytes; i++) {
                    if ((int) downloadedBytes + i >= 4) {
                      break;
                    }
                    header[(int) downloadedBytes + i] = data[i];
                  }
                }
                downloadedBytes += readBytes;
                outputStream.write(data, 0, readBytes);
                // Reports the expected size and the running total after each chunk.
                progressCallback.call(new DownloadProgress(fileSize, downloadedBytes));
              }
              // With fileSize 1000 and 998 bytes received, this throws, the finally block closes
              // the streams, and the stored version stays unchanged.
              if (fileSize != downloadedBytes) {
                throw new IOException(
                    "Received " + downloadedBytes + " bytes, expected " + fileSize);
              }
              int headerInt = ByteBuffer.wrap(header).getInt();
              // ByteBuffer reads big-endian by default, so this matches the standard ZIP local
              // file header signature at the start of the file.
              final boolean isZip = headerInt == 0x504b0304;
              try {
                outputStream.close();
                fileOutputStream.close();
                inputStream.close();
                response.body().close();
              } catch (IOException e) {
                e.printStackTrace();
              }
              // The old bundle folder is removed before the new content is placed, so a failure
              // after this point leaves no saved bundle.
              if (FileUtils.fileAtPathExists(basePath)) {
                FileUtils.deleteDirectoryAtPath(basePath);
              }
              if (isZip) {
                String unzippedFolderPath = getUnzippedFolderPath();
                // Zip packages are unpacked into staging, then their contents are copied into the
                // bundle folder, and the zip and staging folder are removed.
                FileUtils.unzipFile(packageFile, unzippedFolderPath);
                FileUtils.deleteFileOrFolderSilently(packageFile);
                FileUtils.copyDirectoryContents(unzippedFolderPath, basePath);
                FileUtils.deleteFileAtPathSilently(unzippedFolderPath);
              } else {
                // Any other package is taken as the bundle itself and moved under the name
                // getJsCodeFile looks for.
                FileUtils.moveFile(packageFile, basePath,RNAU_STORED_JS_FILENAME);
              }
              // Reached only when every step above finished without throwing.
              setLocalVersion(latestAppVersion);
              progressCallback.update();
            } finally {
              // Closes whichever streams were opened, so an exception during download or install
              // still releases them.
              try {
                if (outputStream != null) {
                  outputStream.close();
                }
                if (fileOutputStream != null) {
                  fileOutputStream.close();
                }
                if (inputStream != null) {
                  inputStream.close();
                }
                response.body().close();
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }
        });
  }

  /**
   * Returns true only when the offered version may replace the saved bundle and the installed app
   * meets min_app_version.
   */
  private boolean shouldDownloadUpdate(String product_version, String min_app_version) {
    boolean update = false;
    String localVersion = getLocalVersion();
    Version latestVersionSA = new Version(product_version);
    Version containerVersionSA = new Version(getContainerVersion());

    // A download is wanted when the offered version matches the installed app under compareMinor,
    // and either no bundle version is stored or the stored one compares below the offered one
    // under compareRevise.
    if (((TextUtils.isEmpty(localVersion))
            && (latestVersionSA.compareMinor(containerVersionSA) == 0))
            || (((new Version(localVersion)).compareRevise(latestVersionSA) < 0)
            && (latestVersionSA.compareMinor(containerVersionSA) == 0))) {
      update = true;
    }

    Version minAppVersionSA = new Version(min_app_version);

    if(update){// 版本在限定内，则检查有效的app版本
      // Even a wanted update is refused if the installed app's version compares below
      // min_app_version.
      return containerVersionSA.compareRevise(minAppVersionSA) >= 0;
    }else{
      return false;
    }
  }

  /**
   * Returns the installed app's versionName, or null when the package lookup throws.
   */
  private String getContainerVersion() {
    String version = null;
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      version = pInfo.versionName;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return version;
  }

  @Nullable
  public String getLocalVersion() {
    return getSP().getString(RNAU_STORED_VERSION, null);
  }

  /**
   * Stores the version and the current time together; apply writes them asynchronously.
   */
  private void setLocalVersion(String version) {
    SharedPreferences.Editor editor = getEditor();
    editor.putString(RNAU_STORED_VERSION, version);
    editor.putLong(RNAU_LAST_UPDATE_TIMESTAMP, new Date().getTime());
    editor.apply();
  }
  /**
   * 获取存储 JS Code 的根目录
   *
   * @return 根目录绝对路径
   */
  public String getBasePath() {
    // getDir returns a private folder inside the app's storage; the bundle folder and staging
    // folder are separate, so deleting one leaves the other.
    File file = context.getDir(RNAU_STORED_JS_FOLDER, Context.MODE_PRIVATE);
    if (!file.exists()) {
      file.mkdirs();
    }
    return file.getAbsolutePath();
  }

  /**
   * 获取下载更新包的根目录
   *
   * @return 根目录绝对路径
   */
  public String getUpdateBasePath() {
    File file = context.getDir(CODE_PUSH_FOLDER_PREFIX, Context.MODE_PRIVATE);
    if (!file.exists()) {
      file.mkdirs();
    }
    return file.getAbsolutePath();
  }

  /**
   * 获取 JS Code 文件
   *
   * @return JS Code 文件
   */
  public File getJsCodeFile() {
    return new File(getBasePath(), RNAU_STORED_JS_FILENAME);
  }

  /**
   * Staging path for unzipped content, built from the per-process timestamp name.
   */
  public String getUnzippedFolderPath() {
    return Utils.appendPathComponent(getUpdateBasePath(), UNZIPPED_FOLDER_NAME);
  }

  /**
   * Staging path for the downloaded package, built from the per-process timestamp name.
   */
  public String getDownloadFilePath() {
    return Utils.appendPathComponent(getUpdateBasePath(), DOWNLOAD_FILE_NAME);
  }

  /**
   * Returns the cached client, building it on the first call with a 60-second connect timeout.
   */
  private OkHttpClient createClient() {
    if (okHttpClient != null) {
      return okHttpClient;
    }
    okHttpClient = new OkHttpClient();
    okHttpClient =
        okHttpClient.newBuilder().connectTimeout(60, TimeUnit.SECONDS).build();
    return okHttpClient;
  }

  private SharedPreferences getSP() {
    return context.getSharedPreferences(RNAU_SHARED_PREFERENCES, Context.MODE_PRIVATE);
  }

  private SharedPreferences.Editor getEditor() {
    return getSP().edit();
  }
}
