/*
 * A zoom control: a percentage label above a seek bar whose 0-100 progress maps linearly onto zoom
 * factors 0.2 to 3.0. Changes are reported through ZoomListener, and tapping the label snaps back
 * to 100%. The bar shows itself and hides itself: every show, hide or drag first cancels any
 * pending animation and timer, and the end of a drag or an unlock schedules a fade-out two seconds
 * later. The timer field is shared between the UI thread and the timer callback, and scheduleHide
 * only acts if its own timer is still the current one.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ZoomBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener
{
    private Timer timer;
    private TextView label;
    private SeekBar seekBar;
    private ZoomListener listener;

    public ZoomBar(Context context)
    {
        this(context, null);
    }

    public ZoomBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ZoomBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.zoom_bar, this, true);
        label = findViewById(R.id.textView);
        label.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetZoom();
            }
        });
        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        // The 0-100 range is what progressToZoom, zoomToProgress and updateLabel all assume.
        seekBar.setMax(100);
    }

    // Maps seek bar progress (0-100) to a zoom factor between 0.2 and 3.0
    private float progressToZoom(int progress)
    {
        return progress / 100.0f * 2.8f + 0.2f;
    }

    /**
     * Clamps to 0-100 and rounds: a zoom of 1.0 gives 0.8/2.8*100+0.5 = 29.07, which becomes
     * progress 29.
     */
    private int zoomToProgress(float zoom)
    {
        float value = (zoom - 0.2f);
        if( value < 0 )
            value = 0;
        int progress = (int) (value / 2.8f * 100 + 0.5);
        if ( 100 < progress )
            progress = 100;
        return progress;
    }

    private void cancelTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    private void updateLabel()
    {
        // Shows the zoom as a rounded percent, 2.8 per step plus 20, so progress 29 reads "101%"
        // rather than "100%".
        int value = (int) (2.8f * seekBar.getProgress() + 20.0f + 0.5);
        label.setText(String.valueOf(value) + "%");
    }

    /**
     * Progress 29 only maps back to a zoom of 1.012 and a label of 101%, so the exact 1.0 and
     * "100%" are set directly after setValue.
     */
    private void resetZoom()
    {
        setValue(1.0f);
        label.setText("100%");

        if (listener != null)
        {
            listener.onZoomChanged(1.0f);
            listener.onZoomEnd();
        }
    }

    /**
     * Replaces any pending hide with a fresh two-second one; if a show, hide or drag cancels it
     * first, the bar stays as it is.
     */
    public void scheduleHide()
    {
        clearAnimation();
        cancelTimer();

        // The Handler is bound to the calling thread, so this must run on a thread with a Looper,
        // such as the UI thread, for the hide to be posted back there.
        final Handler handler = new Handler();
        // A daemon timer thread, so a pending hide never keeps the process alive.
        final Timer hideTimer = new Timer(true);
        timer = hideTimer;
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // hide cancels and clears the timer here on the UI thread. A timer
                        // scheduled or cancelled since this one fired keeps the bar.
                        if (timer == hideTimer)
                            hide(true);
                    }
                });
            }
        }, 2000L);
    }

    public void hide(boolean smooth)
    {
        clearAnimation();
        cancelTimer();

        if (smooth)
        {
            // A smooth hide fades out over one second and only becomes INVISIBLE when the fade
            // ends.
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(1000);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
            startAnimation(animation);
        }
        else
            setVisibility(View.INVISIBLE);
    }

    /**
     * Clears the pending hide first, so a bar shown here stays until something calls scheduleHide
     * or hide.
     */
    public void show(boolean smooth)
    {
        clearAnimation();
        cancelTimer();

        if (smooth)
        {
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(300L);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
            startAnimation(animation);
        }
        else
            setVisibility(View.VISIBLE);
    }

    /**
     * Fires for both user drags and setValue calls; the listener gets the zoom mapped from the
     * bar's current progress, e.g. 50 gives 1.6.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        updateLabel();
        if (listener != null)
        {
            float value = progressToZoom(seekBar.getProgress());
            listener.onZoomChanged(value);
        }
    }

    /**
     * Cancelling the pending hide keeps the bar from fading while the user drags.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        clearAnimation();
        cancelTimer();

        updateLabel();
        if (listener != null)
            listener.onStart();

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * After a drag the listener hears onZoomEnd, and the bar fades two seconds later unless it is
     * touched again.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        updateLabel();
        if (listener != null)
            listener.onZoomEnd();

        scheduleHide();
    }

    /**
     * Shows or hides at once, with no fade, and drops any pending hide.
     */
    public void setExpanded(boolean expanded)
    {
        if (expanded)
            show(false);
        else
            hide(false);
    }

    // While locked the bar stays shown, with no hide pending; unlocking schedules the hide.
    public void setLocked(boolean locked)
    {
        if (locked)
            show(getVisibility() != View.VISIBLE);
        else
            scheduleHide();
    }

    /**
     * Unlocking means the bar hides two seconds later.
     */
    public void reset()
    {
        setLocked(false);
    }

    public void setListener(ZoomListener listener)
    {
        this.listener = listener;
    }

    /**
     * Takes a zoom factor, not a progress value; it is clamped and rounded by zoomToProgress, so
     * the stored zoom can differ from the value given.
     */
    public void setValue(float value)
    {
        int progress = zoomToProgress(value);
        seekBar.setProgress(progress);
    }

    public interface ZoomListener
    {
        void onStart();
        void onZoomEnd();
        void onZoomChanged(float value);
    }
}
