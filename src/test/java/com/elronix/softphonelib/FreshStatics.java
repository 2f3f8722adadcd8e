package com.elronix.softphonelib;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dialog.SoftphoneDialog;

/**
 * The statics of the app and the engine as a fresh process has them: the classes stay loaded
 * between tests, so a test base keeps them before its first test and puts them back after each.
 */
public class FreshStatics {

    private static Map<Field, Object> initial = null;

    public static void keep() throws IllegalAccessException {
        if (initial != null) return;
        initial = new HashMap<>();
        for (Class<?> c : new Class<?>[]{SoftPhoneActivity.class, SoftPhoneApplication.class, SoftphoneDialog.class,
                ContactListFragment.class, FavouriteListFragment.class, ViewPagerAdapter.class})
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    initial.put(f, copy(f.get(null)));
                }
    }

    public static void restore() throws IllegalAccessException {
        for (Map.Entry<Field, Object> e : initial.entrySet()) e.getKey().set(null, copy(e.getValue()));
    }

    /** The engine fills its lists in place: each test gets its own copy of the first ones. */
    private static Object copy(Object v) {
        return v instanceof ArrayList ? new ArrayList<>((ArrayList<?>) v) : v;
    }
}
