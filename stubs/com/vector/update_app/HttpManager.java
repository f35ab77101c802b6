// Stand-in for the update-dialog library (not the real library): the network layer the app hands
// in; the manager posts the params and waits for the answer on the main thread.
package com.vector.update_app;

import java.util.Map;

public interface HttpManager {
    void asyncPost(String url, Map<String, String> params, Callback callBack);

    interface Callback {
        void onResponse(String result);

        void onError(String error);
    }
}
