/*
 * Stand-in for the Bloom filter of the serialization library (io.moderne.serialization.bloom),
 * which cannot be had here. A scalable Bloom filter over int keys:
 * construct(bits, growth) starts from a filter's bit words (an empty array: nothing added yet),
 * kept as they are, and adds keys to slices of its own. Each slice takes one key per 32 bits with
 * 12 hashes; when the newest is full, a new slice starts whose size grows by the given fraction over
 * the one before, at least 2^16 bits. So construct(new long[0], 1.0) gives an empty filter whose
 * slices double in size, with a false-positive rate near one in a million a slice.
 */
package io.moderne.serialization.bloom;

import java.util.ArrayList;
import java.util.List;

public final class Bloom {
    private static final int HASHES = 12;
    private static final int BITS_PER_KEY = 32;
    private static final int MIN_WORDS = 1 << 10;

    private final List<long[]> slices = new ArrayList<>();
    private final double growth;
    private long keysInNewest;

    private Bloom(double growth) {
        this.growth = growth;
    }

    public static Bloom construct(long[] bits, double growth) {
        Bloom bloom = new Bloom(growth);
        if (bits.length > 0) {
            bloom.slices.add(bits.clone());
            bloom.keysInNewest = capacity(bits);
        }
        return bloom;
    }

    public void add(int key) {
        if (slices.isEmpty() || keysInNewest >= capacity(newest())) {
            int words = slices.isEmpty() ? MIN_WORDS : (int) Math.max(MIN_WORDS, newest().length * (1 + growth));
            slices.add(new long[words]);
            keysInNewest = 0;
        }
        long[] slice = newest();
        for (int i = 0; i < HASHES; i++) {
            long bit = bit(key, i, slice);
            slice[(int) (bit >>> 6)] |= 1L << bit;
        }
        keysInNewest++;
    }

    public boolean mayContain(int key) {
        for (long[] slice : slices) {
            boolean all = true;
            for (int i = 0; i < HASHES && all; i++) {
                long bit = bit(key, i, slice);
                all = (slice[(int) (bit >>> 6)] & (1L << bit)) != 0;
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private long[] newest() {
        return slices.get(slices.size() - 1);
    }

    private static long capacity(long[] slice) {
        return (long) slice.length * 64 / BITS_PER_KEY;
    }

    /**
     * The i-th bit of a key in a slice, by double hashing over a 64-bit mix of the key.
     */
    private static long bit(int key, int i, long[] slice) {
        long h = key * 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 32)) * 0xD6E8FEB86659FD93L;
        h ^= h >>> 32;
        long h1 = h & 0xFFFFFFFFL;
        long h2 = (h >>> 32) | 1;
        return Math.floorMod(h1 + i * h2, (long) slice.length * 64);
    }
}
