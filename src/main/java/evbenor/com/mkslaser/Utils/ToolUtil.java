package evbenor.com.mkslaser.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.views.InputDialog;
import evbenor.com.mkslaser.views.NormalDialog;
import evbenor.com.mkslaser.views.ProgressDialog;

public class ToolUtil {

    /**
     * The language rules of MainActivity.oldsetLanguage: "zh" and "en" are kept, "auto" or anything
     * else follows the system language and is stored as "auto". The caller commits the editor.
     */
    public static Locale getLan(String lan, SharedPreferences.Editor ed) {
        Log.i("getLan-----", "----------" + lan);
        // "auto" is tested first, so a value holding both "auto" and "zh" still follows the system
        // language.
        if (!lan.contains("auto")) {
            if (lan.contains("zh")) {
                ed.putString("LANGUAGE", "zh");
                return Locale.SIMPLIFIED_CHINESE;
            } else if (lan.contains("en")) {
                ed.putString("LANGUAGE", "en");
                return Locale.ENGLISH;
            }
        }
        ed.putString("LANGUAGE", "auto");
        //获得系统的语言
        if (Locale.getDefault().toString().contains("zh")) {
            return Locale.SIMPLIFIED_CHINESE;
        }
        return Locale.ENGLISH;
    }

    public static NormalDialog openDialog(Context context) {
        return new NormalDialog(context);
    }

    /**
     * Reads a status report like "<Idle|MPos:12.000,3.500,0.000|FS:0,0|Ov:100,100,100>" into
     * Constants.currentLaserInfo. Idle/Jog give "IDLE", Run "PRINTING", Hold "PAUSE"; x/y from MPos,
     * power from the S of FS, printingPower from the third Ov value. Other text changes nothing.
     */
    public static void getLaserInfoFromString(String value) {
        if (value == null) return;
        value = value.trim();
        // Only a single whole report is read. An earlier '>' means two reports were joined, as in
        // "<Idle|...><Run|...>".
        if (!value.startsWith("<") || !value.endsWith(">") || value.indexOf('>') != value.length() - 1) {
            return;
        }
        LaserInfo laserInfo = Constants.currentLaserInfo;
        // Example: "<Run|MPos:12.000,3.500,0.000|FS:500,300>" gives the fields "Run",
        // "MPos:12.000,3.500,0.000" and "FS:500,300", and power becomes "300".
        String[] fields = value.substring(1, value.length() - 1).split("\\|");
        String state = fields[0].toLowerCase();
        if (state.startsWith("idle") || state.startsWith("jog")) {
            laserInfo.setStatus("IDLE");
        } else if (state.startsWith("run")) {
            laserInfo.setStatus("PRINTING");
        } else if (state.startsWith("hold")) {
            laserInfo.setStatus("PAUSE");
        } else {
            // Other states keep their name without the code, e.g. "Door:1" becomes "DOOR".
            laserInfo.setStatus(fields[0].split(":")[0].toUpperCase());
        }
        for (String field : fields) {
            // A field with no ':' is split whole, because indexOf gives -1 and substring then
            // starts at 0.
            String[] v = field.substring(field.indexOf(':') + 1).split(",");
            // The length checks keep short lists from throwing. "FS:500" has only one value and
            // leaves power as it was.
            if (field.startsWith("MPos:") && v.length >= 2) {
                laserInfo.setxPos(v[0]);
                laserInfo.setyPos(v[1]);
            } else if (field.startsWith("FS:") && v.length >= 2) {
                laserInfo.setPower(v[1]);
            } else if (field.startsWith("Ov:") && v.length >= 3) {
                laserInfo.setPrintingPower(v[2]);
            }
        }
    }

    public static InputDialog openInputDialog(Context context) {
        return new InputDialog(context);
    }

    /**
     * The text in one line, at the given size and colour, on a transparent bitmap.
     */
    public static Bitmap generateBitmap(String text, int textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // At least 1 wide, because createBitmap throws on a zero width, as it would for empty
        // text.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        // Ascent is negative, so descent - ascent is the full line height. Drawing at y = -ascent
        // puts the tallest glyph's top at row 0.
        int height = (int) Math.ceil(fm.descent - fm.ascent);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -fm.ascent, paint);
        return bitmap;
    }

    /**
     * True when the bitmap is null or every pixel is white or transparent.
     */
    public static boolean isEmptyBitmap(Bitmap bitmap) {
        if (bitmap == null) return true;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Holds every pixel at once, 4 bytes each: about 32 MB for a 4000x2000 bitmap.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int p : pixels) {
            if (!isBlank(p)) return false;
        }
        return true;
    }

    // A white or transparent pixel
    private static boolean isBlank(int p) {
        // OR-ing in full alpha compares only the colour, so white at any alpha counts as blank.
        return Color.alpha(p) == 0 || (p | 0xff000000) == Color.WHITE;
    }

    /**
     * Writes the bitmap as a PNG into the app's external pictures dir (cache dir if none) and
     * returns its file:// URI string, or null when it fails.
     */
    public static String saveImage(Context context, Bitmap bitmap, int quality) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            // createTempFile adds a unique number to the name, so one save never overwrites
            // another.
            File file = File.createTempFile("IMG_", ".png", dir != null ? dir : context.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so compress ignores quality here.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, quality, out)) {
                    return Uri.fromFile(file).toString();
                }
            }
        } catch (Exception e) {
            Log.e("ToolUtil", "saveImage: " + e);
        }
        return null;
    }

    /**
     * A new empty file for the camera, under the FileProvider's external-files (or cache) root.
     */
    public static File createImageFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Locale.US keeps the date digits ASCII whatever the device language is.
        String name = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        try {
            return File.createTempFile(name, ".jpg", dir != null ? dir : context.getCacheDir());
        } catch (IOException e) {
            Log.e("ToolUtil", "createImageFile: " + e);
            return null;
        }
    }

    /**
     * The bitmap cut down to the box around its content, the pixels that are neither white nor
     * transparent. A bitmap with no content comes back as it is.
     */
    public static Bitmap getContentBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The bounds start inverted so the first content pixel sets all four. right stays -1 when
        // there is no content.
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!isBlank(pixels[y * w + x])) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) return bitmap;
        Log.i("ToolUtil", "getContentBitmap: " + left + "," + top + " to " + right + "," + bottom);
        // The bounds are inclusive, hence the +1. Content at x 3..7 gives a width of 5.
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }

    public static ProgressDialog openProgressDialog(Context context) {
        return new ProgressDialog(context);
    }

    /**
     * The bitmap scaled to exactly newWidth x newHeight pixels.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // The aspect ratio is not kept. filter=true smooths the result.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
