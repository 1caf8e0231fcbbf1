// Stand-in for the EasyBLE library: result of a change-MTU request.
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

/**
 * This stub never calls onRequestFailed, so every MTU change succeeds, unlike EasyBLE.
 */
public interface MtuChangeCallback {
    void onMtuChanged(Request request, int mtu);

    void onRequestFailed(Request request, int failType, int gattStatus, Object value);
}
