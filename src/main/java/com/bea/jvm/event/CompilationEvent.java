/*
 * Event describing the compilation of a method or constructor, which it holds as the EventObject
 * source, together with a time and a code-generation strategy and/or optimization level.
 * Three-argument constructors set only one of strategy and level, leaving the other null, while
 * the four-argument ones set both. getMethod and getConstructor inspect the source's runtime type
 * to decide what to return.
 */
package com.bea.jvm.event;

import com.bea.jvm.CodeGenerationStrategy;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.OptimizationLevel;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.EventObject;

public class CompilationEvent extends EventObject {
  private static final long serialVersionUID = -1462345329837025993L;
  private CodeGenerationStrategy strategy;
  private OptimizationLevel optimizationLevel;
  private long compilationTime;

  /**
   * EventObject rejects a null source with IllegalArgumentException, so every constructor needs a
   * non-null method or constructor.
   */
  public CompilationEvent(Method method, OptimizationLevel optimizationlevel, long compilationTime) {
    super(method);
    this.compilationTime = compilationTime;
    this.optimizationLevel = optimizationlevel;
  }

  public CompilationEvent(Method method, CodeGenerationStrategy strategy, long compilationTime) {
    super(method);
    this.strategy = strategy;
    this.compilationTime = compilationTime;
  }

  public CompilationEvent(Constructor<?> constructor, OptimizationLevel optimizationlevel, long compilationTime) {
    super(constructor);
    this.compilationTime = compilationTime;
    this.optimizationLevel = optimizationlevel;
  }

  public CompilationEvent(Constructor<?> constructor, CodeGenerationStrategy strategy, long compilationTime) {
    super(constructor);
    this.strategy = strategy;
    this.compilationTime = compilationTime;
  }

  /**
   * Accepts any source object; if it is neither a Method nor a Constructor, both getMethod and
   * getConstructor return null. A Method or Constructor argument resolves to the more specific
   * AccessibleObject overload below, which behaves the same.
   */
  public CompilationEvent(Object constructorOrMethod, CodeGenerationStrategy strategy, 
                          OptimizationLevel optimizationLevel, long compilationTime) {
    super(constructorOrMethod);
    
    this.strategy = strategy;
    this.optimizationLevel = optimizationLevel;
    this.compilationTime = compilationTime;
  }

  public CompilationEvent(AccessibleObject constructorOrMethod, CodeGenerationStrategy strategy, 
                          OptimizationLevel optimizationLevel, long compilationTime) {
    super(constructorOrMethod);
    
    this.strategy = strategy;
    this.optimizationLevel = optimizationLevel;
    this.compilationTime = compilationTime;  
  }

  public OptimizationLevel getOptimizationLevel() {
    return this.optimizationLevel;
  }

  /**
   * Returns null when the source is a Constructor; this body itself raises no
   * NotAvailableException.
   */
  public Method getMethod() throws NotAvailableException {
    return this.getSource() instanceof Method ? (Method)this.getSource() : null;
  }

  public Constructor<?> getConstructor() throws NotAvailableException {
    return this.hasConstructor() ? (Constructor)this.getSource() : null;
  }

  public boolean hasConstructor() {
    return this.getSource() instanceof Constructor;
  }

  public long getCompilationTime() {
    return this.compilationTime;
  }

  public CodeGenerationStrategy getCodeGenerationStrategy() {
    return this.strategy;
  }
}
