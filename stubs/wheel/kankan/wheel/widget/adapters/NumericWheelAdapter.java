/*
 * Stand-in for the kankan wheel widget's numeric adapter (see WheelView): the whole numbers from
 * min to max, one item each.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter {
    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /** The layout of one item: unused, since the NumberPicker draws its items itself. */
    public void setItemResource(int itemResource) {
    }

    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    public CharSequence getItemText(int index) {
        return Integer.toString(minValue + index);
    }
}
