/*
 * Converts Android bitmaps into grayscale, black-and-white, sketch-like, inverted and dithered
 * images. It does this in two ways. Some methods draw the source through a Paint carrying a
 * ColorMatrixColorFilter onto a new ARGB_8888 bitmap. Others loop over packed ARGB int arrays
 * pixel by pixel. The sketch path in testGaussBlur chains discolor, reverseColor, gaussBlur and
 * colorDodge in that order; the Floyd-style dithering methods come in pairs that return either a
 * bitmap or the raw pixel array. Every method is static, and the only shared data are the public
 * static float matrix arrays.
 */
package evbenor.com.mkslaser.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

public class BeautyUtil {


    /**
     * @param bmp            输入位图
     * @param contrast       对比度（未使用）
     * @param saturation     饱和度
     * @param lum            亮度
     * @return 输出位图
     */
    public static Bitmap beautyImage(Bitmap bmp, float contrast, float saturation, float lum) {
        //饱和度矩阵
        ColorMatrix cMatrix = new ColorMatrix();
        //设置 改变图片饱和度
        cMatrix.setSaturation(saturation);
        //设置 亮度 矩阵
        ColorMatrix cMatrix1 = new ColorMatrix();
        // setScale multiplies R, G and B by lum and keeps alpha at 1; for example, lum 1.2 turns
        // 200 into 240 and 220 into 264, which the filter clamps to 255.
        cMatrix1.setScale(lum, lum, lum, 1);
        //合并饱和度与亮度矩阵
        ColorMatrix cMatrix2 = new ColorMatrix();
        // The concatenation ends up as cMatrix1 × cMatrix, so saturation is applied first and the
        // scale second; because the scale is the same on R, G and B and neither matrix has
        // offsets, the reverse order would give the same result.
        cMatrix2.postConcat(cMatrix);
        cMatrix2.postConcat(cMatrix1);


        //应用矩阵
        Bitmap bmpBeauty = Bitmap.createBitmap(bmp.getWidth(), bmp
                .getHeight(), Bitmap.Config.ARGB_8888);
        // The Canvas wraps the fresh mutable bitmap, so drawing writes only into bmpBeauty and
        // leaves bmp untouched.
        Canvas canvas = new Canvas(bmpBeauty);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(cMatrix2));
        // The filter is evaluated per pixel during the draw, and the output is ARGB_8888 whatever
        // the config of bmp.
        canvas.drawBitmap(bmp, 0, 0, paint);
        return bmpBeauty;
    }


    /**
     * Applies only a saturation matrix, where 0 gives gray, 1 leaves colours as they are and
     * values above 1 strengthen them; contrast appears only in the log line.
     */
    public static Bitmap beautyImageTestc(Bitmap bmp, float saturation, float contrast) {
        Log.i("---", "beautyImageTestc: " + saturation + "----" + contrast);

        //饱和度矩阵
        ColorMatrix cMatrix = new ColorMatrix();
        cMatrix.setSaturation(saturation);


        //应用矩阵
        Bitmap bmpBeauty = Bitmap.createBitmap(bmp.getWidth(), bmp
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpBeauty);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
        canvas.drawBitmap(bmp, 0, 0, paint);
        return bmpBeauty;
    }

    /**
     * Adds lum to each colour channel, then multiplies by contrast and adds 1, keeping alpha; the
     * result is drawn into a new bitmap of the same size.
     */
    public static Bitmap beautyImageTestb(Bitmap bmp, float contrast, float lum) {
        Log.i("---", "beautyImageTestb: " + contrast + "----" + lum);

        //亮度矩阵
        ColorMatrix cMatrix = new ColorMatrix();
        cMatrix.setSaturation(0);
        // Row-major 4×5 matrix in which the fifth entry of each row is an offset in 0..255 units,
        // so lum shifts R, G and B by the same amount and the alpha row passes alpha through.
        cMatrix.set(new float[] {
               1,0,0,0,lum,
                0,1 ,0,0,lum,
                0,0 ,1,0,lum,
                0,0,0,1,0
        });

        //对比度矩阵
        ColorMatrix cMatrix1 = new ColorMatrix();
        cMatrix1.set(new float[] {
                contrast,0,0,0,1,
                0,contrast ,0,0,1,
                0,0 ,contrast,0,1,
                0,0,0,1,0
        });
        // postConcat makes cMatrix equal to cMatrix1 × cMatrix, so brightness is added before the
        // contrast multiply; for example, 100 with lum 20 and contrast 1.5 gives (100 + 20) × 1.5
        // + 1 = 181.
        cMatrix.postConcat(cMatrix1);


        //应用矩阵
        Bitmap bmpBeauty = Bitmap.createBitmap(bmp.getWidth(), bmp
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpBeauty);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
        canvas.drawBitmap(bmp, 0, 0, paint);
        return bmpBeauty;
    }


    /*调整亮度：brightness范围在 -255(变成全黑) ~ 255(变成全白)
     * */
    public static Bitmap brightBitmap(Bitmap bmp, float brightness) {
        ColorMatrix cMatrix = new ColorMatrix();
        cMatrix.setSaturation(0);
        cMatrix.set(new float[] {
                1,0,0,0,brightness,
                0,1 ,0,0,brightness,
                0,0 ,1,0,brightness,
                0,0,0,1,0
        });
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
        // The copy is created mutable because a Canvas can only wrap a mutable bitmap; the
        // caller's bmp is never drawn on.
        Bitmap bmpbrightBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bmpbrightBitmap);
        canvas.drawBitmap(bmpbrightBitmap, 0, 0, paint);
        return bmpbrightBitmap;
    }

    /*调整对比度：各通道乘以 contrast 后加 1
     * */
    public static Bitmap contrastBitmap(Bitmap bmp, float contrast) {
        ColorMatrix cMatrix = new ColorMatrix();
        cMatrix.setSaturation(0);
        cMatrix.set(new float[] {
                contrast,0,0,0,1,
                0,contrast ,0,0,1,
                0,0 ,contrast,0,1,
                0,0,0,1,0
        });

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
        // A mutable ARGB_8888 copy is needed so a Canvas can wrap it.
        Bitmap bmpcontrastBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bmpcontrastBitmap);
        canvas.drawBitmap(bmpcontrastBitmap, 0, 0, paint);
        return bmpcontrastBitmap;
    }

    /**黑白化：按固定亮度权重放大 256 倍，再减去 256 * threshold 作为阈值
     * @param bmp            输入位图
     * @param threshold      阈值比例
     * @param saturation     不参与最终滤镜
     * @param lum            不参与最终滤镜
     * @return 输出位图
     */
    public static Bitmap bwImage(Bitmap bmp, float threshold, float saturation, float lum) {

        //亮度矩阵
        ColorMatrix cMatrix = new ColorMatrix();
        cMatrix.setSaturation(0);
        cMatrix.set(new float[] {
                1,0,0,0,lum,
                0,1 ,0,0,lum,
                0,0 ,1,0,lum,
                0,0,0,1,0
        });

        ColorMatrix cMatrix1 = new ColorMatrix();
        cMatrix1.set(new float[] {
                saturation,0,0,0,1,
                0,saturation ,0,0,1,
                0,0 ,saturation,0,1,
                0,0,0,1,0
        });
        ColorMatrix cMatrix2 = new ColorMatrix();

        //灰度权重放大 256 倍，偏移量决定黑白分界
        float suR = 79.0016f;
        float suG = 156.0064f;
        float suB = 20.992f;
        // The three weights add up to exactly 256, so each channel becomes 256 * (weighted gray -
        // threshold), clamped to 0..255. With threshold 128, gray 128 gives 0 (black) and gray 129
        // gives 256, clamped to 255 (white). The result is almost binary, with the cut at gray ≈
        // threshold on the 0..255 scale.
        float offset = -256 * threshold;
        // All three colour rows are identical, so R, G and B come out equal (pure gray or
        // near-binary), and the last row keeps the source alpha.
        float[] mat = new float[]
                {
                        suR,suG,suB,0,offset,
                        suR,suG,suB,0,offset,
                        suR,suG,suB,0,offset,
                        0,0,0,1,0
                };

        cMatrix2.set(mat);


        //应用矩阵
        Bitmap bmpBeauty = Bitmap.createBitmap(bmp.getWidth(), bmp
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpBeauty);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(cMatrix2));

        canvas.drawBitmap(bmp, 0, 0, paint);
        return bmpBeauty;


    }

    /**
     * Thresholds a luminance value on a 0..255 scale and returns a mutable copy, walking column by
     * column with getPixel and setPixel; for example, (200, 100, 50) gives 60 + 59 + 5.5 = 124,
     * which threshold 128 sends to 0 (black).
     */
    public static Bitmap gray2Binary(Bitmap graymap, float threshold) {
        //得到图像的宽度和长度
        int width = graymap.getWidth();
        int height = graymap.getHeight();
        //创建二值化图像
        Bitmap binarymap = null;
        binarymap = graymap.copy(Bitmap.Config.ARGB_8888, true);
        //依次循环，对图像的像素进行处理
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                //得到每点的像素值
                int col = binarymap.getPixel(i, j);
                // The alpha byte stays in place, so transparent pixels stay transparent after
                // thresholding.
                int alpha = col & 0xFF000000;
                // Masking before the shift keeps the alpha bits out of the channel value even
                // though the int is signed.
                int red = (col & 0x00FF0000) >> 16;
                int green = (col & 0x0000FF00) >> 8;
                int blue = col & 0x000000FF;
                // Weights are 0.3/0.59/0.11. A gray value less than or equal to threshold becomes 0,
                // and anything above it becomes 255.
                int gray = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
                //将图像二值化，即设定一个阀值
                if(gray <= threshold)
                    gray = 0;
                else
                    gray = 255;
                //重新设置颜色
                int newColor = alpha | (gray << 16) | (gray << 8) | gray;
                binarymap.setPixel(i, j, newColor);
            }
        }
        return binarymap;

    }

    /**
     * Picks a filter by mode; with null or an unrecognised mode the paint has no filter, so the
     * result is a plain copy into a new ARGB_8888 bitmap.
     */
    public static Bitmap beautyImage(Bitmap bmp,String mode) {
        Bitmap bmpBeauty = Bitmap.createBitmap(bmp.getWidth(), bmp
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpBeauty);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        //白底黑灰
        if("black".equals(mode)) {
            // The weights of colormatrix_gray add up to 1.03, so white maps to about 262.6 and is
            // clamped to 255.
            paint.setColorFilter(new ColorMatrixColorFilter(colormatrix_gray));
        }
        else if("gray".equals(mode)) {
            ColorMatrix cMatrix = new ColorMatrix();
            //设置 改变图片饱和度
            cMatrix.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
        }
        else if("sketch".equals(mode))
        {
            // For a gray input v the output is 2.6v − 163.9, which is 0 at about v = 63 and
            // reaches 255 at about v = 161, so most tones end up black or white.
            paint.setColorFilter(new ColorMatrixColorFilter(colormatrix_heibai));
        }
        else if("dither".equals(mode))
        {
            // Dithering spreads each pixel's error to its neighbours (3/8, 3/8 and 1/4), which a
            // colour matrix cannot do, so the dithered copy is drawn as it is.
            bmp = convertGreyImgByFloyd(bmp);
        }
        // In dither mode bmp now holds the dithered image and the paint has no filter, so it is
        // copied as it is.
        canvas.drawBitmap(bmp, 0, 0, paint);
        return bmpBeauty;
    }
    /**
     * Each of the three colour rows computes the same weighted sum, so the output is gray, and the
     * alpha row keeps alpha.
     */
    public static final float[] colormatrix_gray =
    {
            0.33F, 0.59F, 0.11F, 0, 0,
            0.33F, 0.59F, 0.11F, 0, 0,
            0.33F, 0.59F, 0.11F, 0, 0,
            0, 0, 0, 1, 0,
    };
    /**
     * High-gain gray matrix: the weights add up to 2.6 and the large negative offset pushes dark
     * tones to 0 while light tones saturate at 255.
     */
    public static final float[] colormatrix_heibai =
    {
            0.8F, 1.6F, 0.2F, 0, -163.9F,
            0.8F, 1.6F, 0.2F, 0, -163.9F,
            0.8F, 1.6F, 0.2F, 0, -163.9F,
            0, 0, 0, 1.0F, 0
    };
    /**
     * Gray matrix whose weights add up to exactly 1.0, so white stays 255 and black stays 0.
     */
    public static final float[] gray =
    {
        0.213F, 0.715F, 0.072F, 0, 0,
        0.213F, 0.715F, 0.072F, 0, 0,
        0.213F, 0.715F, 0.072F, 0, 0,
        0, 0, 0, 1, 0
    };

    /**
     * Inverts R, G and B through int arrays in row-major order; for example, (10, 200, 255)
     * becomes (245, 55, 0).
     */
    public static Bitmap beautyImage(Bitmap bmp) {

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int area = width * height;

        int[] oldPx = new int[area];
        int[] newPx = new int[area];

        bmp.getPixels(oldPx, 0, width, 0, 0, width, height);

        for (int i = 0; i < area; i++) {
            int color = oldPx[i];

            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);

            //invert color
            r = 255 - r;
            g = 255 - g;
            b = 255 - b;

            if (r > 255) r = 255;
            if (g > 255) g = 255;
            if (b > 255) b = 255;

            if (r < 0) r = 0;
            if (g < 0) g = 0;
            if (b < 0) b = 0;

            // Color.rgb always sets alpha to 255, so transparency in the source is lost.
            newPx[i] = Color.rgb(r, g, b);
        }

        Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        newBmp.setPixels(newPx, 0, width, 0, 0, width, height);
        return newBmp;
    }

    public static Bitmap testGaussBlur( Bitmap bitmap, int radius, int sigma ){

//从bitmap 获取图片数据
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // reverseColor must run before colorDodge, because colorDodge writes its result into the
        // src array it is given; gaussBlur also rewrites invertColor in place.
        int[] src = discolor(bitmap);
        //反色
        int[] invertColor = reverseColor(src);
        //高斯模糊
        int[] blurResult = gaussBlur(invertColor, width, height, radius, sigma);
        //颜色减淡混合
        int[] fuse = colorDodge(src, blurResult);
        //将int数组转化为bitmap
        Bitmap r = Bitmap.createBitmap(fuse, width, height, Bitmap.Config.ARGB_8888);
        //灰色处理
        Bitmap bmpBeauty = Bitmap.createBitmap(r.getWidth(), r
                .getHeight(), Bitmap.Config.ARGB_8888);
        // The dodge result r is drawn through a zero-saturation filter into a second bitmap of the
        // same size, which is what the method returns.
        Canvas canvas = new Canvas(bmpBeauty);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ColorMatrix cMatrix = new ColorMatrix();
        //设置 改变图片饱和度
        cMatrix.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(cMatrix));
        canvas.drawBitmap(r, 0, 0, paint);
        return bmpBeauty;
    }

//颜色减淡混合算法

    public static int[] colorDodge(int[] baseColor, int[] blendColor) {
        int length = baseColor.length;
        int[] result = baseColor;
        for (int i = 0; i < length; i++) {
            int rA = (baseColor[i] & 0x00FF0000) >> 16;
            int rB = (blendColor[i] & 0x00FF0000) >> 16;
            rA = colorDodgeFormular(rA, rB) << 16;
            int gA = (baseColor[i] & 0x0000FF00) >> 8;
            int gB = (blendColor[i] & 0x0000FF00) >> 8;
            gA = colorDodgeFormular(gA, gB) << 8;

            int bA = (baseColor[i] & 0x000000FF);
            int bB = (blendColor[i] & 0x000000FF);
            bA = colorDodgeFormular(bA, bB);
            // Alpha is forced to fully opaque whatever the base pixel had.
            result[i] = rA | gA | bA | 0xFF000000;

        }


        return result;
    }
    //颜色减淡混合算法
    private static int colorDodgeFormular(int A, int B) {
        //B 为 255 时分母为 0，直接取极限值
        if (B == 255) {
            // This limit avoids division by zero: a black base stays black and anything else
            // becomes white.
            return A == 0 ? 0 : 255;
        }
        int r = A + (A * B) / (255 - B);
        if (r > 255) {
            r = 255;
        }
        return r;
    }
//高斯模糊算法

    public static int[] gaussBlur(int[] data, int width, int height, int radius, float sigma) {


        // pa scales every weight equally, so it cancels in the normalisation below; only pb shapes
        // the kernel. With radius 1 and sigma 1 the raw weights are 0.607, 1 and 0.607, which
        // normalise to about 0.274, 0.452 and 0.274.
        float pa = (float) (1 / (Math.sqrt(2 * Math.PI) * sigma));
        float pb = -1.0f / (2 * sigma * sigma);
//generate the Gauss Matrix
        float[] gaussMatrix = new float[radius * 2 + 1];
        float gaussSum = 0f;
        // The kernel has 2·radius + 1 taps, with j as the array slot for offset i; radius 0 yields
        // one tap of weight 1.
        for (int i = -radius, j = 0; i <= radius; i++, j++) {
            float x = (float) (pa * Math.exp(pb * i * i));
            gaussMatrix[j] = x;
            gaussSum += x;

        }
//normalize, sum is 1
        for (int i = 0, length = gaussMatrix.length; i < length; i++) {
            gaussMatrix[i] /= gaussSum;
        }
//x direction
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float r = 0, g = 0, b = 0;
                // gaussSum is reused here as the sum of only the in-range taps; at x = 0 with
                // radius 1 only offsets 0 and +1 count (about 0.726), and dividing by it makes the
                // edge weights add up to 1 again.
                gaussSum = 0;
                for (int j = -radius; j <= radius; j++) {
                    int k = x + j;
                    if (k >= 0 && k < width) {
                        int index = y * width + k;
                        int color = data[index];
                        int cr = (color & 0x00FF0000) >> 16;
                        int cg = (color & 0x0000FF00) >> 8;
                        int cb = (color & 0x000000FF);

                        r += cr * gaussMatrix[j + radius];
                        g += cg * gaussMatrix[j + radius];
                        b += cb * gaussMatrix[j + radius];
                        gaussSum += gaussMatrix[j + radius];
                    }
                }
                int index = y * width + x;
                r /= gaussSum;
                g /= gaussSum;
                b /= gaussSum;

                // Channels are truncated to int, and alpha is forced opaque.
                data[index] = (int) r << 16 |  (int)g << 8 | (int)(b) | 0xFF000000;
            }
        }
//y direction
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                float r = 0, g = 0, b = 0;
                gaussSum = 0;
                for (int j = -radius; j <= radius; j++) {
                    int k = y + j;
                    if (k >= 0 && k < height) {
                        int index = k * width + x;
                        int color = data[index];
                        int cr = (color & 0x00FF0000) >> 16;
                        int cg = (color & 0x0000FF00) >> 8;
                        int cb = (color & 0x000000FF);

                        r += cr * gaussMatrix[j + radius];
                        g += cg * gaussMatrix[j + radius];
                        b += cb * gaussMatrix[j + radius];
                        gaussSum += gaussMatrix[j + radius];
                    }
                }
                int index = y * width + x;
                r /= gaussSum;
                g /= gaussSum;
                b /= gaussSum;

                data[index] = (int) r << 16 |  (int)g << 8 | (int)(b) | 0xFF000000;
            }
        }
        return data;
    }
//反色处理

    public static int[] reverseColor(int[] data) {
        int length = data.length;
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            int rN = 255 - ((data[i] & 0x00FF0000) >> 16);
            int gN = 255 - ((data[i] & 0x0000FF00) >> 8);
            int bN = 255 - ((data[i] & 0x000000FF));
            result[i] = (rN << 16)  | (gN << 8) | (bN) | 0xFF000000;
        }
        return result;
    }
//灰色处理

    public static int[] discolor(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int[] oldPixels = new int[width * height];
        int[] newPixels = new int[width * height];
        bitmap.getPixels(oldPixels, 0, width, 0, 0, width, height);

        int r = 0, g = 0, b = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                r = (oldPixels[index] & 0x00FF0000) >> 16;
                g = (oldPixels[index] & 0x0000FF00) >> 8;
                b =  oldPixels[index] & 0x000000FF;
                int gray = (int) (r * 0.299 + g * 0.587 + b * 0.114);
                newPixels[index] = (gray << 16) |  (gray << 8) | gray | 0xFF000000;
            }
        }

        return newPixels;
    }

    /**
     * Grays the image with colormatrix_gray, thresholds each pixel at 128 and spreads the error to
     * three unvisited neighbours, returning a new opaque bitmap of pure black and white.
     */
    public static Bitmap convertGreyImgByFloyd(Bitmap bmp){
/*
 *构造灰度图
 */
        Log.i("bitmap", "convertGreyImgByFloyd: ---");
        Bitmap bmpBeauty = Bitmap.createBitmap(bmp.getWidth(), bmp
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpBeauty);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // After this matrix R, G and B are equal (clamped at 255), so reading only red below gives
        // the gray level.
        paint.setColorFilter(new ColorMatrixColorFilter(colormatrix_gray));
        canvas.drawBitmap(bmp, 0, 0, paint);
        bmp = bmpBeauty;

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] grayPixels = new int[width * height];//构建图像灰度
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                int pos = h * width + w;
                grayPixels[pos] = (pixels[pos]&0xFF0000)>>16;
            }
        }
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                int pos = h * width + w;
                int g = grayPixels[pos];
                int e = 0;
                // Levels of 128 and above become white with a negative error, and the rest become
                // black with a positive error; for example, 100 gives 0 with error 100.
                if(g>=128){//白灰度
                    e = g - 255;
                    g = 255;
                }else{
                    e = g - 0;
                    g = 0;
                }

                //不透明的纯黑或纯白
                pixels[pos] = 0xFF000000 | (g << 16) | (g << 8) | g;
                // The interior shares of 3/8, 3/8 and 1/4 add up to the whole error; for example,
                // error 100 adds 37 to the right, 37 below and 25 diagonally, because integer
                // division truncates toward zero.
                int rc_pos = pos + 1;
                if(w<width-1 && h<height-1){ //非边缘
                    // grayPixels is never clamped, so accumulated values can leave 0..255; only
                    // the comparison with 128 matters.
                    grayPixels[rc_pos] += (e*3/8);
                    grayPixels[pos+width] += (e*3/8);
                    grayPixels[rc_pos+width] += (e*1/4);
                }else if(w==width-1 && h<height-1){//右边缘
                    grayPixels[pos+width] += (e*3/8);
                }else if(w<width-1 && h==height-1){//底边缘
                    grayPixels[rc_pos] += (e*1/4);
                }

            }
        }
        Bitmap gray = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        gray.setPixels(pixels, 0, width, 0, 0, width, height);
        return gray;
    }

/**
 * @name convertImgByFloyd
 * @desc 图片抖动处理算法
 * @param bmObj 欲处理的源图片
 * @return 处理后生成的黑白图片
 */
public static Bitmap convertImgByFloyd(Bitmap bmObj){
    Log.e("img---", "convertImgByFloyd-------");
    int imgW = bmObj.getWidth();
    int imgH = bmObj.getHeight();
    int[] rgbArray = new int[imgW * imgH];
// 记录每个象素点的色彩值
    bmObj.getPixels(rgbArray, 0, imgW, 0, 0, imgW, imgH);
    Log.e("img---", String.valueOf(bmObj));
    Log.e("width---", String.valueOf(imgW));
    Log.e("height---", String.valueOf(imgH));
    Log.e("pixels---", String.valueOf(rgbArray));
    Log.e("pixels---", String.valueOf(rgbArray.length));
// 误差扩散矩阵（Floyd误差扩散权值矩阵）
// 原理是把一个像素点的颜色误差遍历其周围的像素，乘以系数为：7/16
// 3/16，5/16，1/16：本函数实现2行3列的系数矩阵
    int[][] coefficient = { { 0, 0, 7 }, { 3, 5, 1 } };
    int matrixW = coefficient[0].length;
    int matrixH = coefficient.length;
    for (int j = 0; j < imgH; j++) {
        for (int i = 0; i < imgW; i++) {
// 获取当前索引
            int index = j * imgW + i;
// 获取当前像素的三色通道值
            int plusR = (rgbArray[index] & 0x00FF0000) >> 16;
            int plusG = (rgbArray[index] & 0x0000FF00) >> 8;
            int plusB = (rgbArray[index] & 0x000000FF);
// 灰度化，得到当前索引的灰度标量
            double grayScale = 0.299 * plusR + 0.587 * plusG + 0.114 * plusB;
// 设定一个灰度阈值128：及色彩量值一半
            int defaultGray = 0x80;
// 比较像素点和阈值
            int currentValue = 0;
            if (grayScale < defaultGray) {
                currentValue = 0x00;
            } else {
                currentValue = 0xFF;
            } // end if

// 各通道误差为原值与量化值的差值
            int errorR = plusR - currentValue;
            int errorG = plusG - currentValue;
            int errorB = plusB - currentValue;
// 当前像素量化为纯黑或纯白
            rgbArray[index] = 0xFF000000 | currentValue << 16 | currentValue << 8
                    | currentValue;
// 嵌套循环，遍历扩散矩阵
            for (int y = 0; y < matrixH; y++) {
                for (int x = 0; x < matrixW; x++) {
// 乘以系数矩阵内的值
                    int plusValue = coefficient[y][x];
// 无效值则继续
                    if (plusValue == 0) {
                        continue;
                    } // end if

// x-1 使系数矩阵以当前像素为中心
// 误差扩散矩阵坐标
                    int xpos = x - 1 + i;
                    int ypos = y + j;
                    if (xpos < 0 || xpos >= imgW || ypos < 0
                            || ypos >= imgH) {
                        continue;
                    } // end if

                    int _index = ypos * imgW + xpos;
// 取出该点颜色并扩散误差值，先右移4位等于乘以0.0625，即权值的最小单位
                    int rgb = rgbArray[_index];
                    // The arithmetic right shift by 4 divides by 16 rounding toward negative
                    // infinity, so error −100 with weight 7 gives −700 >> 4 = −44.
                    int r = ((rgb & 0x00FF0000) >> 16) + (errorR * plusValue >> 4);
                    int g = ((rgb & 0x0000FF00) >> 8) + (errorG * plusValue >> 4);
                    int b = (rgb & 0x000000FF) + (errorB * plusValue >> 4);
// 控制范围
                    r = (r < 0) ? 0 : (r > 250) ? 0xFF : r;
                    g = (g < 0) ? 0 : (g > 250) ? 0xFF : g;
                    b = (b < 0) ? 0 : (b > 250) ? 0xFF : b;
// 颜色值重新恢复为Android格式值
                    rgbArray[_index] = 0xFF000000 | r << 16 | g << 8 | b;
                } // end for
            } // end for
        } // end for
    } // end for

// 初始化图像对象
    Bitmap bmGrayImg = Bitmap.createBitmap(imgW, imgH, Bitmap.Config.ARGB_8888);
// 设置图像的色彩信息为扩散后的
    bmGrayImg.setPixels(rgbArray, 0, imgW, 0, 0, imgW, imgH);
    return bmGrayImg;
} // convertImgByFloyd()

    /**
     * Runs the same diffusion as convertImgByFloyd but keeps each pixel's alpha and returns the
     * row-major array instead of a bitmap.
     */
    public static int[] getDitherData(Bitmap bmObj) {
        Log.e("img---", "getDitherData-------");
        int imgW = bmObj.getWidth();
        int imgH = bmObj.getHeight();
        int[] rgbArray = new int[imgW * imgH];
        bmObj.getPixels(rgbArray, 0, imgW, 0, 0, imgW, imgH);
        int[][] coefficient = { { 0, 0, 7 }, { 3, 5, 1 } };
        int matrixW = coefficient[0].length;
        int matrixH = coefficient.length;
        for (int j = 0; j<imgH; j++) {
            for (int i =0; i<imgW; i++) {
                int index = j * imgW + i;
                int plusR = Color.red(rgbArray[index]);
                int plusG = Color.green(rgbArray[index]);
                int plusB = Color.blue(rgbArray[index]);
                double grayScale = 0.299 * plusR + 0.587 * plusG + 0.114 * plusB;// 灰度变换算法
                int defaultGray = 0x80;
                int currentValue = 0;
                if (grayScale < defaultGray) {
                    currentValue = 0x00;
                } else {
                    currentValue = 0xFF;
                }
                int errorR = plusR - currentValue;
                int errorG = plusG - currentValue;
                int errorB = plusB - currentValue;
                // Color.alpha carries the source alpha over, while the colour channels take the
                // quantised level.
                rgbArray[index] = Color.alpha(rgbArray[index]) << 24 | currentValue << 16 | currentValue << 8 | currentValue;
                for (int y = 0; y<matrixH; y++) { // 目的是为了找到rgbArray中受影响的rgb值，供循环修改
                    for (int x = 0; x<matrixW; x++) {
                        int plusValue = coefficient[y][x];
                        if (plusValue == 0) {
                            continue;
                        }
                        int xpos = x - 1 + i;
                        int ypos = y + j;
                        if (xpos < 0 || xpos >= imgW || ypos < 0 || ypos>= imgH) {
                            continue;
                        }
                        int _index = ypos * imgW + xpos;
                        int r = Color.red(rgbArray[_index]) + (errorR * plusValue >> 4);// rgb数据移位修改色彩
                        int g = Color.green(rgbArray[_index]) + (errorG * plusValue >> 4);
                        int b = Color.blue(rgbArray[_index]) + (errorB * plusValue >> 4);
                        r = (r < 0) ? 0 : (r > 250) ? 0xFF : r;// 控制范围
                        g = (g < 0) ? 0 : (g > 250) ? 0xFF : g;
                        b = (b < 0) ? 0 : (b > 250) ? 0xFF : b;
                        rgbArray[_index] = Color.alpha(rgbArray[_index]) << 24 | r << 16 | g << 8 | b;// 存储处理后的rgb值
                    }
                }
            }
        }
        return rgbArray;

    }

    /**
     * Same gray-and-diffuse steps as convertGreyImgByFloyd, but returns the opaque row-major pixel
     * array of width × height instead of a bitmap.
     */
    public  static int[] getDitherDataByFloyd(Bitmap bmp){
/*
 *构造灰度图
 */
        Log.i("bitmap", "convertGreyImgByFloyd: ---");
        Bitmap bmpBeauty = Bitmap.createBitmap(bmp.getWidth(), bmp
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpBeauty);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(colormatrix_gray));
        canvas.drawBitmap(bmp, 0, 0, paint);
        bmp = bmpBeauty;

        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] grayPixels = new int[width * height];//构建图像灰度
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                int pos = h * width + w;
                grayPixels[pos] = (pixels[pos]&0xFF0000)>>16;
            }
        }
        // The scan is row by row, left to right, so error only ever flows to pixels that have not
        // been visited yet.
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                int pos = h * width + w;
                int g = grayPixels[pos];
                int e = 0;
                if(g>=128){//白灰度
                    e = g - 255;
                    g = 255;
                }else{
                    e = g - 0;
                    g = 0;
                }

                //不透明的纯黑或纯白
                pixels[pos] = 0xFF000000 | (g << 16) | (g << 8) | g;
                int rc_pos = pos + 1;
                if(w<width-1 && h<height-1){ //非边缘
                    grayPixels[rc_pos] += (e*3/8);
                    grayPixels[pos+width] += (e*3/8);
                    grayPixels[rc_pos+width] += (e*1/4);
                }else if(w==width-1 && h<height-1){//右边缘
                    grayPixels[pos+width] += (e*3/8);
                }else if(w<width-1 && h==height-1){//底边缘
                    grayPixels[rc_pos] += (e*1/4);
                }

            }
        }
        return pixels;
    }

    // 将本地图片转换成bitmap
    public synchronized static Bitmap readBitmap(String fileUri, int sample) {
        try {
            // 设置解码选项
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            options.inJustDecodeBounds = false;
            // 设置可清除
            options.inPurgeable = true;
            // 设置临时缓存
            options.inInputShareable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // 生成位图
            Bitmap bitmap = BitmapFactory.decodeFile(fileUri, options);
            return bitmap;

        } catch (Exception e) {
            return null;
        }
    }




}
