// Small working replacement for FancyButtons' FancyButton, which is not served here: a button with
// a rounded, bordered background in a normal and a pressed/focused colour.

package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class FancyButton extends AppCompatButton {
    private int mBackgroundColor = Color.WHITE;
    private int mBorderColor = Color.GRAY;
    private int mFocusBackgroundColor = Color.LTGRAY;

    public FancyButton(Context context) {
        super(context);
        updateBackground();
    }

    /**
     * Only the standard button attributes take effect from attrs. The library's own custom XML
     * attributes, colours among them, are not read, so colours must be set through the setters.
     */
    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateBackground();
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        updateBackground();
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
        updateBackground();
    }

    public void setFocusBackgroundColor(int color) {
        mFocusBackgroundColor = color;
        updateBackground();
    }

    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, makeShape(mFocusBackgroundColor));
        states.addState(new int[] {android.R.attr.state_focused}, makeShape(mFocusBackgroundColor));
        states.addState(new int[] {}, makeShape(mBackgroundColor));
        setBackground(states);
    }

    private GradientDrawable makeShape(int color) {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setStroke(Math.round(2 * density), mBorderColor);
        shape.setCornerRadius(4 * density);
        return shape;
    }
}
