// Stand-in for the okhttputils library (com.zhy.http.okhttp): runs a built request, reporting
// upload progress and the result to the callback on the main thread.
package com.zhy.http.okhttp.request;

import android.os.Handler;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class RequestCall {
    private Request.Builder builder;
    private RequestBody body;

    public RequestCall(Request.Builder builder, RequestBody body) {
        this.builder = builder;
        this.body = body;
    }

    public void execute(final StringCallback callback) {
        final Handler handler = OkHttpUtils.getInstance().getHandler();
        // Always 0 here; okhttputils passes the id set on the request builder.
        final int id = 0;
        Request request = builder.post(new CountingBody(body, callback, handler, id)).build();
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                handler.post(() -> callback.onError(call, e, id));
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    final int code = response.code();
                    final String text = response.body().string();
                    if (call.isCanceled() || !response.isSuccessful()) {
                        handler.post(() -> callback.onError(call, new IOException(call.isCanceled() ? "Canceled" : "HTTP " + code), id));
                    } else {
                        handler.post(() -> callback.onResponse(text, id));
                    }
                } catch (IOException e) {
                    handler.post(() -> callback.onError(call, e, id));
                } finally {
                    response.close();
                }
            }
        });
    }

    // 统计已写出的字节, 报告上传进度
    static class CountingBody extends RequestBody {
        private RequestBody body;
        private StringCallback callback;
        private Handler handler;
        private int id;

        CountingBody(RequestBody body, StringCallback callback, Handler handler, int id) {
            this.body = body;
            this.callback = callback;
            this.handler = handler;
            this.id = id;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    final float progress = written * 1.0f / total;
                    handler.post(() -> callback.inProgress(progress, total, id));
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }
}
