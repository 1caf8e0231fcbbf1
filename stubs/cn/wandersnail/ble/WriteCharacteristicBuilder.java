// Stand-in for the EasyBLE library: builds a characteristic write request.
package cn.wandersnail.ble;

public class WriteCharacteristicBuilder extends RequestBuilder {
    WriteCharacteristicBuilder(Request request) {
        super(request);
    }

    public WriteCharacteristicBuilder setWriteOptions(WriteOptions options) {
        request.options = options;
        return this;
    }
}
