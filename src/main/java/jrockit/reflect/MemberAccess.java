/*
 * Decides whether two classes share a package: both must have the identical class loader, and only
 * then is the VM's same-package test consulted.
 */
package jrockit.reflect;

import jrockit.vm.Reflect;

class MemberAccess {
  private static boolean isSameClassPackage(Class class1, Class class2) {
    return isSameClassPackage(Reflect.IClass.getID(class1), Reflect.IClass.getID(class2));
  }
  
  private static boolean isSameClassPackage(long classId1, long classId2) {
    if (Reflect.IClass.getClassLoader(classId1) != Reflect.IClass.getClassLoader(classId2))
      return false; 
    return Reflect.IClass.isSamePackage(classId1, classId2);
  }
}
