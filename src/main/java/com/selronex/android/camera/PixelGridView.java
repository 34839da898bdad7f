/*
 * Custom View that draws a grid of numColumns by numRows cells, fills the cells flagged in
 * cellChecked, and draws the lines between cells in white. Cell size is worked out again whenever
 * the view size or either count changes.
 */
package com.selronex.android.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PixelGridView extends View {

    private int numColumns, numRows;
    private int cellWidth, cellHeight;
    private boolean[][] cellChecked;

    /**
     * Despite its name, this paint is set to white and is used only for the grid lines.
     */
    private Paint blackPaint = new Paint();

    public PixelGridView(Context context) {
        this(context, null);
    }

    public PixelGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        blackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        blackPaint.setColor(Color.WHITE);
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
        calculateDimensions();
    }

    public int getNumColumns() {
        return numColumns;
    }

    public void setNumRows(int numRows) {
        this.numRows = numRows;
        calculateDimensions();
    }

    public int getNumRows() {
        return numRows;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        calculateDimensions();
    }

    private void calculateDimensions() {
        // Until both counts are nonzero, nothing is sized, which also avoids dividing by zero.
        if (numColumns == 0 || numRows == 0) {
            return;
        }

        // Integer division leaves the remainder uncovered. For example, a width of 1080 over 7
        // columns gives 154 per cell, so the last 2 pixels lie past the grid.
        cellWidth = getWidth() / numColumns;
        cellHeight = getHeight() / numRows;

        // Every recalculation makes a new array, so all check flags are cleared.
        cellChecked = new boolean[numColumns][numRows];

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // cellChecked is still null until calculateDimensions has run with both counts set.
        if (numColumns == 0 || numRows == 0) {
            return;
        }

        int width = getWidth();
        int height = getHeight();

        for (int i = 0; i < numColumns; i++) {
            for (int j = 0; j < numRows; j++) {
                if (cellChecked[i][j]) {
                    canvas.drawRect(i * cellWidth, j * cellHeight,
                            (i + 1) * cellWidth, (j + 1) * cellHeight,
                            null);
                }
            }
        }

        // Starting at 1 draws only the inner lines, columns minus one of them, and none at the
        // outer edges.
        for (int i = 1; i < numColumns; i++) {
            canvas.drawLine(i * cellWidth, 0, i * cellWidth, height, blackPaint);
        }

        for (int i = 1; i < numRows; i++) {
            canvas.drawLine(0, i * cellHeight, width, i * cellHeight, blackPaint);
        }
    }
}
