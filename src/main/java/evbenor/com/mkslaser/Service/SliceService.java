/*
 * Runs as a bound Android service whose binder turns a bitmap into a raster laser-engraving G-code
 * file and, over Wi-Fi, uploads that file by HTTP. A client binds, registers a listener with
 * setMsgListener, then calls horizonSlice, which does all its work on a new thread: it scales and
 * optionally dithers the image, run-length encodes each pixel row, writes the rows as serpentine
 * G-code, then either posts the file to the host known to NettyClient or reports it ready.
 * Progress and results reach the listener as integer codes through onRecieve. The cancel methods
 * set flags and cancel the HTTP request tagged with this service, and the upload's error callback
 * reads those flags to choose the code it reports.
 */
package evbenor.com.mkslaser.Service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import evbenor.com.mkslaser.Activitys.SliceSettingsActivity;
import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.OnMessageRecieveListener;
import evbenor.com.mkslaser.Utils.BeautyUtil;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class SliceService extends Service {
    /**
     * Receives every status code; horizonSlice and exceptUpload call it without a null check, so
     * setMsgListener must run before them.
     */
    private OnMessageRecieveListener sliceListener;
    /**
     * The one binder returned by onBind, so every bound client shares the same listener and flags.
     */
    private SliceBinder sliceBinder = new SliceBinder();
    public static final String TAG = "SliceService";
    /**
     * Set by cancelUpload and read in the upload's onError to report code 4 instead of a generic
     * failure; cleared when each slicing thread starts.
     */
    private boolean isCancelUpload = false;
    /**
     * Set by exceptUpload and read in the upload's onError to report code 9; cleared when each
     * slicing thread starts.
     */
    private boolean isExceptUpload = false;
    private boolean isMachineCancelUpload = false;
    private SliceBinder mBinder;
    private static Handler handler;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Returns the superclass default; all work is started through the binder rather than
        // through start intents.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("bindservice","bindservice");
        return sliceBinder;
    }

    /**
     * Client API of the service; its methods write the enclosing service's fields, so state set
     * here is seen by the slicing thread and the upload callbacks.
     */
    public class SliceBinder extends Binder {
        public void doTask() {
            Log.d(TAG, "doTask");
        }

        public void setMsgListener(OnMessageRecieveListener msgCallback) {
            sliceListener = msgCallback;
        }

        public void cancelUpload() {
            isCancelUpload = true;
            // Cancels any OkHttpUtils request tagged with this service, which is how the upload
            // below is tagged; the flag is set first so onError can report code 4.
            OkHttpUtils.getInstance().cancelTag(SliceService.this);
        }

        public void machineCancelUpload() {
            isMachineCancelUpload = true;
            OkHttpUtils.getInstance().cancelTag(SliceService.this);
        }

        /**
         * 设备异常，取消上传并通知
         */
        public void exceptUpload(){
            isExceptUpload = true;
            OkHttpUtils.getInstance().cancelTag(SliceService.this);
            // Reports code 9 at once; if an upload was in flight, its onError reports 9 as well
            // because the flag is already set.
            sliceListener.onRecieve(9 ,0);
        }

        /**
         * Slices on a new thread so file writing and the upload never block the caller; the
         * listener is therefore called from that thread and from the HTTP callbacks. Pixels are
         * 0.1 units wide, rows 0.1 units apart, speed is written verbatim after F, and power is
         * parsed as a double that sets the S value for full black.
         */
        public void horizonSlice(Bitmap mBitmap, String newfileName, String speed, String power, int newWidth, int newheight, boolean isDither) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Clears the flags from any earlier job so this job's upload errors are
                    // classified afresh.
                    isCancelUpload = false;
                    isExceptUpload = false;
                    isMachineCancelUpload = false;
                    // Writes into the app's first external files directory under the given name;
                    // FileWriter replaces any existing file of that name.
                    String root = ContextCompat.getExternalFilesDirs(AppContext.getInstance(), null)[0].getAbsolutePath();
                    File file = new File(root, newfileName);
                    try {

                        FileWriter fileWriter = new FileWriter(file);
                        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                        // All later sizes and coordinates come from the scaled bitmap, not from
                        // the source bitmap.
                        Bitmap bitmap = ToolUtil.scaleBitmap(mBitmap, newWidth, newheight);
                        Log.i(TAG, "run:savedFile== " + ToolUtil.saveImage(AppContext.getInstance(), bitmap, 100));
                        int[] ditherData = new int[bitmap.getWidth() * bitmap.getHeight()];
                        int mWidth = bitmap.getWidth();
                        int mHeight = bitmap.getHeight();
                        // The bounds comment uses integer division, so a 455 by 300 pixel image is
                        // written as X45 Y30 even though the path reaches X45.5 and Y30.0.
                        bufferedWriter.write("; MKS Bounds: X0 Y0 to X" + mWidth / 10 + " Y" + mHeight / 10 + "\n");
                        // Moves to X2 Y2 and then makes that point the new origin with G92, so
                        // every coordinate written below is relative to it.
                        bufferedWriter.write("G0 X2 Y2\n");
                        bufferedWriter.write("G92 X0 Y0\n");
                        // Laser-on command from preferences, M3 by default, written with S0 so
                        // nothing burns until a move sets power.
                        String laserMode = PrefUtil.getInstance().get("LaserMode", "M3");
                        bufferedWriter.write("G90 \n" +
                                "G0 X0 Y0 \n" + laserMode + " S0 \n");
                        boolean laserCool = PrefUtil.getInstance().get("LaserCool", false);
                        // M8 turns coolant on; the matching M9 is written at the end under the
                        // same preference.
                        if (laserCool)
                            bufferedWriter.write("M8\n");
                        bufferedWriter.write("F" + speed + " \n");
                        // With dithering, the pixel array is replaced by BeautyUtil's result,
                        // which is also saved as an image; otherwise the scaled bitmap's own
                        // pixels fill the array allocated above.
                        if (isDither) {
                            ditherData = BeautyUtil.getDitherData(bitmap);
                            Bitmap ditherBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                            ditherBitmap.setPixels(ditherData, 0, mWidth, 0, 0, mWidth, mHeight);
                            Log.i(TAG, "run:savedFile2-- " + ToolUtil.saveImage(AppContext.getInstance(), ditherBitmap, 100));
                            Log.i(TAG, "run:allPixels-- " + ditherData);
                        } else
                            bitmap.getPixels(ditherData, 0, bitmap.getWidth(), 0, 0,
                                    bitmap.getWidth(), bitmap.getHeight());


                        // Maps darkness to laser power as S = (255 - value) * power / 255, so with
                        // power 200 a pixel of value 51 gets 204 * 200 / 255 = 160, and a value of
                        // 255 gets 0.
                        double scale = Double.parseDouble(power) / 255;

                        double precision = 1.0 / 10;
                        // Positions are re-rounded to three decimals after every 0.1 step, because
                        // adding 0.1 repeatedly gives values such as 0.30000000000000004, which
                        // would otherwise appear in the G-code text.
                        double roundPrecision = Math.round(precision * 1000) / 1000.0;
                        // Incremented before each row is processed, so row 0 is engraved at Y0.1
                        // and row j at about (j + 1) * 0.1.
                        double currentP_Y = 0;
                        int perPro;
                        for (int j = 0; j < mHeight; j++) {
                            perPro = 100 * j;
                            // Reports code 2 every 100 rows with an integer percent; row 300 of
                            // 1000 gives 30000 / 1000 = 30.
                            if (j % 100 == 0) {
                                Log.i("", "progress---" + j + "---" + mHeight + "---" + perPro / mHeight);
                                sliceListener.onRecieve(2, perPro / mHeight);
                            }
                            StringBuffer sb = new StringBuffer();
                            // Each entry is a pair (value, X) where X is the right end of a run of
                            // equal-valued pixels; adjacent entries always differ in value.
                            List<List<Object>> itemList = new ArrayList<>();

                            currentP_Y = Math.round((currentP_Y + roundPrecision) * 1000) / 1000.0;

                            double currentP_X = 0;
                            double lastValue = -1;
                            for (int i = 0; i < mWidth; i++) {
                                int pixel = ditherData[j * mWidth + i];
                                //提取rgb
                                int alpha = Color.alpha(pixel);
                                int red = Color.red(pixel);
                                int green = Color.green(pixel);
                                int blue = Color.blue(pixel);
                                //取颜色加权值,根据透明度计算最终底色
                                double value = ((red * 0.3) + (green * 0.59) + (blue * 0.11)) * (alpha / 255.0);

                                // Run-length step, traced for the row 255, 255, 0, 0, 0: X goes
                                // 0.1 then 0.2, the change at the third pixel records (255, 0.2),
                                // and the last pixel records (0, 0.5), giving [(255, 0.2), (0,
                                // 0.5)].
                                if (lastValue == -1) {
                                    //第一个点
                                    currentP_X = Math.round((currentP_X + roundPrecision) * 1000) / 1000.0;
                                    // Only true for a one-pixel-wide image, whose row then yields
                                    // a single entry at X0.1.
                                    if (i == mWidth - 1) {
                                        //一行的最后一个点
                                        itemList.add(addItem(value, currentP_X));
                                    }
                                    lastValue = value;
                                } else {
                                    // On a change, the finished run is recorded at the current X
                                    // before X advances to the new pixel's right edge.
                                    if (lastValue != value) {

                                        //与前面不同，需要记录数据
                                        itemList.add(addItem(lastValue, currentP_X));
                                        currentP_X = Math.round((currentP_X + roundPrecision) * 1000) / 1000.0;
                                        if (i == mWidth - 1) {
                                            //一行的最后一个点
                                            itemList.add(addItem(value, currentP_X));
                                        }
                                        lastValue = value;


                                    } else {
                                        //与前面相同，只前移位置
                                        currentP_X = Math.round((currentP_X + roundPrecision) * 1000) / 1000.0;
                                        lastValue = value;
                                        // The last pixel always closes the open run, so every row
                                        // list ends with an entry at X equal to width * 0.1.
                                        if (i == mWidth - 1) {
                                            //一行的最后一个点
                                            itemList.add(addItem(value, currentP_X));
                                        }
                                    }
                                }
                            }

                            // A row that is a single run of value 255 is skipped with no travel
                            // move, but currentP_Y has already advanced, so the next row keeps its
                            // spacing.
                            if (itemList.size() == 1 && lastValue == 255)
                                continue;

                            boolean leftToRight = true;

                            // Odd rows are reversed so the head runs right to left and the rows
                            // form a serpentine with no return trip.
                            if (j != 0 && j % 2 != 0) {
                                //奇数行反向
                                Collections.reverse(itemList);
                                leftToRight = false;
                            }
                            // Used only on reversed rows: the value of the run lying left of the
                            // head's current X, which the next leftward move crosses.
                            double pendingValue = 255;
                            for (int jj = 0; jj < itemList.size(); jj++) {
                                List<Object> objects = itemList.get(jj);
                                if (leftToRight) {
                                    // Left to right, each entry's X is the end of its own run, so
                                    // a move to it with that entry's power burns exactly that run;
                                    // a leading white run is crossed by G0 with S0.
                                    if (jj == 0 && (double) objects.get(0) == 255) {
                                        //第一个点并且是全白,空跑
                                        sb.append("G0 X" + objects.get(1) + " Y" + currentP_Y + " S0 \n");
                                    } else if (jj == 0 && (double) objects.get(0) != 255) {
                                        //第一个点非全白
                                        sb.append("G0 X" + 0 + " Y" + currentP_Y + " S0 \n");
                                        // The first move of a row rounds power to an integer,
                                        // while later moves round to three decimals, e.g. S160
                                        // versus S160.0.
                                        sb.append("G1 X" + objects.get(1) + " Y" + currentP_Y + " S" + Math.round((255 - (double) objects.get(0)) * scale) + "\n");
                                    } else {
                                        // A white run is crossed by travel, except a trailing one,
                                        // which writes nothing so the row ends at the last burned
                                        // X.
                                        if ((double) objects.get(0) != 255) {
                                            //非全白曲线勾画
                                            sb.append("G1 X" + objects.get(1) + " S" + Math.round((255 - (double) objects.get(0)) * scale * 1000) / 1000.0 + "\n");
                                        } else {
                                            //全白,需要空跑
                                            if ((double) objects.get(0) == 255 && jj != itemList.size() - 1) {
                                                sb.append("G0 X" + objects.get(1) + " Y" + currentP_Y + " S0 \n");
                                            }
                                        }
                                    }
                                } else {
                                    // In a reversed row, each item's X is still the right-to-left
                                    // end of a left-to-right run. Moving to an item's X therefore
                                    // burns the area of the previous item, which is why
                                    // pendingValue, not the current value, sets the power below.
                                    if (jj == 0 && (double) objects.get(0) == 255) {
                                        //第一个点并且是全白,寻找可以作为起点的点
                                        for (int kk = 0; kk < itemList.size(); kk++) {
                                            // A list of two or more entries always holds a
                                            // non-white value, because adjacent runs differ, so
                                            // this search always finds a start point.
                                            double value = (double) itemList.get(kk).get(0);
                                            if (value != 255) {
                                                sb.append("G0 X" + itemList.get(kk).get(1) + " Y" + currentP_Y + " S0 \n");
                                                pendingValue = value;
                                                break;
                                            }
                                        }
                                    } else if (jj == 0 && (double) objects.get(0) != 255) {
                                        //第一个点非全白
                                        sb.append("G0 X" + objects.get(1) + " Y" + currentP_Y + " S0 \n");
                                        // Trace for an odd row with runs 255 up to X0.2 and 0 up
                                        // to X0.5: the reversed entries are (0, 0.5), (255, 0.2);
                                        // the head travels to X0.5, the last-entry step burns to
                                        // X0.2 with the power of value 0, and because the leftmost
                                        // run is white no move to X0 is written.
                                        pendingValue = (double) objects.get(0);
                                    } else {
                                        // Crossing a white run: travel with the laser off, then
                                        // take this entry's value for the next move.
                                        if (pendingValue == 255) {
                                            //前一段为全白,空跑到此点
                                            sb.append("G0 X" + objects.get(1) + " Y" + currentP_Y + " S0 \n");
                                            pendingValue = (double) objects.get(0);
                                        } else if (jj != itemList.size() - 1) {
                                            //data  data
                                            sb.append("G1 X" + objects.get(1) + " S" + Math.round((255 - pendingValue) * scale * 1000) / 1000.0 + " \n");
                                            pendingValue = (double) objects.get(0);
                                        }
                                    }
                                    //处理最后一个点
                                    if (jj == itemList.size() - 1 && pendingValue != 255) {
                                        // On the last entry, burn up to its X with the pending
                                        // value, then, unless its own run is white, burn on to X0
                                        // with that run's value, since no further entry reaches
                                        // the left edge.
                                        sb.append("G1 X" + objects.get(1) + " S" + Math.round((255 - pendingValue) * scale * 1000) / 1000.0 + "\n");
                                        pendingValue = (double) objects.get(0);
                                        if (pendingValue != 255)
                                            sb.append("G1 X" + 0 + " S" + Math.round((255 - pendingValue) * scale) + " \n");
                                    }
                                }
                            }
                            // Each row is built in a buffer and written in one call; skipped rows
                            // write nothing.
                            bufferedWriter.write(sb.toString());
                        }

                        // M5 turns the laser off before the return to origin; M9 follows only when
                        // M8 was written at the start.
                        bufferedWriter.write("M5 \n" +
                                "G90 \n" +
                                "G0 X0 Y0");
                        if (laserCool)
                            bufferedWriter.write("\nM9");

                        bufferedWriter.write("\nG90 X0 Y0\n" + "$X");
                        bufferedWriter.flush();
                        bufferedWriter.close();
                        // Code 1 with 100 reports the file complete, before any upload begins.
                        sliceListener.onRecieve(1, 100);
                        if(Constants.IS_WIFI) {
                            String hostAddr = NettyClient.getInstance(SliceSettingsActivity.mMainHandler).getHost();
                            // With no known host, code 1 is reported a second time and no upload
                            // is made.
                            if (hostAddr.isEmpty()) {
                                sliceListener.onRecieve(1, 100);
                                return;
                            }
                            String URL = "http://" + hostAddr + "/upload";
                            // Name of an extra form field, the file name with an S suffix, whose
                            // value is the file size in bytes.
                            String PATH = "/" + newfileName + "S";
                            Log.d("slice", "file = wifi");
                            NettyClient.getInstance(SliceSettingsActivity.mMainHandler).setGetStatus(false);
                            OkHttpUtils.getInstance();
                            // Multipart POST to the host's upload path, tagged with this service
                            // so the binder's cancel methods can abort it.
                            OkHttpUtils
                                    .post()
                                    .addFile("myfile[]", newfileName, file)
                                    .url(URL)
                                    .addParams("path", "/")
                                    .addParams(PATH, String.valueOf(file.length()))
                                    .tag(SliceService.this)
                                    .build()
                                    .execute(new StringCallback() {

                                        @Override
                                        public void inProgress(float progress, long total, int id) {
                                            super.inProgress(progress, total, id);
                                            Log.e("inProgress---", progress + "---" + total);
                                            // Upload progress as code 3 with a 0 to 100 percent,
                                            // so a fraction of 0.42 becomes 42.
                                            sliceListener.onRecieve(3, (int) (progress * 100));
                                        }

                                        @Override
                                        public void onError(Call call, Exception e, int id) {
                                            e.printStackTrace();
                                            Log.e("onError---", e.getMessage() + "");

                                            // The error code depends on the flags set through the
                                            // binder: 4 for a user cancel, 9 for a device
                                            // exception, and 5 for anything else.
                                            if (isCancelUpload)
                                                sliceListener.onRecieve(4, 0);
                                            else if (isExceptUpload)
                                                sliceListener.onRecieve(9, 0);
                                            else
                                                sliceListener.onRecieve(5, 0);
                                        }

                                        @Override
                                        public void onResponse(String response, int id) {
                                            Log.e("onResponse---", response + "");
                                            try {
                                                JSONObject obj = new JSONObject(response);
                                                Log.e("status---", obj.getString("status") + "");
                                                String status = obj.getString("status");
                                                // Only a status of "ok", in any letter case, reports
                                                // success (6). Any other status, or JSON that cannot
                                                // be parsed, reports a failure (5).
                                                if (status.toLowerCase().equals("ok")) {
                                                    sliceListener.onRecieve(6, 0);
                                                } else {
                                                    sliceListener.onRecieve(5, 0);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                sliceListener.onRecieve(5, 0);
                                            }
                                        }
                                    });
                        }else {
                            Log.d("slice", "file = ble");
                            // Without Wi-Fi no upload happens here; code 10 reports the file ready
                            // and leaves its transfer to the listener.
                            sliceListener.onRecieve(10, 100);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while slicing or writing, including a power string that is
                        // not a number, reports code 7.
                        sliceListener.onRecieve(7, 0);
                    }
                }
            }).start();
        }

        /**
         * 方便构建
         */
        private List addItem(Object... objs) {
            // Builds a raw list in argument order; here always a boxed value and a boxed X, which
            // the casts to double in horizonSlice rely on.
            List objects = new ArrayList();
            for (Object o : objs) {
                objects.add(o);
            }
            return objects;
        }
    }
}
