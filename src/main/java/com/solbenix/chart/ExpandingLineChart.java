package com.solbenix.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Line chart with one line per series. It has no size of its own and expands to the size its
 * layout gives it; the page sets the height through getLayoutParams(). Nothing is drawn until
 * setParams is called, or when no coloured series has a point.
 */
public class ExpandingLineChart extends View {
    /**
     * Labels of an axis with this format go through the matching formatter of ChartParams. Any
     * other format prints the plain number.
     */
    public static final int FORMAT_CUSTOM = 1;

    private static final int Y_LABEL_COUNT = 5;

    private ChartParams params = null;
    private final NumberFormat plainFormat = NumberFormat.getInstance();
    private final float density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();
    private final Path areaPath = new Path();

    public ExpandingLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        areaPaint.setStyle(Paint.Style.FILL);
        dotPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(Color.LTGRAY);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setParams(ChartParams params) {
        this.params = params;
        invalidate();
    }

    private String formatX(double x) {
        return params.xLabelFormat == FORMAT_CUSTOM ? params.xLabelFormatter.format(x) : plainFormat.format(x);
    }

    private String formatY(double y) {
        return params.yLabelFormat == FORMAT_CUSTOM ? params.yLabelFormatter.format(y) : plainFormat.format(y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (params == null || params.series == null) {
            return;
        }
        ChartOptions options = params.options;

        // Every series widens the x range, including the uncoloured ones that are not drawn.
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        for (ArrayList<ChartPoint> points : params.series) {
            for (ChartPoint p : points) {
                minX = Math.min(minX, p.x);
                maxX = Math.max(maxX, p.x);
            }
        }
        if (options.useMinX) {
            minX = options.minX;
        }
        if (options.useMaxX) {
            maxX = options.maxX;
        }

        // The y range comes from the drawn series. With autoScale only the points inside the x
        // range count.
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < params.series.size(); i++) {
            if (params.colors.get(i) == null) {
                continue;
            }
            for (ChartPoint p : params.series.get(i)) {
                if (options.autoScale && (p.x < minX || p.x > maxX)) {
                    continue;
                }
                minY = Math.min(minY, p.y);
                maxY = Math.max(maxY, p.y);
            }
        }
        if (Double.isInfinite(minY) || Double.isInfinite(minX) || Double.isInfinite(maxX)) {
            return;
        }
        // A single x or y value is widened so it lands in the middle of the chart.
        if (maxX <= minX) {
            minX -= 1;
            maxX += 1;
        }
        if (maxY <= minY) {
            double pad = minY == 0 ? 1 : Math.abs(minY) * 0.1;
            minY -= pad;
            maxY += pad;
        }

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        float gap = 4 * density;

        String[] yLabels = new String[Y_LABEL_COUNT];
        float yLabelWidth = 0;
        for (int k = 0; k < Y_LABEL_COUNT; k++) {
            yLabels[k] = formatY(minY + (maxY - minY) * k / (Y_LABEL_COUNT - 1));
            yLabelWidth = Math.max(yLabelWidth, textPaint.measureText(yLabels[k]));
        }

        int xLabelCount = options.xLabelCount;
        String[] xLabels = new String[Math.max(xLabelCount, 0)];
        for (int k = 0; k < xLabels.length; k++) {
            xLabels[k] = formatX(minX + (maxX - minX) * xFraction(k, xLabels.length));
        }

        // The plot area leaves room for the y labels on the left, the x labels below and half a
        // label at the other edges.
        float left = getPaddingLeft() + yLabelWidth + gap;
        float right = getWidth() - getPaddingRight() - gap;
        if (xLabels.length > 0) {
            left = Math.max(left, getPaddingLeft() + textPaint.measureText(xLabels[0]) / 2);
            right = Math.min(right, getWidth() - getPaddingRight() - textPaint.measureText(xLabels[xLabels.length - 1]) / 2);
        }
        float top = getPaddingTop() + textHeight / 2;
        float bottom = getHeight() - getPaddingBottom() - textHeight - gap;
        if (right <= left || bottom <= top) {
            return;
        }

        // grid lines and y labels
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for (int k = 0; k < Y_LABEL_COUNT; k++) {
            float y = bottom - (bottom - top) * k / (Y_LABEL_COUNT - 1);
            canvas.drawLine(left, y, right, y, gridPaint);
            canvas.drawText(yLabels[k], left - gap, y + textHeight / 2 - fm.descent, textPaint);
        }

        // x labels, spread evenly over the x range. A label equal to the one before it (two
        // positions in the same year, say) is left out.
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int k = 0; k < xLabels.length; k++) {
            if (k > 0 && xLabels[k].equals(xLabels[k - 1])) {
                continue;
            }
            float x = left + (right - left) * (float) xFraction(k, xLabels.length);
            canvas.drawLine(x, bottom, x, bottom + gap / 2, gridPaint);
            canvas.drawText(xLabels[k], x, bottom + gap - fm.ascent, textPaint);
        }

        float dotRadius = 3 * density;
        canvas.save();
        canvas.clipRect(left - dotRadius, top - dotRadius, right + dotRadius, bottom + dotRadius);
        for (int i = 0; i < params.series.size(); i++) {
            String color = params.colors.get(i);
            ArrayList<ChartPoint> points = params.series.get(i);
            if (color == null || points.isEmpty()) {
                continue;
            }
            int c = Color.parseColor(color);

            linePath.reset();
            for (int j = 0; j < points.size(); j++) {
                ChartPoint p = points.get(j);
                float x = (float) (left + (p.x - minX) / (maxX - minX) * (right - left));
                float y = (float) (bottom - (p.y - minY) / (maxY - minY) * (bottom - top));
                if (j == 0) {
                    linePath.moveTo(x, y);
                }
                else {
                    linePath.lineTo(x, y);
                }
            }

            // The area closes the line down to the bottom of the plot area, below the first and
            // the last point.
            if (params.showArea && points.size() > 1) {
                float firstX = (float) (left + (points.get(0).x - minX) / (maxX - minX) * (right - left));
                float lastX = (float) (left + (points.get(points.size() - 1).x - minX) / (maxX - minX) * (right - left));
                areaPath.set(linePath);
                areaPath.lineTo(lastX, bottom);
                areaPath.lineTo(firstX, bottom);
                areaPath.close();
                areaPaint.setColor(c);
                areaPaint.setAlpha(60);
                canvas.drawPath(areaPath, areaPaint);
            }

            linePaint.setColor(c);
            canvas.drawPath(linePath, linePaint);

            if (params.showDots) {
                dotPaint.setColor(c);
                for (ChartPoint p : points) {
                    float x = (float) (left + (p.x - minX) / (maxX - minX) * (right - left));
                    float y = (float) (bottom - (p.y - minY) / (maxY - minY) * (bottom - top));
                    canvas.drawCircle(x, y, dotRadius, dotPaint);
                }
            }
        }
        canvas.restore();
    }

    /**
     * Position of label k of count along the axis, from 0 to 1. A single label sits in the middle.
     */
    private static double xFraction(int k, int count) {
        return count == 1 ? 0.5 : (double) k / (count - 1);
    }

    /**
     * Turns an axis value into its label text.
     */
    public interface LabelFormatter {
        String format(double value);
    }

    public static class ChartPoint {
        public double x;
        public double y;

        public ChartPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class ChartOptions {
        /**
         * When true, only the points inside the x range set the y range.
         */
        public boolean autoScale;
        /**
         * When set, minX and maxX bound the x axis instead of the points.
         */
        public boolean useMinX;
        public boolean useMaxX;
        public double minX;
        public double maxX;
        public int xLabelCount = 4;
    }

    /**
     * labels, series and colors share their indices. A series whose colour is null is not drawn,
     * but its points still widen the x range. Colours are strings such as "#390099".
     */
    public static class ChartParams {
        public ChartOptions options = new ChartOptions();
        public boolean showArea;
        public boolean showDots;
        public ArrayList<String> labels;
        public ArrayList<ArrayList<ChartPoint>> series;
        public ArrayList<String> colors;
        public int xLabelFormat;
        public int yLabelFormat;
        public LabelFormatter xLabelFormatter;
        public LabelFormatter yLabelFormatter;
    }
}
