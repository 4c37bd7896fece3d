package com.welbetia.ui.state;

/**
 * A simple functional interface with method that accepts current [State] object
 * and [Action] object and results into new [State] that is created according to [action]
 * and [currentState]
 *
 * @param <S> the type of the state that is processed and created by reducer function
 * @param <A> the type of the action that can modify state
 */
public interface Reducer<S extends State, A extends Action> {

    /**
     * The purpose of the method is to create and return new [State] instance
     * based on [currentState] and [action] properties.
     *
     * @param currentState the [State] object that currently set in [Store]
     * @param action       [Action] that is dispatched to [Store]
     * @return [State] object that is the result of the [currentState] modification based on [action] data
     */
    S reduce(S currentState, A action);

}
