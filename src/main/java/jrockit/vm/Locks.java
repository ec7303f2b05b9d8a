/*
 * Implements Java monitor enter, exit, wait, notify and park on top of a 32-bit lock word read at
 * offset 4 of each object. An uncontended enter stores the caller's thread index in the word's low
 * bits with one CAS (a thin lock). Under contention a thread first spins and yields in
 * waitForThinRelease, then inflates the object to a fat lock whose index selects an ObjectMonitor
 * in the shared monitors table. Monitor fields are only changed while the caller holds the word's
 * reservation bit, taken by getMonitorAndReserve and dropped by releaseMonitorReservation or by
 * deflation. Enter returns a lock token whose low three bits tell monitorExit how to release it,
 * and queued threads get ownership through per-thread lock states that the releasing thread clears
 * or signals.
 */
package jrockit.vm;

import jrockit.annotations.NoInline;
import jrockit.annotations.NoSafePoint;

public final class Locks extends VM {

	// Thread states used internally
	private static final int THREAD_ACTIVE=0;
	/**
	 * WAITING is set by wait and moved to BLOCKED by notify; a queued thread whose state reaches 0
	 * has been handed the fat monitor by unlockFatInternal.
	 */
	private static final int THREAD_WAITING=-1;
	private static final int THREAD_BLOCKED=-2; // waiting to access fat monitor
	private static final int THREAD_SPINBLOCKED=-3; // spinning for fat monitor
	
	// Thread states according to java.lang.Thread
	private static final int THREAD_STATE_RUNNABLE = 0x0005;
	private static final int THREAD_STATE_SLEEPING = 0x00e1;
	private static final int THREAD_STATE_IN_OBJECT_WAIT = 0x0191;
	private static final int THREAD_STATE_IN_OBJECT_WAIT_TIMED = 0x01a1;
	private static final int THREAD_STATE_PARKED = 0x0291;
	private static final int THREAD_STATE_PARKED_TIMED = 0x02a1;
	private static final int THREAD_STATE_BLOCKED_ON_MONITOR_ENTER = 0x0401;

	private static final int INITIAL_MON_SIZE = 16;
	/**
	 * Largest value that fits in the 22 bits (mask 0x00FFFFFC shifted right by 2) where a fat lock
	 * word keeps its monitor index.
	 */
	private static final int MAX_MONITOR_INDEX = 4194303;
	/**
	 * Indexed by the monitor index stored in a fat lock word and grown by doubling in
	 * createMonitor; this table, freeMonitors, nFreeMonitors and maxUsedMonitor are only changed
	 * while bit 0 of monitorLock's lock word is held through spinLockEnter.
	 */
	private static ObjectMonitor monitors[] = new ObjectMonitor[INITIAL_MON_SIZE];
	/**
	 * Stack of indices returned by releaseMonitor; these are reused before maxUsedMonitor grows.
	 */
	private static int freeMonitors[] = new int[INITIAL_MON_SIZE];
	/**
	 * Next never-used index; it equals monitors.length when the table is full.
	 */
	private static int maxUsedMonitor=0;
	private static int nFreeMonitors=0;
	private static Object monitorLock = new Object();

	private static boolean threadContentionMonitoringIsEnabled = false;
	
	// results of checkAndTransferLazyLocked
	private static final int CHECKLAZY_NOT_UNLOCKED = 0;
	private static final int CHECKLAZY_UNLOCKED_BY_SUSPEND = 1;
	private static final int CHECKLAZY_UNLOCKED_CHEAP = 2;

	public static native void monitorEnterUnmatched(Object o);
	public static native void monitorExitUnmatched(Object o);
	private static native void convertThinLockedToFatLocked(Object o);
	private static native void convertFatLockedToThinLocked(Object o);
	private static native void profMonitorWait(Object o, long timeout);
	private static native void profMonitorWaited(Object o, boolean timedOut);
	private static native void profMonitorContendedEnter(Object o);
	private static native void profMonitorContendedEntered(Object o);
	private static native void reportFatalMonitorOverflowError(int current, int limit);
	
	/**
	 * Returns false only when the token is tagged 5, the tag that monitorExit releases with no
	 * store.
	 */
	public static boolean monitorEnterForced(Object o) throws Throwable {	
		long tmp = Memory.objectAsAddress(monitorEnter(o));
		return ((tmp & 7) != 5);
	}
	
	public static void monitorExitForced(Object o) throws Throwable {	
		// Bit 0 set means a fat lock, released through unlockFat with the monitor reserved;
		// otherwise a tag-1 token is built so monitorExit clears the thin owner.
		if ((Memory.getInt(o,4L)&0x00000001) == 1)
			unlockFat(o,Threads.getCurrentVMThread(),getMonitorAndReserve(o));
		else 
			monitorExit(Memory.getLockToken(o,1));
	}

	// Thread index of the thin lock owner, or -1 if the object is fat locked
	private static int getThinLockOwner(Object o) {
		// For a low short of 0x0048 bit 0 is clear and the owner index is 0x0048; for 0x004D bit 0
		// is set and -1 is returned.
		short r = (short)(Memory.getShort(o,4L));
		return ((r & 1) == 0) ? (r & 0xFFFC) : -1;
	}

	/**
	 * Returns once bit 0 of the lock word is clear: on multiprocessors it polls
	 * monitorContendedPollCount times with monitorContendedSpinCount pauses between polls,
	 * otherwise it checks once, and it yields between rounds.
	 */
	private static void waitForSpinLockRelease(Object o) {
		while (true) {
			if (VM.isSMP) {
			  	for (int i = VM.monitorContendedPollCount; i > 0; i--) {
			    	for (int j = VM.monitorContendedSpinCount; j > 0; j--)
			      		Intrinsics.microPause();
			    	if ((Memory.getInt(o,4L)&0x00000001) == 0) return;
			  	}
			} else if ((Memory.getInt(o,4L)&0x00000001) == 0) return;

			Threads.yield();
		}
	}
	
	private static void spinLockEnter(Object o) {
		while (true) {
			// The expected value has bit 0 clear, so the CAS succeeds only when no one holds the
			// spin bit; any other change to the word also makes it retry.
			int t = Memory.getInt(o,4L)&0xFFFFFFFE;
			if (t == Memory.cas(o,4L,t, (t | 0x00000001)))
				return;
			
			waitForSpinLockRelease(o);
		}
	}
	
	private static void spinLockExit(Object o) {
		// A plain short store rather than a CAS, so only the holder of the spin bit may call this;
		// the release barrier publishes writes made under the lock before the bit clears.
		short t = (short)(Memory.getShort(o,4L)&0xFFFFFFFE);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	    Memory.setShort(o,4L,t);
	}
	
	private static void releaseMonitorReservation(Object o) {
		// Clears bit 1 with a plain store, so only the thread that set it in getMonitorAndReserve
		// may call this.
		short t = (short)(Memory.getShort(o,4L)&0xFFFFFFFD);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
		Memory.setShort(o,4L,t);
	}
	
	
	/**
	 * The slot holds the thread itself as a marker while a guarded section runs; if anything else
	 * was stored there meanwhile, it is thrown as a Throwable after the slot is cleared.
	 */
	private static void checkThreadStopException(Thread t) throws Throwable {
		Object r = Threads.getBlockThreadStop(t);
		Threads.setBlockThreadStop(t,null);
		if (r!=t)
			throw (Throwable)r;
	}
	
	
	public static boolean isMonitorReserved(Object o) {
		// Reserved means both bit 0 (fat) and bit 1 (reservation) are set, e.g. a low byte of 0x0F
		// for monitor index 3.
		if ((Memory.getInt(o,4L)&3)==3) return true;
		return false;
	}

	public static void waitForMonitorRelease(Object o) {
		while (true) {
			if (VM.isSMP) {
				for (int i = VM.monitorContendedPollCount; i > 0; i--) {
				    for (int j = VM.monitorContendedSpinCount; j > 0; j--)
				    	Intrinsics.microPause();
				    if (!isMonitorReserved(o)) return;
				}
			} else if (!isMonitorReserved(o)) return;
			Threads.yield();
		}
	}
	
	/**
	 * Returns null when the word is not fat, including after deflation. Otherwise it CASes bit 1
	 * on from a copy with bit 1 clear; if another thread holds the reservation the CAS fails and
	 * it waits, then rereads the word, since the object may have been deflated or given a new
	 * index meanwhile. A non-null result must be paired with releaseMonitorReservation or
	 * deflateFatLockAndUnlock.
	 */
	private static ObjectMonitor getMonitorAndReserve(Object o) {
		boolean contended = false;
		while (true) {
			int r = Memory.getInt(o,4L);
			// Here tIdx is the monitor index: word 0x0000000D gives 0xC >>> 2 = 3.
			int tIdx = (r&0x00FFFFFC) >>> 2;
			if ((r&1) != 1) return null;
			int t = r&0xFFFFFFFD;
			if (t == Memory.cas(o,4L,t,t|2)) {
				if (VM.lockProfilingEnabled) {
					long clazz = Reflect.IClassBlock.getCB(o);
					// The counter slot depends on whether at least one wait happened before the
					// reservation was won.
					if (contended)
						Reflect.IClassBlock.incrLockCounter(clazz, Reflect.offset(2570));
					else
						Reflect.IClassBlock.incrLockCounter(clazz, Reflect.offset(2569));
				}
				ObjectMonitor r1 = monitors[tIdx];
				Intrinsics.prefetch(r1);
				return r1;

			}
			waitForMonitorRelease(o);
			if (VM.lockProfilingEnabled)
				contended=true;
		}
	}
		
	public static boolean isThinLocked(Object o) {
		short r = Memory.getShort(o,4L);
		// False for a fat word and for a word whose owner bits are zero, which is an unlocked thin
		// word.
		if ((r&1) == 1) return false;
		if ((r&0xFFFC) == 0) return false;
		return true;
	}
	
	public static boolean isLockPotentiallyReserved(Object o) {
		int r = Memory.getInt(o,4L);
		if ((r&1) == 1) return false;
		if ((r&0xFFFC) == 0) return false;
		// Unlike isThinLocked this also returns false when the 0x00010000 bit is set, so only
		// words with that bit clear reach checkAndTransferLazyLocked.
		if ((r&0x00010000) != 0) return false;
		return true;
	}
	
	private static native int checkAndTransferLazyLocked(Object o);
	private static native int getNumberOfLocks(Object o);
	private static native void javaLockDoCooperativeUnlock();	
	private static native void lazyRevertNotify();
	private static native boolean checkIfThreadOwnsLock(Object o);

	/**
	 * Reverts counted since the last lazyRevertNotify call; it is reset to 0 whenever it reaches
	 * VM.lazyUnlockingRevertNotifyInterval.
	 */
	private static int lockProfNumLazyReverts = 0;

	// create each exception type once during class initialization
	static {
		new IllegalMonitorStateException();
		new InterruptedException();
		new IllegalArgumentException();
	}
	
	/** Wait for a lock to be thinlocked by someone else to reach a stable state.
	 *  This method will try to yield up to spinCount times, then it will use
	 *  a pollSleep. Note that this will not cause conversion to fat locking.
	 *  This method also resolves lazy locks.
	 */
	public static int waitForThinRelease(Object o, int spinCount) {		

		// Returns the remaining spinCount, which may be zero or negative; callers treat 0 or less
		// as a sign the thin lock stayed busy through every yield.
		while (true) {		
			if (VM.useLazyUnlocking)
				if (isLockPotentiallyReserved(o)) {
					// A lazily held lock may be released or transferred by the native check; here
					// the result only feeds profiling, and the loop then rechecks the word.
					int result = checkAndTransferLazyLocked(o);
					if (VM.lazyUnlockingRevertNotifyInterval != 0) {
						lockProfNumLazyReverts++;
						if (lockProfNumLazyReverts >= VM.lazyUnlockingRevertNotifyInterval) {
							lazyRevertNotify();
							lockProfNumLazyReverts = 0;
						}
					}
					if (VM.lockProfilingEnabled) {
						long clazz = Reflect.IClassBlock.getCB(o);
						if (result == CHECKLAZY_UNLOCKED_BY_SUSPEND)
							Reflect.IClassBlock.incrLockCounter(clazz, Reflect.offset(2571));	
						else if (result == CHECKLAZY_UNLOCKED_CHEAP)
							Reflect.IClassBlock.incrLockCounter(clazz, Reflect.offset(2572));	
					}
				}
		
			if (!isThinLocked(o)) return spinCount;

			if (VM.isSMP && spinCount > 0) {
				for (int k = VM.thinLockContendedPollCount; k > 0; k--) {
				    for (int j = VM.thinLockContendedSpinCount; j > 0; j--)
				      Intrinsics.microPause();
				    if (!isThinLocked(o)) return spinCount;
				}
			}
		
			if (spinCount>0) {
				Threads.yield();
			} else {
				// Once spinCount is used up, sleeps grow by 1 ms every two rounds: spinCount 0
				// gives 1 ms, -10 gives 6 ms, and -40 gives 21, capped to 20.
				int lockSleepMillis=-spinCount/2+1;
				Threads.sleep(lockSleepMillis>20?20:lockSleepMillis);
			}
			spinCount--;
		}
	}
	
	/**
	 * Slow path after the inline thin CAS failed; lock is the lock word the caller read.
	 */
	public static Object monitorEnterSecondStage(Object o, int lock) throws Throwable {
		if (VM.useLazyUnlocking)
			if (isLockPotentiallyReserved(o)) {
				int result = checkAndTransferLazyLocked(o);
				if (VM.lazyUnlockingRevertNotifyInterval != 0) {
					lockProfNumLazyReverts++;
					if (lockProfNumLazyReverts >= VM.lazyUnlockingRevertNotifyInterval) {	
						lazyRevertNotify();
						lockProfNumLazyReverts = 0;
					}
				}
				if (VM.lockProfilingEnabled) {
					long clazz = Reflect.IClassBlock.getCB(o);
					if (result == CHECKLAZY_UNLOCKED_BY_SUSPEND)
						Reflect.IClassBlock.incrLockCounter(clazz, Reflect.offset(2571));	
					else if (result == CHECKLAZY_UNLOCKED_CHEAP)
						Reflect.IClassBlock.incrLockCounter(clazz, Reflect.offset(2572));	
				}
				// When the lazy check reports the lock released, one more thin acquire is tried
				// before the hard path; null there means another thread took it first.
				if (result != CHECKLAZY_NOT_UNLOCKED) {
					Object r = lockThin(o,false);
					if (r!=null)
						return r;
				}
			}
	
		return monitorEnterSecondStageHard(o, lock);
	}


	/**
	 * Loops until the caller owns o, either through lockFat on a fat word or through lockThin on a
	 * thin one, and reports the thread as blocked on o for the whole time.
	 */
	public static Object monitorEnterSecondStageHard(Object o, int lock) throws Throwable {
		long currentVMThread= Threads.getCurrentVMThread();
		Thread currentThread=Threads.getThread(currentVMThread);
		// The spin budget is counted down across calls to waitForThinRelease rather than reset on
		// each round.
		int spinCount = VM.thinLockConvertToFatThreshold;
		int tIdx  = 0;
		boolean shouldConvert = false;
		boolean profileStarted = false;
		long millis = 0;
		Object tmp = null;
		Threads.setBlockingOnObject(currentThread,o);
		Threads.setThreadStatus(currentThread,THREAD_STATE_BLOCKED_ON_MONITOR_ENTER);
		if (VM.profMonitors) profMonitorContendedEnter(o);
		// Byte 9 of javaLockEnterControl turns the contention event on; its long at offset 0 is
		// the minimum duration reported.
		boolean jfrEnabled = Memory.getByte(javaLockEnterControl,9L)!=0;
		long started = jfrEnabled ? RNI.counterTime() : 0;

		while (true) {
			if ((lock&1) == 1)  {

				ObjectMonitor mon = getMonitorAndReserve(o);

				if (mon!=null) {
					// tIdx records a thread for the event: the queue tail's index if it has one,
					// else the current owner.
					if (mon.lockLast!=null) {
						long l = Threads.getVMThread(mon.lockLast);
						if (l != 0L) tIdx = Threads.getThreadIndex(l);
					}
					if (tIdx == 0) tIdx = mon.currentTIdx;
					// lockFat returns null when the object was deflated while this thread waited;
					// the loop then falls through to the thin path.
					tmp = lockFat(o,currentVMThread,mon,profileStarted);
					if (tmp!=null)
						break;
				}
			}

			// Only waits when the thin owner is another thread; the caller's own index means a
			// recursive enter that lockThin resolves.
			if ((lock&0xFFFC) != Threads.getThreadIndex(currentVMThread)) {
				Threads.setBlockingOnThreadIdx(currentThread,lock&0xFFFC);
				if (!profileStarted) {
					Threads.incrementMonitorBlockedCount(currentVMThread);
					profileStarted = true;
				}
				
				if (VM.threadContentionMonitoringIsSupported && threadContentionMonitoringIsEnabled)
					millis=System.currentTimeMillis();

				spinCount=waitForThinRelease(o, spinCount);
				lock = Memory.getInt(o,4L);
				
				// The word may have been inflated while waiting, in which case the fat branch is
				// retried.
				if ((lock&1) == 1)
					continue;

				// A used-up spin budget marks the lock for inflation once this thread gets it.
				if (spinCount <= 0)
					shouldConvert = true;

				if (VM.threadContentionMonitoringIsSupported && threadContentionMonitoringIsEnabled && millis>0) {
					Threads.incrementMonitorBlockedTime(currentVMThread,System.currentTimeMillis()-millis);
					millis=0; 
				}
			}

			// doReentry only selects the profiling counter; null means another thread won the CAS,
			// and the check restarts with a fresh word.
			tmp = lockThin(o, true);
			if (tmp == null) {
				lock = Memory.getInt(o,4L);
				continue;
			}

			// After a long wait, the object is inflated with this thread as owner so later
			// contenders queue on the monitor instead of spinning, and the token is retagged 6 so
			// the exit goes through unlockFat; if the monitor cannot be allocated the thin token
			// is kept.
			if (shouldConvert) {
				try
				{
					createMonitor(o,false);
				} catch (OutOfMemoryError oome) {
					break;
				}
				if (Memory.objectAsAddress(tmp)!=Memory.objectAsAddress(o))
					tmp = Memory.getLockToken(o,6);
			}
			break;
		}
		
		if (jfrEnabled) {
			// The event is reported only when the thread actually waited on another owner and the
			// wait reached the threshold.
			if (Threads.getBlockingOnThreadIdx(currentThread)!=0) {
				long ended = RNI.counterTime();
				long threshold = Memory.getLong(javaLockEnterControl,0);
				if (ended - started >= threshold)
					RNI.jfrMonitorEnter(started,ended,tIdx,Threads.getBlockingOnObject(currentThread));
			}
		}
		
		Threads.setThreadStatus(currentThread,THREAD_STATE_RUNNABLE);
		Threads.setBlockingOnObject(currentThread,null);
		Threads.setBlockingOnThreadIdx(currentThread,0);

		if (VM.profMonitors) profMonitorContendedEntered(o);
            
		return tmp;
	}

	public static void monitorExitSecondStage(Object o) throws Throwable {
		Object tmp = Memory.getObjectFromToken(o);
		// Tag 6 marks a fat-lock token, released through unlockFat with the monitor reserved;
		// every other tag goes to the native unmatched exit.
		if ((Memory.objectAsAddress(o)&7)==6)
		   unlockFat(tmp,Threads.getCurrentVMThread(),getMonitorAndReserve(tmp));
		else
		   monitorExitUnmatched(tmp);
	}
	
	public static ObjectMonitor createMonitor(Object o,boolean reserve) {
		int N = -1;
		// The ObjectMonitor is allocated before the spin lock is taken; then a free index or the
		// next unused one is chosen.
		ObjectMonitor mon = new ObjectMonitor(o);
		spinLockEnter(monitorLock);
		do {
			if (nFreeMonitors == 0) {
				// When the table is full, the spin lock is dropped around allocating a doubled
				// table; if another thread grew it meanwhile, continue jumps to the while test
				// with N still -1 and the search repeats against the new table.
				if (maxUsedMonitor == monitors.length) {
					if (maxUsedMonitor+1 > MAX_MONITOR_INDEX) {
						reportFatalMonitorOverflowError(maxUsedMonitor,MAX_MONITOR_INDEX);
					}
					int l = monitors.length;
					spinLockExit(monitorLock);
					ObjectMonitor[] nm = new ObjectMonitor[l*2];
					spinLockEnter(monitorLock);
					if (monitors.length != l) continue;
					System.arraycopy(monitors,0,nm,0,l);
					monitors = nm;
				}
				N = maxUsedMonitor;
				maxUsedMonitor++;
			} else {
				N = freeMonitors[--nFreeMonitors];
			}
		} while (N == -1);
		// The slot is filled before the spin lock drops so releaseMonitor and other creators see
		// it as taken.
		monitors[N] = mon; // reserved for us
		spinLockExit(monitorLock);
		mon.currentTIdx = Threads.getThreadIndex(Threads.getCurrentVMThread());
		mon.mIndex = N;
		// unlockFatInternal decrements this on each release with empty lock and wait queues and
		// deflates when it reaches zero.
		mon.fatLockDeflationCount = VM.fatLockDeflationThreshold;

		int result = -1;
		do {
			result = Memory.getInt(o,4L);
			// Keeps the top byte, writes the index from bit 2 and sets bit 0 and, if asked, bit 1:
			// N=3 with reserve gives a low byte of 0x0F. The CAS retries on any concurrent change,
			// and the thin owner bits are overwritten.
			int i = Memory.cas(o,4L,result,(result&0xFF000000) | N <<2 | 1 | (reserve?2:0));
			if (i == result)
				break;
		} while (true);
		return mon;
	}

	/**
	 * Used by wait when the caller holds o thin; the native call runs after the word is already
	 * fat and, with reserve, reserved.
	 */
	private static ObjectMonitor createMonitorAndConvert(Object o,boolean reserve) {	
		ObjectMonitor r = createMonitor(o,reserve);
		convertThinLockedToFatLocked(o);
		return r;
	}
	
	
	/**
	 * Replaces the whole word with its top byte, clearing the fat bit, monitor index and
	 * reservation in one CAS, so no separate releaseMonitorReservation follows; with lazy
	 * unlocking the 0x00010000 bit is set in the new thin word.
	 */
	private static void deflateFatLockAndUnlock(Object o) {
		while (true) {
			int t = Memory.getInt(o,4L);
			int r = t&0xFF000000;
			if (VM.useLazyUnlocking)
				r |= 0x00010000;
			Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
			if (Memory.cas(o,4L,t,r) == t)
				return;
		}
	}

	/**
	 * Returns mon's index to the free stack; if the slot no longer holds mon, nothing happens, so
	 * an index is not pushed twice.
	 */
	static void releaseMonitor(ObjectMonitor mon) {
		Thread currentThread=Thread.currentThread();
		int mIndex = mon.mIndex;
		spinLockEnter(monitorLock);
		if (monitors[mIndex]!=mon) {
			spinLockExit(monitorLock);
			return;
		}
		monitors[mIndex]=null;
		// While the stack is full the spin lock is dropped to allocate a doubled array; after
		// retaking it, the copy proceeds only if neither length nor count changed, else the check
		// repeats.
		while (nFreeMonitors == freeMonitors.length) {
			int l = freeMonitors.length;
			spinLockExit(monitorLock);
			int[] nm = new int[l*2];
			spinLockEnter(monitorLock);
			if (freeMonitors.length != l || nFreeMonitors!=l) continue;
			System.arraycopy(freeMonitors,0,nm,0,l);
			freeMonitors = nm;
		}
		freeMonitors[nFreeMonitors]=mIndex;
		nFreeMonitors++;
		spinLockExit(monitorLock);
	}
	
	/**
	 * Returns the monitor when the caller owns o fat (kept reserved only with keepReserved), or
	 * null when the caller owns o thin; any other case drops the reservation and throws
	 * IllegalMonitorStateException.
	 */
	private static ObjectMonitor getMonitorWithCheck(Object o, boolean keepReserved) throws IllegalMonitorStateException {
		ObjectMonitor l = getMonitorAndReserve(o);
		int i = Threads.getThreadIndex(Threads.getCurrentVMThread());
		boolean owns = false;
		if (l!=null && l.currentTIdx==i) {
			owns=true;
			if (!keepReserved)
				releaseMonitorReservation(o);
		} else if (l==null && getThinLockOwner(o)==i) {
			owns=true;
			// With lazy unlocking and the 0x00010000 bit clear, a matching owner index may not
			// mean the lock is held, so the native check decides.
			if (VM.useLazyUnlocking && (Memory.getInt(o,4L)&0x00010000)==0)
				owns=checkIfThreadOwnsLock(o);
		}
		if (!owns) {
			if (l!=null) {
				releaseMonitorReservation(o);
			}
			throw new IllegalMonitorStateException("(m=" + l+") Failed to get monitor for (tIdx="+Integer.toHexString(i)+")");
		}
		return l;
	}

	/**
	 * Returns true only if the thread blocked and was signalled; false means its lock state
	 * reached 0 first, during the spin or because the CAS to BLOCKED lost to the releaser writing
	 * 0.
	 */
	public static boolean fatLockBlockOrSpin(long currentThread, ObjectMonitor mon, int lockQueueLength, int lockState) {

		if (lockState == THREAD_SPINBLOCKED)
		{
			// Spins only while fewer threads are queued than there are CPUs; otherwise it yields
			// once and rereads its state.
			if (lockQueueLength < VM.numCPUs)
				lockState = fatLockSpin(currentThread);
			else {
				Threads.yield();
				lockState = Threads.getLockState(currentThread);
			}
		}
		
		if (lockState == 0) return false;

		boolean res;
		
		if (lockState == THREAD_BLOCKED)
			res = true;
		else
			res = Threads.changeLockState(currentThread, lockState, THREAD_BLOCKED);
		
		if (res) {
			if (VM.useAdaptiveFatSpin)
				mon.doNotSpin = true;
			Threads.waitForUnblockSignal();

			return true;
		}
		return false;
		
	}

	/**
	 * The caller must hold the reservation, and every path drops it. Returns a tag-5 token for a
	 * recursive enter, a tag-6 token when ownership is taken, or null when the object was deflated
	 * while waiting.
	 */
	public static Object lockFat(Object o,long currentThread, ObjectMonitor mon, boolean profileStarted) throws Throwable {	    	    				
		int  currentTIdx=Threads.getThreadIndex(currentThread);
		Thread t = Threads.getThread(currentThread);
		if (mon.currentTIdx==currentTIdx) {	
			releaseMonitorReservation(o);
			if (VM.lockProfilingEnabled)
				Reflect.IClassBlock.incrLockCounter(Reflect.IClassBlock.getCB(o), Reflect.offset(2567));
			return Memory.getLockToken(o,5);
		} else if (mon.currentTIdx==0 && (mon.lastHolderTIdx==0 || mon.lastHolderTIdx == currentTIdx)) {         	    				
			mon.currentTIdx=currentTIdx;
			if (VM.lockProfilingEnabled)
				Reflect.IClassBlock.incrLockCounter(Reflect.IClassBlock.getCB(o), Reflect.offset(2565));
			releaseMonitorReservation(o);
		} else {
			// Joins the tail of the lock queue and sets the lock state before dropping the
			// reservation, so a release in between still finds this thread.
			int qLen = 0;
			Threads.setBlockingOnThreadIdx(t,mon.currentTIdx);
			boolean registered = Threads.getBlockThreadStop(t) == null;
			if (registered)
				Threads.setBlockThreadStop(t,t);
			int lockState;
			if (mon.lockLast!=null) 
				Threads.setLockNext(mon.lockLast,t);
			else
				mon.lockQueue = t;			
			mon.lockLast = t;
			if (VM.useLockQueueLength)
				qLen = mon.lockQueueLength++;
			else
				qLen = 1;
			if (VM.useFatSpin) {
				if (VM.useAdaptiveFatSpin) {
					if (mon.doNotSpin)
						lockState = THREAD_BLOCKED;
					else
						lockState = THREAD_SPINBLOCKED;
				} else {
					lockState = THREAD_SPINBLOCKED;
				}
			} else {
				lockState = THREAD_BLOCKED;
			}
			Threads.setLockState(currentThread, lockState);
			releaseMonitorReservation(o);
			if (!profileStarted) {
				Threads.incrementMonitorBlockedCount(currentThread);
				profileStarted = true;
			}

			long millis = 0;			
			if (VM.threadContentionMonitoringIsSupported && threadContentionMonitoringIsEnabled)
				millis=System.currentTimeMillis();

			boolean didBlock = fatLockBlockOrSpin(currentThread,mon,qLen,lockState);
			
			// Being woken is not ownership; the monitor must be won again, and null means
			// deflation, after which the caller retries from the lock word.
			ObjectMonitor r = fatLockReacquire(o, t);
			
			if (r==null) {
				if (VM.threadContentionMonitoringIsSupported && threadContentionMonitoringIsEnabled && millis>0) {
					Threads.incrementMonitorBlockedTime(currentThread,System.currentTimeMillis()-millis);
				}
				if (registered) 
					checkThreadStopException(t);
				return null;
			}
			releaseMonitorReservation(o);			
			
			if (VM.threadContentionMonitoringIsSupported && threadContentionMonitoringIsEnabled && millis>0) {
				Threads.incrementMonitorBlockedTime(currentThread,System.currentTimeMillis()-millis);
			}			
			if (VM.lockProfilingEnabled) {
				long clazz = Reflect.IClassBlock.getCB(o);
				Reflect.IClassBlock.incrLockCounter(clazz, Reflect.offset(2566));
				if (didBlock)
					Reflect.IClassBlock.incrLockCounter(clazz, Reflect.offset(2568));			
			}
			// A throwable stored in the stop slot while waiting is thrown only after the
			// just-acquired monitor is released again.
			if (registered) {
				Object ex = Threads.getBlockThreadStop(t);
				if (ex!=t) {
					unlockFatInternal(o,currentThread,r,true);
					Threads.setBlockThreadStop(t,null);
					throw (Throwable)ex;
				}
				Threads.setBlockThreadStop(t,null);
			}
		}
		
		return Memory.getLockToken(o,6);		    
	}
	
	/**
	 * Polls the lock state up to fatLockContendedPollCount times with fatLockContendedSpinCount
	 * pauses between polls, stopping early once the state is 0.
	 */
	private static int fatLockSpin(long currentThread) {
  		int lockState = Threads.getLockState(currentThread);
		
		int k = VM.fatLockContendedPollCount;
		while (k > 0 && lockState != 0) {
			int j = VM.fatLockContendedSpinCount;
			while (j > 0) {
				Intrinsics.microPause();
				j--;
			}
			lockState = Threads.getLockState(currentThread);
			k--;
		}
		
		return lockState;
	}
	
	/**
	 * While another thread owns the monitor, this thread goes to the head of the lock queue, since
	 * it already waited, and records itself in lastHolderTIdx so the owner's release wakes it.
	 * Returns null if the word is no longer fat, else the monitor still reserved with this thread
	 * as owner.
	 */
	private static ObjectMonitor fatLockReacquire(Object o, Thread t) {
		ObjectMonitor mon;
		long currentThread = Threads.getVMThread(t);
		int  tIdx=Threads.getThreadIndex(currentThread);	
		mon = getMonitorAndReserve(o);
		if (mon==null) return mon;
		if (mon.currentTIdx!=0)
			Threads.setBlockingOnThreadIdx(t,mon.currentTIdx);
		while (mon.currentTIdx!=0) {
			Threads.setLockNext(t,mon.lockQueue);
			mon.lockQueue = t;
			if (mon.lockLast==null) mon.lockLast = t; 
			if (VM.useLockQueueLength) mon.lockQueueLength++;
			mon.lastHolderTIdx=tIdx;
			int lockState;
			if (VM.useFatSpin) {
				if (VM.reacquireShouldAlwaysSpin || !VM.useAdaptiveFatSpin) {
					lockState = THREAD_SPINBLOCKED;
				} else if (mon.doNotSpin) {
					lockState = THREAD_BLOCKED;
				} else {
					lockState = THREAD_SPINBLOCKED;		
				}
			} else {
				lockState = THREAD_BLOCKED;
			}			
			Threads.setLockState(currentThread, lockState);
			releaseMonitorReservation(o);
			fatLockBlockOrSpin(currentThread,mon,1,lockState);
			mon = getMonitorAndReserve(o);
			if (mon==null) return mon;
		}
		mon.currentTIdx=tIdx;
		return mon;
	}


	public static void unlockFat(Object o, long currentThread, ObjectMonitor mon) throws Throwable {
		Thread t = Threads.getThread(currentThread);
		// The stop slot holds the thread marker during the release, so a throwable delivered
		// meanwhile is thrown only afterwards.
		Threads.setBlockThreadStop(t,t);
		unlockFatInternal(o, currentThread, mon, true);
		checkThreadStopException(t);
	}

	/**
	 * The caller holds the reservation; it is dropped here on every path, by deflation or by
	 * releaseMonitorReservation.
	 */
	public static void unlockFatInternal(Object o, long currentThread,  ObjectMonitor mon, boolean checkStops) {
		int  currentTIdx=Threads.getThreadIndex(currentThread);
		mon.currentTIdx=0;


		if (mon.lockQueue==null) {
			mon.lastHolderTIdx = 0;
			if (VM.useAdaptiveFatSpin) mon.doNotSpin = false;
			if (VM.useFatLockDeflation) {
				if (mon.waitQueue == null) {
					// Deflates only after VM.fatLockDeflationThreshold releases in a row with both
					// queues empty; a release with queued threads resets the count.
					if (--mon.fatLockDeflationCount == 0) {
						deflateFatLockAndUnlock(o);
						releaseMonitor(mon);
						return;
					}
				}
			}
			releaseMonitorReservation(o);
		} else {
			// A thread this one woke earlier has not yet taken the monitor, so no second thread is
			// woken.
			if (mon.lastHolderTIdx==currentTIdx) {
				mon.fatLockDeflationCount = VM.fatLockDeflationThreshold;
				releaseMonitorReservation(o);
			} else {
				mon.fatLockDeflationCount = VM.fatLockDeflationThreshold;
				mon.lastHolderTIdx = currentTIdx;

				// The head is dequeued and unlinked before the reservation drops, so a later
				// release does not pick it again.
				Thread nt = mon.lockQueue;
				long nv = Threads.getVMThread(nt);
				mon.lockQueue = Threads.getLockNext(nt);
				// unlink nt from the lock queue
				Threads.setLockNext(nt, null);

				if (mon.lockQueue==null) {
					mon.lockLast =null;

				}
				if (VM.useLockQueueLength)
					mon.lockQueueLength--;

				releaseMonitorReservation(o);

				int lockState = Threads.getLockState(nv);

				// A spinning waiter is released by CASing its state to 0; if that fails it has
				// switched to BLOCKED and is set to 0 and signalled.
				if (lockState == THREAD_SPINBLOCKED) {
					if (!Threads.changeLockState(nv, lockState, 0))
						lockState = THREAD_BLOCKED;
				}
				if (lockState == THREAD_BLOCKED) {
					Threads.setLockState(nv,0);
					Threads.signalWaiter(nt);
				}
			}
		}
	}

	private static void notify(Object o) throws Throwable {
		ObjectMonitor mon = getMonitorWithCheck(o,false);	
		// Null means the caller holds o thin, which has no waiters, since wait always inflates
		// first.
		if (mon==null) return;

		Thread t=Thread.currentThread();
		Threads.setBlockThreadStop(t,t);
		Thread nt = mon.waitQueue;
		if (nt!=null) {
			long  sVMThread=Threads.getVMThread(nt);
			mon.waitQueue=Threads.getWaitNext(nt);
			if (mon.waitQueue==null) {
				mon.waitLast=null;
			}
			// The CAS fails for a waiter whose state is no longer WAITING; that waiter leaves the
			// wait queue without joining the lock queue.
			if (Threads.changeLockState(sVMThread, THREAD_WAITING, THREAD_BLOCKED)) {
				ObjectMonitor mon2=getMonitorAndReserve(o);
				// The notified thread joins the tail of the lock queue and gets the monitor once
				// the caller releases it.
				if (mon2.lockLast!=null) {
					Threads.setLockNext(mon2.lockLast,nt);
				} else
					mon2.lockQueue=nt;
				
				mon2.lockLast=nt;
				
				Threads.setNotifiedBy(nt,Threads.getId(t));
				
				releaseMonitorReservation(o);
			}
		}
		checkThreadStopException(t);
	}

	private static void notifyAll(Object o) throws Throwable {
		ObjectMonitor mon = getMonitorWithCheck(o,false);	
		if (mon==null) return;

		Thread t=Thread.currentThread();
		Threads.setBlockThreadStop(t,t);
		Thread nt=mon.waitQueue;
		while (nt!=null) {
			// The next waiter is read before nt is relinked, though wait and lock queues use
			// separate links.
			Thread ntNext = Threads.getWaitNext(nt);
			long nVMThread = Threads.getVMThread(nt);
			if (Threads.changeLockState(nVMThread, THREAD_WAITING, THREAD_BLOCKED)) {
				mon=getMonitorAndReserve(o);
				if (mon.lockLast!=null) {
					Threads.setLockNext(mon.lockLast,nt);
				} else
					mon.lockQueue=nt;
				mon.lockLast=nt;
				Threads.setNotifiedBy(nt,Threads.getId(t));
				releaseMonitorReservation(o);
			}
			nt=ntNext;
		}

		// The wait queue is cleared whole, including threads whose state CAS failed.
		mon.waitQueue=null;
		mon.waitLast=null;
		checkThreadStopException(t);
	}
	
	/**
	 * Unlinks t from the singly linked wait queue, moving waitLast back to the predecessor when t
	 * was the tail; does nothing if t is absent or mon is null.
	 */
	private static void removeFromWaitQueue(ObjectMonitor mon,Thread t) {
		if (mon==null) return;
		Thread t2=mon.waitQueue;
		if (t2==t) {
			mon.waitQueue=Threads.getWaitNext(t);
			if (mon.waitQueue==null)
				mon.waitLast=null;
			return;
		}
		while (t2!=null) {	
			Thread next = Threads.getWaitNext(t2);
			if (next==t) {
				t=Threads.getWaitNext(t);
				Threads.setWaitNext(t2,t);
				if (t==null) mon.waitLast=t2;
				return;
			}
			t2=next;
		}
	}

	/**
	 * Checks ownership keeping the reservation, inflates a thin lock, appends to the wait queue,
	 * fully releases the monitor, blocks for a signal or timeout, then wins the monitor again.
	 */
	public static void wait(Object o,long millis) throws Throwable {
		if (millis<0) throw new IllegalArgumentException("timeout value is negative");
		Thread t=Thread.currentThread();
		if (Threads.isInterrupted(t,true)) {
			throw new InterruptedException();
		}
		Threads.setThreadStatus(t,(millis==0)?THREAD_STATE_IN_OBJECT_WAIT:THREAD_STATE_IN_OBJECT_WAIT_TIMED);
		if (VM.profMonitors) profMonitorWait(o,millis);		
		Threads.setBlockThreadStop(t,t);
		// keepReserved leaves the monitor reserved so the queue update below completes before
		// another thread can change it.
		ObjectMonitor mon = getMonitorWithCheck(o,true);
		long currentThread=Threads.getVMThread(t);
		if (mon==null) { 
			try {
				mon = createMonitorAndConvert(o,true); 
			} catch (OutOfMemoryError oome) {
				Threads.setLockState(currentThread,0);
				Threads.setThreadStatus(t,THREAD_STATE_RUNNABLE);
				Threads.setCurrentWaitingObject(t,null);
				if (VM.profMonitors) profMonitorWaited(o,false);
				throw oome;
			}			
		}
		Threads.setCurrentWaitingObject(t,o);
		Threads.setNotifiedBy(t,0);
		Threads.setLockState(currentThread, THREAD_WAITING);
		
		try {
			
			// A throwable delivered before the wait starts, or a pending interrupt, aborts with
			// the reservation dropped and the state reset.
			if (Threads.getBlockThreadStop(t)!=t)
				checkThreadStopException(t);
			if (Threads.isInterrupted(t, true))
				throw new InterruptedException("kaka1");
		} catch (Throwable tmp) {
			Threads.setLockState(currentThread,0);
			Threads.setThreadStatus(t,THREAD_STATE_RUNNABLE);
			Threads.setCurrentWaitingObject(t,null);
			releaseMonitorReservation(o);
			throw tmp;
		}
			
		
		Threads.setWaitNext(t,null);
		
		if (mon.waitLast!=null) {
			Threads.setWaitNext(mon.waitLast,t);
		} else {
			mon.waitQueue=t;			
		}
		mon.waitLast=t;
		
		// This release may hand the monitor to a queued thread; deflation cannot happen here
		// because the wait queue now holds this thread.
		unlockFatInternal(o,currentThread, mon,true);
		long millis2=0;
		Threads.incrementMonitorWaitedCount(currentThread);
		
		if (VM.threadContentionMonitoringIsSupported && threadContentionMonitoringIsEnabled)
			millis2=System.currentTimeMillis();
		
		boolean notified = Threads.waitForNotifySignal(millis, o);
		
		Threads.setCurrentWaitingObject(t,null);
		
		// The monitor is won again through the fat path; null means the object was deflated in
		// between.
		ObjectMonitor mon2 = fatLockReacquire(o, t);
		Threads.setBlockingOnThreadIdx(t,0);
		
		if (mon2!=null) releaseMonitorReservation(o);
		
		if (VM.threadContentionMonitoringIsSupported && threadContentionMonitoringIsEnabled && millis2>0) {
			Threads.incrementMonitorWaitedTime(currentThread,System.currentTimeMillis()-millis2);
		}		

		// A thread that was not notified is still linked in the wait queue and is removed here.
		if (!Threads.isNotified(t)) removeFromWaitQueue(mon2,t);

		// After deflation the lock is re-entered through the normal enter path; for tags 1 or 3,
		// or tag 5 with a single lock count under lazy unlocking, the native conversion is then
		// called on o.
		if (mon2==null) {
			int r = Memory.getInt(o,4L);
			long tmp = Memory.objectAsAddress(monitorEnterSecondStage(o,r))&7;
			if (tmp == 1 || tmp == 3)
				convertFatLockedToThinLocked(o);	
			else if (VM.useLazyUnlocking)
				if (tmp == 5)
					if (getNumberOfLocks(o)==1) {
						convertFatLockedToThinLocked(o);
					}
		}
		
		Threads.setThreadStatus(t,THREAD_STATE_RUNNABLE);
		if (VM.profMonitors) profMonitorWaited(o,!notified);		
		
		// Stops and interrupts raised during the wait surface only after the monitor is held
		// again.
		checkThreadStopException(t);
		if (Threads.isInterrupted(t,true)) {
			throw new InterruptedException();
		}
	}
	
	public static void wait(Object o) throws Throwable {
		wait(o,0);
	}

	public static void wait(Object o, long millis, int nanos) throws Throwable {
		// Waits are in whole milliseconds; nanos with no millis wait one, as 0 would wait untimed.
		wait(o,(millis == 0 && nanos > 0) ? 1 : millis);
	}

	
	/**
	 * This method does the locking for java monitor entry.
	 * @return a lock token, or null if the thin lock could not be taken
	 */
	@NoInline @NoSafePoint
	public static Object lockThin(Object o,boolean doReentry) {
		int threadIdx =  Threads.getThreadIndex(Threads.getCurrentVMThread());
		int lock0 = Memory.getInt(o,4L);
		// lock1 is the word with its low 16 bits cleared, the value expected when unlocked; lock2
		// adds this thread's index, e.g. word 0x0A000000 and index 0x24 give lock2 0x0A000024. A
		// fat word has bit 0 set, so it never equals lock1.
		int lock1 = (lock0&0xFFFF0000);
		int lock2 = lock1|threadIdx;
		if (VM.useLazyUnlocking) {
			// Under lazy unlocking the word can still carry this thread's index after its last
			// exit, so the lock is taken without any store.
			if (lock0 == lock2) {			
				if (VM.lockProfilingEnabled) {
					long clazz = Reflect.IClassBlock.getCB(o);
					
					if (doReentry)
						Reflect.IClassBlock.incrLockCounter(clazz, Reflect.offset(2563));
					else {
						if ((lock0&0x00010000) == 0)
							Reflect.IClassBlock.incrLockCounter(clazz, Reflect.offset(2562));
						else
							Reflect.IClassBlock.incrLockCounter(clazz, Reflect.offset(2564));
					}
				}
				return Memory.getLockToken(o,5);
			}
		}
		// The CAS returns the value it found: lock1 means acquired, lock2 means this thread
		// already holds it, anything else means another owner or a fat word.
		int r = Memory.cas(o,4L,lock1,lock2);
		if (r == lock1) {
			/* yay we got it */
			if (VM.lazyUnlockingEnabledInJit) {
				if ((r&0x00010000)==0) {
					if (VM.lockProfilingEnabled) {
						long clazz = Reflect.IClassBlock.getCB(o);
						if (doReentry)
							Reflect.IClassBlock.incrLockCounter(clazz, Reflect.offset(2563));
						else						
							Reflect.IClassBlock.incrLockCounter(clazz, Reflect.offset(2573));
					}
					return Memory.getLockToken(o,5);
				}
			}
			if (VM.lockProfilingEnabled) {
				long clazz = Reflect.IClassBlock.getCB(o);
				if (doReentry)
					Reflect.IClassBlock.incrLockCounter(clazz, Reflect.offset(2563));						
				else
					Reflect.IClassBlock.incrLockCounter(clazz, Reflect.offset(2561));					
			}
			return Memory.getLockToken(o,1); // Depth=0, thin lock
		}
		if (r == lock2) {
			/* Re-entrant lock */
			
			if (VM.lockProfilingEnabled) {
				long clazz = Reflect.IClassBlock.getCB(o);
				Reflect.IClassBlock.incrLockCounter(clazz, Reflect.offset(2564));
			}
			return Memory.getLockToken(o,5);
		}
		// Null sends callers to the slow path.
		return null;
	}

	@NoSafePoint @NoInline
	public static int getPrimitiveHashCode(Object o)
	{
		// The top two bits select the hash source: 0x80000000 reads it at offset 4-OBJALIGN,
		// 0x40000000 shifts the object address by OBJKCONSTANT, anything else goes to native code.
		int hashState = Memory.getInt(o,4L) & 0xC0000000;
		if (hashState == 0x80000000)
			return Memory.getInt(o,4-Allocator.OBJALIGN);
		else if (hashState == 0x40000000)
			return (int)(Memory.objectAsAddress(o)>>>Allocator.OBJKCONSTANT);
		else
			return getPrimitiveHashCode0(o);
	}

	private static native int getPrimitiveHashCode0(Object o);

	public static Object monitorEnter(Object o) throws Throwable {		
		// The slow path receives a freshly read word only when the thin CAS fails.
		Object lock = lockThin(o,false);
		if (lock==null)
			lock = monitorEnterSecondStage(o, Memory.getInt(o,4L));		
		return lock; 
	}

	@NoSafePoint
	public static void monitorExit(Object ovoid) throws Throwable {
		// The token's low three bits select the release: 1 stores zero through the token after a
		// release barrier, 5 needs nothing, and every other tag goes to monitorExitSecondStage.
		int low3lockBits = (int)(Memory.objectAsAddress(ovoid)&7);

		if (low3lockBits == 1) {
			Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
			Memory.setShort(ovoid,3L,(short)0);
		} else if (low3lockBits == 5) {
		} else {
			monitorExitSecondStage(ovoid);
		}
	}

	public static void park(boolean isAbsolute, long time) {
        Thread thread = Thread.currentThread();
        if (time < 0) {
            throw new IllegalArgumentException("Negative timeout");
        }
        if (Threads.isInterrupted(thread, false))
            return;
        // An absolute time has the millisecond clock subtracted, and a deadline already passed
        // returns at once. A relative time is divided by 1,000,000 and raised to 1 if nonzero, so
        // 500,000 becomes 1 and 3,000,000 becomes 3; 0 stays 0 and parks untimed.
        if (isAbsolute) {
            time -= System.currentTimeMillis();
            if (time <= 0)
                return;
        } else if (time != 0) {
            time /= 1000000;
            if (time == 0)
                time = 1;
        }
        Threads.setThreadStatus(thread, (time == 0) ? THREAD_STATE_PARKED : THREAD_STATE_PARKED_TIMED);
		park0(time);
		Threads.setThreadStatus(thread,THREAD_STATE_RUNNABLE);
	}

    public static void unpark(Object thread) {
		unpark0((Thread)thread);
	}

	public static native void park0(long time);
	public static native void unpark0(Thread thread);
}
