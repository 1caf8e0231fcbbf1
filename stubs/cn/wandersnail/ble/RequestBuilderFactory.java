// Stand-in for the EasyBLE library: makes the request builders.
package cn.wandersnail.ble;

import java.util.UUID;

public class RequestBuilderFactory {
    public WriteCharacteristicBuilder getWriteCharacteristicBuilder(UUID service, UUID characteristic, byte[] value) {
        Request request = new Request(Request.Type.WRITE);
        request.service = service;
        request.characteristic = characteristic;
        request.value = value;
        return new WriteCharacteristicBuilder(request);
    }

    public RequestBuilder getSetNotificationBuilder(UUID service, UUID characteristic, boolean enable) {
        Request request = new Request(Request.Type.NOTIFICATION);
        request.service = service;
        request.characteristic = characteristic;
        request.enable = enable;
        return new RequestBuilder(request);
    }

    public ChangeMtuBuilder getChangeMtuBuilder(int mtu) {
        Request request = new Request(Request.Type.MTU);
        request.mtu = mtu;
        return new ChangeMtuBuilder(request);
    }
}
