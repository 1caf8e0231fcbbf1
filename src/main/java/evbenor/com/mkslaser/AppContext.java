package evbenor.com.mkslaser;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.wandersnail.ble.EasyBLE;

/**
 * The application: keeps the open activities and one worker thread for the network tasks, and
 * starts the BLE library.
 */
public class AppContext extends Application {
    public static List<Activity> Activitylist = new ArrayList<>();
    private static AppContext instance;
    /**
     * One thread, so tasks run one at a time in submission order for the life of the process.
     */
    private static ExecutorService printTask = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this has run.
        instance = this;
        EasyBLE.getInstance().initialize(this);
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static ExecutorService getPrintTask() {
        return printTask;
    }
}
