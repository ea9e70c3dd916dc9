/*
 * Renders list contents and views into bitmaps for sharing and writes them out as JPEG files.
 * listViewToBitmap and recyclerViewToBitmap build and measure every adapter item off-screen at the
 * list's width. When the full image would need more than 30% of the maximum heap, they shrink it,
 * then stack the items top to bottom. drawShareCard frames such a list image with a date header,
 * income and spending totals, a QR-code image and a caption; createShareImage instead stacks
 * captured tab views and a date line above it. The static scale field is shared state:
 * loadScaledBitmap writes it and drawShareCard reads it after its two loads.
 */
package com.lormevio.accounting.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;
import com.skin.core.SkinConfig;
import com.skin.core.SkinManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BitmapUtil {

    /**
     * Returns one bitmap of every adapter row from position getHeaderViewsCount() onward, not only
     * the rows on screen. getView gets no recycled view, so each row is a new view kept in memory
     * until drawing ends.
     */
    public static Bitmap listViewToBitmap(ListView listView, Context context) {
        ListAdapter adapter = listView.getAdapter();
        int itemscount = adapter.getCount();
        int allitemsheight = 0;
        int width = listView.getWidth();
        List<View> bmps = new ArrayList<View>(itemscount);
        // Rows are measured EXACTLY at the list width and UNSPECIFIED in height, so each one takes
        // its natural height, and allitemsheight is their sum.
        for (int i = listView.getHeaderViewsCount(); i < itemscount; i++) {
            View childView = adapter.getView(i, null, listView);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            childView.measure(widthSpec, heightSpec);
            bmps.add(childView);
            allitemsheight += childView.getMeasuredHeight();
        }
        //申请内存的大小不超过app最大内存的0.3倍
        float maxMemory = (float) (Runtime.getRuntime().maxMemory() * 0.3);
        // ARGB_8888 uses 4 bytes per pixel. If the full-size image exceeds the budget, both sides
        // are divided by the square root of the ratio, so the area drops by that ratio. Example:
        // 1080 x 5000 needs 21,600,000 bytes; a 64 MB heap gives a budget of about 20,132,659; the
        // ratio is about 1.073 and scale about 1.036, so the bitmap is 1042 x 4827.
        long height = allitemsheight * width * 4;
        float scale = 1;
        if (height > maxMemory) {
            scale = (float) Math.sqrt((height) / maxMemory);
        }
        Bitmap bitmap = Bitmap.createBitmap((int) (width / scale), (int) (allitemsheight / scale), Bitmap.Config.ARGB_8888);
        Canvas bigCanvas = new Canvas(bitmap);
        int iHeight = 0;

        bigCanvas.save();

        // The 1/scale matrix shrinks every later drawing call, so rows are laid out and translated
        // in their unscaled sizes and still land scaled in the smaller bitmap.
        Matrix matrix = new Matrix();
        matrix.postScale(1 / scale, 1 / scale);
        bigCanvas.setMatrix(matrix);
        for (int i = 0; i < bmps.size(); i++) {
            View cbitmap = bmps.get(i);
            int itemHeight = cbitmap.getMeasuredHeight();
            // The rows were only measured, so layout at the measured size must happen before draw.
            // The save/translate/restore around each row places it below the earlier rows, at the
            // running height iHeight.
            cbitmap.layout(0, 0, width, itemHeight);
            bigCanvas.save();
            bigCanvas.translate(0, iHeight);
            cbitmap.draw(bigCanvas);
            bigCanvas.restore();
            iHeight += itemHeight;
        }
        bigCanvas.restore();
        return bitmap;
    }

    /**
     * Same approach as listViewToBitmap for a RecyclerView, skipping the first removeFirstCount
     * adapter positions. A new ViewHolder is created and bound for every remaining position,
     * outside the RecyclerView's own recycling.
     */
    public static Bitmap recyclerViewToBitmap(RecyclerView recyclerView, int removeFirstCount) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int width = recyclerView.getWidth();
        int totalHeight = 0;
        int itemCount = adapter.getItemCount();
        List<RecyclerView.ViewHolder> holders = new ArrayList<RecyclerView.ViewHolder>();
        for (int position = removeFirstCount; position < itemCount; position++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(position));
            holders.add(holder);
            adapter.bindViewHolder(holder, position);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            holder.itemView.measure(widthSpec, heightSpec);
            totalHeight += holder.itemView.getMeasuredHeight();
        }
        //申请内存的大小不超过app最大内存的0.3倍
        float maxMemory = (float) (Runtime.getRuntime().maxMemory() * 0.3);
        long height = totalHeight * width * 4;
        float scale = 1;
        if (height > maxMemory) {
            scale = (float) Math.sqrt((height) / maxMemory);
        }
        Bitmap bitmap = Bitmap.createBitmap((int) (width / scale), (int) (totalHeight / scale), Bitmap.Config.ARGB_8888);
        Canvas bigCanvas = new Canvas(bitmap);
        int iHeight = 0;
        bigCanvas.save();
        Matrix matrix = new Matrix();
        matrix.postScale(1 / scale, 1 / scale);
        bigCanvas.setMatrix(matrix);
        // holders is filled from index zero, so position - removeFirstCount finds the holder made
        // for this position. Each holder is bound again to its own position before layout and
        // drawing.
        for (int position = removeFirstCount; position < itemCount; position++) {
            RecyclerView.ViewHolder cHolder = holders.get(position - removeFirstCount);
            adapter.bindViewHolder(cHolder, position);
            int height1 = cHolder.itemView.getMeasuredHeight();
            cHolder.itemView.layout(0, 0, width, height1);
            bigCanvas.save();
            bigCanvas.translate(0, iHeight);
            cHolder.itemView.draw(bigCanvas);
            bigCanvas.restore();
            iHeight += height1;

        }
        bigCanvas.restore();
        return bitmap;
    }

    /**
     * Set by every loadScaledBitmap call and read afterwards by drawShareCard.
     */
    private static float scale;

    /**
     * Composes the share card for the date in calendar, top to bottom: the header image at the
     * list width, a 60 dp band with the two totals and a divider, the list image, then the QR
     * image and its caption. The total height adds 1.8 times the QR image height as footer room.
     */
    public static Bitmap drawShareCard(BaseActivity activity, Bitmap listBitmap, Calendar calendar, String inAmount, String outAmount) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int divideHeight = Utility2.dpToPx(activity, 60);
        int itemWidth = listBitmap.getWidth();
        // The header is scaled to itemWidth. The QR image keeps its resource size because
        // viewWidth 0 skips scaling. That second call also sets the static scale to 1, so scale is
        // 1 wherever it is read below.
        Bitmap dateBitmap = loadScaledBitmap(activity, itemWidth, R.drawable.riqi_pic);
        Bitmap qrCodeBitmap = loadScaledBitmap(activity, 0, R.drawable.qr_code_only);

        int tBitmapHeight = (int) (dateBitmap.getHeight() + divideHeight / scale + listBitmap.getHeight() + qrCodeBitmap.getHeight() * 1.8f);

        Bitmap bitmap = Bitmap.createBitmap(itemWidth, tBitmapHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // A drawable with no intrinsic width (getIntrinsicWidth returns -1, as a plain colour
        // drawable does) leads to a white card. Otherwise the drawable is cast to BitmapDrawable,
        // scaled to the card width and drawn at the top.
        if (activity.getWindowBackground().getIntrinsicWidth() != -1) {

            Bitmap backgroundBitmap = ((BitmapDrawable) activity.getWindowBackground()).getBitmap();

            Matrix cMatrix = new Matrix();

            if (scale != 1) {
                cMatrix.postScale(scale, scale);
                backgroundBitmap = Bitmap.createBitmap(backgroundBitmap, 0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), cMatrix, false);
            } else {
                // A 720 px background on a 1080 px card gives ttScale 1.5, so both sides grow by
                // 1.5 and the width matches the card.
                int backBitmapWidth = backgroundBitmap.getWidth();
                if (backBitmapWidth != itemWidth) {
                    float ttScale = (float) itemWidth / backBitmapWidth;
                    cMatrix.postScale(ttScale, ttScale);
                    backgroundBitmap = Bitmap.createBitmap(backgroundBitmap, 0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), cMatrix, false);
                }
            }

            canvas.drawBitmap(backgroundBitmap, 0, 0, null);

            int currentHeight = backgroundBitmap.getHeight();
            // Below the background image, the rest of the card is filled with the colour of the
            // image's bottom-right pixel, so a short background continues to the bottom.
            paint.setColor(backgroundBitmap.getPixel(backgroundBitmap.getWidth() - 1, currentHeight - 1));
            canvas.drawRect(0, currentHeight, backgroundBitmap.getWidth(), tBitmapHeight, paint);
            canvas.save();
        } else {
            canvas.drawColor(Color.WHITE);
        }

        canvas.drawBitmap(dateBitmap, 0, 0, null);

        canvas.save();

        // dates holds the year at index 0 and the day-and-weekday line at index 1; the latter is
        // drawn at 20 dp, centred horizontally.
        List<String> dates = buildDateLines(calendar);
        paint.setColor(Color.BLACK);
        paint.setTextSize(Utility2.dpToPx(activity, 20));
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float standardStartY = dateBitmap.getHeight() / 2;

        // ascent is negative, so |ascent| - descent is the glyph height. Adding half of it to the
        // header's vertical middle centres the text on that middle. With ascent -19 and descent 5,
        // textHeight is 14 and the baseline falls 7 px below the middle.
        float textHeight = Math.abs(fontMetrics.ascent) - fontMetrics.descent;
        float startY = standardStartY + textHeight / 2;
        dateBitmap.recycle();

        float textWidth = paint.measureText(dates.get(1));
        float startX = itemWidth / 2 - textWidth / 2;
        canvas.drawText(dates.get(1), startX, startY, paint);
        paint.setTextSize(Utility2.dpToPx(activity, 16));

        // The year line starts 25 px right of the date line, and its baseline moves 50 px plus
        // half the text height further down; both offsets are raw pixels, not dp.
        startX += 25;

        textHeight = Math.abs(fontMetrics.ascent) - fontMetrics.descent;
        startY += 50 + textHeight / 2;
        canvas.drawText(dates.get(0), startX, startY, paint);

        canvas.save();

        SkinConfig skinConfig = SkinManager.getInstance().getSkinConfig();

        // A skin value of -1 is taken as not set, and the colour resource of the same name is used
        // instead; the in, out and divider colours use the same fallback.
        int defaultSecondTextColor = skinConfig.getColor("skin_color_text_second");
        if (defaultSecondTextColor == -1) {
            defaultSecondTextColor = ContextCompat.getColor(activity, R.color.skin_color_text_second);
        }
        //绘制总收入总支出文字
        paint.setColor(defaultSecondTextColor);
        paint.setTextSize(Utility2.dpToPx(activity, 17));
        // The totals baseline is the middle of the band under the header image plus half the text
        // height.
        startY = (int) (dateBitmap.getHeight() + divideHeight / scale / 2 + textHeight / 2);

        int padding = Utility2.dpToPx(activity, 10);

        canvas.drawText("总收入: ", padding, startY, paint);
        float outWidth = paint.measureText("总支出: ");

        int defaultInColor = skinConfig.getColor("skin_color_form_curve_view_in_color");
        if (defaultInColor == -1) {
            defaultInColor = ContextCompat.getColor(activity, R.color.skin_color_form_curve_view_in_color);
        }

        paint.setColor(defaultInColor);
        paint.setTextSize(Utility2.dpToPx(activity, 19));

        // The amount starts right after the label width measured at 17 dp, but it is drawn at 19
        // dp in the income colour.
        canvas.drawText(inAmount, padding + paint.measureText("总收入: "), startY, paint);
        float outAmountWidth = paint.measureText(outAmount);

        paint.setColor(defaultSecondTextColor);
        paint.setTextSize(Utility2.dpToPx(activity, 17));

        // 总支出靠右对齐
        startX = (int) (itemWidth - outWidth - outAmountWidth - padding);
        // startX right-aligns label plus amount at padding from the right edge. On a 1080 px card
        // with a 150 px label, a 200 px amount and 30 px padding, the label starts at 700 and the
        // amount at 850.
        canvas.drawText("总支出: ", startX, startY, paint);

        int defaultOutColor = skinConfig.getColor("skin_color_form_curve_view_out_color");
        if (defaultOutColor == -1) {
            defaultOutColor = ContextCompat.getColor(activity, R.color.skin_color_form_curve_view_out_color);
        }
        paint.setColor(defaultOutColor);
        paint.setTextSize(Utility2.dpToPx(activity, 19));

        //计算并绘制总支出
        canvas.drawText(outAmount, startX + outWidth, startY, paint);

        canvas.save();

        //绘制分隔线
        int defaultDividerColor = skinConfig.getColor("skin_color_divider");
        if (defaultDividerColor == -1) {
            defaultDividerColor = ContextCompat.getColor(activity, R.color.skin_color_divider);
        }

        // The divider runs across the full width at the boundary where the totals band ends and
        // the list image begins.
        paint.setColor(defaultDividerColor);
        //绘制分隔线
        canvas.drawLine(0, dateBitmap.getHeight() + divideHeight / scale - 2, itemWidth, dateBitmap.getHeight() + divideHeight / scale, paint);

        canvas.save();

        // The list image starts directly below the header image and the totals band.
        canvas.drawBitmap(listBitmap, 0, dateBitmap.getHeight() + divideHeight / scale, null);

        canvas.save();

        String mQrCodeText = "长按识别图中二维码,下载青禾账簿";
        float dWidth = paint.measureText(mQrCodeText);
        // The QR image is centred horizontally, with its bottom edge 40 dp plus half the text
        // height above the card's bottom; the caption baseline sits 15 dp plus half the text
        // height above that bottom.
        canvas.drawBitmap(qrCodeBitmap, (itemWidth - qrCodeBitmap.getWidth()) / 2, tBitmapHeight - textHeight / 2 - Utility2.dpToPx(activity, 40) - qrCodeBitmap.getHeight(), null);

        canvas.save();

        paint.setColor(defaultDividerColor);
        paint.setTextSize(Utility2.dpToPx(activity, 16));

        canvas.drawText(mQrCodeText, itemWidth / 2 - dWidth / 2, tBitmapHeight - textHeight / 2 - Utility2.dpToPx(activity, 15), paint);

        canvas.save();
        canvas.restore();

        return bitmap;
    }

    /**
     * Decodes a drawable resource. When viewWidth is non-zero and differs from the decoded width,
     * it scales the image uniformly to that width and recycles the unscaled decode; a 720 px
     * resource with viewWidth 1080 gives scale 1.5. viewWidth 0 keeps the original size. The
     * factor used is left in the static scale field.
     */
    private static Bitmap loadScaledBitmap(Context context, int viewWidth, int id) {
        Bitmap riZhiBitmapBack = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), id);
        int riZhiBitmapBackWidth = riZhiBitmapBack.getWidth();
        scale = 1;
        if (viewWidth != 0 && viewWidth != riZhiBitmapBackWidth) {
            scale = (float) viewWidth / riZhiBitmapBackWidth;
        }
        if (scale != 1) {
            Matrix cMatrix = new Matrix();
            cMatrix.postScale(scale, scale);
            Bitmap scaleBackRiZhiBitmap = Bitmap.createBitmap(riZhiBitmapBack, 0, 0, riZhiBitmapBack.getWidth(), riZhiBitmapBack.getHeight(), cMatrix, false);
            riZhiBitmapBack.recycle();
            riZhiBitmapBack = scaleBackRiZhiBitmap;
        }
        return riZhiBitmapBack;
    }


    /**
     * Returns two strings: the year, then the day as MM/dd followed by three spaces and the
     * Chinese weekday name. Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the
     * switch maps them in that order.
     */
    private static List<String> buildDateLines(Calendar calendar) {
        List<String> dates = new ArrayList<>();

        SimpleDateFormat mCurrentDaySdf = new SimpleDateFormat("MM/dd");
        String mCurrentDayString = mCurrentDaySdf.format(calendar.getTime());
        String mCurrentYear = String.valueOf(calendar.get(Calendar.YEAR));
        String mCurrentWeek = null;
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK);
        switch (weekIndex) {
            case 1:
                mCurrentWeek = "星期天";
                break;
            case 2:
                mCurrentWeek = "星期一";
                break;
            case 3:
                mCurrentWeek = "星期二";
                break;
            case 4:
                mCurrentWeek = "星期三";
                break;
            case 5:
                mCurrentWeek = "星期四";
                break;
            case 6:
                mCurrentWeek = "星期五";
                break;
            case 7:
                mCurrentWeek = "星期六";
                break;
        }

        dates.add(mCurrentYear);
        dates.add(mCurrentDayString + "   " + mCurrentWeek);
        return dates;
    }

    /**
     * Writes the bitmap as JPEG at quality 90 to camera/dayaccount.jpg under the external cache
     * dir, replacing any earlier file. It then inserts the file into MediaStore and asks the media
     * scanner to index it. Write errors and a FileNotFoundException from the insert are only
     * printed, and the path is returned even after a failed write.
     */
    public static String saveBitmapToGallery(Context context, Bitmap bitmap) {
        File file = new File(context.getExternalCacheDir(), "camera/dayaccount.jpg");
        // mkdirs creates the camera folder on first use; without it the FileOutputStream
        // constructor would fail.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream whether compress succeeded or threw.
            Utility2.closeQuietly(outputStream);
        }

        String path = file.getAbsolutePath();
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(), path, "camera/dayaccount.jpg", null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // 最后通知图库更新
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));

        return path;
    }

    /**
     * Alias of recyclerViewToBitmap with the same arguments.
     */
    public static Bitmap captureView(RecyclerView recyclerView, int removeFirstCount) {
        return recyclerViewToBitmap(recyclerView, removeFirstCount);
    }

    /**
     * Saves the bitmap as JPEG under the external cache dir at relativePath and returns the
     * absolute path, or null when writing fails.
     */
    public static String saveBitmap(Context context, String relativePath, Bitmap bitmap) {
        // When there is no external cache dir, the app's internal cache dir is used instead.
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File file = new File(dir, relativePath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            // The path is returned only after compress and flush finish; any exception gives null,
            // and finally still closes the stream.
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        } finally {
            Utility2.closeQuietly(outputStream);
        }
    }

    /**
     * The forms share picture: the type tabs with their indicator, a line with the date range
     * (or the picked year/month), then the list image, on the window background colour.
     */
    public static Bitmap createShareImage(BaseActivity activity, Bitmap listImage, View typesView, View indicatorView,
                                          int typeIndex, boolean customDateRange, int[] pickerYearMonth,
                                          String dateRangeText) {
        // The output width follows the list image. Tabs and indicator are captured only when they
        // have a non-zero laid-out size; otherwise they are left out and take no height.
        int width = listImage.getWidth();
        Bitmap types = typesView != null && typesView.getWidth() > 0 && typesView.getHeight() > 0
                ? drawView(typesView) : null;
        Bitmap indicator = indicatorView != null && indicatorView.getWidth() > 0 && indicatorView.getHeight() > 0
                ? drawView(indicatorView) : null;
        String dateText;
        // The picked year and month are used only when the range is not custom and the array holds
        // at least two values; they are joined with the 年 and 月 suffixes. In every other case
        // dateRangeText is shown, with null shown as no text.
        if (customDateRange || pickerYearMonth == null || pickerYearMonth.length < 2) {
            dateText = dateRangeText == null ? "" : dateRangeText;
        } else {
            dateText = pickerYearMonth[0] + "年" + pickerYearMonth[1] + "月";
        }
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(Utility2.dpToPx(activity, 14));
        textPaint.setColor(Utility2.getSkinColor(activity, R.color.skin_color_text_primary));
        // A fixed 36 dp band holds the date line between the captured views and the list.
        int textHeight = Utility2.dpToPx(activity, 36);
        int height = (types == null ? 0 : types.getHeight()) + (indicator == null ? 0 : indicator.getHeight())
                + textHeight + listImage.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Utility2.getSkinColor(activity, R.color.skin_color_bg_white));
        int top = 0;
        if (types != null) {
            canvas.drawBitmap(types, 0, top, null);
            top += types.getHeight();
        }
        if (indicator != null) {
            canvas.drawBitmap(indicator, 0, top, null);
            top += indicator.getHeight();
        }
        float textWidth = textPaint.measureText(dateText);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // FontMetrics top is negative and bottom positive, so (textHeight - bottom - top) / 2
        // centres the text box in the band. With a 108 px band, top -15 and bottom 4, the baseline
        // lies 59.5 px below the band's top.
        canvas.drawText(dateText, (width - textWidth) / 2f, top + (textHeight - fm.bottom - fm.top) / 2f, textPaint);
        top += textHeight;
        canvas.drawBitmap(listImage, 0, top, null);
        return result;
    }

    /**
     * Draws the view at its current size and state into a new bitmap. The view must already be
     * laid out; createShareImage checks this through a non-zero width and height.
     */
    private static Bitmap drawView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Lays the view out at the given size and returns its drawing cache, a bitmap held by the view
     * itself.
     */
    private static Bitmap viewToBitmap(View view, int width, int height) {
        view.layout(0, 0, width, height);
        view.buildDrawingCache();
        return view.getDrawingCache();
    }
}
