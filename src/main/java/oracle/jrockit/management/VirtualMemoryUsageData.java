package oracle.jrockit.management;

import java.lang.management.MemoryUsage;
import java.util.Map;
import java.util.TreeMap;

/**
 * A snapshot of the usage data for the different virtual memory usage types,
 * keyed by usage type name.
 */
public class VirtualMemoryUsageData{
    static{
        // Loaded when the class is initialized, before the native get can be called.
        System.loadLibrary("orii");
    }
    private final TreeMap<String, MemoryUsage> map = 
                                         new TreeMap<String, MemoryUsage>();
    
    /**
     * names and usages are parallel arrays. The TreeMap keeps entries sorted by name, and a
     * repeated name keeps the last usage.
     */
    private VirtualMemoryUsageData(String[] names, MemoryUsage[] usages){
        int i = 0;
        for(String s : names){
            map.put(s, usages[i++]);
        }
    }
    
    /**
     * Retrieves a snapshot of the usage data for the different virtual memory 
     * usage types.
     * 
     * @return An instance of this class providing usage information for a set 
     *         of virtual usage types.
     */
    public static VirtualMemoryUsageData get(){
        // Two-pass call. Passing nulls returns only the number of usage types; the second call
        // fills arrays of that size.
        int n = get(null, null);
        if(n <= 0){
            throw new InternalError(); // Must be at least one type.
        }
        String[] names = new String[n];
        MemoryUsage[] usages = new MemoryUsage[n];
        // The count must not change between the two calls, otherwise the arrays could be partly
        // filled.
        if(n != get(names, usages)){
            throw new InternalError(); // size does not match
        }
        return new VirtualMemoryUsageData(names, usages);
    }
    
    private static native int get(String[] names, MemoryUsage[] usages);
    
    /**
     * Retrieves the virtual memory usage data.
     * 
     * @return Map from virtual memory usage name to usage data. The usage data 
     * returned is a snapshot of the data when the {@link #get()} was called.
     */
    public Map<String, MemoryUsage> getUsageMap(){ return map; }
}
