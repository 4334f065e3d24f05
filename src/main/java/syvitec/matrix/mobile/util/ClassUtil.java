/*
 * Calls a method reflectively, given its class name, method name and parameter types. Each
 * resolved Method is cached under a signature key. A signature that failed to resolve is
 * remembered, so later calls for it return null at once without any lookup. Classes are loaded
 * through the current thread's context class loader first, with Class.forName as the fallback.
 */
package syvitec.matrix.mobile.util;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class ClassUtil
{
	/**
	 * Resolved methods, keyed by a signature string such as "a.B.run(java.lang.String,int)";
	 * static, so shared by every caller.
	 */
	private static Hashtable methodList = new Hashtable();
	/**
	 * Signatures that could not be resolved stay here for the life of the class, so invoke keeps
	 * returning null for them even if the class later becomes loadable.
	 */
	private static Hashtable notExistMethodList = new Hashtable();
	
    /**
     * Returns null both when the method cannot be resolved and when the invoked method itself
     * returns null or is void, so callers cannot tell these cases apart.
     */
    public static Object invoke( String classURI, String method, Class[] paramTypes, Object obj, Object[] args ) throws Exception
    {
    	StringBuffer sb = new StringBuffer(classURI);
    	Class c;
    	Method m;
    	Object o = null;
    	
    	sb.append(".").append(method).append("(");
    	
    	// Names come from Class.getName, so array types appear in JVM form such as "[I"; an empty
    	// paramTypes array gives a key ending in "()".
    	for(int i=0; i<paramTypes.length; i++){
    		if(i > 0)
    			sb.append(",");
    		sb.append(paramTypes[i].getName());
    	}
    	sb.append(")");
    	String qualifiedName = sb.toString();
    	
    	m = (Method)methodList.get(qualifiedName);
    	
    	if(m == null){
    		if(notExistMethodList.containsKey(qualifiedName))
    			return null;
    		
    		try{
    			// Any loading or lookup exception is swallowed here, which leaves m null and sends
    			// the signature into the not-found cache below.
    			c = ClassUtil.get( classURI );
    			m = c.getMethod( method, paramTypes );
    		}catch(Exception e){
    			
    		}
    		
    		if(m == null){
    			notExistMethodList.put( qualifiedName, qualifiedName );
    			return null;
    		}
    		
    		methodList.put( qualifiedName, m );
    	}
    	
    	try{
    		o = m.invoke( obj, args );
    	}
    	catch(Exception ex){
    		// Method.invoke wraps the target's own exception in InvocationTargetException; this
    		// rethrows that underlying Exception so callers see it directly, while Errors and
    		// reflective failures are rethrown as caught.
    		Throwable th = ex.getCause();
    		if(th != null && th instanceof Exception)
    			throw (Exception)th;
    		throw ex;
    	}
    	
    	return o;
    }
    /**
     * When the context loader exists but lacks the class, Class.forName falls back to the loader
     * that loaded ClassUtil.
     */
    public static Class get( String classURI ) throws Exception
    {
        Class c = null;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        if( cl == null ) {
            c = Class.forName( classURI );
        }
        else {
            try {
                c = cl.loadClass( classURI );
            }
            catch( java.lang.ClassNotFoundException e ) {
                c = Class.forName( classURI );
            }
        }
        return c;
    }
    /**
     * cl must be non-null: only ClassNotFoundException is caught, so a null loader throws
     * NullPointerException.
     */
    public static Class get( String classURI, ClassLoader cl ) throws Exception
    {
        Class c = null;

        try {
            c = cl.loadClass( classURI );
        }
        catch( java.lang.ClassNotFoundException e ) {
            c = Class.forName( classURI );
        }
        return c;
    }    
}
