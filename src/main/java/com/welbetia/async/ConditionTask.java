package com.welbetia.async;

/**
 * A {@link Task2} under the name some callers give it.
 */
public interface ConditionTask extends Task2 {
}
