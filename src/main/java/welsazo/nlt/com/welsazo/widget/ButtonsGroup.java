/*
 * Builds a titled row of toggle-style buttons inside a settings layout, either from XML attributes
 * or from a list of video sizes shown as resolution labels. Both constructors end in setElements,
 * which reuses or inflates the nested layouts, creates one button per element and wires each click
 * to setValueButton. In normal mode the clicked button is shown selected and the others deselected
 * before OnValueChangedListener gets the position. When elements_count is given, buttons instead
 * get fixed pictures by index, state styling is skipped, and BtnGroupOnItemClickListener is also
 * told the position.
 */
package welsazo.nlt.com.welsazo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.activity.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

public class ButtonsGroup extends LinearLayout
{
    private LinearLayout mainLayout;
    TextView titleView;
    private LinearLayout buttonsLayout;
    /**
     * Rebuilt on every setElements call, in display order; an index here is the position passed to
     * listeners.
     */
    List<Button> buttons;
    int elementCount = 0;
    Context context;
    /**
     * When true, selecting one button leaves the others as they are; nothing in this class sets
     * it.
     */
    boolean mMultipleChoice = false;
    private static final String TAG = ButtonsGroup.class.getSimpleName();
    OnValueChangedListener listener;
    private LinearLayout settingsItemRootLayout;
    /**
     * True only when elements_count was nonzero: buttons show pictures and setButtonState does
     * nothing.
     */
    private boolean isEmptyStrings;
    private BtnGroupOnItemClickListener onItemClickListener;
    /**
     * Read by the click handlers at click time, so setId changes the id reported even for buttons
     * already created.
     */
    int id;

    public interface OnValueChangedListener {
        void onValueChanged(int value, View v, int id);
    }

    public interface BtnGroupOnItemClickListener {
        void onItemClick(int position);
    }

    public ButtonsGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        CharSequence[] textAttr;
        CharSequence titleAttr;

        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.entries,
                R.attr.settings_title,
                R.attr.elements_count,
        });

        textAttr = typedArray.getTextArray(0);
        titleAttr = typedArray.getText(1);
        int count = typedArray.getInt(2,0);
        typedArray.recycle();
        id = getId();
        // A nonzero elements_count switches to picture mode; entries, when present, still override
        // the count inside setElements.
        if (count == 0) {
            elementCount = textAttr.length;
        } else {
            isEmptyStrings = true;
            elementCount = count;
        }
        setElements(textAttr, titleAttr);
    }

    public ButtonsGroup(Context context, List<Size> workingSizes) {
        super(context);
        this.context = context;
        String [] resolutionsArray = new String[workingSizes.size()];
        // Walks the list from the end, so sizes with heights 480, 720, 1080 in that order become
        // labels 1080p, 720p, 480p.
        for (int i = workingSizes.size()-1, j = 0; i >= 0; i--, j++) {
            resolutionsArray[j] = String.valueOf(workingSizes.get(i).getHeight())+"p";
        }
        setElements(resolutionsArray, context.getResources().getString(R.string.resolution_box_name));
    }

    @Override
    public void setId(int id) {
        // Only the field used in listener callbacks changes; super.setId is not called.
        this.id = id;
    }

    public void setOnItemClickListener(BtnGroupOnItemClickListener btnGroupOnItemClickListener) {
        onItemClickListener = btnGroupOnItemClickListener;
    }

    public void setOnValueChangedListener(OnValueChangedListener l) {
        listener = l;
    }

    public void setValue(int pos, View v, int id) {
        if (listener != null)
        listener.onValueChanged(pos, v, id);
    }

    public void setElements(CharSequence[] values, CharSequence title) {
        int length = values != null ? values.length : 0;
        // A missing or empty array keeps the count already set, so picture mode keeps its count
        // and the buttons get blank labels.
        if (length != 0) elementCount = length;
        if (elementCount == 0) {
            Log.e("BUTTONS GROUP", "no text entries!");
        }
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true, inflate returns this view itself, so the removeAllViews on it
        // below clears the whole group before it is rebuilt.
        if (settingsItemRootLayout == null) settingsItemRootLayout = (LinearLayout) inflater.inflate(R.layout.view_settings_root, this, true);

        if (mainLayout == null) mainLayout = (LinearLayout) inflater.inflate(R.layout.view_multi_state_root, settingsItemRootLayout, false);

        settingsItemRootLayout.removeAllViews();
        settingsItemRootLayout.addView(mainLayout);
        mainLayout.removeAllViews();

        titleView = (TextView) inflater.inflate(R.layout.title_settings, mainLayout, false);

        if (title != null && title.length() != 0) titleView.setText(title);
        mainLayout.addView(titleView);

        if (buttonsLayout == null) buttonsLayout = (LinearLayout) inflater.inflate(R.layout.buttons_layout_root, mainLayout, false);
        buttonsLayout.removeAllViews();
        mainLayout.addView(buttonsLayout);

        // Inflated fresh on each call and added after mainLayout; the one from an earlier call is
        // dropped by the removeAllViews above.
        View divider = inflater.inflate(R.layout.divider, buttonsLayout, false);
        buttons = new ArrayList<>();

        for(int i = 0; i < elementCount; i++) {
            final int position = i;
            final Button button = (Button) inflater.inflate(R.layout.toggle_button, buttonsLayout, false);
            button.setText(values != null ? values[i] : "");
            if (!isEmptyStrings) {
                setButtonState(button, false);
            } else {
                setButtonPic(i, button);
            }
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValueButton(position, v, id);
                    // In picture mode onItemClickListener is called without a null check, so it
                    // must be set before the first click.
                    if (isEmptyStrings) {
                        onItemClickListener.onItemClick(position);
                    }
                }
            });

            buttonsLayout.addView(button);
            buttons.add(button);
        }

        settingsItemRootLayout.addView(divider);
    }

    private void setButtonPic(int i, Button b) {
        // Indexes that match none of the SettingsActivity constants keep the background from the
        // toggle_button layout.
        switch (i) {
            case SettingsActivity.YOUTUBE_BTN:
                b.setBackgroundResource(R.drawable.circle_button_youtube);
                break;
            case SettingsActivity.FB_BTN:
                b.setBackgroundResource(R.drawable.circle_button_facebook);
                break;
            case SettingsActivity.INSTAGRAM_BTN:
                b.setBackgroundResource(R.drawable.circle_button_instagram);
                break;
            case SettingsActivity.DROPBOX_BTN:
                b.setBackgroundResource(R.drawable.circle_button_dropbox);
                break;
        }
    }

    /**
     * Sets selection without notifying any listener; with three buttons and index 1, button 1
     * turns on and buttons 0 and 2 off, while an index out of range turns all off.
     */
    public void setStateByIndex(int index) {
        for (int i = 0; i < buttons.size(); i++) {
            if (i == index) {
                setButtonState(buttons.get(i), true);
            } else  if (!mMultipleChoice) {
                setButtonState(buttons.get(i), false);
            }
        }
    }

    public void setButtonState(View button, boolean state) {
        // Does nothing in picture mode or for null, so pictures set by setButtonPic are not
        // replaced.
        if (!isEmptyStrings && button != null){
            button.setSelected(state);
            if (state) {
                button.setBackgroundResource(R.drawable.circle_button_on);
            } else  {
                button.setBackgroundResource(R.drawable.circle_button_off);
            }
            if (button instanceof Button)
                ((Button) button).setTextAppearance(context, state ? R.style.WhiteBoldText : R.style.PrimaryNormalText);
        }
    }

    /**
     * Same selection rule as setStateByIndex, then reports pos, the clicked view and id through
     * setValue, which skips the call if no listener is set.
     */
    public void setValueButton(int pos, View v, int id) {
        for (int i = 0 ; i < buttons.size() ; i++) {
            if (i == pos) {
                setButtonState(buttons.get(i), true);
            } else  if (!mMultipleChoice) {
                setButtonState(buttons.get(i), false);
            }
        }
        setValue(pos, v, id);
    }
}
