package com.draleza.cfa.component;

import com.draleza.cfa.transport.Convert;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Run this class providing the name of a component definition class
 */
public class ComponentServer {
	// value of a Usage property 
	interface Usage {
		/**
		 * Assigned by listTcaParam from the annotation's usage string; 0 stands for an
		 * unrecognised string.
		 */
		public final static int IN = 1;
		public final static int OUT = 2;
		public final static int RSET = 3;
		public final static int CONTEXT = 4;
	}
	
	// value of a Type property 
	interface TcaType {
		/**
		 * Mapped from the annotation's typeName. Only UCHAR changes conversion, by selecting the
		 * Unicode string variants in fromBuf and toBuf.
		 */
		public final static int CHAR = 1;
		public final static int NUM = 2;
		public final static int DATE = 3;
		public final static int BOOL = 4;
		public final static int BINARY = 5;
		public final static int UCHAR = 6;
	}

	// Internal types
	class Parameter implements Comparable {
		int sequence;
		String name;
		Class javaType;
		int tcaType;
		int length;
		int scale;
		int usage;
		// Methods are the actual work methods: they operate on the instance 
		Method setter;
		Method getter;
		
		/**
		 * Orders by sequence (paramId) and then by name, so parameters sharing an id still get a
		 * fixed, repeatable order.
		 */
		public int compareTo(Object o) { 
			Parameter that = (Parameter)o;
			return sequence < that.sequence ? -1 :
				   sequence > that.sequence ? 1 : name.compareTo(that.name); 
		}
	}
	class ServiceDefinition {
		Method executeMethod;
		Class inputClass;
		String serviceName;
		List<Parameter> inputs;
		List<Parameter> outputs;
		List<Parameter> results;
	}
	
	Object theComponent;
	boolean debugMode;
	String debugFile;
	
	public ComponentServer(Object theComponent, boolean debugMode, String debugFile) {
		this.theComponent = theComponent;
		this.debugMode = debugMode;
		this.debugFile = debugFile;
	}
	
	@SuppressWarnings("unchecked")
	private Parameter listTcaParam(PropertyDescriptor prop) {
		// Only properties whose getter carries TcaParameter become parameters; the annotation on a
		// setter is not looked at.
		Method m = prop.getReadMethod();
		if(m == null) return null;
		TcaParameter tcaParameter = m.getAnnotation(TcaParameter.class);		
		if(tcaParameter == null) return null;
		Parameter p = new Parameter();
		p.getter = prop.getReadMethod();
		p.setter = prop.getWriteMethod();
		p.javaType = prop.getPropertyType();		
		p.sequence = tcaParameter.paramId();
		p.name = prop.getName();
		p.length = tcaParameter.length();
		p.scale = tcaParameter.scale();

		// An unrecognised type name gives 0, which matches no TcaType constant. Conversion
		// dispatches on the Java type, so only the UCHAR check is affected.
		p.tcaType = tcaParameter.typeName().equals("char") ? TcaType.CHAR :
					tcaParameter.typeName().equals("number") ? TcaType.NUM :
					tcaParameter.typeName().equals("date") ? TcaType.DATE :
					tcaParameter.typeName().equals("boolean") ? TcaType.BOOL :
					tcaParameter.typeName().equals("binary") ? TcaType.BINARY :
					tcaParameter.typeName().equals("uchar") ? TcaType.UCHAR :
					0;
		
		p.usage = tcaParameter.usage().equals("in") ? Usage.IN :
					tcaParameter.usage().equals("out") ? Usage.OUT :
					tcaParameter.usage().equals("rset") ? Usage.RSET :					
					tcaParameter.usage().equals("context") ? Usage.CONTEXT :					
					0;
		return p;			
	}
	
	@SuppressWarnings("unchecked")
	private List<Parameter> listType(Class clazz) {
		// A null class, for example when there is no getResultSet method, gives null rather than
		// an empty list.
		if(clazz == null) return null;
		List<Parameter> parameters = new ArrayList<Parameter>();
		try {
			BeanInfo bi = Introspector.getBeanInfo(clazz);
			for(PropertyDescriptor prop : bi.getPropertyDescriptors()) {
				Parameter p = listTcaParam(prop);
				if(p != null) {
					parameters.add(p);					
				}			
			}
		} catch(IntrospectionException ex) {
			System.err.println("Error while analysing " + clazz.getName());
			ex.printStackTrace();
			return null; 
		}
		// The sorted order fixes the order in which fields are read from and written to buffers,
		// so both ends must use the same paramIds.
		Collections.sort(parameters);	
		return parameters;
	}
	
	/*
	 * Given the output class, find the Class that represents the content of the getResultSet 
	 * methods. This is used to find the result of a service. 
	 */
	private Class getResultType(Class outputClass) {
		// Takes the first method named getResultSet. Its return type must be parameterised, e.g.
		// List<Row> yields Row.
		for(Method m : outputClass.getMethods()) {
			if(m.getName().equals("getResultSet")) {
				Type t[] = ((ParameterizedType)m.getGenericReturnType()).getActualTypeArguments();
				return (Class)t[0];
			}
		}
		return null;
	}
	
	/*
	 * Execute the method indicated, on the given object.
	 */
	private Object executeVoidMethod(Object obj, String methodName) throws IllegalAccessException, InvocationTargetException {
		// Invokes the first public method with this name, passing no arguments; returns null if
		// there is none.
		for(Method m : obj.getClass().getMethods()) {
			if(m.getName().equals(methodName)) {
				return m.invoke(obj);
			}
		}
		return null;
	}
	
	/*
	 * return the result set using the getResultSet method on the given object
	 */
	@SuppressWarnings("unchecked")
	private List getResultSet(Object outputsObject) throws IllegalAccessException, InvocationTargetException {
		return (List)executeVoidMethod(outputsObject, "getResultSet");
	}
	
	/*
	 * return the component context using the getContext method on the given object
	 */
	private Object getContext(Object componentObj) throws IllegalAccessException, InvocationTargetException {
		return executeVoidMethod(componentObj, "getContext");
	}

	/**
	 * Inspect the component using Java reflection.
	 * Return a ServiceDefinition object for each execute method found.
	 */
	public List<ServiceDefinition> serviceDefinitions() {
		List<ServiceDefinition> definitions = new ArrayList<ServiceDefinition>();
		Class clazz = theComponent.getClass();
		for(Method m : clazz.getMethods()) {
			int modifiers = m.getModifiers();
			if(Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)) {				
				String name = m.getName();
				// Every public instance method whose name starts with "execute" is a service,
				// named by the rest; e.g. executeOrder serves "Order".
				if(name.startsWith("execute")) {
					// This is a candidate as an execute method.
					ServiceDefinition def = new ServiceDefinition();
					def.executeMethod = m;					
					def.serviceName = name.substring(7);
					Class c[] = m.getParameterTypes();
					// if the execute method has some parameters, enumerate its inputs
					if(c.length > 0) {
						// Only the first parameter is used. runService needs it to have a public
						// no-argument constructor.
						def.inputClass = c[0];
						def.inputs = listType(c[0]);
					} else {
						def.inputClass = null;
						def.inputs = null;												
					}
					Class returnType = m.getReturnType();
					// if the executexxx method provides outputs, enumerate them 
					if(returnType != null) {
						def.outputs = listType(m.getReturnType());
						def.results = listType(getResultType(returnType));
					} else {
						def.outputs = null;
						def.results = null;						
					}
					definitions.add(def);
				}				
			}
		}		
		return definitions;
	}
	
	/*
	 * Returns a list of DefinitionParameters that are annotated
	 * as component parameters, sorted. Returns null if there is 
	 * no component parameter.
	 * Basically the same as listType(), with the difference that
	 * the getContext() method of the given component is used to 
	 * get the class of the returned object, and using that as the
	 * set of parameters.
	 */
	private List<Parameter> contextDefinition() {
		System.out.println("Getting details of " + theComponent.getClass());
		for(Method m : theComponent.getClass().getMethods()) {
			// The first getContext method's return type defines the context parameters; this
			// returns null when the component has none.
			if(m.getName().equals("getContext")) {
				System.out.println("Getting context details for " + m.getReturnType());
				return listType(m.getReturnType());
			}
		}
		return null;
	}
	
	/*
	 * Fill all the fields in the given Object from the buffer content
	 */
	private void fromBuf(Object dataObj, List<Parameter> params, byte[] buf) throws IllegalAccessException, InvocationTargetException, ParseException {
		// One zero-terminated segment is consumed per parameter, in the sorted parameter order.
		ReceiveBuffer rb = new ReceiveBuffer(buf);		
		for(Parameter p : params) {
			Method m = p.setter;
			if(p.javaType == String.class) {
				if(p.tcaType == TcaType.UCHAR) {
					m.invoke(dataObj, Convert.BytesToUStr(rb.nextBuf()));
				} else {
					m.invoke(dataObj, Convert.BytesToStr(rb.nextBuf()));
				}
			} else if(p.javaType == int.class) {
				m.invoke(dataObj, Convert.BytesToInt(rb.nextBuf()));
			} else if(p.javaType == byte[].class) {
				m.invoke(dataObj, Convert.decodeBinary(rb.nextBuf()));
			} else if(p.javaType == BigDecimal.class) {
				m.invoke(dataObj, Convert.BytesToDec(rb.nextBuf()));
			} else if(p.javaType == Date.class) {
				m.invoke(dataObj, Convert.BytesToDate(rb.nextBuf()));
			} else if(p.javaType == boolean.class) {
				m.invoke(dataObj, Convert.BytesToBool(rb.nextBuf()));
			} else {
				System.err.println("unable to set parameter " + p.name + " type: " + p.javaType.getName());
			}
		}			
	}
		
	/*
	 * Extract all the fields in the given Object to a byte buffer
	 */
	private byte[] toBuf(Object dataObj, List<Parameter> params) throws IllegalAccessException, InvocationTargetException {
		// Writes one zero-terminated segment per parameter in sorted order; toBuffer then appends
		// a final zero.
		SendBuffer sb = new SendBuffer();
		for(Parameter p : params) {			
			Method m = p.getter;
			if(p.javaType == String.class) {
				if(p.tcaType == TcaType.UCHAR) {
					sb.putBuf(Convert.UStrToBytes((String)m.invoke(dataObj)));
				} else {
					sb.putBuf(Convert.StrToBytes((String)m.invoke(dataObj)));
				}
			} else if(p.javaType == int.class) {
				sb.putBuf(Convert.IntToBytes((Integer)m.invoke(dataObj)));
			} else if(p.javaType == byte[].class) {
				sb.putBuf(Convert.encodeBinary((byte[])m.invoke(dataObj)));
			} else if(p.javaType == BigDecimal.class) {
				sb.putBuf(Convert.DecToBytes((BigDecimal)m.invoke(dataObj)));
			} else if(p.javaType == Date.class) {
				sb.putBuf(Convert.DateToBytes((Date)m.invoke(dataObj)));
			} else if(p.javaType == boolean.class) {
				sb.putBuf(Convert.BoolToBytes((Boolean)m.invoke(dataObj)));
			} else {
				System.err.println("unable to get parameter " + p.name + " type: " + p.javaType.getName());
			}
		}					
		return sb.toBuffer();
	}
	
	/*
	 * Run a service given the definition and an input buffer.
	 */
	private void runService(TcaNative n, ServiceDefinition service, byte[] svcBuf, List<Parameter> contextDef, byte[] cxBuf) {
		Object inputs = null;
		Object outputs = null;
		Object context = null;
		try {
			// The context is filled before execute so that the service sees the values sent with
			// the request.
			if(contextDef != null) {
				System.out.println("Got context for " + service.serviceName);
				context = getContext(theComponent);
				fromBuf(context, contextDef, cxBuf);
			} else {
				System.out.println("No context for " + service.serviceName);				
			}
			// first: extract the input object from the buffer
			if(service.inputClass != null) {
				// A fresh input object is built for every request.
				inputs = service.inputClass.getConstructor().newInstance();
				fromBuf(inputs, service.inputs, svcBuf);
				outputs = service.executeMethod.invoke(theComponent, inputs);
			} else {
				outputs = service.executeMethod.invoke(theComponent);
			}
			// Get the context if any
			byte[] newCx = null;
			if(context != null) {
				// the execute method may have updated the context 
				System.out.println("Updated context for " + service.serviceName);
				// The context is serialised again after execute to carry back the service's
				// changes; it stays null when there is no context.
				newCx = toBuf(context, contextDef);
			} 
			// Outputs are returned first; the result rows follow, and endResults comes after the
			// last row.
			n.returnOutputs(toBuf(outputs, service.outputs), newCx);
			// the output object now contains, if any, a list of "resultset" objects that we 
			// can collect using the getResultSet method.
			List resultSet = outputs != null ? getResultSet(outputs) : null;
			if(resultSet != null) {
				for(Object row : resultSet) {
					n.returnResultRow(toBuf(row, service.results)); 											
				}				
				// Sent only when getResultSet returns a list, even an empty one.
				n.endResults();
			}
		} catch(Exception ex) {
			// The failure is only logged, and mainLoop continues with the next request.
			System.err.println("Error processing service " + service.serviceName);
			ex.printStackTrace();
		}
	}
	
	/*
	 * Main loop: wait for a service using the native call, select and run.
	 */
	public void mainLoop(List<ServiceDefinition> services, List<Parameter> context) {
		// Both buffers are reused for every request.
		byte[] svcBuf = new byte[8912];
		byte[] cxBuf  = new byte[8912];
		TcaNative n = new TcaNative();
		String svc;
		try {
			if(debugMode) 
				n.debugMode(debugFile);
			// The loop ends when nextService returns null or throws ComponentException.
			while( (svc = n.nextService(svcBuf, cxBuf)) != null ) {
				boolean done = false;
				for(ServiceDefinition service : services) {
					// Names are compared ignoring case, and the first matching definition wins.
					if(service.serviceName.equalsIgnoreCase(svc)) {
						runService(n, service, svcBuf, context, cxBuf);
						done = true;
						break;
					}
				}
				if(!done) { 
					System.err.println("Couldn't find service definition [" + svc + "]");
				}
			}  
		} catch(ComponentException ex) {
			ex.printStackTrace();
		}		
	}
	
	public static void main(String args[]) throws TcaException, 
												  ClassNotFoundException, 
												  NoSuchMethodException, 
												  InstantiationException, 
												  IllegalAccessException, 
												  InvocationTargetException {		
		if(args.length < 1) {
			throw new TcaException("Usage: ComponentServer <classname> [<debug> debugfile]");
		}
		// Debug mode needs all three arguments, e.g. "MyComp debug trace.log"; with only two
		// arguments it stays off.
		boolean debugMode = args.length > 2 && args[1].equals("debug");
		String debugFile = args.length > 2 ? args[2] : null;
		Class componentClass = Class.forName(args[0]);
		Object comp = componentClass.getConstructor().newInstance();
		ComponentServer inst = new ComponentServer(comp, debugMode, debugFile);
		List<ServiceDefinition> services = inst.serviceDefinitions();
		List<Parameter> context = inst.contextDefinition();
		inst.mainLoop(services, context);
	}
}
