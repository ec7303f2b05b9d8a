/*
 * Answers per-thread allocation and CPU-time queries after checking monitor access. Allocation
 * counts come from a ThreadInfo created once per bean, and CPU times come from the platform
 * ThreadMXBean.
 */
package oracle.jrockit.management;

import com.oracle.jrockit.management.ThreadInfo;

import java.lang.management.ManagementFactory;

/**
 * The threading bean contains information about the different threads running 
 * in the JVM.
 *
 */
class Threading extends BeanBase implements ThreadingMBean{
    /**
     * One shared empty result, returned by getCpuTime(long[]) for null or empty input.
     */
    private final static long[] EMPTY_ARRAY = new long[0];
    private final ThreadInfo threadInfo;

    public Threading(JVMManagement mgmt){
        super(mgmt);
        threadInfo = new ThreadInfo();
    }

    public long[] getAllocatedBytes(long[] threadIDs){
        checkMonitorAccess();
        return threadInfo.getAllocatedBytes(threadIDs);
    } 

    public long getAllocatedBytes(long threadID) throws
    RuntimeException, IllegalArgumentException{
        checkMonitorAccess();
        if(threadID < 0){
            throw new IllegalArgumentException("Invalid thread ID parameter: "+ 
                    threadID);
        }else{
            return threadInfo.getAllocatedBytes(threadID);
        }
    }

    public long getCpuTime(long threadID){
      checkMonitorAccess();        
      // The platform bean returns -1 when CPU time measurement is disabled or the thread is not
      // alive.
      return ManagementFactory.getThreadMXBean().getThreadCpuTime(threadID);
    }

    public long[] getCpuTime(long[] threadIDs){
       if(threadIDs == null || threadIDs.length == 0){
           return EMPTY_ARRAY;
       }
       long[] cpuTimes = new long[threadIDs.length];
       for(int i = 0; i < threadIDs.length;i++){
           // Each ID goes through getCpuTime(long), so monitor access is checked once per ID; null
           // or empty input returns before any check.
           cpuTimes[i] = getCpuTime(threadIDs[i]);
       }
       return cpuTimes;
    }
}
