/*
 * Stand-in for Android-PickerView's OptionsPickerView (com.bigkoo:pickerview, not served by any registry we reach).
 * A dialog with one column, or three linked NumberPicker columns; "确定" reports the chosen indices.
 */
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> {
    private final AlertDialog dialog;
    private final NumberPicker[] wheels = new NumberPicker[3];
    private ArrayList<T> options1;
    private ArrayList<ArrayList<T>> options2;
    private ArrayList<ArrayList<ArrayList<T>>> options3;
    private OnOptionsSelectListener listener;

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    public OptionsPickerView(Context context) {
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < wheels.length; i++) {
            wheels[i] = new Wheel(context, i);
            row.addView(wheels[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        dialog = new AlertDialog.Builder(context)
                .setView(row)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onOptionsSelect(wheels[0].getValue(), wheels[1].getValue(), wheels[2].getValue());
                        }
                    }
                })
                .create();
    }

    /**
     * linkage is ignored here: each column is always refilled from the selection to its left. In
     * the library, the columns are linked only when linkage is true.
     */
    public void setPicker(ArrayList<T> options1, ArrayList<ArrayList<T>> options2,
                          ArrayList<ArrayList<ArrayList<T>>> options3, boolean linkage) {
        this.options1 = options1;
        this.options2 = options2;
        this.options3 = options3;
        wheels[1].setVisibility(options2 == null ? View.GONE : View.VISIBLE);
        wheels[2].setVisibility(options3 == null ? View.GONE : View.VISIBLE);
        fill(0);
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
        wheels[0].setWrapSelectorWheel(cyclic1);
        wheels[1].setWrapSelectorWheel(cyclic2);
        wheels[2].setWrapSelectorWheel(cyclic3);
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    /** Refills one column from the selection to its left; setting its value refills the next. */
    private void fill(int column) {
        List<T> list;
        if (column == 0) {
            list = options1;
        } else if (column == 1 && options2 != null) {
            list = options2.get(wheels[0].getValue());
        } else if (column == 2 && options3 != null) {
            list = options3.get(wheels[0].getValue()).get(wheels[1].getValue());
        } else {
            return;
        }
        String[] names = new String[Math.max(list.size(), 1)];
        names[0] = "";
        for (int i = 0; i < list.size(); i++) {
            names[i] = String.valueOf(list.get(i));
        }
        NumberPicker wheel = wheels[column];
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(names.length - 1);
        wheel.setDisplayedValues(names);
        wheel.setValue(0);
    }

    /** A column whose value, set by scrolling or by setValue, refills the columns to its right. */
    private class Wheel extends NumberPicker implements NumberPicker.OnValueChangeListener {
        private final int column;

        Wheel(Context context, int column) {
            super(context);
            this.column = column;
            setOnValueChangedListener(this);
        }

        @Override
        public void setValue(int value) {
            super.setValue(value);
            fill(column + 1);
        }

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            fill(column + 1);
        }
    }
}
