/*
 * Layout holding a left label, a right label and a divider image, letting callers set each label's
 * text, set each child's visibility and get the label views themselves.
 */
package com.welbetia.ui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A view with two labels and a divider line.
 */
public final class DualLabelLayout extends LinearLayout {
    
    
    private TextView leftLabelView;
    private TextView rightLabelView;
    private ImageView dividerView; 

    
    /**
     * Calls setText only when the new text differs from the current text by equals, so an
     * unchanged value skips setText and the work it triggers; the right label works the same way.
     */
    public void setLeftLabel(String text) {
        if (!leftLabelView.getText().equals(text)) {
            leftLabelView.setText(text);
        }
    }
    
    public void setRightLabel(String text) {
        if (!rightLabelView.getText().equals(text)) { 
            rightLabelView.setText(text);
        }
    }
    
    public void setLeftLabelViewVisibility(int visible) {
        leftLabelView.setVisibility(visible);
    }
    
    public void setRightLabelViewVisibility(int visible) {
        rightLabelView.setVisibility(visible);
    }
    
    public void setDividerLineViewVisibility(int visible) {
        dividerView.setVisibility(visible);
    }
    
    public TextView getLeftLabel() {
        return leftLabelView;
    }
    
    public TextView getRightLabel() {
        return rightLabelView;
    }

    protected DualLabelLayout(Context context) {
        super(context);
    }
    
}
