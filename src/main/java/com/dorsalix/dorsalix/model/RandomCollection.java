/*
 * Picks items at random with odds proportional to their weights, storing each item under the
 * running weight total in a sorted map.
 */
package com.dorsalix.dorsalix.model;

import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;

public class RandomCollection<E> {
    private final NavigableMap<Double, E> map = new TreeMap<>();
    private final Random random;
    private double total = 0;

    private RandomCollection(Random random) {
        this.random = random;
    }

    RandomCollection() {
        this(new Random());
    }

    public void add(double weight, E result) {
        if (weight <= 0) return;
        total += weight;
        map.put(total, result);
    }

    /**
     * For example, weights 0.2 and 0.15 give keys 0.2 and 0.35, so a draw of 0.3 takes the second
     * item. An empty collection throws.
     */
    public E next() {
        double value = random.nextDouble() * total;
        return map.ceilingEntry(value).getValue();
    }
}
