// Stand-in for the EasyBLE library: how a write is split into packages and paced.
package cn.wandersnail.ble;

public class WriteOptions {
    int packageSize = 20;
    int packageWriteDelayMillis = 0;
    int requestWriteDelayMillis = 0;
    /**
     * The stub never reads waitWriteResult or writeType; on a real link they decide whether writes
     * await a response.
     */
    boolean waitWriteResult = true;
    int writeType;

    public static class Builder {
        private final WriteOptions options = new WriteOptions();

        public Builder setPackageSize(int packageSize) {
            options.packageSize = packageSize;
            return this;
        }

        public Builder setPackageWriteDelayMillis(int millis) {
            options.packageWriteDelayMillis = millis;
            return this;
        }

        public Builder setRequestWriteDelayMillis(int millis) {
            options.requestWriteDelayMillis = millis;
            return this;
        }

        public Builder setWaitWriteResult(boolean waitWriteResult) {
            options.waitWriteResult = waitWriteResult;
            return this;
        }

        public Builder setWriteType(int writeType) {
            options.writeType = writeType;
            return this;
        }

        public WriteOptions build() {
            return options;
        }
    }
}
