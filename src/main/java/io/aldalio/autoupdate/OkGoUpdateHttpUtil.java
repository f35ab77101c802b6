package io.aldalio.autoupdate;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.vector.update_app.HttpManager;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** 升级库的网络请求，基于 OkHttp；结果回到主线程 */
public class OkGoUpdateHttpUtil implements HttpManager {
  /**
   * One client is shared by every instance, so connections and threads are pooled.
   */
  private static final OkHttpClient client = new OkHttpClient();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  public void asyncPost(@NonNull String url, @NonNull Map<String, String> params, @NonNull Callback callBack) {
    FormBody.Builder body = new FormBody.Builder();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      body.add(entry.getKey(), entry.getValue());
    }
    Request request = new Request.Builder().url(url).post(body.build()).build();
    client.newCall(request).enqueue(new okhttp3.Callback() {
      @Override
      public void onFailure(@NonNull Call call, @NonNull IOException e) {
        // OkHttp answers on its own threads. Results are posted to the main looper before the
        // update library sees them.
        mainHandler.post(() -> callBack.onError(e.toString()));
      }

      @Override
      public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        // string() reads and closes the body. It runs here, off the main thread, even when the
        // status is a failure.
        final String body = response.body().string();
        final boolean ok = response.isSuccessful();
        mainHandler.post(() -> {
          if (ok) {
            callBack.onResponse(body);
          } else {
            callBack.onError("HTTP " + response.code());
          }
        });
      }
    });
  }
}
