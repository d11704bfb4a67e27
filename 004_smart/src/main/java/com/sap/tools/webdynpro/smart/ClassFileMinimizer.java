/*
 * Shrinks compiled project classes by finding which fields and methods can be reached and then
 * removing the rest. Classes come from two loaders: a framework loader whose elements count as
 * already visited and reachable, and a project loader whose elements start unmarked, so the
 * traversal only ever descends into project code. analyze first seeds entry points (main methods,
 * serialization fields), then scans each reached method's signature types and the constant-pool
 * operands of its instructions. It then repeats passes that copy reachability from supertype
 * methods to overriding methods until a pass visits nothing new. stripAll then drops every
 * unvisited member, optionally strips debug info, compacts the constant pool and writes changed
 * classes under a destination directory. The order of calls matters: setClassPaths, then analyze
 * (which also fills the project name set), then stripAll.
 */
package com.sap.tools.webdynpro.smart;

import com.sap.tc.webdynpro.basesrvc.bytecode.AbstractInfo;
import com.sap.tc.webdynpro.basesrvc.bytecode.CPItem;
import com.sap.tc.webdynpro.basesrvc.bytecode.ClassFile;
import com.sap.tc.webdynpro.basesrvc.bytecode.ClassFileElementFactory;
import com.sap.tc.webdynpro.basesrvc.bytecode.ClassFileLoader;
import com.sap.tc.webdynpro.basesrvc.bytecode.ClassFileNotFoundException;
import com.sap.tc.webdynpro.basesrvc.bytecode.FieldInfo;
import com.sap.tc.webdynpro.basesrvc.bytecode.Instruction;
import com.sap.tc.webdynpro.basesrvc.bytecode.MemberInfo;
import com.sap.tc.webdynpro.basesrvc.bytecode.MethodInfo;
import com.sap.tc.webdynpro.basesrvc.bytecode.cpitems.CONST_Class_Info;
import com.sap.tc.webdynpro.basesrvc.bytecode.cpitems.CONST_FieldRefInfo;
import com.sap.tc.webdynpro.basesrvc.bytecode.cpitems.CONST_InterfaceMethodRefInfo;
import com.sap.tc.webdynpro.basesrvc.bytecode.cpitems.CONST_MemberRefInfo;
import com.sap.tc.webdynpro.basesrvc.bytecode.cpitems.CONST_MethodRefInfo;
import com.sap.tc.webdynpro.basesrvc.bytecode.util.URLClassFileLoader;
import com.sap.tc.webdynpro.basesrvc.bytecode.visitors.DefaultVisitor;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ClassFileMinimizer {

	/**
	 * Adds to the passed set each instruction operand that is a class reference, or a field,
	 * method or interface-method reference, whose owning class is a project class. It returns that
	 * same set so letChildrenAccept can thread it through every instruction of a method body.
	 */
	protected class InstructionVisitor extends DefaultVisitor<Set<AbstractInfo>> {
		public Set<AbstractInfo> visit(Instruction instr, Set<AbstractInfo> data) {
	    	CPItem cpitem = instr.getOperand1AsConstant();
	    	if (cpitem instanceof CONST_Class_Info) {
	    		CONST_Class_Info classRef = (CONST_Class_Info)cpitem; 
	        	if (mustImplBeVisited(classRef)) {
	        		data.add(classRef);
	        	}
	    	} else if (cpitem instanceof CONST_MemberRefInfo) {
	    		CONST_MemberRefInfo ref = (CONST_MemberRefInfo) cpitem;
	        	if (mustImplBeVisited(ref.getClassCPItem())) {
	        		data.add(ref);
	        	}
	    	} 
	    	return data;
		}		
	}	
	
	/**
	 * A single shared instance serves every method; it holds no state of its own because the
	 * result set is passed in on each call.
	 */
	protected InstructionVisitor instructionVisitor = new InstructionVisitor();

	/**
	 * Starts as the system loader and is replaced by the project loader in setClassPaths; every
	 * class lookup and cast to MyClassFile goes through it.
	 */
	private ClassFileLoader cfLoader; 

	/**
	 * Filled lazily and sorted by getProjectClassNames; stripAll reads it directly, so it must
	 * already be filled by then.
	 */
	private Collection<String> projectClassNames;
	
	/**
	 * Class file that records whether the traversal has reached it. isVisited reports true for
	 * framework classes, so reached(MyClassFile) never walks into their hierarchies.
	 */
	protected static class MyClassFile extends ClassFile {
		
		private final boolean isProjectClass; 
		
		MyClassFile(ClassFileElementFactory factory, ClassFileLoader loader, boolean isProjectClass) {
			super(factory, loader);
			this.isProjectClass = isProjectClass;
		}
		boolean visited;
		/**
		 * Raised by setReachable and lowered by setVisited of its methods; in the shown code it is
		 * only printed in the pass trace.
		 */
		int unvisitedReachableMethods = 0;
		
		public boolean isVisited() {
			if (isProjectClass) {
				return visited;
			} else {
				return true;				
			}
		}
	
		public void setVisited() {
			if (isProjectClass) {
				visited = true;
			}
		}
		
		/**
		 * Removes by position when the method belongs to this class and ignores it otherwise;
		 * framework classes refuse any removal.
		 */
		public void removeMethod(MethodInfo method) {
			if (isProjectClass) {
				int index = indexOf(method);
				if (index >= 0) {
					removeMethod(index);
				}
			} else {
				throw new UnsupportedOperationException(); 				
			}
		}
		
		/**
		 * Loads the supertype through the same loader and searches it recursively; the cast relies
		 * on that loader's factory building MyClassFile instances.
		 */
		private MyFieldInfo lookupField(String className, MemberInfo.Signature signature) {
			MyClassFile ci = (MyClassFile) getClassFileLoader().loadClassFile(className);
			return ci.lookupField(signature); 
		} 
		
		/**
		 * Searches this class first, then the superclass chain, then each interface in declaration
		 * order, and returns the first match. Unlike lookupMethod, nothing is cached, so a
		 * repeated miss walks the hierarchy again.
		 */
		public MyFieldInfo lookupField(MemberInfo.Signature signature) {
			MyFieldInfo field = (MyFieldInfo) findField(signature);
			if (field != null) return field;
			
			// go up the inheritance structure and try to find a matching field in the supertypes
			if (getSuperClass() != null) {
				// no cache so far...
				field = lookupField(getSuperClassName(), signature);
				if (field != null) return field;
			}
			for (int i=0; i<getInterfacesCount(); i++) {
				field = lookupField(getInterface(i).getClassName(), signature);
				if (field != null) return field;
			}
			return null;
		}
		
		public void removeField(FieldInfo field) {
			if (isProjectClass) {
				int index = indexOf(field);
				if (index >= 0) {
					removeField(index);
				}			
			} else {
				throw new UnsupportedOperationException();
			}
		}
		
		void notifyUnvisitedMethodReachable() {
			unvisitedReachableMethods++;
		}

		void notifyReachableMethodVisited() {
			unvisitedReachableMethods--;
		}	
		
		/**
		 * Maps a signature to the method found in a supertype. Only hits are stored, so a
		 * signature that was not found anywhere is searched again on every lookup.
		 */
		private Map<MemberInfo.Signature, MyMethodInfo> cachedSupertypeMethods;
		
		/**
		 * Resolution order is own methods, then the cache, then the superclass, then interfaces. A
		 * hit from a supertype is cached, e.g. a call to B.m() where only A declares m resolves to
		 * A.m and stores it under m's signature in B.
		 */
		public MyMethodInfo lookupMethod(MemberInfo.Signature signature) {
			MyMethodInfo method = (MyMethodInfo) findMethod(signature);
			if (method != null) return method;
			
			// check if we have looked up the method in supertypes before
			if (cachedSupertypeMethods != null && cachedSupertypeMethods.containsKey(signature)) {
				return cachedSupertypeMethods.get(signature);
			}

			// go up the inheritance structure and try to find a matching method in the supertypes
			if (getSuperClass() != null) {
				method = lookupMethod(getSuperClassName(), signature);
				if (method != null) {
					if (cachedSupertypeMethods == null) cachedSupertypeMethods = new HashMap<MemberInfo.Signature, MyMethodInfo>();
					cachedSupertypeMethods.put(signature, method);
					return method;
				}
			}
			for (int i=0; i<getInterfacesCount(); i++) {
				method = lookupMethod(getInterface(i).getClassName(), signature);
				if (method != null) {
					if (cachedSupertypeMethods == null) cachedSupertypeMethods = new HashMap<MemberInfo.Signature, MyMethodInfo>();
					cachedSupertypeMethods.put(signature, method);
					return method;
				}
			}
			return null;
		}
		private MyMethodInfo lookupMethod(String className, MemberInfo.Signature signature) { 
			MyClassFile ci = (MyClassFile) getClassFileLoader().loadClassFile(className);
			return ci.lookupMethod(signature);
		}
		
	}
	
	/**
	 * Fields of framework classes start visited, so reached(field) stops at them at once and strip
	 * never counts them as removable.
	 */
	protected static class MyFieldInfo extends FieldInfo {
		public MyFieldInfo(ClassFile classFile) {
			super(classFile);
			if (!((MyClassFile)classFile).isProjectClass) {
				visited = true; 
			} 
		}

		boolean visited = false;
		public boolean isVisited() {
			return visited;
		}
		public void setVisited() {
			visited = true;		
		}
	}

	/**
	 * reachable means some caller or supertype override may invoke the method; visited means its
	 * body and signature have been scanned. Framework methods start with both set.
	 */
	protected static class MyMethodInfo extends MethodInfo {
		private boolean visited = false;
		boolean reachable = false;
		boolean notOverridden = false;
		
		public MyMethodInfo(ClassFile classFile) {
			super(classFile);
			if (!((MyClassFile)classFile).isProjectClass) {
				visited = true; 
				reachable = true;
			}
		}

		public boolean isNotOverridden() {
			return notOverridden;
		}

		public boolean isVisited() {
			return visited;
		}
		
		public void setNotOverridden() {
			notOverridden = true;
		}
		
		/**
		 * If the method was already reachable, it leaves the class's open count. Trace:
		 * setReachable then setVisited moves the counter +1 then -1, back to 0. setVisited alone
		 * leaves the counter unchanged, and a later setReachable does nothing because reachable is
		 * then already true.
		 */
		public void setVisited() {
			if (!visited) {
				visited = true;
				if (reachable) {
					((MyClassFile) getParent()).notifyReachableMethodVisited();
				}
				reachable = true;
			}
		}
		
		/**
		 * Counts the method as open in its class only when it becomes reachable before being
		 * visited, so each method adds to the count at most once.
		 */
		public void setReachable() {
			if (!reachable) {
				reachable = true;
				if (!visited) {
					((MyClassFile) getParent()).notifyUnvisitedMethodReachable();
				}
			}
		}		
	}
	
	/**
	 * Builds class files, fields and methods tagged as project or framework elements according to
	 * the flag given to the loader that uses this factory.
	 */
	public static class MyFactory extends ClassFileElementFactory {
		boolean isProjectClassLoader;

		public MyFactory(boolean isProjectClassLoader) {
			super(49, 0);
			this.isProjectClassLoader = isProjectClassLoader;
		}
		
		
		public ClassFile createClassFile(ClassFileLoader loader) {
			return new MyClassFile(this, loader, isProjectClassLoader);
		}

		public FieldInfo createField(ClassFile parent) {
			return new MyFieldInfo(parent);
		}

		public MethodInfo createMethod(ClassFile parent) {
			return new MyMethodInfo(parent);
		}		
	}
	
	/**
	 * modifiedClasses keeps growing across stripAll calls, while the other counters are reset at
	 * the start of each stripAll.
	 */
	private int modifiedClasses =0;
	private int activeFields = 0;
	private int removedFields = 0;
	private int zombieFields = 0;
	private int activeMethods = 0;
	private int removedMethods = 0;
	private int zombieMethods = 0;
	
	/**
	 * When true, strip still counts removable members and tidies classes in memory, but removes no
	 * member and writes no file.
	 */
	protected boolean preview; 

	/**
	 * debug information to keep in classes during stripping. Values
	 * may be combined through bitwise OR followind the flags DEBUG_... 
	 */
	protected int debugInfosToKeep = DEBUG_DEFAULT;

    /**
     * Removes all debug information in classes, except for those debug
     * information classes which were selected by using flags starting
     * with DEBUG_ in the constructor.
     * This instance is initialized by the constructor.  
     */		
	protected RemoveDebugInfoVisitor rdiVisitor;
	
	/**
	 * The flags are bits: DEBUG_DEFAULT is 1|2 = 3, keeping source and line info while dropping
	 * local variable info.
	 */
	public static final int DEBUG_NONE   = 0;
	public static final int DEBUG_SOURCE = 1;
	public static final int DEBUG_LINE   = 2;
	public static final int DEBUG_VARS   = 4;

	public static final int DEBUG_DEFAULT = DEBUG_SOURCE | DEBUG_LINE;
	/**
	 * Choosing this value leaves rdiVisitor null, so no debug info is stripped at all.
	 */
	public static final int DEBUG_ALL     = 0xFFFF;

	public static final int MODE_NONE = 0;
	public static final int MODE_MAXIMUM = 1;
	public static final int MODE_WD_ONLY = 2;

	private static final boolean ENABLED = true;
	
	protected final Logging log;

	/**
	 * parameters must not be null, and if it holds "keepDebugInfos" that value must be an Integer
	 * or the cast fails. The debug-stripping visitor is built only when not all debug info is
	 * kept.
	 */
	public ClassFileMinimizer(Logging.ExternalLog log, boolean preview, Map parameters) {
		this.cfLoader = ClassFileLoader.getSystemClassFileLoader();
		this.log = new Logging(log);
		this.preview = preview;
		if (parameters.containsKey("keepDebugInfos")) {
			debugInfosToKeep = ((Integer)parameters.get("keepDebugInfos")).intValue();
		}
		if (debugInfosToKeep != DEBUG_ALL) {
		    rdiVisitor = new RemoveDebugInfoVisitor(debugInfosToKeep);
		}
	}
	
	/**
	 * Hook that subclasses can override to supply their own element factory; setClassPaths calls
	 * it once for each loader.
	 */
	protected ClassFileElementFactory createFactory(boolean isProjectClassLoader) {
        return new MyFactory(isProjectClassLoader);
    }
	
	/**
	 * @param projectClassPath the classpath of the project classes
	 * @param frameworkClassPath the classpath of the platform framework jars
	 */
	public void setClassPaths(String projectClassPath, String frameworkClassPath) {
	    // The framework loader is the parent of the project loader. With no framework path, the
	    // system class file loader is used instead, still built with the framework factory. Call
	    // this before anything asks for project names, since those are cached on first use.
	    ClassFileLoader frameworkLoader;
	    if (frameworkClassPath == null) {
	        frameworkLoader = ClassFileLoader.createSystemClassFileLoader(createFactory(false));
	    } else {
	        frameworkLoader = new URLClassFileLoader(frameworkClassPath, null, createFactory(false));
	    }
	    ClassFileLoader projectLoader = new URLClassFileLoader(projectClassPath, frameworkLoader, createFactory(true));
		this.cfLoader = projectLoader;
	}
	
	public final void setReportStream(PrintStream reportStream) {
	    log.setReportStream(reportStream);
	}

	/**
	 * Only a URL-based loader can list its classes; with any other loader, for example when
	 * setClassPaths was never called, the set is empty and analysis finds nothing to do.
	 */
	protected Collection getProjectClassNames() {
		if (projectClassNames == null) {
			if (cfLoader instanceof URLClassFileLoader) {
				projectClassNames = new TreeSet<String>(((URLClassFileLoader)cfLoader).getClassNames());			
			} else {
				projectClassNames = Collections.emptySet();
			}
		}
		return projectClassNames;
	}
	
	/** projectClasses cached for additional speedup **/
	private MyClassFile[] projectClasses;

	/**
	 * Loads every project class once and caches the array for later passes. Any class with a major
	 * version above 48 aborts the whole analysis with a NonFatalException.
	 */
	protected MyClassFile[] getProjectClasses() throws NonFatalException {
	    if (projectClasses == null) {
		    List<MyClassFile> projectClassesList = new ArrayList<MyClassFile>();
		    for (Iterator it = getProjectClassNames().iterator(); it.hasNext();) {
	            String className = (String) it.next();
	            
		        MyClassFile cf = findClassInfo(className);
	            // class files with a major version above 48 are not supported
	            if (cf.getMajorVersion() > 48) {
	            	 throw new NonFatalException("Unsupported class file version " + cf.getMajorVersion() 
							                     + "." + cf.getMinorVersion() 
							                     + " (major.minor) in class " + cf.getName() 
							                     + "; max. supported version is " + 48 + ".x.");
	            }
	            projectClassesList.add(cf);
	        }
		    projectClasses = projectClassesList.toArray(new MyClassFile[projectClassesList.size()]);	    	
	    }
        return projectClasses;
	}

	/**
	 * Scope test by name alone: only classes listed by the project loader are followed.
	 */
	private boolean mustImplBeVisited(CONST_Class_Info clazz) {
		String className = clazz.getClassName();
		return getProjectClassNames().contains(className);
	}

    private MyClassFile findClassInfo(String className) {
        return (MyClassFile) cfLoader.loadClassFile(className);
    }

	/**
	 * Strips trailing "[]" pairs before the scope check. Example: "a.B[][]" has length 7; the
	 * first loop gives l=5 and "a.B[]", the second gives l=3 and "a.B". Names outside the project
	 * set are ignored.
	 */
	private void reached(String className) {
		if (className != null) {
			int l = className.length();
			// Handle arrays properly.
			String s = className;
			while (s.endsWith("[]")) {
				l -= 2;
				s = className.substring(0, l);
			}
			if (!getProjectClassNames().contains(s)) {
				return;
			}
			reached(findClassInfo(s));			
		}
	}
	
	/**
	 * The class is marked before its supertypes are followed, so a repeated or cyclic walk stops.
	 * Static initializers are reached too, because using the class at all runs them.
	 */
	public void reached(MyClassFile ci) {
		if (!ci.isVisited()) {

			ci.setVisited();
			if (ci.getSuperClass() != null) {
				reached(ci.getSuperClass());
			}
			for (int i=0; i<ci.getInterfacesCount(); i++) {
		        reached(ci.getInterface(i));
			}
			// detect initializers
			Collection clinits = ci.findMethods("<clinit>");
			for (Iterator it = clinits.iterator(); it.hasNext();) {
				MyMethodInfo method = (MyMethodInfo) it.next();
				reached(method);
			}
		}
	}

	/**
	 * Marks the field before following its declaring class and its type, so later references to
	 * the same field stop at the visited check.
	 */
	private void reached(MyFieldInfo field) {
		log.indent();
	    try {
			log.trace("reached " + field + " (#" + System.identityHashCode(field) + ")");
	    	if (!field.isVisited()) {
	        	field.setVisited();
	            reached((MyClassFile) field.getDeclaringClass());
	            reached(field.getType().replace('/','.'));
	    	} else {
				log.trace(" already visited, skipped");	    		
	    	}
	    } finally {
			log.unindent();
		}
	}

	/**
	 * setVisited comes first, so recursive or mutually recursive calls hit the visited check and
	 * stop. The method then pulls in its declaring class, thrown exception types, return type,
	 * argument types and every in-scope reference in its code.
	 */
	public void reached(final MyMethodInfo method) {
		log.indent();
	    try {
			log.trace("reached " + method + " (#" + System.identityHashCode(method) + ")");
	    	if (!method.visited) {
		        method.setVisited();
				log.trace(" visiting");
		        // check that declaring class is reachable 
                reached((MyClassFile) method.getDeclaringClass());
		         
		        // visit exceptions 
				for (int i=0; i<method.getExceptionsCount(); i++) {
					reached(method.getException(i));
				}
	
		        // visit return type 
		        if (method.getReturnType() != null) {
		        	reached(method.getReturnType().replace('/','.'));
		        }
		        // visit arguments types 
				for (int i=0; i<method.getArgumentCount(); i++) {
					reached(method.getArgumentType(i).replace('/','.'));
				}
				
		        // The references are collected into a set first and then dispatched by constant
		        // kind, so the same reference used by several instructions is handled once.
		        Set<AbstractInfo> refs = method.letChildrenAccept(instructionVisitor, new HashSet<AbstractInfo>());
				for (Iterator it = refs.iterator(); it.hasNext();) {
					CPItem cpitem = (CPItem) it.next();
					if (cpitem instanceof CONST_FieldRefInfo) {
						reached((CONST_FieldRefInfo)cpitem);	
					} else if (cpitem instanceof CONST_InterfaceMethodRefInfo) {
						reached((CONST_InterfaceMethodRefInfo)cpitem);
					} else if (cpitem instanceof CONST_MethodRefInfo) {
						reached((CONST_MethodRefInfo)cpitem);
					} else if (cpitem instanceof CONST_Class_Info) {
						reached((CONST_Class_Info)cpitem);
					}
				}
	    	} else {
				log.trace(" already visited, skipped");
	    	}
	    } finally {
			log.unindent();
		}
	}

	/**
	 * Classes outside the project are filtered out before resolving, so framework classes are
	 * never loaded from here.
	 */
	private void reached(CONST_Class_Info clazz) {
		log.indent();
	    try {
	    	if (!mustImplBeVisited(clazz)) return;
	        MyClassFile cf = resolveClass(clazz);
	        reached(cf);
	    } finally {
			log.unindent();
		}
	}
	
	/**
	 * A field reference may name a subclass of the declaring class; resolveField walks up to the
	 * real declaration, and a failed lookup throws NoSuchMemberException, which analyze turns into
	 * a NonFatalException.
	 */
	private void reached(CONST_FieldRefInfo fieldRef) {
		log.indent();
	    try {
			if (!mustImplBeVisited(fieldRef.getClassCPItem())) return;
			MyClassFile cf = resolveClass(fieldRef.getClassCPItem());
			MyFieldInfo field = resolveField(cf, fieldRef.getSignature());
			reached(field);
	    } finally {
			log.unindent();
		}
	}

	/**
	 * Resolves to the declaration in the named class or its nearest supertype and visits that
	 * method at once.
	 */
	private void reached(CONST_MethodRefInfo methodRef) {
		log.indent();
	    try {
			log.trace("instruction references " + methodRef);
			if (!mustImplBeVisited(methodRef.getClassCPItem())) {
				log.trace(" out of scope, ignored");
				return;
			}
		    MyClassFile cf = resolveClass(methodRef.getClassCPItem());
		    MyMethodInfo method = resolveMethod(cf, methodRef.getSignature());
		    reached(method);
	    } finally {
			log.unindent();
		}
	}

	private void reached(CONST_InterfaceMethodRefInfo methodRef) {
		log.indent();
	    try {
			log.trace("instruction references " + methodRef);
			if (!mustImplBeVisited(methodRef.getClassCPItem())) {
				log.trace(" out of scope, ignored");
				return;
			}
	        MyClassFile cf = resolveClass(methodRef.getClassCPItem());
	        MyMethodInfo method = resolveMethod(cf, methodRef.getSignature());
	        reached(method);
	    } finally {
			log.unindent();
		}
	}
	

	/**
	 * Loads by the name in the constant pool entry; a missing class surfaces as
	 * ClassFileNotFoundException, which analyze wraps as a classpath problem.
	 */
	private MyClassFile resolveClass(CONST_Class_Info classRef) {
		return (MyClassFile) cfLoader.loadClassFile(classRef.getClassName());
	}

	private MyFieldInfo resolveField(MyClassFile cf, MemberInfo.Signature signature) {
		log.trace("looking for " + signature + " in " + cf.getName());
		
		// look for field in this class
		MyFieldInfo field = cf.lookupField(signature);
		if (field == null) {
			throw new NoSuchMemberException("no such field: " + cf.getName() + " " + signature.toString());			
		}
		return field;
	}
	
	
	/**
	 * Throws rather than returning null, so every resolved reference must exist somewhere on the
	 * combined classpath.
	 */
	private MyMethodInfo resolveMethod(MyClassFile cf, MemberInfo.Signature signature) {
		log.trace("looking for " + signature + " in " + cf.getName());
		
		// look for method in this class
		MyMethodInfo method = cf.lookupMethod(signature);
		if (method == null) {
			throw new NoSuchMemberException("no such method: " + cf.getName() + " " + signature.toString());			
		}
		return method; 
	}
	
	// WARNING: propagates reachable attribute to subtypes as a potential upper set of reachable methods
    private void propagateReachabilityFromSuperTypes(ClassFile observed, boolean includeFramework) {
		// Starts at the observed class itself at depth 0 with a fresh set of seen class names.
		propagateReachabilityFromSuperTypes(observed, observed.getName(), new HashSet(), 0, includeFramework);
	}
    /**
     * For each supertype of observed (depth > 0), every reachable instance method marks the method
     * with the same signature declared in observed as reachable, because a virtual call on the
     * supertype may dispatch to it. Example: A.run is reachable and B extends A declares run, so
     * B.run becomes reachable. The name set stops repeated walks through shared interfaces.
     * Without includeFramework, the walk stops at the first framework class and does not go on to
     * its ancestors.
     */
    private void propagateReachabilityFromSuperTypes(ClassFile observed, String className, Set<String> visitedClasses, int depth, boolean includeFramework) {
    	if (visitedClasses.contains(className)) {
    		return;
    	}
    	visitedClasses.add(className);
    	MyClassFile ci = findClassInfo(className);
    	if (!includeFramework && !ci.isProjectClass) return;
    	// Depth 0 is observed itself, whose own methods must not be matched against themselves.
    	if (depth > 0) {
	    	MethodInfo[] methods = ci.getMethods();
	    	for (int i=0; i<methods.length; i++) {
	    	    MyMethodInfo method = (MyMethodInfo)methods[i];
	    	    if ((method.getAccessFlags() & Modifier.STATIC) == 0) {
	    	    	// instance method
	    	    	if (method.reachable) {
	    	    		MyMethodInfo observedMethod = (MyMethodInfo)observed.findMethod(method.getSignature());
	    	    		if (observedMethod != null) {
	    	    			observedMethod.setReachable();
	    	    		}
	    	    	}
	    	    }
	    	}
    	}
		if (ci.getSuperClass() != null) {
			propagateReachabilityFromSuperTypes(observed, ci.getSuperClass().getClassName(), visitedClasses, depth+1, includeFramework);
		}
		for (int i=0; i<ci.getInterfacesCount(); i++) {
			propagateReachabilityFromSuperTypes(observed, ci.getInterface(i).getClassName(), visitedClasses, depth+1, includeFramework);
		}
	}
	
    /* to prevent redundant output of class names */  
	private ClassFile lastVisitedClass = null;

	private void traceClass(ClassFile cf) {
		if (lastVisitedClass != cf) {
			lastVisitedClass = cf;
			log.trace(cf.getName() + " (" + System.identityHashCode(cf) + ")");
		}
	}

	/**
	 * Empty hook that subclasses may fill; analyze does not call it.
	 */
	public void initialize() throws NonFatalException {
		
	}
	
	/**
	 * Missing members and classes are rewrapped as NonFatalException so callers handle a single
	 * failure type.
	 */
	public void analyze() throws NonFatalException {
		try {
			analyze0();
		} catch (NonFatalException e) {
			throw e;
		} catch (NoSuchMemberException nsme) {
			throw new NonFatalException("ClassFile dependency problem", nsme);
		} catch (ClassFileNotFoundException cfnfe) {
			throw new NonFatalException("classpath problem", cfnfe);
		}
	}
	
	/**
	 * Pass 0 marks entry methods reachable. Pass 1 reaches serialization fields, propagates from
	 * all supertypes including the framework, and visits what is reachable. Later passes propagate
	 * only among project types and repeat until one visits nothing.
	 */
	private void analyze0() throws NonFatalException {
		int pass = 0;
		log.info("Analyzing " + getProjectClassNames().size() + " classes from " + cfLoader);
		long t0 = System.currentTimeMillis();

		MyClassFile[] projectClasses = getProjectClasses();
		long t1 = System.currentTimeMillis();
		log.info("  Classes loaded in " + (t1-t0) + " ms.");
				
		log.trace("");
		log.trace("**** pass " + pass + " ****");
		log.trace("");
		// pass 0: for all classes
		for (int i=0; i < projectClasses.length; i++) {
			ClassFile ci = projectClasses[i];
			markEntryPointMethods(ci);
		}	
		long t2 = System.currentTimeMillis();
		log.info("  Completed pass 0 in " + (t2-t1) + " ms (using a priori knowledge).");
		t1 = t2;
		
		pass++;
		log.trace("");
		log.trace("**** pass " + pass + " ****");
		log.trace("");
		// pass 1: for all classes
		for (int i=0; i < projectClasses.length; i++) {
			MyClassFile ci = projectClasses[i];
			log.trace("visiting class " + ci.getName());
			
 			Collection fields = determineEntryPointFields(ci);
			for (Iterator fieldIt = fields.iterator(); fieldIt.hasNext();) {
				MyFieldInfo field = (MyFieldInfo) fieldIt.next();
				reached(field);
			}
			// Framework methods all start reachable, so here every project override of a framework
			// instance method becomes reachable.
			propagateReachabilityFromSuperTypes(ci, true);
			for (int j=0; j < ci.getMethodsCount(); j++) {
				MyMethodInfo method = (MyMethodInfo) ci.getMethod(j);
				if (method.reachable && !method.visited) {
					reached(method);				
				}
			}
		}

		t2 = System.currentTimeMillis();
		log.info("  Completed pass 1 in " + (t2-t1) + " ms (using a priori knowledge).");
		t1 = t2;

		// Each pass that sets found visits at least one method that was unvisited, and there are
		// finitely many methods, so the loop ends.
		while (true) {
			pass++;
			log.trace("");
			log.trace("**** pass " + pass + " ****");
			log.trace("");
			boolean found = false;
			// Cleared so the first class of each pass is named again in the trace.
			lastVisitedClass = null;

			for (int i=0; i < projectClasses.length; i++) {
				MyClassFile ci = projectClasses[i];
				propagateReachabilityFromSuperTypes(ci, false);
				traceClass(ci);
				log.trace(" open methods should be " + ci.unvisitedReachableMethods);
				for (int j=0; j < ci.getMethodsCount(); j++) {
					MyMethodInfo method = (MyMethodInfo) ci.getMethod(j);
					if (!method.isVisited()) {
						if (method.reachable) {
							reached(method);
							found = true;
						}
					} 
				}
			}
			t2 = System.currentTimeMillis();
			log.info("  Completed pass " + pass + " in " + (t2-t1) + " ms (propagating to specialized classes).");
			t1 = t2;
			if (!found) break;
		}
		log.info("Finished Analysis (" + (t1-t0) + " ms)");
	}

    MemberInfo.Signature sig_serialVersionUID = 
        new MemberInfo.Signature("serialVersionUID", "J"); 

	MemberInfo.Signature sig_serialPersistentFields = 
	    new MemberInfo.Signature("serialPersistentFields", "[Ljava/io/ObjectStreamField;"); 
	
	/**
	 * These fields are read by Java serialization through reflection rather than by bytecode, so
	 * the traversal would otherwise never reach them and they would be stripped.
	 */
	protected Set<FieldInfo> determineEntryPointFields(ClassFile ci) {
		Set<FieldInfo> result = new HashSet<FieldInfo>();
	        
	        FieldInfo f = ci.findField(sig_serialVersionUID);
        	if (f != null) {
				result.add(f);
	        }
	
		    f = ci.findField(sig_serialPersistentFields);
        	if (f != null) {
				result.add(f);
	        }
		return result;
	}	

	MemberInfo.Signature sig_main = 
		new MemberInfo.Signature("main", "([Ljava/lang/String;)V"); 

	private int oldClassFileSize;
	private int newClassFileSize;

	/**
	 * Only marks main as reachable; its body is scanned in pass 1. Subclasses can override this to
	 * add further entry points.
	 */
	protected void markEntryPointMethods(ClassFile ci) {
		MyMethodInfo m = (MyMethodInfo)ci.findMethod(sig_main);
		if (m != null) {
			m.setReachable();
		}
	}	
	

	/**
	 * Hooks that let subclasses keep an unvisited member; a member kept this way is counted as a
	 * zombie.
	 */
	protected boolean canBeStripped(ClassFile ci, FieldInfo method) {
		return true;
	}
	
	protected boolean canBeStripped(ClassFile ci, MethodInfo method) {
		return true;
	}
	
	private void strip(MyClassFile clazz, File dest) throws IOException {
		traceClass(clazz);
		int oldSize = clazz.size();
		oldClassFileSize += oldSize;
		// The index advances only when the member stays, since a removal shifts the next member
		// into the same slot. Example: fields [a unvisited, b visited]; a is removed at 0, b moves
		// to 0 and is counted active, the index becomes 1 and the loop ends.
		int fieldIndex = 0;

		while (fieldIndex < clazz.getFieldsCount()) {
			MyFieldInfo field = (MyFieldInfo)clazz.getField(fieldIndex);
			if (!field.isVisited()) {
				if (canBeStripped(clazz, field)) {
					log.trace("  [removed]: " + field.getSignature());
					if(!preview)
						clazz.removeField(field);
					else
						fieldIndex++; // kept in preview
					removedFields++;
				} else {
					log.trace("   [zombie]: " + field.getSignature());
					zombieFields++;
					fieldIndex++;
				}
			} else {
				log.trace("   [active]: " + field.getSignature());
				activeFields++;
				fieldIndex++;
			}
		}

		int methodIndex = 0;
		while (methodIndex < clazz.getMethodsCount()) {
			MyMethodInfo method = (MyMethodInfo)clazz.getMethod(methodIndex);
			if (!method.isVisited()) {
				if (canBeStripped(clazz, method)) {
					log.trace("  [removed]: " + method.getSignature());
					if(!preview)
						clazz.removeMethod(method);
					else
						methodIndex++; // kept in preview
					removedMethods++;
				} else {
					log.trace("   [zombie]: " + method.getSignature());
					zombieMethods++;
					methodIndex++;
				}
			} else {
				log.trace("   [active]: " + method.getSignature());
				activeMethods++;
				methodIndex++;
			}
		}
		
		// Runs in preview mode too, so a class may change in memory here even though nothing is
		// written.
		if (rdiVisitor != null) {
		    clazz.accept(rdiVisitor, null);
			log.trace("  [removed]: debug infos " + debugInfosToKeep);
		}
		
		// The constant pool is compacted only for changed classes, dropping entries that removed
		// members used to need.
		if (clazz.isDirty()) { 
			clazz.condenseConstantPool();
		}
		
		int newSize = clazz.size();
		newClassFileSize += newSize;
		if (clazz.isDirty()) { 
    		// attempt to write updated class file
    		if(!preview){
    			// Writes into dest at a path mirroring the package, e.g. a.b.C goes to
    			// dest/a/b/C.class, creating parent directories as needed.
    			File outF = new File(dest, clazz.getName().replace('.', '/') + ".class");
    			DataOutputStream out = null;
    			try {
    				outF.getParentFile().mkdirs();
    				out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outF)));
    				clazz.write(out);
    				out.close();
    				out = null;
    				modifiedClasses++;
    			} catch (IOException e) {
    				// Closes the stream and logs the failure, then rethrows so stripAll stops at
    				// the first class that cannot be written.
    				if (out != null) out.close();
    				log.error("failed to update " + clazz.getName() + " (" + outF + ")", e);
    				e.printStackTrace();
    				throw e;
    			}
    		}
			// The percentage uses integer division: an old size of 1000 and a new size of 800 log
			// -200 bytes and -20%.
			log.trace("  class file updated ("+(newSize-oldSize)+" bytes, "+(100*(newSize-oldSize)/oldSize)+"%)");
		}

	}
	
	/**
	 * Resets the per-run counters, then strips every project class in sorted name order; this
	 * relies on projectClassNames having been filled by an earlier analyze.
	 */
	public void stripAll(File dest) throws IOException {
		oldClassFileSize = 0;
		newClassFileSize = 0;
		activeFields = 0;
		removedFields = 0;
		zombieFields = 0;
		activeMethods = 0;
		removedMethods = 0;
		zombieMethods = 0;
		log.info("");
		log.info("Shrinking class files");
		long t0 = System.currentTimeMillis();
		lastVisitedClass = null;
		for (Iterator it = projectClassNames.iterator(); it.hasNext();) {
			String className = (String) it.next();
			strip(findClassInfo(className), dest);
		}
		long t1 = System.currentTimeMillis();
		log.info("  checked " + (activeFields + removedFields + zombieFields) + " Fields, ");
		log.info("    active:  " + activeFields);
		log.info("    removed: " + removedFields);
		log.info("    zombie:  " + zombieFields);
		log.info("  checked " + (activeMethods + removedMethods + zombieMethods) + " Methods, ");
		log.info("    active:  " + activeMethods);
		log.info("    removed: " + removedMethods);
		log.info("    zombie:  " + zombieMethods);
		log.info("Modified " + modifiedClasses + " classes" +  " (" + (t1-t0) + " ms)");
		log.info("");
	}
	
	public int getActiveMethods() {
		return activeMethods;
	}

	public int getModifiedClasses() {
		return modifiedClasses;
	}

	public int getRemovedMethods() {
		return removedMethods;
	}
	
	public int getZombieMethods() {
		return zombieMethods;
	}


	/**
	 * Returns null when nothing was measured. Example: 1000 bytes before and 800 after give "20%".
	 */
	public String getReduction() {
			String sizeinfo = null;
			if (oldClassFileSize > 0) {
				sizeinfo = 100*(oldClassFileSize-newClassFileSize)/oldClassFileSize + "%"; 
			}
			return sizeinfo;
	}


	/**
	 * Creates the named subclass through its public (ExternalLog, boolean, Map) constructor; any
	 * reflection failure, including one thrown by that constructor, is wrapped in a
	 * NonFatalException.
	 */
	public static ClassFileMinimizer getInstance(String className, Logging.ExternalLog log, boolean preview, Map<String, Object> parameters) throws NonFatalException {
		try {
			Class clazz = Class.forName(className);
			Constructor ctor = clazz.getConstructor(new Class[] {Logging.ExternalLog.class, boolean.class, Map.class});
			return (ClassFileMinimizer) ctor.newInstance(new Object[] {log, new Boolean(preview), parameters});
		} catch (Exception e) {
			throw new NonFatalException("failed to create instance of minimizer", e);
		}
	}
}
