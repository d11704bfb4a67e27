/*
 * Removes debug attributes while visiting a class file. SourceFile is removed from the class
 * itself, and LineNumberTable and LocalVariableTable from each visited Code attribute. Each
 * attribute is removed only when its bit is missing from the keep mask.
 */
package com.sap.tools.webdynpro.smart;

import com.sap.tc.webdynpro.basesrvc.bytecode.AttributeInfo;
import com.sap.tc.webdynpro.basesrvc.bytecode.ClassFile;
import com.sap.tc.webdynpro.basesrvc.bytecode.attributes.CodeAttribute;
import com.sap.tc.webdynpro.basesrvc.bytecode.visitors.DefaultVisitor;

public class RemoveDebugInfoVisitor extends DefaultVisitor<Object> {
  
  private final boolean removeLineNumberTable;
  private final boolean removeLocalVariableTable;
  private final boolean removeSourceFileTable;
  
  /**
   * A flag is set when its bit is absent. For example, a mask of DEBUG_SOURCE | DEBUG_LINE removes
   * only LocalVariableTable.
   */
  public RemoveDebugInfoVisitor(int debugInfosToKeep) {
    removeLineNumberTable = (debugInfosToKeep & ClassFileMinimizer.DEBUG_LINE)==0;
    removeLocalVariableTable = (debugInfosToKeep & ClassFileMinimizer.DEBUG_VARS)==0;
    removeSourceFileTable = (debugInfosToKeep & ClassFileMinimizer.DEBUG_SOURCE)==0;
  }

  /* (non-Javadoc)
   * @see com.sap.tc.webdynpro.basesrvc.bytecode.visitors.DefaultVisitor#visit(com.sap.tc.webdynpro.basesrvc.bytecode.attributes.CodeAttribute, java.lang.Object)
   */
  @Override
  public Object visit(CodeAttribute code, Object data) {
    int i = 0;
    // The index advances only when an attribute is kept, so after a removal the entry now at that
    // index is checked against the smaller count.
    while (i<code.getAttributesCount()) {
      AttributeInfo attr = code.getAttribute(i);

      if ( (removeLineNumberTable && "LineNumberTable".equals(attr.getName())) ||
           (removeLocalVariableTable && "LocalVariableTable".equals(attr.getName())) ) {
        code.removeAttribute(attr);
      } else {
        i++;
      }
    }
    
    // Continues the default traversal after this Code attribute's own attributes have been
    // filtered.
    return super.visit(code, data);
  }
  
  

  /* (non-Javadoc)
   * @see com.sap.tc.webdynpro.basesrvc.bytecode.visitors.DefaultVisitor#visit(com.sap.tc.webdynpro.basesrvc.bytecode.ClassFile, java.lang.Object)
   */
  @Override
  public Object visit(ClassFile cf, Object data) {
    // Uses the same removal loop as for Code attributes, applied to the class-level attribute
    // list.
    int i = 0;
    while (i<cf.getAttributesCount()) {
      AttributeInfo attr = cf.getAttribute(i);

      if (removeSourceFileTable && "SourceFile".equals(attr.getName())) {
        cf.removeAttribute(attr);
      } else {
        i++;
      }
    }

    return super.visit(cf, data);
  }
}
