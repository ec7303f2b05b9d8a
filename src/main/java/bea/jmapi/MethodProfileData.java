package bea.jmapi;

import oracle.jrockit.os.Timing;

/**
 * Holds method profile counters in a shared array. Free slots are
 * chained into a free list through the array itself.
 */
public final class MethodProfileData {
    /**
     * Free slots hold the index of the next free slot instead of a counter. The last free slot
     * holds -1 until the array grows.
     */
    public static long[] data = new long[30]; // Always contains the latest array
    private static int firstFree;
    private static int numEntries;

    static { init(0, -1); }

    private MethodProfileData() {}

    private static void init(int start, int next) {
	int i;
	// Chains slots start..length-1 into a free list, and the last one links to next.
	for (i=start; i<data.length; i++) {
	    data[i] = i+1;
	}
	data[i-1] = next;
    }

    private static void resize() {
	int len = data.length;
	// Grows by 50 slots. For example, 30 becomes 80, slots 30..79 are chained, and slot 79 links
	// to the old head.
	long[] newData = new long[len+50];
	System.arraycopy(data, 0, newData, 0, len);
	data = newData;
	init(len, firstFree);
	firstFree = len;
    }

    public static synchronized int newEntry() {
	int size = data.length;
	// Grows only when every slot is in use.
	if (size==numEntries) {
	    resize();
	}
	int res = firstFree;
	firstFree = (int)data[firstFree];
	numEntries++;
	// Clears the free-list link so the counter starts at zero.
	data[res]=0;
	return res;
    }

    public static synchronized void release(int index) {
	// The index must be in use. It becomes the new head of the free list.
	data[index] = firstFree;
	firstFree = index;
	numEntries--;
	}

    /** Increments the invocation counter at the given index. */
    public static void invoke(int index) {
	// Reading the field once keeps the bounds check and the increment on the same array, even if
	// resize swaps it.
	long[] l = data; // save the array reference in a local variable
	l[index]++;
    }

    /** Returns the current counter time. */
    public static long time() {
	return Timing.counterTime();
    }
  
    /** Adds the time elapsed since the given start time to the counter at index. */
    public static void timing(int index, long time) {
	long[] l = data; // save the array reference in a local variable
	// time must be an earlier result of time(). The difference is added in raw counter units.
	l[index]+=time()-time;
    }

    public static long get(int index) {
	return data[index];
    }
}
