/*
 * A drawer whose content holds a ScrubberView, a SeekBar and a label. The handle TextView shows
 * "position / count" only while the scrubber or seek bar is being touched. Selecting an item in
 * the scrubber updates the label and the seek bar, and dragging the seek bar moves the scrubber
 * selection. Clicking an item posts a JumpEvent on the default EventBus, and a selected ViewPager
 * page snaps the scrubber to it. onFinishInflate wires the views and must run first, and
 * setMIBIssue supplies the data that the selection listener reads.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.ScrubberAdapter;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.utils.Logger;

import de.greenrobot.event.EventBus;

public class ScrubberDrawer extends HandleDrawer implements ViewPager.OnPageChangeListener {

    private MIBIssue issue;
    private TextView handleText;

    /**
     * Active means opaque white text on the handle background drawable; inactive makes both text
     * and background fully transparent, so the handle keeps its space but shows nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setHandleActive(boolean visible) {
        if (visible) {
            handleText.setTextColor(0xff_ff_ff_ff);
            // setBackground exists only from Jelly Bean on; older platforms need
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                handleText.setBackground(getResources().getDrawable(R.drawable.scrubber_handle_background));
            } else {
                handleText.setBackgroundDrawable(getResources().getDrawable(R.drawable.scrubber_handle_background));
            }

        } else {
            handleText.setTextColor(0x00_00_00_00);
            handleText.setBackgroundColor(0x00_00_00_00);
        }
    }

    public ScrubberDrawer(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrubberDrawer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout's handle view must be a TextView or this cast throws.
        handleText = (TextView) getHandle();

        final View content = getContent();
        final TextView verticalName = (TextView) content.findViewById(R.id.scrubberVerticalName);
        final ScrubberView scrubber = (ScrubberView) content.findViewById(R.id.scrubber);

        // do we touch the scrubber ?
        scrubber.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // show the handle while the scrubber is touched
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setHandleActive(true);
                }
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    setHandleActive(false);
                }

                // Returning false only observes the touch, so the scrubber still handles scrolling
                // and clicks itself.
                return false;
            }
        });

        final SeekBar seekBar = (SeekBar) content.findViewById(R.id.scrubberSeekBar);

        // if we have an item selected in the scrubber we want to set the vertical name
        scrubber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Converts the zero-based position to one-based, e.g. position 0 of 12 items shows
                // "1 / 12".
                handleText.setText((position + 1) + " / " + scrubber.getAdapter().getCount());
                // Relies on setMIBIssue having set issue, with verticals indexed by the same
                // positions as the adapter.
                final String name = issue.verticals.get(position).name;
                verticalName.setText(name);

                // setProgress reports fromUser as false, so onProgressChanged below does not call
                // setSelection again.
                seekBar.setProgress(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // if we have clicked on an item in the scrubber we post a jump event
        scrubber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                Logger.info("ScrubberDrawer", "I'm clicked! " + position);
                // populate event object
                JumpEvent jumpEvent = new JumpEvent();
                jumpEvent.mVerticalPosition = position;
                // post
                EventBus.getDefault().post(jumpEvent);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {

                // Only user drags move the scrubber, which avoids a loop with the progress set in
                // onItemSelected.
                if (fromUser) {
                    scrubber.setSelection(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setHandleActive(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setHandleActive(false);
            }
        });
        // The handle starts hidden until the first touch.
        setHandleActive(false);

        content.findViewById(R.id.scrubber_indicator).setBackgroundColor(getResources().getColor(R.color.scrubber_indicator_color));
    }

    public void setMIBIssue(final MIBIssue issue) {
        this.issue = issue;

        final ScrubberAdapter adapter = new ScrubberAdapter(getContext().getResources(), this.issue);
        final ScrubberView scrubber = (ScrubberView) getContent().findViewById(R.id.scrubber);
        final SeekBar seekBar = (SeekBar) getContent().findViewById(R.id.scrubberSeekBar);

        scrubber.setAdapter(adapter);
        // A max of count - 1 makes the progress range match item positions, e.g. 12 items give
        // progress 0 to 11.
        seekBar.setMax(adapter.getCount() - 1);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        // snap the scrubber to the selected page after 500 milliseconds
        if (getHandler() != null) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ScrubberView) findViewById(R.id.scrubber)).setSelection(position);

                }
            }, 500);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
