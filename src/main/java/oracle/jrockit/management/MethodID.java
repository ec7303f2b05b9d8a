package oracle.jrockit.management;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Method ID for symbolic identification of methods using class name, method
 * name, return type and parameter types. Used for profiling to identify
 * the method.
 */
public class MethodID implements Serializable
{
  private static final long serialVersionUID = 662364232346612L;
  private String className;
  private String methodName;
  private String paramTypes;
  private String returnType;
  private long classLoaderID;
  private int modifiers;
  
  /**
   * Not serialized. After deserialization this is null, so getMethod has to find the Method again
   * by name and parameter types.
   */
  private transient Method method;
  private transient String humanReadable;
  private transient String[] paramTypeNames;

  /**
   * Creates a new method ID from a reflection method.
   * 
   * @param method
   */
  public MethodID(Method method)
  {
    this.method = method;
    // Names come from Class.getName, so an array type shows up in the form "[Ljava.lang.String;",
    // not "String[]".
    this.className = method.getDeclaringClass().getName();
    this.methodName = method.getName();
    this.returnType = method.getReturnType().getName();
    this.paramTypes = toParamString(method.getParameterTypes());
  }

  /**
   * Creates a new method ID from a reflection method and a classloader ID.
   * 
   * @param method
   * @param classLoaderID
   */
  public MethodID(Method method, long classLoaderID){
    // Only this constructor sets classLoaderID and modifiers. The one-argument form leaves both at
    // 0.
    this(method);
    this.classLoaderID = classLoaderID;
    this.modifiers = method.getModifiers();
  }
  
  
  /**
   * Joins the parameter type names with commas and no spaces. For example, (int, java.lang.String)
   * gives "int,java.lang.String", and no parameters gives "".
   */
  private static String toParamString(Class<?>[] classes)
  {
    StringBuilder buf = new StringBuilder();
    boolean first = true;
    for (Class<?> c : classes)
    {
      if (!first)
      {
        buf.append(',');
      }
      buf.append(c.getName());
      first = false;
    }
    return buf.toString();
  }
  
  /**
   * Get the fully-qualified name of the class of this <code>MethodID</code>
   * object.
   * 
   * @return fully-qualified class name
   */
  public String getClassName()
  {
    return className;
  }

  /**
   * Get the name of the method of this <code>MethodID</code> object.
   * 
   * @return method name
   */
  public String getMethodName()
  {
    return methodName;
  }

  /**
   * Get the fully-qualified name of the return type of this
   * <code>MethodID</code> object.
   * 
   * @return fully-qualified class name
   */
  public String getReturnTypeName()
  {
    return returnType;
  }

  /**
   * Get the fully-qualified names of the parameter types of this
   * <code>MethodID</code> object.
   * 
   * @return fully-qualified class names
   */
  public String[] getParamTypeNames()
  {
    if (paramTypeNames == null)
    {
      // Computed once and cached. After deserialization it is rebuilt from paramTypes.
      paramTypeNames = paramTypes.length() == 0 ? new String[0] : paramTypes.split(",");
    }
    return paramTypeNames;
  }

  /**
   * Get a string representation of the method.
   * 
   * @return a string
   */
  public String toString()
  {
    if (humanReadable == null)
    {
      // Cached on first use. It includes classLoaderID, which equals and hashCode ignore.
      humanReadable =  returnType + " " + className + "." + methodName + "(" + paramTypes + ")" + " [CL="+ classLoaderID + "]";
    }
    return humanReadable;
  }

  /**
   * Check if the fully-qualified names of the class, parameters types, return
   * type, and method name match on two <code>MethodID</code> objects.
   *  
   * @param obj another object to check with
   * @return true if the signature matches, false otherwise
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    if (!(obj instanceof MethodID))
    {
      return false;
    }

    MethodID other = (MethodID) obj;

    // The class loader ID and modifiers are not compared, so the same signature from two loaders
    // counts as one ID.
    return other.className.equals(this.className) && 
           other.methodName.equals(this.methodName) && 
           other.paramTypes.equals(this.paramTypes) && 
           other.returnType.equals(this.returnType);
  }

  /**
   * Return a hash code value for this <code>MethodID</code> object.
   */
  @Override
  public int hashCode()
  {
    // Uses the same four fields as equals, so equal IDs always hash alike.
    return className.hashCode() | methodName.hashCode() | 
           paramTypes.hashCode() | returnType.hashCode();
  }

  private boolean match(Method m)
  {
    // The return type is compared too, so a bridge method with the same parameters is passed over.
    return methodName.equals(m.getName()) && paramTypes.equals(toParamString(m.getParameterTypes()))
        && returnType.equals(m.getReturnType().getName());
  }

  Method getMethod(Class<?> c) throws NoSuchMethodException
  {
    // A Method set by a constructor or by an earlier lookup is returned as is. Only otherwise is c
    // searched.
    if (method != null)
    {
      return method;
    }
    // Searches methods declared by c itself, not inherited ones. The first match is cached and
    // returned.
    for (Method m : c.getDeclaredMethods())
    {
      if (match(m))
      {
        return method = m;
      }
    }
    throw new NoSuchMethodException(toString());
  }
  
  /**
   * Get the classloader id of the class that contains the method
   * 
   * @return classloader id
   */
  public long getClassLoaderID(){
    return classLoaderID;
  }
  
  public int getModifiers(){
    return modifiers;
  }
  
}
