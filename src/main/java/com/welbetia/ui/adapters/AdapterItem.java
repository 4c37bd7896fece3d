package com.welbetia.ui.adapters;

/**
 * A row of a list that can be shown pressed (while the user drags it, for instance).
 */
public interface AdapterItem<T> extends BindableItem<T> {

    void setPressed(boolean pressed);
}
