/*
 * Lets the user draw and erase strokes and place images on a white page, and keeps them as one
 * ordered history. Each touch either drags the topmost image under the finger or starts a new
 * stroke whose colour and width come from the current mode. Undo moves the last item to a redo
 * stack and redo moves it back, while any newly added item empties that stack; each change
 * repaints and tells the callback. The eraser paints white strokes over what is there, so
 * buildBitmap shows erased areas as white, and the background image sits under every item.
 */
package evbenor.com.mkslaser.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing surface: pen and eraser strokes, decals (images that can be dragged) and a background
 * image, on white. Strokes and decals form the undo/redo history.
 */
public class DecalView extends View {

    private static final String TAG = "DecalView";

    /**
     * The mode is read only when a stroke starts, so changing it leaves earlier strokes as they
     * are.
     */
    public enum Mode {DRAW, ERASER}

    public interface Callback {
        /**
         * Called after each add, undo, redo and clear, including when a new stroke starts at touch
         * down.
         */
        void onUndoRedoStatusChanged();
    }

    // One history item: a stroke (path + paint) or a decal (bitmap + rect)
    private static class Item {
        Path path;
        Paint paint;
        Bitmap bitmap;
        RectF rect;
    }

    /**
     * Drawn in list order, so later items cover earlier ones; undo takes from the end.
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * Undone items in stack order; redo takes the last one back, and addItem or clear empties it.
     */
    private final List<Item> removedItems = new ArrayList<>();
    private Callback mCallback;
    private Mode mMode = Mode.DRAW;
    // Defaults match choice 3 (the smallest) of DrawActivity's tools
    private float mPenSize = 5;
    private float mEraserSize = 15;
    private Bitmap mBackground;
    /**
     * The stroke being drawn or the decal being dragged, from touch down until touch up or cancel.
     */
    private Item mCurrent;
    /**
     * The previous touch point, stored after every event and used by the next move.
     */
    private float mLastX, mLastY;
    /**
     * Bitmap filtering smooths decals and the background when they are scaled.
     */
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public DecalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setPenRawSize(float size) {
        mPenSize = size;
    }

    public void setEraserSize(float size) {
        mEraserSize = size;
    }

    public boolean canUndo() {
        return items.size() > 0;
    }

    public boolean canRedo() {
        return removedItems.size() > 0;
    }

    public void undo() {
        if (canUndo()) {
            // Example: with strokes A and B drawn, undo leaves A shown and puts B on the redo
            // stack; a new stroke C then drops B for good.
            removedItems.add(items.remove(items.size() - 1));
            historyChanged();
        }
    }

    public void redo() {
        if (canRedo()) {
            items.add(removedItems.remove(removedItems.size() - 1));
            historyChanged();
        }
    }

    public void clear() {
        items.clear();
        removedItems.clear();
        // The background is not part of the history, so only clear removes it, not undo.
        mBackground = null;
        historyChanged();
    }

    //图片贴纸，居中放置，过大时缩小
    public void addDecal(Bitmap bitmap) {
        Item item = new Item();
        item.bitmap = bitmap;
        float w = Math.max(getWidth(), 1), h = Math.max(getHeight(), 1);
        // The scale never exceeds 1, so the image only shrinks: in a 1000x800 view a 2000x500
        // image scales by 0.4 to 800x200 and is placed at (100,300) to (900,500).
        float scale = Math.min(1f, Math.min(w * 0.8f / bitmap.getWidth(), h * 0.8f / bitmap.getHeight()));
        float dw = bitmap.getWidth() * scale, dh = bitmap.getHeight() * scale;
        item.rect = new RectF((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
        addItem(item);
    }

    public void setBackground(Bitmap bitmap) {
        mBackground = bitmap;
        invalidate();
    }

    //当前看到的画面
    public Bitmap buildBitmap() {
        // Uses the same drawing as the screen, so the result includes the white page and the
        // background.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        drawContent(new Canvas(bitmap));
        return bitmap;
    }

    private void addItem(Item item) {
        items.add(item);
        // A new item makes the undone items unreachable, so the redo stack is emptied.
        removedItems.clear();
        historyChanged();
    }

    private void historyChanged() {
        invalidate();
        if (mCallback != null) {
            mCallback.onUndoRedoStatusChanged();
        }
    }

    private void drawContent(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (mBackground != null) {
            // fit center
            float scale = Math.min((float) getWidth() / mBackground.getWidth(), (float) getHeight() / mBackground.getHeight());
            float dw = mBackground.getWidth() * scale, dh = mBackground.getHeight() * scale;
            canvas.drawBitmap(mBackground, null, new RectF((getWidth() - dw) / 2, (getHeight() - dh) / 2,
                    (getWidth() + dw) / 2, (getHeight() + dh) / 2), mBitmapPaint);
        }
        for (Item item : items) {
            if (item.bitmap != null) {
                canvas.drawBitmap(item.bitmap, null, item.rect, mBitmapPaint);
            } else {
                canvas.drawPath(item.path, item.paint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawContent(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        // The mask drops the pointer index bits, so a second finger's down and up events fall
        // through and only the first pointer's coordinates are used.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mCurrent = null;
                // a touch on a decal drags it (top one first)
                for (int i = items.size() - 1; i >= 0; i--) {
                    Item item = items.get(i);
                    if (item.bitmap != null && item.rect.contains(x, y)) {
                        mCurrent = item;
                        break;
                    }
                }
                if (mCurrent == null) {
                    Item item = new Item();
                    item.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    item.paint.setStyle(Paint.Style.STROKE);
                    item.paint.setStrokeCap(Paint.Cap.ROUND);
                    item.paint.setStrokeJoin(Paint.Join.ROUND);
                    // the eraser paints the white of the paper
                    item.paint.setColor(mMode == Mode.DRAW ? Color.BLACK : Color.WHITE);
                    item.paint.setStrokeWidth(mMode == Mode.DRAW ? mPenSize : mEraserSize);
                    item.path = new Path();
                    item.path.moveTo(x, y);
                    // The zero-length segment with a round cap leaves a dot when the finger lifts
                    // without moving.
                    item.path.lineTo(x, y);
                    // The stroke joins the history at touch down, so the callback fires and redo
                    // empties before any movement.
                    addItem(item);
                    mCurrent = item;
                    Log.i(TAG, "stroke " + mMode);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCurrent == null) {
                    break;
                }
                if (mCurrent.bitmap != null) {
                    // Moves the decal by how far the finger went since the last event; a drag is
                    // not recorded in the history.
                    mCurrent.rect.offset(x - mLastX, y - mLastY);
                } else {
                    // Curving through the midpoint smooths the line: from last point (10,10) to
                    // (20,30) the curve ends at (15,20) with (10,10) as its control point.
                    mCurrent.path.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mCurrent != null && mCurrent.path != null) {
                    // The curves end half a step short of the finger, so the final line reaches
                    // the actual lift point.
                    mCurrent.path.lineTo(x, y);
                    invalidate();
                }
                mCurrent = null;
                break;
        }
        // Stored after every event, including touch down, so the first move measures from where
        // the touch began.
        mLastX = x;
        mLastY = y;
        // Returning true claims the gesture, so this view keeps receiving its move and up events.
        return true;
    }
}
