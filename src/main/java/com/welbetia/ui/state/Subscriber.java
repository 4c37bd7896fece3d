/*
 * Receives each new state a Store produces after reducing an action.
 */
package com.welbetia.ui.state;

public interface Subscriber<S extends State> {

    void onChange(S state);

}
