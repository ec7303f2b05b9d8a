/*
 * Represents one compilation level as both a code generation strategy and an optimization level.
 * The name serves as the description and as the only optimization, and toString puts the level
 * first, so level 2 named "opt" prints as "2: opt".
 */
package bea.jmapi;

import com.bea.jvm.CodeGenerationStrategy;
import com.bea.jvm.OptimizationLevel;

import java.util.Collection;
import java.util.Collections;

/**
 * A compilation level of the JVM, both as strategy and as optimization level.
 */
class CGStrategyImpl implements CodeGenerationStrategy, OptimizationLevel {
    final private String name;
    final private int level;
    final private boolean optimizing;

    CGStrategyImpl(String name, int level, boolean optimizing) {
	this.name = name;
	this.level = level;
	this.optimizing = optimizing;
    }

    public int getLevel() {
	return level;
    }

    public boolean isOptimizing() {
	return optimizing;
    }

    public Collection<String> getOptimizations() {
	return Collections.singletonList(name);
    }

    public String getDescription() {
	return name;
    }

    public String toString() {
	return level + ": " + name;
    }
}
