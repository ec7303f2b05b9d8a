package com.bea.jvm;

import com.bea.jvm.event.CompilationListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

/**
 *  Provides access and control over 
 *  JVM compilation (JIT) operations such as
 *  inlining and optimization.
 */

public interface CompilationSystem extends JVMComponent {

        /**
	 *
	 *  If available, this method returns a list of the distinct
         *  optimization levels available.  Specific optimizations
	 *  performed by each level can be obtained from the
	 *  {@link OptimizationLevel} interface and inspecting the result.
	 *
 	 *  @see OptimizationLevel
	 *  @see #getOptimizationLevel(Method)
	 *  @see #getOptimizationLevel(Constructor)
	 */
	@Deprecated
	public List<? extends OptimizationLevel> getOptimizationLevels() throws NotAvailableException;

        /**
	 *
	 *  If available, this method returns a list of the distinct
         *  Code Generation strategies available.  Specific details for
	 *  each strategy can be obtained from the
	 *  {@link CodeGenerationStrategy} interface
	 *
 	 *  @see CodeGenerationStrategy
	 *  @see #getCodeGenerationStrategy(Method)
	 *  @see #getCodeGenerationStrategy(Constructor)
	 */
	@Deprecated
	public List<? extends CodeGenerationStrategy> getCodeGenerationStrategies() throws NotAvailableException;

        /**
	 *  Returns <code>true</code> if the specified method has been JIT'ed
	 *  or is native (ie. treat <i>native methods as compiled</i>), <code>false</code> otherwise.
	 *
	 *  @param method the method to query
	 */
	public boolean isCompiled(Method method) throws NotAvailableException;
	
	/**
	 *  Returns <code>true</code> if the specified constructor has been JIT'ed, false otherwise.
	 *
	 *  @param constructor the constructor to query
	 */
	public boolean isCompiled(Constructor<?> constructor) throws NotAvailableException;

	/**
	 *  Returns <code>true</code> if the specified method has been compiled with a "higher 
	 *  than base level" of optimization.
	 *  Returns <code>false</code> is the method is not compiled or not
	 *  optimized.
	 *
	 *  @param method the method to query
	 *  @see #isCompiled(Method)
	 */
	public boolean isOptimized(Method method) throws NotAvailableException;
	
	/*
         * Returns whether the VM is optimizing or not.
         */        
        public boolean isOptimizing() throws NotAvailableException;
        /*
         * Enables or disables compiler optimizations for the VM.
         *
         * @param optimize
         */
        public void setOptimizing(boolean optimize) throws NotAvailableException;

	/**
	 *  Returns <code>true</code> if the specified constructor has been compiled 
	 *  with a "higher than base level" of optimization, false otherwise.
	 *
	 *  @param constructor the constructor to query
	 *  @see #isCompiled(Constructor)
	 */
	public boolean isOptimized(Constructor<?> constructor) throws NotAvailableException;
	

	/**
	 * Get the optimization level used to optimize the specified method.
	 * 
	 * @param method
	 * @return the OptimizationLevel used to compile the method
	 */
	@Deprecated
	public OptimizationLevel getOptimizationLevel(Method method) throws NotAvailableException;

	/**
	 * Get the code generation strategy used to compile the specified method.
	 * 
	 * @param method
	 * @return the CodeGenerationStrategy used to compile the specified method.
	 */
	@Deprecated
	public CodeGenerationStrategy getCodeGenerationStrategy(Method method) throws NotAvailableException;

	/**
	 * Get the optimization level used to optimize the specified constructor.
	 * 
	 * @param constructor
	 * @return the OptimizationLevel used to compile the specified constructor
	 */
	@Deprecated
	public OptimizationLevel getOptimizationLevel(Constructor<?> constructor) throws NotAvailableException;

	/**
	 * Get the code generation strategy used to compile the specified constructor.
	 * 
	 * @param constructor
	 * @return the CodeGenerationStrategy used to compile the specified constructor
	 */
	@Deprecated
	public CodeGenerationStrategy getCodeGenerationStrategy(Constructor<?> constructor) throws NotAvailableException;
	

        /**
	 *  Forces compilation of the specified method.
	 *  Returns <code>true</code> if the method has already
	 *  been compiled or is a native method.
	 *  Returns <code>true</code> if compilation was successful,
	 *  <code>false</code> otherwise (see 
	 *  notes below)
	 *
	 *  <p>
	 *  Note: simply because a method has been compiled does
	 *  not mean that the method will no longer be available as a candidate
	 *  for subsequent compilation.  
	 *  The compiler determines if the method, or some 
	 *  larger section of code involving this method, is suitable for compilation.
	 *  Factors such as contention, other compilation 
	 *  restrictions, or simply the current number in the queue
	 *  can determine if compilation will occur for a particular method.
	 *  
	 *  <p>
	 *  Native methods are automatically treated as <i>compiled</i>.
	 *
	 *  @param method the method to compile
	 *  @return <code>true</code> if the method was (or already is) compiled,
	 *  <code>false</code> if not.
	 */
	public boolean forceCompilation(Method method) throws NotAvailableException;
	
	/**
	 *  Forces compilation of the specified constructor.
	 *  Returns <code>true</code> if the constructor has already
	 *  been compiled or is a native constructor.  
	 *  Returns <code>false</code> if compilation did not occur (see 
	 *  notes below)
	 *
	 *  <p>
	 *  See notes on {@link #forceCompilation(Method)}.
	 *  <p>
	 *  Native methods are automatically treated as <i>compiled</i>.
	 *
	 *  @see #forceCompilation(Method)
	 *  @param constructor the constructor to compile
	 */
	public boolean forceCompilation(Constructor<?> constructor) throws NotAvailableException;

	/**
	 * Request recompilation of the specified method with specific
	 * optimization level.
	 * 
	 * @param method to compile
	 * @param optimizationLevel
	 * @see #forceCompilation(Method)
	 * @see #getOptimizationLevels()
	 */
	@Deprecated
	public boolean forceCompilation(Method method, OptimizationLevel optimizationLevel) throws NotAvailableException;

	/**
	 * Request recompilation of the specified method with specific
	 * code generation strategy.
	 * 
	 * @param method to compile
	 * @param codeGenerationStrategy
	 * @see #forceCompilation(Method)
	 * @see #getCodeGenerationStrategies()
	 */
	@Deprecated
	public boolean forceCompilation(Method method, CodeGenerationStrategy codeGenerationStrategy) throws NotAvailableException;

	/**
	 * Request recompilation of the specified constructor with specific
	 * optimization level.
	 * 
	 * @see #forceCompilation(Constructor)
	 * @see #getOptimizationLevels()
	 * @param optimizationLevel
	 * @param constructor
	 */
	@Deprecated
	public boolean forceCompilation(Constructor<?> constructor, OptimizationLevel optimizationLevel) throws NotAvailableException;

	/**
	 * Request recompilation of the specified  constructor with specific
	 * Code generation strategy.
	 * 
	 * @see #forceCompilation(Constructor)
	 * @see #getCodeGenerationStrategies()
	 * @param codeGenerationStrategy
	 * @param constructor
	 */
	@Deprecated
	public boolean forceCompilation(Constructor<?> constructor, CodeGenerationStrategy codeGenerationStrategy) throws NotAvailableException;

    /**
	 *  Add a listener for when a method is compiled.
	 */
	public void addCompilationListener(CompilationListener listener) throws NotAvailableException;
	
	/**
	 *  Remove a listener for method compilation.
	 */
	public void removeCompilationListener(CompilationListener listener) throws NotAvailableException;

	/**
	 *  Experimental.
	 *  Inserts a new method implementation, possibly replacing
	 *  an existing method implementation.
	 *
	 *  This method is for use by system integrators and other
	 *  advanced users.  Users of this method should review
	 *  the JVM specification to understand the requirements
	 *  of class and method redefinition.  
	 *
	 *  @param subject method to replace
	 *  @param newMethod bytes that define the replacement method
	 *  @param offset offset into the newMethod array
	 *  @param length number of bytes to read from the array
	 */
	@Deprecated
	public void redefineMethod(Method subject, byte[] newMethod, int offset, int length) throws NotAvailableException;
}
