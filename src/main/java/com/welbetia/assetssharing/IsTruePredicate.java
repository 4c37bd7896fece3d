package com.welbetia.assetssharing;

final class IsTruePredicate<T> implements b.b.d.p {
    public static final IsTruePredicate INSTANCE;
    
    @Override
    public final boolean a(Object obj) {
    	Boolean value = (Boolean) obj;
    	c.c.b.i.b(value, "it");
        // Passes only true values, so false ones are filtered out.
        return value;
    }
    
    IsTruePredicate() {
        
    }
    
    static {
        INSTANCE = new IsTruePredicate();
    }
}
