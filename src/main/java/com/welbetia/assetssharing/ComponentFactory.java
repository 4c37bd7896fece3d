package com.welbetia.assetssharing;

/**
 * Stateless. It resolves the application component from AlaskaComponentHolder each time it is
 * called.
 */
final class ComponentFactory implements c.c.a.a_2 {

	public static final ComponentFactory INSTANCE = new ComponentFactory();

	@Override
	public final Object a() {
		return AlaskaComponentHolder.getComponent();
	}
}
