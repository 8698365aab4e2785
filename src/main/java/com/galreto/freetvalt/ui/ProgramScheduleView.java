/*
 * Draws one channel's programme guide as a horizontal timeline of up to eight programmes that
 * overlap the next four hours, with a cursor at the current time. Callers switch it between a
 * loading message (showLoading) and a listing (setPrograms); each call replaces the stored list
 * and status and requests a redraw. onDraw and the accessibility text both filter through
 * visiblePrograms against the current clock, so what is shown moves with time. While attached to a
 * window, a self-reposting runnable redraws every 30 seconds so the cursor and the heading's clock
 * keep up.
 */
package com.galreto.freetvalt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.galreto.freetvalt.R;
import com.galreto.freetvalt.model.ProgramInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Renders the program schedule as a timeline.
 *
 * <p>Only programmes within a fixed four-hour window, at most eight of them, are shown.</p>
 */
public final class ProgramScheduleView extends View {

    /**
     * Four hours in seconds (14400); a programme starting at or after now plus this is left out.
     */
    private static final long HORIZON_SECONDS = 4L * 60L * 60L;
    /**
     * Caps the visible list; the first eight overlapping programmes in the caller's order are kept
     * and later ones are dropped.
     */
    private static final int MAX_PROGRAMS = 8;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint headingPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 24-hour clock, so a start time of 20:05 prints as "20:05".
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.FRENCH);
    /**
     * Repaints and reposts itself every 30 seconds; onAttachedToWindow starts it and
     * onDetachedFromWindow removes it.
     */
    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            invalidate();
            postDelayed(this, 30_000L);
        }
    };

    /**
     * Replaced by each setter rather than changed in place.
     */
    private List<ProgramInfo> programs = new ArrayList<>();
    private String channelName = "";
    /**
     * Drawn only when no programme falls in the window, in place of the timeline.
     */
    private String status = "Sélectionnez une chaîne pour afficher son programme.";

    /** Creates a non-focusable schedule surface. */
    public ProgramScheduleView(Context context) {
        super(context);
        setFocusable(false);
        backgroundPaint.setColor(context.getColor(R.color.freetv_surface));
        cursorPaint.setColor(context.getColor(R.color.freetv_red_light));
        // The cursor line and its triangle marker share this 3dp paint.
        cursorPaint.setStrokeWidth(dp(3));

        headingPaint.setColor(context.getColor(R.color.freetv_text_secondary));
        headingPaint.setTextSize(sp(12));
        headingPaint.setFakeBoldText(true);

        timePaint.setColor(context.getColor(R.color.freetv_red_light));
        timePaint.setTextSize(sp(11));
        timePaint.setFakeBoldText(true);

        titlePaint.setColor(0xffffffff);
        titlePaint.setTextSize(sp(13));
        titlePaint.setFakeBoldText(true);
    }

    /** Clears stale listings and displays a loading state. */
    public void showLoading(String channelName) {
        // A null name becomes "" so later isEmpty checks never see null.
        this.channelName = channelName == null ? "" : channelName;
        this.programs = new ArrayList<>();
        status = "Chargement du guide…";
        // The announced text is the status, followed by a space and the channel name when one is
        // set.
        setContentDescription(status + (this.channelName.isEmpty() ? "" : " " + this.channelName));
        invalidate();
    }

    /** Updates the schedule with a copy of the given programmes. */
    public void setPrograms(String channelName, List<ProgramInfo> programs) {
        this.channelName = channelName == null ? "" : channelName;
        // Copying the list means later changes to the caller's list do not alter what is drawn. The
        // unavailable message shows whenever no programme is in the window, a null list included.
        this.programs = programs == null ? new ArrayList<>() : new ArrayList<>(programs);
        // Kept for the case where nothing falls in the window; with visible programmes this text
        // is neither drawn nor announced.
        status = "Guide des programmes indisponible.";
        // Built from the clock at this call, so it lists what is on air now.
        setContentDescription(accessibleScheduleDescription());
        invalidate();
    }

    /**
     * Produces text such as "Guide des programmes de <channel>. 20:00, <title>. 21:00, <title>",
     * or the channel part followed by the status when nothing is visible.
     */
    private String accessibleScheduleDescription() {
        StringBuilder description = new StringBuilder("Guide des programmes");
        if (!channelName.isEmpty()) description.append(" de ").append(channelName);
        // Programme start and end are compared in epoch seconds and multiplied by 1000 only to
        // build a Date.
        long now = System.currentTimeMillis() / 1000L;
        List<ProgramInfo> visible = visiblePrograms(now);
        if (visible.isEmpty()) return description.append(". ").append(status).toString();
        for (ProgramInfo program : visible) {
            description.append(". ")
                    .append(timeFormat.format(new Date(program.start * 1000L)))
                    .append(", ")
                    .append(program.title);
        }
        return description.toString();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a repeat attach from leaving two ticks queued.
        removeCallbacks(clockTick);
        postDelayed(clockTick, 30_000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this the runnable would keep reposting itself after the view leaves the window.
        removeCallbacks(clockTick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float radius = dp(10);
        canvas.drawRoundRect(new RectF(0f, 0f, width, height), radius, radius, backgroundPaint);

        long now = System.currentTimeMillis() / 1000L;
        String title = "PROGRAMMES";
        if (!channelName.isEmpty()) title += "  •  " + channelName;
        // Gives a heading such as "PROGRAMMES  •  <channel>  •  MAINTENANT 20:15"; the channel
        // part is skipped when the name is empty.
        title += "  •  MAINTENANT " + timeFormat.format(new Date(now * 1000L));
        canvas.drawText(title, dp(14), dp(18), headingPaint);

        List<ProgramInfo> visible = visiblePrograms(now);
        // With no visible programmes only the heading and status are drawn; no blocks or cursor.
        if (visible.isEmpty()) {
            canvas.drawText(status, dp(14), dp(51), titlePaint);
            return;
        }

        // The timeline begins at the earlier of now and the first visible programme's start, so a
        // programme already on air is shown from its beginning.
        long start = Math.min(now, visible.get(0).start);
        // Starting one second after start keeps the span positive; the loop then extends it to the
        // latest visible end.
        long end = start + 1L;
        for (ProgramInfo program : visible) end = Math.max(end, program.end);
        // Example: now=1000, programmes 400–1600 and 1600–2800 give start=400, end=2800,
        // span=2400.
        long span = Math.max(1L, end - start);

        float left = dp(10);
        float right = width - dp(10);
        float top = dp(27);
        float bottom = height - dp(8);
        // Floored at 1 so a view narrower than its margins still yields a positive width.
        float timelineWidth = Math.max(1f, right - left);

        for (int index = 0; index < visible.size(); index++) {
            ProgramInfo program = visible.get(index);
            // Seconds map linearly to pixels; with the example above and a 1000px timeline, the
            // first block runs from left to left+500.
            float programLeft = left + ((Math.max(start, program.start) - start) * timelineWidth) / span;
            float programRight = left + ((Math.min(end, program.end) - start) * timelineWidth) / span;
            // Very short programmes still get at least a 2dp sliver.
            programRight = Math.max(programLeft + dp(2), programRight);
            // The end bound is exclusive, so a programme ending exactly now is not current.
            boolean current = program.start <= now && now < program.end;
            // The current programme is dark red; others alternate two colours by position so
            // neighbours stay distinct.
            blockPaint.setColor(current
                    ? getContext().getColor(R.color.freetv_red_dark)
                    : (index % 2 == 0 ? getContext().getColor(R.color.freetv_surface_elevated)
                    : getContext().getColor(R.color.freetv_border)));
            // A 1dp inset on each side leaves a visible gap between adjacent blocks.
            RectF block = new RectF(programLeft + dp(1), top, programRight - dp(1), bottom);
            canvas.drawRoundRect(block, dp(6), dp(6), blockPaint);

            // Text gets 6dp padding on each side; blocks with under 18dp left for text show colour
            // only.
            float availableWidth = Math.max(0f, block.width() - dp(12));
            if (availableWidth < dp(18)) continue;
            // Clipping to the block keeps the time and title from spilling onto neighbouring
            // blocks; restoreToCount removes the clip afterwards.
            int clip = canvas.save();
            canvas.clipRect(block);
            float textLeft = block.left + dp(6);
            canvas.drawText(timeFormat.format(new Date(program.start * 1000L)), textLeft, top + dp(15), timePaint);
            // The title is cut with an ellipsis to fit the padded width.
            CharSequence ellipsizedTitle = TextUtils.ellipsize(program.title, titlePaint, availableWidth, TextUtils.TruncateAt.END);
            canvas.drawText(ellipsizedTitle.toString(), textLeft, top + dp(34), titlePaint);
            canvas.restoreToCount(clip);
        }

        if (start <= now && now <= end) {
            // In the example, now=1000 places the cursor 600*1000/2400 = 250px from left.
            float cursorX = left + (timelineWidth * (now - start)) / span;
            canvas.drawLine(cursorX, top - dp(3), cursorX, bottom, cursorPaint);
            // A downward triangle 10dp wide sits over the top of the cursor line.
            Path marker = new Path();
            marker.moveTo(cursorX - dp(5), top - dp(3));
            marker.lineTo(cursorX + dp(5), top - dp(3));
            marker.lineTo(cursorX, top + dp(4));
            marker.close();
            canvas.drawPath(marker, cursorPaint);
        }
    }

    /**
     * Keeps only programmes whose end is after now and whose start is before the horizon, in the
     * list's own order, stopping at MAX_PROGRAMS.
     */
    private List<ProgramInfo> visiblePrograms(long now) {
        List<ProgramInfo> visible = new ArrayList<>();
        long horizon = now + HORIZON_SECONDS;
        for (ProgramInfo program : programs) {
            if (program.end <= now || program.start >= horizon) continue;
            visible.add(program);
            if (visible.size() >= MAX_PROGRAMS) break;
        }
        return visible;
    }

    /**
     * Converts density-independent units to pixels; at density 2, dp(10) is 20px.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float sp(float value) {
        // Uses the scaled density, which includes the user's font size setting, so text sizes
        // follow it.
        return value * getResources().getDisplayMetrics().scaledDensity;
    }
}
