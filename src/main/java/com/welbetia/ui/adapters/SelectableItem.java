package com.welbetia.ui.adapters;

/**
 * A row that shows whether it is the selected one (the adapter tells it on each bind).
 */
public interface SelectableItem<T> extends BindableItem<T> {
    void setSelected(boolean selected);
}
