package com.ralnevan.android.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A thumb button of the notification details: thumb 1 is up, 0 is down; vote 1 means voted, 0 not.
 * Drawn as a triangle pointing up or down, filled in colour when voted, grey outline when not.
 */
class ThumbVoteView extends View {

    private static final int SIZE_DIP = 24;

    private int thumb;
    private int vote;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ThumbVoteView(Context context, int thumb, int vote) {
        super(context);
        this.thumb = thumb;
        this.vote = vote;
    }

    public int getVote() {
        return vote;
    }

    public void setVote(int thumb, int vote) {
        this.thumb = thumb;
        this.vote = vote;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (SIZE_DIP * getResources().getDisplayMetrics().density + 0.5f);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec),
                resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float inset = Math.min(w, h) / 8;

        path.reset();
        if (thumb == 1) {
            path.moveTo(w / 2, inset);
            path.lineTo(w - inset, h - inset);
            path.lineTo(inset, h - inset);
        } else {
            path.moveTo(inset, inset);
            path.lineTo(w - inset, inset);
            path.lineTo(w / 2, h - inset);
        }
        path.close();

        if (vote == 1) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(thumb == 1 ? 0xFF2E9E3E : 0xFFD03030);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, inset / 2));
            paint.setColor(0xFF909090);
        }
        canvas.drawPath(path, paint);
    }
}
