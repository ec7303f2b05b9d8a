/*
 * Tracks per-method and per-exception profiling flags for the JVM profiling system by caching one
 * resetable entry per method ID or throwable class name. Setters check control access, then, under
 * the map's lock, create the entry on demand with get, change a flag, and call check to drop the
 * entry once all its flags are off. Getters only read through lookup and report 0 or false when no
 * entry exists. Each map is guarded by its own monitor, which the private helpers re-enter when a
 * setter calls them.
 */
package oracle.jrockit.management;

import com.bea.jvm.ClassLibrary;
import com.bea.jvm.ExceptionProfileEntry;
import com.bea.jvm.MethodProfileEntry;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.ProfilingSystem;
import com.bea.jvm.UnapplicableMethodException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

class Profiler extends BeanBase implements ProfilerMBean{
  /**
   * Keyed by MethodID, whose equals and hashCode ignore classLoaderID, so IDs that differ only in
   * loader share one entry.
   */
  private final HashMap<MethodID,MethodProfileEntry> methodEntries = 
                                               new HashMap<MethodID,MethodProfileEntry>();
  /**
   * Keyed by the throwable class name exactly as the caller passed it.
   */
  private final HashMap<String,ExceptionProfileEntry> exceptionEntries =
                                           new HashMap<String,ExceptionProfileEntry>();
  
  /**
   * Field initializers run after super(mgmt) returns, so both read jvm as the superclass
   * constructor left it.
   */
  private final ProfilingSystem profilingSystem = jvm.getProfilingSystem();
  private final ClassLibrary classLibrary = jvm.getClassLibrary();
  
  /**
   * Creates an instance of the JVM profiler.
   *
   * @param  mgmt   JVM management instance.
   */
  public Profiler(JVMManagement mgmt){
    super(mgmt);
  }
  
  /**
   * Read-only: this never creates an entry, so the query methods can report defaults without
   * adding to the map.
   */
  private MethodProfileEntry lookup(MethodID m){
    synchronized (methodEntries){
      return methodEntries.get(m);
    }
  }
  
  private ExceptionProfileEntry lookup(String s){
    synchronized (exceptionEntries){
      return exceptionEntries.get(s);
    }
  }
  
  /**
   * Creates and caches an entry on first use. It resolves the class by name and takes the declared
   * method that matches name, parameter types and return type, throwing NoSuchMethodException if
   * there is none. Both profiling-system failures are rethrown as UnsupportedOperationException.
   */
  private MethodProfileEntry get(MethodID m) throws
      NoSuchMethodException, ClassNotFoundException{
    synchronized(methodEntries){
      MethodProfileEntry e = lookup(m);
      if(e == null){
        try{
          e = (MethodProfileEntry) profilingSystem.newMethodProfileEntry(m.getMethod(getFirstClass(m.getClassName()))).getResetableInstance();
        } catch (UnapplicableMethodException t){
          throw new UnsupportedOperationException(t);
        } catch (NotAvailableException t2){
          throw new UnsupportedOperationException(t2);
        }
        methodEntries.put(m,e);
      }
      return e;
    }
  }
  
  private ExceptionProfileEntry get(String s) throws
      ClassCastException, ClassNotFoundException{
    synchronized(exceptionEntries){
      ExceptionProfileEntry e = lookup(s);
      if(e == null){
        Class<?> c = getFirstClass(s);
        // asSubclass throws ClassCastException when the named class is not a Throwable, before
        // anything is cached.
        e = profilingSystem.newExceptionProfileEntry(c.asSubclass(Throwable.class)).getResetableInstance();
        exceptionEntries.put(s,e);
      }
      return e;
    }
  }
  
  /**
   * Drops the entry once both counters are off, so the map holds only methods still being profiled
   * and later queries fall back to 0 or false.
   */
  private void check(MethodID m, MethodProfileEntry e){
    synchronized (methodEntries){
      if(!e.isInvocationCountEnabled() && !e.isTimingEnabled()){
        methodEntries.remove(m);
      }
    }
  }
  
  /**
   * Same rule for exceptions: the entry leaves the map once neither the single nor the composite
   * counter is on.
   */
  private void check(String s, ExceptionProfileEntry e){
    synchronized (exceptionEntries){
      if(!e.isSingleEnabled() && !e.isCompositeEnabled()){
        exceptionEntries.remove(s);
      }
    }
  }

  /**
   * Only the first class the library returns for the name is used; the classLoaderID of a MethodID
   * plays no part in choosing it.
   */
  private Class<?> getFirstClass(String name) throws ClassNotFoundException{
    return classLibrary.getAllClasses(name).iterator().next();
  }

  @Override
  public long getTiming(MethodID method) throws ClassNotFoundException,
               NoSuchMethodException{
    // No entry means the method is not profiled, so 0 is returned rather than creating one.
    MethodProfileEntry e = lookup(method);
    return (e != null) ? e.getTiming() : 0;   
  }

  @Override
  public long getInvocationCount(MethodID method)
    throws ClassNotFoundException, NoSuchMethodException{
    MethodProfileEntry e = lookup(method);
    return (e!=null) ? e.getInvocations() : 0;
  }

  @Override
  public void setInvocationCountEnabled(MethodID method, boolean enable)
    throws ClassNotFoundException, NoSuchMethodException, SecurityException{
    checkControlAccess();
    // Under the map's lock, so another caller's check cannot drop the entry between get and set.
    synchronized (methodEntries){
      // Disabling a method that has no entry still creates one here, but check then finds both
      // flags off and removes it at once, leaving the map as it was.
      MethodProfileEntry e = get(method);
      try{
        e.setInvocationCountEnabled(enable);
      } catch (NotAvailableException x){
        throw new UnsupportedOperationException(x.getMessage());
      }
      check(method,e);
    }
  }

  @Override
  public boolean isInvocationCountEnabled(MethodID method)
      throws ClassNotFoundException, NoSuchMethodException{
    MethodProfileEntry e = lookup(method);
    return (e != null) ? e.isInvocationCountEnabled() : false;
  }
  
  @Override
  public void setTimingEnabled(MethodID method, boolean enable) 
    throws ClassNotFoundException, NoSuchMethodException{
    checkControlAccess();
    synchronized (methodEntries){
      MethodProfileEntry e = get(method);
      try{
        e.setTimingEnabled(enable);
      } catch (NotAvailableException x){
        throw new UnsupportedOperationException(x.getMessage());
      }
      check(method,e);
    }
  }
  
  @Override
  public boolean isTimingEnabled(MethodID method)
    throws NoSuchMethodException, ClassNotFoundException{
    MethodProfileEntry e = lookup(method);
    return (e != null) ? e.isTimingEnabled() : false;   
  }

  @Override
  public MethodID[] getMethods(String fullyQualifiedClassName)
    throws ClassNotFoundException{
    // Lists only methods the class itself declares, not inherited ones; each ID comes from the
    // one-argument constructor, so its classLoaderID and modifiers are 0.
    Class<?> c = getFirstClass(fullyQualifiedClassName);
    ArrayList<MethodID> result = new ArrayList<MethodID>();
    for(Method m : c.getDeclaredMethods()){
      int mods = m.getModifiers();
      // Native and abstract methods are left out.
      if(!Modifier.isNative(mods) && !Modifier.isAbstract(mods)){
        result.add(new MethodID(m));
      }
    }
    return result.toArray(new MethodID[result.size()]);
  }

  @Override
  public long getExceptionCount(String throwableClass)
    throws ClassNotFoundException, ClassCastException{
    ExceptionProfileEntry e = lookup(throwableClass);
    // With composite counting on, the count includes subclasses; otherwise the single counter for
    // this exact type is returned.
    return (e != null)? (e.isCompositeEnabled() ? e.getCompositeCount(): e.
                        getSingleCount() ) : 0;
  }

  @Override
  public boolean isExceptionCountEnabled(String throwableClass)
     throws ClassCastException, ClassNotFoundException{
    ExceptionProfileEntry e = lookup(throwableClass);
    return (e != null) ? e.isSingleEnabled() : false;
  }

  @Override
  public boolean isExceptionSubclassesCountEnabled(String throwableClass)
  throws ClassCastException, ClassNotFoundException{
    ExceptionProfileEntry e = lookup(throwableClass);
    return (e != null) ? e.isCompositeEnabled() : false;
  }

  @Override
  public void setExceptionCountEnabled(String throwableClass, boolean enable,
        boolean includeAllSubclasses) throws ClassCastException, 
        ClassNotFoundException, SecurityException{
    checkControlAccess();
    synchronized (exceptionEntries){
      ExceptionProfileEntry e = get(throwableClass);
      try{
        e.setSingleEnabled(enable);
        // Composite counting needs both flags. With enable=true and includeAllSubclasses=false,
        // single counting is on and composite is off; with enable=false both are off, and check
        // then drops the entry.
        e.setCompositeEnabled(enable && includeAllSubclasses);
      } catch(NotAvailableException x){
        throw new UnsupportedOperationException(x.getMessage());
      }
      check(throwableClass, e);
    }
  }
}
