/*
 * A View that plays an animated GIF through android.graphics.Movie, loaded from a raw resource, a
 * file path or a supplied Movie. Styled attributes set the resource, scale type, paused state and
 * play-once mode. onMeasure sizes the view to the movie while keeping its aspect ratio, and
 * onLayout builds drawMatrix for the scale type once the size is known. While not paused, onDraw
 * advances movieTime from the uptime clock, draws that frame through the matrix and requests the
 * next frame. The visible flag, kept current by layout, visibility and screen callbacks, stops
 * that loop when the view cannot be seen.
 */
package com.lormevio.accounting.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView.ScaleType;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class XGifView extends View {

    /**
     * Used when the movie reports a duration of 0, so the modulo in advanceTime never divides by
     * zero.
     */
    private static final int DEFAULT_MOVIEW_DURATION = 1000;
    /**
     * -1 means no resource.
     */
    private int movieResId = -1;
    private Movie movie;
    /**
     * 0 means the clock starts on the next advanceTime call.
     */
    private long movieStartTime;
    /**
     * Offset into the movie, in milliseconds, of the frame to draw.
     */
    private int movieTime;
    private volatile boolean paused;
    private boolean playOnce;
    /**
     * Gates scheduleRedraw.
     */
    private boolean visible = true;
    private ScaleType scaleType = ScaleType.FIT_START;
    /**
     * When true, onMeasure does not re-measure the stretched side against its spec.
     */
    private boolean legacyMeasure = false;
    /**
     * Maps the integer scale-type attribute by index, 0 to 7; the order must match the attribute's
     * values. An index above 7 throws ArrayIndexOutOfBoundsException.
     */
    private static final ScaleType[] SCALE_TYPES = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };
    private Logger logger = new Logger();

    public XGifView(Context context) {
        this(context, null);
    }

    public XGifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Movie frames are drawn on a software layer.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Indices 0 to 3 are positions in the XGifView styleable: resource, scale type, paused and
        // play once.
        a = context.obtainStyledAttributes(attrs, R.styleable.XGifView, defStyle, 0);

        movieResId = a.getResourceId(0, -1);
        paused = a.getBoolean(2, false);
        // The default is 0, so a missing attribute selects MATRIX, not the field's FIT_START.
        int varType = a.getInt(1, 0);
        playOnce = a.getBoolean(3, false);
        if (varType >= 0) {
            scaleType = SCALE_TYPES[varType];
        }
        a.recycle();

        // Runs even for -1, which clears the movie.
        setMovieResource(movieResId);
        // Non-transformation measurement is active by default for sdk>=18.
        legacyMeasure = context.getApplicationInfo().targetSdkVersion > 17 ? false : true;
    }

    /**
     * Loads the movie from a raw resource; -1 clears it.
     */
    public void setMovieResource(int resId) {
        movieResId = resId;
        if (movieResId != -1) {
            // If decoding fails the movie is null, and the view then measures its content as 0x0
            // and draws nothing.
            movie = Movie.decodeStream(getResources().openRawResource(movieResId));
        } else {
            movie = null;
        }
        // A new movie changes the intrinsic size; the playback clock is not reset.
        requestLayout();
    }

    /**
     * Picks a decoder by platform. KitKat and newer decode from the path. Older Samsung devices
     * read the file into a byte array first, and other older devices decode from a buffered
     * stream. Any failure on the older paths leaves the movie null.
     */
    public void setMovieFile(String filePath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            movie = Movie.decodeFile(filePath);
        } else {
            if ("samsung".equals(Build.MANUFACTURER)) {
                File file = new File(filePath);
                FileInputStream stream = null;
                try {
                    byte[] byteArray = new byte[(int) file.length()];
                    stream = new FileInputStream(file);
                    stream.read(byteArray);
                    movie = Movie.decodeByteArray(byteArray, 0, byteArray.length);
                } catch (Throwable e) {
                    logger.d("---", "samsung setMovieFile failed!", e);
                    movie = null;
                } finally {
                    Utility2.closeQuietly(stream);
                }
            } else {
                BufferedInputStream bis = null;
                try {
                    bis = new BufferedInputStream(new FileInputStream(filePath), 16 * 1024);
                    // The mark lets the decoder rewind up to 16 KB of already read header data.
                    bis.mark(16 * 1024);
                    movie = Movie.decodeStream(bis);
                } catch (Exception e) {
                    logger.d("---", "setMovieFile exception", e);
                    movie = null;
                } finally {
                    Utility2.closeQuietly(bis);
                }
            }
        }

        requestLayout();
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        requestLayout();
    }

    public Movie getMovie() {
        return movie;
    }

    /**
     * While paused this picks the frame shown. While running, advanceTime overwrites it on the
     * next frame.
     */
    public void setMovieTime(int time) {
        movieTime = time;
        invalidate();
    }

    /**
     * Resuming in loop mode backdates the start so playback continues from movieTime: with
     * movieTime 400 and now 10000, start becomes 9600. In play-once mode, resuming restarts from
     * the beginning.
     */
    public void setPaused(boolean flag) {
        paused = flag;
        if (!flag) {
            if (playOnce) {
                movieStartTime = 0L;
            } else {
                movieStartTime = SystemClock.uptimeMillis() - movieTime;
            }
        }
        invalidate();
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Follows ImageView-style rules: when a side is not EXACTLY, it is adjusted to keep the
        // movie's aspect ratio within its spec. For example, a 200x100 movie with an exact width
        // of 300 and height AT_MOST 1000 starts at 300x100. The view ratio of 3 differs from the
        // movie's 2, so the height becomes 300/2 = 150, giving 300x150.
        int neww = 0;
        int newh = 0;
        boolean resizeWidth = false;
        boolean resizeHeight = false;
        float scale = 0.f;

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (movie == null) {
            // With no movie both resize flags stay false, so the view falls back to padding and
            // its minimum sizes.
            neww = newh = 0;
        } else {
            neww = movie.width();
            newh = movie.height();

            // Clamping to 1 keeps the aspect ratio finite.
            if (neww <= 0) {
                neww = 1;
            }
            if (newh <= 0) {
                newh = 1;
            }

            resizeWidth = widthMode != MeasureSpec.EXACTLY;
            resizeHeight = heightMode != MeasureSpec.EXACTLY;
            scale = (float) neww / (float) newh;
        }

        final int pleft = getPaddingLeft();
        final int pright = getPaddingRight();
        final int ptop = getPaddingTop();
        final int pbottom = getPaddingBottom();

        int widthSize;
        int heightSize;

        if (!resizeWidth && !resizeHeight) {
            // With both sides exact, only padding and the suggested minimum sizes are applied.
            neww = Math.max(neww + pleft + pright, getSuggestedMinimumWidth());
            newh = Math.max(newh + ptop + pbottom, getSuggestedMinimumHeight());
            widthSize = resolveSizeAndState(neww, widthMeasureSpec, 0);
            heightSize = resolveSizeAndState(newh, heightMeasureSpec, 0);
        } else {
            widthSize = measureSize(neww + pleft + pright, maxWidth, widthMeasureSpec);
            heightSize = measureSize(newh + ptop + pbottom, maxHeight, heightMeasureSpec);

            if (scale != 0f) {
                float viewAspectRatio = (float) (widthSize - pleft - pright)
                        / (heightSize - ptop - pbottom);

                final float aspectDeformation = viewAspectRatio - scale;
                // A tolerance so float rounding does not trigger a resize.
                if (Math.abs(aspectDeformation) > 1e-7) {
                    // Resize the non-exact side so the movie keeps its aspect ratio.
                    boolean done = false;
                    if (resizeWidth) {
                        int newWidth = (int) ((heightSize - ptop - pbottom) * scale) + pleft + pright;
                        // Outside legacy mode a width-only resize is measured against the spec
                        // again, so it can grow past the first measured size up to the AT_MOST
                        // limit.
                        if (!resizeHeight && !legacyMeasure) {
                            widthSize = measureSize(newWidth, maxWidth, widthMeasureSpec);
                        }
                        // The aspect-correct width is used only if it fits; otherwise the height
                        // is tried.
                        if (newWidth <= widthSize) {
                            widthSize = newWidth;
                            done = true;
                        }
                    }
                    if (!done && resizeHeight) {
                        int newHeight = (int) ((widthSize - pleft - pright) / scale) + ptop + pbottom;
                        if (!resizeWidth && !legacyMeasure) {
                            heightSize = measureSize(newHeight, maxHeight, heightMeasureSpec);
                        }
                        if (newHeight <= heightSize) {
                            heightSize = newHeight;
                        }
                    }
                }
            }
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Neither cap is changed in this class, so both stay at Integer.MAX_VALUE and do not limit
     * anything.
     */
    private int maxWidth = Integer.MAX_VALUE;

    private int maxHeight = Integer.MAX_VALUE;

    /**
     * UNSPECIFIED gives the desired size capped by maxSize, AT_MOST also caps it by the spec size,
     * and EXACTLY returns the spec size. No measured-state bits are added.
     */
    private int measureSize(int i, int maxSize, int measureSpec) {

        int result = i;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:

                result = Math.min(result, maxSize);
                break;
            case MeasureSpec.AT_MOST:

                result = Math.min(Math.min(result, specSize), maxSize);
                break;
            case MeasureSpec.EXACTLY:

                result = specSize;
                break;
        }
        return result;
    }

    /**
     * Null means the movie is drawn unscaled at the padding origin.
     */
    private Matrix drawMatrix = new Matrix();

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The matrix depends on the final width and height, so it is rebuilt after each layout.
        visible = getVisibility() == View.VISIBLE;
        updateDrawMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A paused movie redraws its current frame but schedules no further frames.
        super.onDraw(canvas);
        if (movie != null) {
            if (!paused) {
                advanceTime();
                drawFrame(canvas);
                scheduleRedraw();
            } else {
                drawFrame(canvas);
            }
        }
    }

    @SuppressLint("NewApi")
    private void scheduleRedraw() {
        // When not visible, nothing is scheduled, and a visibility or screen callback restarts the
        // loop.
        if (visible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    /**
     * Example: duration 1200, start 5000 and now 7500 give 2500 % 1200 = 100. In play-once mode,
     * once more than one duration has passed, the view pauses on the last frame (movieTime = dur)
     * and clears the start time.
     */
    private void advanceTime() {
        long now = SystemClock.uptimeMillis();
        if (movieStartTime == 0) {
            movieStartTime = now;
        }
        int dur = movie.duration();
        if (dur == 0) {
            dur = DEFAULT_MOVIEW_DURATION;
        }
        if (playOnce && ((dur - now + movieStartTime) < 0)) {
            paused = true;
            movieTime = dur;
            movieStartTime = 0;
        } else {
            movieTime = (int) ((now - movieStartTime) % dur);
        }
    }

    private void updateDrawMatrix() {
        if (movie != null) {
            int w = movie.width();
            int h = movie.height();
            int dw = getWidth() - this.getPaddingLeft() - this.getPaddingRight();
            int dh = getHeight() - this.getPaddingTop() - this.getPaddingBottom();

            // Negative movie dimensions count as fitting.
            boolean fits = (w < 0 || dw == w) && (h < 0 || dh == h);
            RectF srcRect = new RectF(0.0f, 0.0f, (float) w, (float) h);
            RectF dstRect = new RectF(0.0f, 0.0f, (float) dw, (float) dh);
            if (!fits) {
                // A previous layout may have set the matrix to null, so it is recreated before
                // being changed.
                if (drawMatrix == null) {
                    drawMatrix = new Matrix();
                }
                switch (scaleType) {
                    case MATRIX:
                        // With an identity userMatrix, the MATRIX scale type draws unscaled.
                        if (userMatrix.isIdentity()) {
                            drawMatrix = null;
                        } else {
                            drawMatrix = userMatrix;
                        }
                        break;
                    case FIT_XY:
                        drawMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
                        break;
                    case CENTER:
                        // No scaling: the movie is centered, and any overflow is cut off by the
                        // clip in drawFrame.
                        drawMatrix.setTranslate(Math.round((dw - w) * 0.5f), Math.round((dh - h) * 0.5f));
                        break;
                    case CENTER_CROP: {
                        float scale;
                        float dx = 0, dy = 0;

                        // Cross-multiplying compares w/h with dw/dh without division. A wider
                        // movie is scaled to the view's height and centered horizontally, so it
                        // overflows. A 200x100 movie in a 100x100 view gives scale 1 and dx = -50.
                        if (w * dh > dw * h) {
                            scale = (float) dh / (float) h;
                            dx = (dw - w * scale) * 0.5f;
                        } else {
                            scale = (float) dw / (float) w;
                            dy = (dh - h * scale) * 0.5f;
                        }

                        drawMatrix.setScale(scale, scale);
                        drawMatrix.postTranslate(Math.round(dx), Math.round(dy));
                        break;
                    }
                    case CENTER_INSIDE:
                        drawMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
                        break;
                    case FIT_CENTER: {
                        float scale;
                        float dx = 0, dy = 0;

                        // The reverse choice: a wider movie is scaled to the view's width and
                        // centered vertically. A 200x100 movie in a 100x100 view gives scale 0.5
                        // and dy = 25.
                        if (w * dh > dw * h) {
                            scale = (float) dw / (float) w;
                            dy = (dh - h * scale) * 0.5f;
                        } else {
                            scale = (float) dh / (float) h;
                            dx = (dw - w * scale) * 0.5f;
                        }

                        drawMatrix.setScale(scale, scale);
                        drawMatrix.postTranslate(Math.round(dx), Math.round(dy));
                        break;
                    }
                    case FIT_START:
                        drawMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.START);
                        break;
                    case FIT_END:
                        drawMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.END);
                        break;
                    default:
                        drawMatrix = null;
                        break;
                }
            } else {
                drawMatrix = null;
            }
        }
    }

    private void drawFrame(Canvas canvas) {
        movie.setTime(movieTime);
        // Without a matrix or top and left padding, the frame is drawn directly at the origin with
        // no clip.
        if (drawMatrix == null && getPaddingTop() == 0 && getPaddingLeft() == 0) {
            movie.draw(canvas, 0, 0);
        } else {
            // Restoring to the saved count undoes the clip, translate and concat together.
            int sc = canvas.getSaveCount();
            canvas.save();
            // The clip uses local coordinates, because right minus left is the view's width; it
            // keeps the frame inside the padding.
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), this.getRight() - this.getLeft() - this.getPaddingRight(), this
                    .getBottom() - this.getTop() - this.getPaddingBottom());

            canvas.translate(getPaddingLeft(), getPaddingTop());

            if (drawMatrix != null) {
                canvas.concat(drawMatrix);
            }

            movie.draw(canvas, 0, 0);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Playback stops scheduling frames while the screen is off, and resumes when it turns on.
        visible = screenState == SCREEN_STATE_ON;
        scheduleRedraw();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == View.VISIBLE;
        scheduleRedraw();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == View.VISIBLE;
        scheduleRedraw();
    }

    /**
     * Used only by the MATRIX scale type.
     */
    private Matrix userMatrix = new Matrix();

}
