/*
 * Static helpers that copy varargs values into new ArrayLists sized to the argument count, boxing
 * primitives one by one, and unbox Integer or Boolean lists back into primitive arrays. castTo
 * builds a new list of unchecked casts, so an element of the wrong type only fails later, when it
 * is read as T.
 */
package com.fenvelin.libs.util;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtils {
    /**
     * Each argument becomes one element, in order. A call with no arguments gives an empty list,
     * and an explicit null array argument throws NullPointerException at objects.length.
     */
    public static ArrayList<Object> buildArrayList(Object... objects) {
        ArrayList<Object> list = new ArrayList<>(objects.length);
        for (Object object : objects) {
            list.add(object);
        }
        return list;
    }

    /**
     * Java picks this overload over the Object one when every argument is a String, so the result
     * is typed ArrayList<String>.
     */
    public static ArrayList<String> buildArrayList(String... strings) {
        ArrayList<String> list = new ArrayList<>(strings.length);
        for (String string : strings) {
            list.add(string);
        }
        return list;
    }

    public static ArrayList<Integer> buildIntegerArrayList(int... ints) {
        ArrayList<Integer> list = new ArrayList<>(ints.length);
        for (int integer : ints) {
            list.add(integer);
        }
        return list;
    }

    public static ArrayList<Float> buildFloatArrayList(float... floats) {
        ArrayList<Float> list = new ArrayList<>(floats.length);
        for (Float f : floats) {
            list.add(f);
        }
        return list;
    }

    public static ArrayList<Double> buildDoubleArrayList(double... doubles) {
        ArrayList<Double> list = new ArrayList<>(doubles.length);
        for (Double f : doubles) {
            list.add(f);
        }
        return list;
    }

    public static ArrayList<Boolean> buildBooleanArrayList(boolean... booleans) {
        ArrayList<Boolean> list = new ArrayList<>(booleans.length);
        for (Boolean f : booleans) {
            list.add(f);
        }
        return list;
    }

    public static <T, U> ArrayList<T> castTo(ArrayList<U> list) {
        ArrayList<T> result = new ArrayList<>(list.size());
        for (U object : list) {
            result.add((T)object);
        }
        return result;
    }

    /**
     * Each element is auto-unboxed, so a null element throws NullPointerException. An empty list
     * gives a zero-length array.
     */
    public static boolean[] toBooleanArray(List<Boolean> list) {
        boolean[] result = new boolean[list.size()];
        for (int i=0; i<list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    public static int[] toIntArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i=0; i<list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }
}
