// Stand-in for the okhttputils library (com.zhy.http.okhttp): the callback that gets the
// answer as text. All methods run on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {
    // progress: 0..1 of total bytes sent
    public void inProgress(float progress, long total, int id) {
    }

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
