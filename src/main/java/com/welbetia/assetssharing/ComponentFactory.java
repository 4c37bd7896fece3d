/*
 * Lazy initializer that returns the component from AlaskaComponentHolder each time it is invoked.
 */
package com.welbetia.assetssharing;

final class ComponentFactory implements kotlin.jvm.functions.Function0 {

	public static final ComponentFactory INSTANCE = new ComponentFactory();

	@Override
	public final Object invoke() {
		return AlaskaComponentHolder.getComponent();
	}
}
