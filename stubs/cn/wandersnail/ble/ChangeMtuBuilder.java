// Stand-in for the EasyBLE library: builds a change-MTU request.
package cn.wandersnail.ble;

import cn.wandersnail.ble.callback.MtuChangeCallback;

public class ChangeMtuBuilder extends RequestBuilder {
    ChangeMtuBuilder(Request request) {
        super(request);
    }

    public ChangeMtuBuilder setCallback(MtuChangeCallback callback) {
        request.callback = callback;
        return this;
    }
}
