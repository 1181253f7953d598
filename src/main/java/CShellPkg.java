/**
 * The parameter types of a Java package's static methods as LinCSPComponent invokes them: the
 * register method gets the component (it calls back MainCallBack(int, String[]) by reflection), an
 * action gets its arguments (static int action(String[] args)).
 */
public class CShellPkg {
	/**
	 * Looked up by exact parameter types, so the register method's parameter must be declared as
	 * Object.
	 */
	public static final Class[] CB_REG_FUNC_DEF = new Class[] { Object.class };
	public static final Class[] RUN_ACTION_FUNC_DEF = new Class[] { String[].class };
}
