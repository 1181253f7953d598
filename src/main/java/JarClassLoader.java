/*
 * A URLClassLoader that grants permissions to loaded code according to its signing certificates
 * and offers reflective helpers to create objects, call methods and read fields by name. The
 * helpers return null on failure rather than throwing, and log most causes. get_field accepts
 * either an object or a class name, which it first instantiates through create_object.
 */
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.cert.Certificate;

public class JarClassLoader extends URLClassLoader {

	private static final String LOG_MODULE_NAME = "JarClassLoader";

	public JarClassLoader(URL[] url, ClassLoader parent) {
		super(url, parent);
	}

	public JarClassLoader(URL[] url) {
		super(url);
	}

	/**
	 * Decides permissions per code source. Unsigned code, and code whose certificates fail
	 * CertChecker, gets whatever the installed Policy grants.
	 */
	protected PermissionCollection getPermissions(CodeSource codesource) {
		Certificate[] certs = codesource.getCertificates();

		if (certs == null) {
			CpIs.tderror(CpIs.TdTopicComponent, 4, 0,
					"Using code without certificates.");
			return Policy.getPolicy().getPermissions(codesource);
		} 

		CpIs.tderror(CpIs.TdTopicComponent, 4, 0,
				"Verifying certificate");
		
		/*
		 * Trusted certificates get this loader's own permissions, others
		 * get the policy's permissions.
		 */		
		if (CertChecker.check(certs, false)) {
			return getClass().getProtectionDomain().getPermissions();
		} else {
			CpIs.tderror(CpIs.TdTopicComponent, 4, 0,
					"Using code with certificate that is not trusted.");
			return Policy.getPolicy().getPermissions(codesource);
		}
	}

	/**
	 * Returns a new instance made with the class's no-argument constructor, or null if the class
	 * cannot be found or instantiated.
	 */
	public Object create_object(String class_name) {
		Class c = null;
		try {
			// Tries a class this loader already defined, then this loader's own URLs, then falls
			// back to normal delegation to the parent.
			c = this.findLoadedClass(class_name);
			if (c == null)
				c = this.findClass(class_name);
		} catch (ClassNotFoundException e) {
			try {
				c = this.loadClass(class_name);
			} catch (ClassNotFoundException e1) {
				return null;
			}
		}
		try {
			return c.newInstance();
		} catch (IllegalAccessException e) {
			return null;
		} catch (InstantiationException e) {
			return null;
		}
	}

	/**
	 * Calls the method with the given name and parameter types on a class loaded through normal
	 * delegation, returning its result or null.
	 */
	public Object invoke_method(String class_name, String name,
			Object[] params, Class classes[]) {

		Class c = null;
		try {
			c = this.loadClass(class_name);
		} catch (ClassNotFoundException e1) {
			return null;
		}

		Method m = null;
		try {
			// getMethod matches only public methods, inherited ones included, by exact parameter
			// types.
			m = c.getMethod(name, classes);
		} catch (NoSuchMethodException e) {
			String str = "JarClassLoader. Cannot find method " + name + "(";
			for (int i = 0; i < classes.length; i++) {
				str += classes[i].getName() + ", ";
			}
			CpIs.tderror(CpIs.TdTopicComponent, 4, 0, str + ") in class " + class_name);
			return null;
		}
		m.setAccessible(true);
		int mods = m.getModifiers();
		if (!Modifier.isPublic(mods)) {
			CpIs.tderror(CpIs.TdTopicComponent, 4, 0,
					"JarClassLoader. Method " + name + " in class " + class_name
							+ " is not public.");
			return null;
		}

		try {
			// The Class object is passed as the receiver, which Method.invoke ignores for static
			// methods. An exception thrown inside the method is logged and turned into null.
			return m.invoke(c, params);
		} catch (InvocationTargetException e) {
			CpIs.tderror(CpIs.TdTopicComponent, 4, 0,
					"JarClassLoader. Method " + name + " in class " + class_name
							+ " caused InvocationTargetException.");
			return null;
		} catch (IllegalAccessException e) {
			CpIs.tderror(CpIs.TdTopicComponent, 4, 0,
					"JarClassLoader. Method " + name + " in class " + class_name
							+ " reproduce IllegalAccessException.");
			return null;
		}
	}

	public Object get_field(Object obj, String name) {

		// A String argument is treated as a class name and replaced by a fresh instance of that
		// class.
		if (obj instanceof String) {
			String str_save = (String) obj;
			obj = this.create_object(str_save);
			if (obj == null) {
				CpIs.tderror(CpIs.TdTopicComponent, 4, 0,
						"JarClassLoader. Cannot create object: " + str_save);
				return null;
			}
		}

		String class_name = obj.getClass().getName();
		Field f = null;
		try {
			// getField finds only public fields, inherited ones included.
			f = obj.getClass().getField(name);
		} catch (NoSuchFieldException e) {
			CpIs.tderror(CpIs.TdTopicComponent, 4, 0,
					"JarClassLoader. Cannot find field " + name + " in class "
							+ class_name);
			return null;
		}

		f.setAccessible(true);
		int mods = f.getModifiers();
		if (!Modifier.isPublic(mods)) {
			CpIs.tderror(CpIs.TdTopicComponent, 4, 0,
					"JarClassLoader. Method " + name + " in class " + class_name
							+ " is not public.");
			return null;
		}

		try {
			return f.get(obj);
		} catch (IllegalAccessException e) {
			CpIs.tderror(CpIs.TdTopicComponent, 4, 0,
					"JarClassLoader. Method " + name + " in class " + class_name
							+ " reproduce IllegalAccessException.");
			return null;
		}
	}
}
