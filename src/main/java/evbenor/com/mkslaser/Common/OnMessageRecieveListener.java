/*
 * Callback that carries two integers: a message kind and a value.
 */
package evbenor.com.mkslaser.Common;

public interface OnMessageRecieveListener {
    void onRecieve(int what, int value);
}
