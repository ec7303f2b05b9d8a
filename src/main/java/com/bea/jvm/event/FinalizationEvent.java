/*
 * Event for a finalized object, held as source. finalizerFailed is true only when a non-null cause
 * was given; the one-argument constructor, or a null cause, reports success.
 */
package com.bea.jvm.event;

import java.util.EventObject;

public class FinalizationEvent extends EventObject {
  private static final long serialVersionUID = 602547069692520525L;
  private Throwable causeOfFailure;

  public FinalizationEvent(Object finalizedObject) {
    super(finalizedObject);
  }
  
  public FinalizationEvent(Object finalizedObject, Throwable causeOfFailure){
    super(finalizedObject);
    this.causeOfFailure= causeOfFailure;
  }

  public Object getObject() {
    return this.getSource();
  }

  public boolean finalizerFailed(){
    return this.causeOfFailure != null ;
  }
  
  public Throwable getCauseOfFailure(){
    return this.causeOfFailure;
  }
}
