// Stand-in for the EasyBLE library (commons): short toasts from any thread.
package cn.wandersnail.commons.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    private static Context context;

    // EasyBLE.initialize hands over the application
    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static void showShort(String text) {
        Runnable show = () -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
