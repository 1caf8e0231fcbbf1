// Stand-in for the EasyBLE library: builds a Request.
package cn.wandersnail.ble;

public class RequestBuilder {
    final Request request;

    RequestBuilder(Request request) {
        this.request = request;
    }

    public RequestBuilder setTag(String tag) {
        request.tag = tag;
        return this;
    }

    public Request build() {
        return request;
    }
}
