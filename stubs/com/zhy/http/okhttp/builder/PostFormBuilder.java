// Stand-in for the okhttputils library (com.zhy.http.okhttp): the multipart POST builder.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFormBuilder {
    private String url;
    private Object tag;
    private Map<String, String> params = new LinkedHashMap<>();
    private List<Object[]> files = new ArrayList<>();

    public PostFormBuilder url(String url) {
        this.url = url;
        return this;
    }

    public PostFormBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public PostFormBuilder addParams(String key, String val) {
        params.put(key, val);
        return this;
    }

    public PostFormBuilder addFile(String name, String filename, File file) {
        files.add(new Object[]{name, filename, file});
        return this;
    }

    public RequestCall build() {
        // Always multipart here, each file as application/octet-stream; okhttputils sends a
        // url-encoded form when no file is added and guesses file types by name.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : params.entrySet()) {
            body.addFormDataPart(e.getKey(), e.getValue());
        }
        for (Object[] f : files) {
            body.addFormDataPart((String) f[0], (String) f[1],
                    RequestBody.create(MediaType.parse("application/octet-stream"), (File) f[2]));
        }
        return new RequestCall(new Request.Builder().url(url).tag(tag), body.build());
    }
}
