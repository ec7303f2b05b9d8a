/*
 * Reports per-processor descriptions and loads, system and JVM load, the process ID and the
 * physical machine ID. It also reads or suggests the process's processor affinity as an int
 * bitmask, where bit i of word w stands for the processor at index w*32+i in the machine's CPU
 * list. Values come from the Machine cached at construction or from the inherited jvm field.
 */
package oracle.jrockit.management;

import com.bea.jvm.CPU;
import com.bea.jvm.Machine;
import com.bea.jvm.NotAvailableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class Runtime extends BeanBase implements RuntimeMBean{
	private final Machine machine;
	
	/**
	 * Creates an instance of the runtime MXBean.
	 * 
	 * @param  mgmt   JVM management instance.
	 */
	public Runtime(final JVMManagement mgmt){
		super(mgmt);
		machine = jvm.getMachine();
	}
	
	@Override
	public String[] getCPUDescriptions(){
		List<? extends CPU> cpus = machine.getCPUs();
		// Descriptions are filled in list order, matching the index of each load in getCPULoads.
		String[] descs = new String[cpus.size()];
		int n = 0;
        Iterator<? extends CPU> i = cpus.iterator();
        while(i.hasNext()){
        	CPU cpu = i.next();
        	descs[n++] = cpu.getDescription();
        }
        return descs;
	}
	

	@Override
	public double[] getCPULoads(){
		List<? extends CPU> cpus = machine.getCPUs();
        double[] res = new double[cpus.size()];
        int n = 0;
        Iterator<? extends CPU> i = cpus.iterator();
        while(i.hasNext()){
        	CPU cpu = i.next();
        	res[n++] = cpu.getLoad();
        }
        return res;
	}


	@Override
	public double getCPULoad(){
		// Same value as getSystemLoadAverage, which reads the machine-wide CPU load.
		return getSystemLoadAverage();
	}

	@Override
	public double getVMGeneratedCPULoad(){
	  return jvm.getJVMLoad();
	}
	
	
	public double getSystemLoadAverage(){
	  return machine.getCPULoad();
	}
	
	@Override
	public void setProcessAffinity(int[] bitmask){
	  checkControlAccess();
	  
	  List<? extends CPU> cpus = machine.getCPUs();
	  int noOfProcessors = cpus.size();
	  // The mask must have a bit for every processor
	  if(bitmask.length * Integer.SIZE < noOfProcessors){
	    // For example, 40 processors need at least two words (64 bits); a one-word mask gives only
	    // 32 bits and is rejected.
	    throw new IllegalArgumentException("Minimum required array length: " + noOfProcessors);
	  }
	  List<CPU> cpusToUse = new ArrayList<CPU>((Integer.SIZE*bitmask.length) + (Integer.SIZE/2));
	  // For each word in the mask
	  for(int maskPos=0; maskPos < bitmask.length; maskPos++){
	    // For each bit in the word
      for(int i=0; i < Integer.SIZE; i++){
        // Check the bit
        long currentBitValue = bitmask[maskPos] & (1L << i);
        // The int word is widened to long with sign extension, so the top bit still tests
        // positive: for i = 31 the result is 0x80000000L.
        if(currentBitValue > 0){
          // Calculate position to index the processor list
          int cpuPos = ((maskPos*Integer.SIZE)+i);
          // A set bit past the last processor is rejected; with 4 processors, mask {16} sets bit 4
          // and throws here, before any affinity has been suggested.
          if(cpus.size() <= cpuPos){
            throw new IllegalArgumentException("invalid cpu "+cpuPos);
          }
          cpusToUse.add(cpus.get(cpuPos));
        }
      }
	  }
	  // Only activate if we have something on the list
	  if(cpusToUse.size() > 0){
	    // An all-zero mask leaves the list empty, so no suggestion is made and no exception is
	    // thrown.
	    try {
        jvm.suggestProcessAffinity(cpusToUse);
      } catch (NotAvailableException e) {
        throw new UnsupportedOperationException(e.getMessage());
      }      
	  }
  }
	
	@Override
	public int[] getProcessAffinity(){
	  // Obtain all cpus
	  List<? extends CPU> cpus = machine.getCPUs();
	  // One int word per Integer.SIZE processors
	  int noOfProcessors = cpus.size();
	  // Rounds up: 33 processors give (33 + 31) / 32 = 2 words.
	  int[] bitMask = new int[(noOfProcessors + (Integer.SIZE -1)) / Integer.SIZE];
	  try{
	    // Get the affinity
	    Collection<?> activeCpus = jvm.getProcessAffinity();
	    for(int i=0; i < cpus.size(); i++){
	      // Processor i sets bit i % 32 of word i / 32 when the affinity collection contains it;
	      // processor 33, for example, is bit 1 of word 1.
	      bitMask[i/Integer.SIZE] = bitMask[i/Integer.SIZE] | (activeCpus.contains(cpus.get(i))?(1 << (i%Integer.SIZE)):0x0);
	    }
	    return bitMask;
	  } catch (NotAvailableException e) {
      throw new UnsupportedOperationException(e.getMessage());
    }	  
	}
	
  @Override
  public int getProcessID(){
    return jvm.getOperatingSystem().getProcessID();
  }
  
  @Override
  public String getPhysicalMachineID(){
    return jvm.getMachine().getPhysicalMachineID();
  }
}
