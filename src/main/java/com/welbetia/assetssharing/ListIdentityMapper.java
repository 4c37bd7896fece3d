package com.welbetia.assetssharing;

import java.util.List;

final class ListIdentityMapper<T, R> implements b.b.d.g_2 {
    public static final ListIdentityMapper INSTANCE;

    @Override
    public final R a(Object obj) {
    	List list = (List) obj;
    	c.c.b.i.b(list, "it");
        // Returns the list unchanged so that concatMapIterable emits its photos one by one.
        return (R) list;
    }
    
    ListIdentityMapper() {
        
    }
    
    static {
        INSTANCE = new ListIdentityMapper();
    }
}
